/*
 * Builds a full-screen level-complete overlay in code, adds it to a caller-supplied RelativeLayout
 * and animates it. The constructor only records the root, the coin count and the question id.
 * showDialog lays out the title, text and four buttons, fades the overlay in, and starts two
 * background threads that sleep and then post coin animations to the UI thread, so the Context
 * must be an Activity. The next and friends taps share a closed flag, fade the overlay out and
 * notify the optional listener 600 ms later. The brag tap notifies the listener at once, and the
 * report tap opens another activity.
 */
package com.zallavio.nailthatquestion.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.activities.ReportQuestionActivity;

import java.util.ArrayList;

public class LevelCompleteControl {
	
	/**
	 * Each callback runs on the UI thread, either straight from a click handler or through
	 * runOnUiThread.
	 */
	public interface LevelCompleteControlEventListener
	{	
		public void loadNextLevel();
		public void checkoutFriends();
		public void bragLevelComplete();
	}

	private Context context;
	/**
	 * Optional. Every call site checks it for null at tap time, so it may be set after showDialog,
	 * up until a button is tapped.
	 */
	private LevelCompleteControlEventListener eventListener;
	
	private RelativeLayout root;
	/**
	 * Created anew by each showDialog call and detached from root when the fade-out ends.
	 */
	private RelativeLayout overlay;

	private long questionId;
	private int coinsAwarded;
	/**
	 * showDialog resets this to false and the first next or friends tap sets it to true; brag and
	 * report taps ignore it.
	 */
	private boolean closed;
	
	/**
	 * Null until the UI thread assigns it, about two seconds after showDialog.
	 */
	protected AnimationSet coinsToWalletAnimation;
	ArrayList<String> skuList = new ArrayList<String>();
	
	/**
	 * Only stores the arguments; no views are built or attached until showDialog runs.
	 */
	public LevelCompleteControl(Context c, RelativeLayout root, int coinsAwarded, long questionId)
	{
		this.context = c;
		this.root = root;
		this.coinsAwarded = coinsAwarded;
		this.questionId = questionId;
	}
	
	public void setEventListener(LevelCompleteControlEventListener eventListener)
	{
		this.eventListener = eventListener;		
	}
	
	public void showDialog()
	{
		closed = false;
		// The font is loaded from assets again on every call.
		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		
		// main overlay
		overlay = new RelativeLayout(context);
		LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(lp);	
		// A clickable overlay consumes touches on the dimmed area, so views beneath it in root do
		// not receive them.
		overlay.setClickable(true);	
		// ARGB value: an alpha of 0xdd is 221 of 255, roughly 87% opaque black.
		overlay.setBackgroundColor(0xdd000000);
		
		// The cast truncates, so a scaledDensity of 2.75 gives px 2 and px*10 becomes 20 pixels;
		// scaledDensity also includes the user's font scale.
		int px = (int)context.getResources().getDisplayMetrics().scaledDensity;
		
		overlay.setPadding(px*10, px*30, px*10, px*30);
		// Lets children draw into the padding area instead of being clipped at it.
		overlay.setClipToPadding(false);
	
		// level complete view
		RelativeLayout dialogView = new RelativeLayout(context);		
		dialogView.setPadding(px*10, px*10, px*10, px*10);
		
		RelativeLayout.LayoutParams dialogViewLP =  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialogViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		dialogView.setLayoutParams(dialogViewLP);
		
		// title text
		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
		textViewTitle.setText(context.getResources().getString(R.string.GAME_LEVEL_COMPLETE_TITLE));
		textViewTitle.setTextColor(Color.WHITE);		
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		// The ids 1001 to 1006 are the anchors for the BELOW and ABOVE rules, which stack title,
		// text, friends, brag and report in that order.
		textViewTitle.setId(1001);
		textViewTitle.setShadowLayer(2, 1, 1, Color.BLACK);
		dialogView.addView(textViewTitle);
		// getLayoutParams is read after addView, which has supplied default
		// RelativeLayout.LayoutParams; before addView it would return null and the cast would
		// fail.
		RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams)textViewTitle.getLayoutParams();
		textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewTitle.setLayoutParams(textViewTitleLP);
		
