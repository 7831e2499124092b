/*
 * Shows a full-screen introduction of five pages over the root layout given at construction,
 * stepped through with a single button. showDialog records an analytics view, marks the
 * introduction as seen on the application object, builds the overlay with a fixed header, a
 * scrolling page area and the button, and fades it in. On each of the first four pages, a press
 * flips the scroll area edge-on, swaps in the next page's title, text and image by looking up
 * resources named after currentScreen, and flips it back. On the last page the button reads close,
 * and the next press fades the overlay out and removes it. The button stays disabled during each
 * flip so presses cannot overlap.
 */
package com.zallavio.nailthatquestion.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.application.NailThatQuestion;

import java.util.ArrayList;

public class IntroductionControl {
	private Context context;

	private RelativeLayout overlay;
	private RelativeLayout dialogView;
	private ScrollView scrollView;
	private LinearLayout scrollViewContainer;
	private TextView textViewIntroductionHeader;
	private TextView textViewIntroductionText;
	private ImageView introductionImageView;
	private Button closeButton;

	ArrayList<String> skuList = new ArrayList<String>();
	/**
	 * Page shown now, from 1 to 5; it only grows, and reaching 5 switches the button to closing
	 * the introduction.
	 */
	private int currentScreen = 1;

	private RelativeLayout root;

	/**
	 * Reused by every flip: the turn-away accelerates and the turn-back decelerates, so the page
	 * seems to swing through the edge-on point.
	 */
	private Interpolator accelerator = new AccelerateInterpolator();
	private Interpolator decelerator = new DecelerateInterpolator();

	public IntroductionControl(Context c, RelativeLayout root) {
		this.context = c;
		this.root = root;
	}

