/*
 * Builds an achievement popup in code for one achievement id. showDialog reads the title, text,
 * reward and image from resources named after the id, builds a new overlay, adds it to root, fades
 * it in and plays a sound when game sounds are on. The close button calls removeOverlay, which
 * fades out the overlay showDialog stored and removes it from root. Each showDialog call makes and
 * adds a new overlay.
 */
package com.zallavio.nailthatquestion.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.application.NailThatQuestion;

/**
 * Full-screen overlay, built in code on top of a caller-supplied RelativeLayout, that shows one
 * completed achievement: its title, its text with the reward filled in, its image and the coins
 * rewarded. The close button fades it out and removes it.
 */
public class AchievementCompleteControl {

	private Context context;

	private RelativeLayout root;
	/**
	 * Set by showDialog and used by removeOverlay; null until showDialog runs.
	 */
	private RelativeLayout overlay;

	/**
	 * Names the achievement's resources, such as ACHIEVEMENT_3_TITLE and achievement_3 for id 3.
	 */
	private int id;

	/**
	 * Only stores its arguments; nothing is looked up or built until showDialog.
	 */
	public AchievementCompleteControl(Context c, RelativeLayout root, int id)
	{
		this.context = c;
		this.root = root;
		this.id = id;
	}

	public void showDialog()
	{
		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		Resources resources = context.getResources();
		// getIdentifier returns 0 when no resource has that name, and getString(0) throws
		// Resources.NotFoundException, so each id needs _TITLE, _TEXT and _REWARD strings.
		String title = resources.getString(resources.getIdentifier("ACHIEVEMENT_" + id + "_TITLE", "string", "com.zallavio.nailthatquestion"));
		String text = resources.getString(resources.getIdentifier("ACHIEVEMENT_" + id + "_TEXT", "string", "com.zallavio.nailthatquestion"));
		// The reward string must parse as an int, or NumberFormatException is thrown before any
		// view is built; "25" shows as "25 x" in the coins block.
		int reward = Integer.parseInt(resources.getString(resources.getIdentifier("ACHIEVEMENT_" + id + "_REWARD", "string", "com.zallavio.nailthatquestion")));

		// main overlay
		overlay = new RelativeLayout(context);
		overlay.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Clickable so taps on the dimmed area don't reach the views under it in root.
		overlay.setClickable(true);
		overlay.setBackgroundColor(0xdd000000);

		// Padding and margins below are multiples of px, so they grow with the font scale setting;
		// at scaledDensity 2.0, px is 2 and the overlay's top padding is 60.
		int px = (int)resources.getDisplayMetrics().scaledDensity;

		overlay.setPadding(px*10, px*30, px*10, px*30);
		overlay.setClipToPadding(false);

		// achievement view
		RelativeLayout achievementView = new RelativeLayout(context);
		achievementView.setPadding(px*10, px*10, px*10, px*10);

		// achievementView fills the overlay; the close button and coins block sit directly in the
		// overlay, not inside it.
		RelativeLayout.LayoutParams achievementViewLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		achievementViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		achievementView.setLayoutParams(achievementViewLP);

		// title text
		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
		textViewTitle.setText(title);
		textViewTitle.setTextColor(Color.WHITE);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		textViewTitle.setId(1001);
		textViewTitle.setShadowLayer(2, 1, 1, Color.BLACK);
		achievementView.addView(textViewTitle);
		// Params are read only after addView, which gives the child default RelativeLayout params;
		// before that getLayoutParams returns null and the cast and addRule would fail.
		RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams)textViewTitle.getLayoutParams();
		textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewTitle.setLayoutParams(textViewTitleLP);

		// main text, its %s taking the reward as the trophy room shows it
		TextView textViewText = new TextView(context);
		textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		// format ignores extra arguments, so a text with no specifier shows unchanged.
		textViewText.setText(String.format(text, reward + ""));
		textViewText.setTextColor(Color.WHITE);
		textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewText.setId(1002);
		textViewText.setShadowLayer(1, 1, 1, Color.BLACK);
		achievementView.addView(textViewText);
		RelativeLayout.LayoutParams textViewTextLP = (RelativeLayout.LayoutParams)textViewText.getLayoutParams();
		textViewTextLP.topMargin = px*10;
		// The ids 1001, 1002 and 1004 chain title, text and image through BELOW rules.
		textViewTextLP.addRule(RelativeLayout.BELOW,1001);
		textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewText.setLayoutParams(textViewTextLP);