		// main text
		TextView textViewText = new TextView(context);
		textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		textViewText.setText(context.getResources().getString(R.string.GAME_LEVEL_COMPLETE_TEXT));
		textViewText.setTextColor(Color.WHITE);
		textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewText.setId(1002);
		textViewText.setShadowLayer(1, 1, 1, Color.BLACK);
		dialogView.addView(textViewText);
		RelativeLayout.LayoutParams textViewTextLP = (RelativeLayout.LayoutParams)textViewText.getLayoutParams();
		textViewTextLP.topMargin = px*10;
		textViewTextLP.addRule(RelativeLayout.BELOW,1001);
		textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewText.setLayoutParams(textViewTextLP);
		
		// button to go checkout friends page
		Button checkoutFriendsButton = new Button(context);
		checkoutFriendsButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		checkoutFriendsButton.setTypeface(typefaceHeader);
		checkoutFriendsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		checkoutFriendsButton.setId(1004);
		checkoutFriendsButton.setTextColor(Color.WHITE);
		checkoutFriendsButton.setShadowLayer(1, 1, 1, Color.BLACK);
		checkoutFriendsButton.setText(context.getResources().getString(R.string.LEVEL_COMPLETE_CHECKOUT_FRIENDS));		
		checkoutFriendsButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				checkoutFriendsButtonClicked();
			}
			
		});
		
		dialogView.addView(checkoutFriendsButton);
		RelativeLayout.LayoutParams checkoutFriendsButtonLP = (RelativeLayout.LayoutParams)checkoutFriendsButton.getLayoutParams();
		// The first button keeps a 20-unit top margin, while the later buttons sit directly below
		// the previous one.
		checkoutFriendsButtonLP.addRule(RelativeLayout.BELOW,1002);
		checkoutFriendsButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		checkoutFriendsButtonLP.topMargin = px*20;
		checkoutFriendsButtonLP.leftMargin = px*10;
		checkoutFriendsButtonLP.rightMargin = px*10;
		checkoutFriendsButtonLP.bottomMargin = px*5;
		checkoutFriendsButton.setLayoutParams(checkoutFriendsButtonLP);
		
		// button to share the completed level
		Button bragButton = new Button(context);
		bragButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		bragButton.setTypeface(typefaceHeader);
		bragButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		bragButton.setId(1005);
		bragButton.setTextColor(Color.WHITE);
		bragButton.setShadowLayer(1, 1, 1, Color.BLACK);
		bragButton.setText(context.getResources().getString(R.string.LEVEL_COMPLETE_SHARE));		
		bragButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
					bragButtonClicked();
			}
			
		});
		
		dialogView.addView(bragButton);
		RelativeLayout.LayoutParams bragButtonLP = (RelativeLayout.LayoutParams)bragButton.getLayoutParams();
		bragButtonLP.addRule(RelativeLayout.BELOW,1004);
		bragButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bragButtonLP.leftMargin = px*10;
		bragButtonLP.rightMargin = px*10;
		bragButtonLP.bottomMargin = px*5;
		bragButton.setLayoutParams(bragButtonLP);
		
		// button to report a question
		Button reportButton = new Button(context);
		reportButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		reportButton.setTypeface(typefaceHeader);
		reportButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		reportButton.setTextColor(Color.WHITE);
		reportButton.setId(1006);
		reportButton.setShadowLayer(1, 1, 1, Color.BLACK);
		reportButton.setText(context.getResources().getString(R.string.LEVEL_COMPLETE_REPORT));		
		reportButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
					reportButtonClicked();
			}
			
		});
		
		dialogView.addView(reportButton);
		RelativeLayout.LayoutParams reportButtonLP = (RelativeLayout.LayoutParams)reportButton.getLayoutParams();
		reportButtonLP.addRule(RelativeLayout.BELOW,1005);
		reportButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		reportButtonLP.leftMargin = px*10;
		reportButtonLP.rightMargin = px*10;
		reportButton.setLayoutParams(reportButtonLP);
		
		// button to load next level of the game
		Button nextButton = new Button(context);
		nextButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		nextButton.setTypeface(typefaceHeader);
		nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		nextButton.setId(1003);
		nextButton.setTextColor(Color.WHITE);
		nextButton.setShadowLayer(1, 1, 1, Color.BLACK);
		nextButton.setText(context.getResources().getString(R.string.GAME_CONTINUE));		
		nextButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
					// The button disables itself so that repeat taps on it do nothing; the closed
					// flag additionally blocks a later friends tap.
					v.setEnabled(false);
					nextButtonClicked();
			}
			
		});
		// The next button is added to overlay, not dialogView, so it pins to the overlay's
		// bottom edge. The coins block uses ABOVE 1003, which only resolves because both views are
		// children of overlay.
		overlay.addView(nextButton);
		RelativeLayout.LayoutParams nextButtonLP = (RelativeLayout.LayoutParams)nextButton.getLayoutParams();
		nextButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nextButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nextButtonLP.leftMargin = px*10;
		nextButtonLP.rightMargin = px*10;
		nextButtonLP.bottomMargin = px*10;
		nextButton.setLayoutParams(nextButtonLP);
		
		overlay.addView(dialogView);
		
		// get width of a single coin image
		Drawable coinDrawable = context.getResources().getDrawable(R.drawable.single_coin);
		// The intrinsic width, in pixels, is used below to size the coins block.
		int w = coinDrawable.getIntrinsicWidth();
		
		// add coins awarded block
		final LinearLayout coinsContainerView = new LinearLayout(context);
		coinsContainerView.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView noOfCoinsAwarded = new TextView(context);
		noOfCoinsAwarded.setTypeface(typefaceHeader);
		// For example, 5 awarded coins show as "5 x".
		noOfCoinsAwarded.setText(coinsAwarded + " x");
		noOfCoinsAwarded.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
		noOfCoinsAwarded.setTextColor(Color.WHITE);
		noOfCoinsAwarded.setGravity(Gravity.CENTER);
		noOfCoinsAwarded.setShadowLayer(2, 1, 1, Color.BLACK);
		
		coinsContainerView.addView(noOfCoinsAwarded);
		
		ImageView coin = new ImageView(context);
		coin.setImageDrawable(context.getResources().getDrawable(R.drawable.single_coin));
		coinsContainerView.addView(coin);
		LinearLayout.LayoutParams coinLP = (LinearLayout.LayoutParams)(coin.getLayoutParams());
		// Raw pixels, not scaled by px like the dialog margins.
		coinLP.leftMargin = 10;
		coin.setLayoutParams(coinLP);
		
		overlay.addView(coinsContainerView);
		RelativeLayout.LayoutParams coinsContainerViewLP = (RelativeLayout.LayoutParams)(coinsContainerView.getLayoutParams());
		coinsContainerViewLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Two coin widths plus the 10-pixel margin; for example, w of 64 gives 138 pixels, shared
		// by the count text and the coin.
		coinsContainerViewLP.width = w*2+10;
		coinsContainerViewLP.bottomMargin = 20;
		coinsContainerViewLP.addRule(RelativeLayout.ABOVE,1003);
		
		coinsContainerView.setLayoutParams(coinsContainerViewLP);
		
		// Attaching to root is what makes the overlay appear; the animations below run on views
		// inside it.
		root.addView(overlay);
		
		// show overlay
		AlphaAnimation anim = new AlphaAnimation(0.0f,1.0f);
		anim.setDuration(500);
		// fillAfter holds the overlay at full opacity once the fade-in ends.
		anim.setFillAfter(true);
		overlay.startAnimation(anim);
		
		// display coins
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				try {
					
					final AnimationSet showCoinsAnimation = new AnimationSet(false);
					showCoinsAnimation.setFillAfter(true);
					
			        // Grows the coins block from nothing to 125% about its centre over 500 ms; the
			        // 500 ms sleep below waits for this before the bounce starts.
			        ScaleAnimation scale = new ScaleAnimation(0, 1.25f, 0, 1.25f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);  
			        scale.setDuration(500);		        
			        showCoinsAnimation.addAnimation(scale);
			        
			        ((Activity)context).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							coinsContainerView.startAnimation(showCoinsAnimation);
						}
			        });
			        
			        Thread.sleep(500);
			        
			        // bounce
					final AnimationSet bounceCoinsAnimation = new AnimationSet(false);
					bounceCoinsAnimation.setFillAfter(true);
					
			        // Settles the block from 125% back to full size over 150 ms, matched by the
			        // 150 ms sleep that follows.
			        ScaleAnimation bounceScale = new ScaleAnimation(1.25f, 1, 1.25f, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);  
			        bounceScale.setDuration(150);		        
			        bounceCoinsAnimation.addAnimation(bounceScale);
			        
			        ((Activity)context).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							coinsContainerView.startAnimation(bounceCoinsAnimation);
						}
			        });
			        
			        Thread.sleep(150);
			        
			        ((Activity)context).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// Runs once the show-and-bounce sequence, about 650 ms, has finished.
							coinsContainerView.setVisibility(View.VISIBLE);
						}});
			        
				} catch (InterruptedException e) {}

			}
			
		}).start();
		
		// move coins to wallet
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				
				try {
					
					// This thread is independent of the first one; the 2000 ms wait lets the 650
					// ms show and bounce finish and leaves the coins on screen before they fly
					// off.
					Thread.sleep(2000);
					
					((Activity)context).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							
							coinsToWalletAnimation = new AnimationSet(false);
							coinsToWalletAnimation.setFillAfter(true);
					
					        // With no pivot arguments the block shrinks toward its own top-left
					        // corner rather than its centre.
					        ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0);  
					        scale.setDuration(1000);		        
					        
					        // The target is six sevenths of the screen width; for example, 1080
					        // pixels gives 1080 - 154 = 926.
					        int xTo = context.getResources().getDisplayMetrics().widthPixels - (context.getResources().getDisplayMetrics().widthPixels/7);
					        int yTo = 0;
					
					        // The deltas are measured from the block's current left and top within
					        // the overlay; for example, a left of 471 with xTo 926 moves it 455
					        // pixels right, while yTo 0 moves it up by its full top offset.
					        TranslateAnimation trans = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, xTo - coinsContainerView.getLeft(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, yTo - coinsContainerView.getTop());
					        trans.setDuration(1000);
					        
					        coinsToWalletAnimation.addAnimation(scale);
					        coinsToWalletAnimation.addAnimation(trans);
						        
					       
							// Replaces the bounce animation; fillAfter leaves the block shrunk to
							// nothing at the target.
							coinsContainerView.startAnimation(coinsToWalletAnimation);
						}});
					
	        
				} catch (InterruptedException e) {	}
			}
			
		}).start();
	}
	
	private void nextButtonClicked()
	{		
		// Only the first of the next and friends taps counts while the overlay fades out.
		if(closed)
			return;
		closed = true;
		// The 600 ms wait is a little longer than the 500 ms fade that removeOverlay starts below,
		// so the listener is notified around the time the overlay is gone.
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				try {
				 	 Thread.sleep(600);
				} catch (InterruptedException e) {}
				                  
				((Activity)context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(eventListener != null)
						{
							eventListener.loadNextLevel();
						}	
					}
				
				});
			}
		}).start();
		
		// The fade-out starts immediately on the UI thread while the background thread is still
		// waiting.
		removeOverlay();
	}

	/**
	 * Follows the same guarded, delayed flow as nextButtonClicked, but calls loadNextLevel and
	 * then checkoutFriends, in that order.
	 */
	private void checkoutFriendsButtonClicked() {
		if(closed)
			return;
		closed = true;
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				try {
				 	 Thread.sleep(600);
				} catch (InterruptedException e) {}
				                  
				((Activity)context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(eventListener != null)
						{
							eventListener.loadNextLevel();
						}	
						if(eventListener != null)
						{
							eventListener.checkoutFriends();
						}	
					}
				
				});
			}
		}).start();
		
		removeOverlay();
	}
	
	/**
	 * Not guarded by closed and leaves the overlay in place, so it fires on every tap.
	 */
	private void bragButtonClicked()
	{
		if(eventListener != null)
		{
			eventListener.bragLevelComplete();
		}
	}
	
	/**
	 * Passes questionId as a long extra under "question_id"; the overlay stays up and closed is
	 * unchanged.
	 */
	private void reportButtonClicked()
	{
		final Intent reportIntent = new Intent(context, ReportQuestionActivity.class);
		reportIntent.putExtra("question_id",questionId);
		
		context.startActivity(reportIntent);
	}

	/**
	 * The overlay stays attached and clickable for the 500 ms fade and is detached only in
	 * onAnimationEnd.
	 */
	private void removeOverlay()
	{
		AlphaAnimation anim = new AlphaAnimation(1.0f,0.0f);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener(){
	
			@Override
			public void onAnimationEnd(Animation animation) {					
				// After removal, the overlay field still refers to the detached view until
				// showDialog creates a new one.
				root.removeView(overlay);				
			}
	
			@Override
			public void onAnimationRepeat(Animation animation) {}
	
			@Override
			public void onAnimationStart(Animation animation) {}				
		});
		
		overlay.startAnimation(anim);
	}
	
}