	public void showDialog() {
		EasyTracker.getTracker().sendView("Introduction");
		Typeface typefaceHeader = Typeface.createFromAsset(
				context.getAssets(), "fonts/framd.ttf");

		// The cast requires the context's application to be NailThatQuestion; any other
		// application class throws ClassCastException here.
		NailThatQuestion wordsInAPic = ((NailThatQuestion) context
				.getApplicationContext());
		// Marked as seen as soon as the introduction opens, not when the user finishes it.
		wordsInAPic.setIntroductionSeen();

		overlay = new RelativeLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(lp);
		overlay.setClickable(true);
		// Clickable with an opaque background drawable, so touches stop at the overlay and the
		// views beneath it are covered.
		overlay.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.background));
		// Truncated to int: a scaledDensity of 1.5 gives 10 px of padding and 2.0 gives 20 px.
		final int scaledDensity = (int) context.getResources()
				.getDisplayMetrics().scaledDensity;
		overlay.setPadding(10 * scaledDensity, 10 * scaledDensity,
				10 * scaledDensity, 10 * scaledDensity);

		dialogView = new RelativeLayout(context);
		dialogView.setPadding(10 * scaledDensity, 10 * scaledDensity,
				10 * scaledDensity, 10 * scaledDensity);
		LayoutParams dialogViewLP = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialogViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		dialogView.setLayoutParams(dialogViewLP);

		// Introduction Header
		textViewIntroductionHeader = new TextView(context);
		textViewIntroductionHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		textViewIntroductionHeader.setText(context.getResources().getString(
				R.string.INTRODUCTION_TITLE));
		textViewIntroductionHeader.setTextColor(Color.WHITE);
		textViewIntroductionHeader.setTypeface(typefaceHeader);
		// Id 1000 anchors the scroll area below this header. The field is later reassigned to the
		// page title, so page changes never update this header.
		textViewIntroductionHeader.setId(1000);
		textViewIntroductionHeader.setShadowLayer(1, 1, 1, Color.BLACK);
		dialogView.addView(textViewIntroductionHeader);

		// Introduction Next / Close button
        closeButton = new Button(context);
        closeButton.setId(1004);
        closeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.orange_small));
        closeButton.setTypeface(Typeface.createFromAsset(
				context.getAssets(), "fonts/LilitaOne-Regular.ttf"));
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		closeButton.setTextColor(Color.WHITE);
		closeButton.setShadowLayer(1, 1, 1, Color.BLACK);
		closeButton.setText(context.getResources().getString(
				R.string.INTRODUCTION_NEXT));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				closeButtonClicked();
			}
		});
		dialogView.addView(closeButton);
		// Pinned to the dialog's bottom right; the scroll area is laid out above it by id 1004, so
		// page text never runs under the button.
		RelativeLayout.LayoutParams closeButtonLP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButtonLP.setMargins(0, 5, 0, 0);
		closeButton.setLayoutParams(closeButtonLP);
		
		// ScrollView
		scrollView = new ScrollView(context);
		scrollView.setPadding(0, 10, 5, 5);
		scrollView.setId(1003);
		final LayoutParams scrollViewLP = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Between the header (1000) and the button (1004), the scroll area fills the remaining
		// height, and it is the view rotated on each page turn.
		scrollViewLP.addRule(RelativeLayout.BELOW, 1000);
		scrollViewLP.addRule(RelativeLayout.ABOVE, 1004);
		scrollView.setLayoutParams(scrollViewLP);
		dialogView.addView(scrollView);

		scrollViewContainer = new LinearLayout(context);
		scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
		LayoutParams scrollViewContainerLP = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollViewContainer.setLayoutParams(scrollViewContainerLP);
		scrollView.addView(scrollViewContainer);

		// Screen 1 Title
		textViewIntroductionHeader = new TextView(context);
		textViewIntroductionHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		textViewIntroductionHeader.setText(context.getResources().getString(
				R.string.INTRODUCTION_SCREEN1_TITLE));
		textViewIntroductionHeader.setTextColor(Color.WHITE);
		textViewIntroductionHeader.setTypeface(typefaceHeader);
		textViewIntroductionHeader.setId(1001);
		textViewIntroductionHeader.setShadowLayer(1, 1, 1, Color.BLACK);
		scrollViewContainer.addView(textViewIntroductionHeader);

		// Screen 1 Text
		textViewIntroductionText = new TextView(context);
		textViewIntroductionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		textViewIntroductionText.setText(context.getResources().getString(
				R.string.INTRODUCTION_SCREEN1_TEXT));
		textViewIntroductionText.setTextColor(Color.WHITE);
		textViewIntroductionText.setId(1001);
		textViewIntroductionText.setShadowLayer(1, 1, 1, Color.BLACK);
		// The 20 px bottom padding separates the page text from the image below it.
		textViewIntroductionText.setPadding(0, 0, 0, 20);
		scrollViewContainer.addView(textViewIntroductionText);

		// Starts empty on page 1; pages 2 to 5 set an image here during the flip.
		introductionImageView = new ImageView(context);
		introductionImageView.setAdjustViewBounds(true);
		introductionImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		scrollViewContainer.addView(introductionImageView);

		// A square box one third of the screen width, for example 360 by 360 px on a 1080 px wide
		// display; CENTER_INSIDE scales the image to fit it.
		android.widget.LinearLayout.LayoutParams introductionImageViewLP = new LinearLayout.LayoutParams(
				context.getResources().getDisplayMetrics().widthPixels / 3,
				context.getResources().getDisplayMetrics().widthPixels / 3);
		introductionImageView.setLayoutParams(introductionImageViewLP);

		overlay.addView(dialogView);
		root.addView(overlay);

		// Fade-in over 500 ms, with the end state kept after it finishes.
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500L);
		anim.setFillAfter(true);
		overlay.startAnimation(anim);
	}

	/**
	 * Fades out over 500 ms, then detaches the overlay from root in onAnimationEnd.
	 */
	private void removeOverlay() {
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(500L);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				root.removeView(overlay);
			}
		});
		overlay.startAnimation(anim);
	}

	private void closeButtonClicked() {
		// Example: on page 4 a press raises currentScreen to 5, loads INTRODUCTION_SCREEN5_TITLE
		// and INTRODUCTION_SCREEN5_TEXT plus the step 5 image, and relabels the button. The
		// following press finds currentScreen at 5 and closes.
		if (currentScreen < 5) {
			currentScreen++;
			// Off until the page has turned in, so a second tap cannot skip a page.
			closeButton.setEnabled(false);
			// Turning from 0 to 90 degrees leaves the scroll area edge-on and so invisible, which
			// hides the content swap. The second animator then turns it from -90 back to 0, so it
			// enters from the opposite side; each half takes 250 ms.
			ObjectAnimator visToInvis = ObjectAnimator.ofFloat(scrollView,
					"rotationY", 0f, 90f);
			visToInvis.setDuration(250L);
			visToInvis.setInterpolator(accelerator);
			final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(
					scrollView, "rotationY", -90f, 0f);
			invisToVis.setDuration(250L);
			invisToVis.setInterpolator(decelerator);
			visToInvis.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator anim) {
					// currentScreen was already incremented and cannot change mid-flip because the
					// button is disabled, so these names are those of the page being shown next.
					String title = "INTRODUCTION_SCREEN"+ currentScreen + "_TITLE";
					String text = "INTRODUCTION_SCREEN"+ currentScreen + "_TEXT";
					// The lookup uses the package com.zallavio.nailthatquestion, which must match the
					// package that holds the app's resources.
					int titleId = context.getResources().getIdentifier(title, "string", "com.zallavio.nailthatquestion");
					int textId = context.getResources().getIdentifier(text, "string", "com.zallavio.nailthatquestion");
					// getIdentifier returns 0 when no string of that name exists, and getString(0)
					// then throws Resources.NotFoundException, so screens 2 to 5 each need both a
					// _TITLE and a _TEXT string.
					String newTitle = context.getResources().getString(titleId);
					String newText = context.getResources().getString(textId);
					
					if (currentScreen == 5) {
						// Close button
						closeButton.setText(context.getResources().getString(
							R.string.INTRODUCTION_CLOSE));
					}
					 
					textViewIntroductionHeader.setText(newTitle);
					textViewIntroductionText.setText(newText);
					if (currentScreen == 2) {
						introductionImageView
								.setImageDrawable(context.getResources()
										.getDrawable(
												R.drawable.introduction_step2_image));
					} else if (currentScreen == 3) {
						introductionImageView
								.setImageDrawable(context.getResources()
										.getDrawable(
												R.drawable.introduction_step3_image));
					} else if (currentScreen == 4) {
						introductionImageView
								.setImageDrawable(context.getResources()
										.getDrawable(
												R.drawable.introduction_step4_image));
					} else if (currentScreen == 5) {
						introductionImageView
								.setImageDrawable(context.getResources()
										.getDrawable(
												R.drawable.introduction_step5_image));
					}
					// Started only after the content swap, so the new page is what turns into
					// view.
					invisToVis.start();
				}
			});
			invisToVis.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator anim) {
					// Re-enabled only when the second half ends, about 500 ms after the press.
					closeButton.setEnabled(true);
				}
			});
			visToInvis.start();
		} else {
			// Last page reached: this press closes the introduction instead of turning the page.
			removeOverlay();
		}
	}

	private void flipImageView(ImageView iv, Bitmap bmp) {
	}
}