		// achievement image
		ImageView achievementImage = new ImageView(context);
		// A missing achievement_ drawable gives identifier 0, and getDrawable(0) throws.
		achievementImage.setImageDrawable(resources.getDrawable(resources.getIdentifier("achievement_" + id, "drawable", "com.zallavio.nailthatquestion")));
		achievementImage.setId(1004);
		achievementView.addView(achievementImage);
		RelativeLayout.LayoutParams achievementImageLP = (RelativeLayout.LayoutParams)achievementImage.getLayoutParams();
		achievementImageLP.addRule(RelativeLayout.BELOW,1002);
		achievementImageLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		achievementImageLP.topMargin = px*20;
		achievementImage.setLayoutParams(achievementImageLP);

		// button to close the overlay
		Button closeButton = new Button(context);
		closeButton.setBackgroundDrawable(resources.getDrawable(R.drawable.store_item_button));
		closeButton.setTypeface(typefaceHeader);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		closeButton.setId(1003);
		closeButton.setTextColor(Color.WHITE);
		closeButton.setShadowLayer(1, 1, 1, Color.BLACK);
		closeButton.setText(resources.getString(R.string.INTRODUCTION_CLOSE));
		closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Disabling first stops a second tap from starting another fade and a second
				// removeView during the 500ms fade.
				v.setEnabled(false);
				removeOverlay();
			}
		});
		// Pinned to the overlay's bottom edge; the coins block sits ABOVE it.
		overlay.addView(closeButton);
		RelativeLayout.LayoutParams closeButtonLP = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
		closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		closeButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		closeButtonLP.leftMargin = px*10;
		closeButtonLP.rightMargin = px*10;
		closeButtonLP.bottomMargin = px*10;
		closeButton.setLayoutParams(closeButtonLP);

		overlay.addView(achievementView);

		// coins rewarded block
		LinearLayout coinsContainerView = new LinearLayout(context);
		coinsContainerView.setOrientation(LinearLayout.HORIZONTAL);

		TextView noOfCoinsAwarded = new TextView(context);
		noOfCoinsAwarded.setTypeface(typefaceHeader);
		noOfCoinsAwarded.setText(reward + " x");
		noOfCoinsAwarded.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
		noOfCoinsAwarded.setTextColor(Color.WHITE);
		noOfCoinsAwarded.setGravity(Gravity.CENTER);
		noOfCoinsAwarded.setShadowLayer(2, 1, 1, Color.BLACK);
		coinsContainerView.addView(noOfCoinsAwarded);

		ImageView coin = new ImageView(context);
		coin.setImageDrawable(resources.getDrawable(R.drawable.single_coin));
		coinsContainerView.addView(coin);
		LinearLayout.LayoutParams coinLP = (LinearLayout.LayoutParams)(coin.getLayoutParams());
		coinLP.leftMargin = 10;
		coinLP.gravity = Gravity.CENTER_VERTICAL;
		coin.setLayoutParams(coinLP);

		overlay.addView(coinsContainerView);
		RelativeLayout.LayoutParams coinsContainerViewLP = (RelativeLayout.LayoutParams)(coinsContainerView.getLayoutParams());
		coinsContainerViewLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		coinsContainerViewLP.bottomMargin = 20;
		// ABOVE 1003 works because the close button is a sibling in the same overlay.
		coinsContainerViewLP.addRule(RelativeLayout.ABOVE,1003);
		coinsContainerView.setLayoutParams(coinsContainerViewLP);

		// Added last with MATCH_PARENT, so the overlay draws above root's existing children and
		// covers them.
		root.addView(overlay);

		// show overlay
		AlphaAnimation anim = new AlphaAnimation(0.0f,1.0f);
		anim.setDuration(500);
		// Keeps full opacity after the fade-in ends instead of snapping back.
		anim.setFillAfter(true);
		overlay.startAnimation(anim);

		// Sound plays only when the game sound setting is on.
		NailThatQuestion ntq = (NailThatQuestion)context.getApplicationContext();
		if (ntq.getGameSounds(context)) {
			ntq.playAchievementComplete();
		}
	}

	/**
	 * Fades out over 500ms and detaches the overlay from root when the fade ends.
	 */
	private void removeOverlay()
	{
		AlphaAnimation anim = new AlphaAnimation(1.0f,0.0f);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removed only when the fade ends, so the overlay stays in root and keeps taking
				// taps until then.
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
