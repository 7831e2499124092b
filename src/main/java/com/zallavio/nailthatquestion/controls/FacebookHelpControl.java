/*
 * Builds a full-screen dimmed overlay with a title, an explanatory text, a prefilled editable text
 * field and three buttons, adds it to the root layout given at construction, and fades it in over
 * 500 ms. The overlay field is shared by showDialog and the click handlers, and each button fades
 * that overlay out and removes it from root once the fade ends. The upload button then passes the
 * field's current text to the listener, the link button calls the listener with no argument, and
 * cancel only removes the overlay. showDialog must run before any handler, since the handlers read
 * the overlay and text field it creates.
 */
package com.zallavio.nailthatquestion.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.activities.ReportQuestionActivity;

import java.util.ArrayList;

public class FacebookHelpControl {
	protected AnimationSet coinsToWalletAnimation;

	private Context context;

	/**
	 * Set by each showDialog call; the click handlers fade out and remove whichever overlay was
	 * built last.
	 */
	private RelativeLayout overlay;

	/**
	 * Kept as a field so the upload handler can read what the user typed after the dialog is
	 * built.
	 */
	private EditText uploadImageText;

	ArrayList<String> skuList = new ArrayList<String>();

	private RelativeLayout root;

	/**
	 * May stay null; the upload and link handlers then still remove the overlay but notify no one.
	 */
	private FacebookHelpControlEventListener eventListener;

	public FacebookHelpControl(Context c, RelativeLayout root) {
		this.context = c;
		this.root = root;
	}

	public void setEventListener(FacebookHelpControlEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void showDialog() {
		Typeface typefaceHeader = Typeface.createFromAsset(
				context.getAssets(), "fonts/LilitaOne-Regular.ttf");

		overlay = new RelativeLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(lp);
		// Being clickable, the overlay consumes touches instead of passing them to views beneath
		// it in root.
		overlay.setClickable(true);
		// ARGB value with alpha 0xdd over black, a mostly opaque dimming layer.
		overlay.setBackgroundColor(0xdd000000);
		// The cast truncates, so spacing scales in whole steps: a scaledDensity of 1.5 becomes 1
		// and gives 10 px side padding, while 2.0 gives 20 px.
		final int scaledDensity = (int) context.getResources()
				.getDisplayMetrics().scaledDensity;
		overlay.setPadding(10 * scaledDensity, 30 * scaledDensity,
				10 * scaledDensity, 30 * scaledDensity);
		overlay.setClipToPadding(false);

		RelativeLayout dialogView = new RelativeLayout(context);
		dialogView.setPadding(10 * scaledDensity, 10 * scaledDensity,
				10 * scaledDensity, 10 * scaledDensity);
		LayoutParams dialogViewLP = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialogViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		dialogView.setLayoutParams(dialogViewLP);

		// Title
		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		textViewTitle.setText(context.getResources().getString(
				R.string.FACEBOOK_HELP_DIALOG_TITLE));
		textViewTitle.setTextColor(Color.WHITE);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		textViewTitle.setId(1001);
		textViewTitle.setShadowLayer(2, 1, 1, Color.BLACK);
		dialogView.addView(textViewTitle);
		// getLayoutParams is non-null here only because addView just gave the child default
		// RelativeLayout params; reading it before addView would return null.
		final LayoutParams textViewTitleLP = (LayoutParams) textViewTitle
				.getLayoutParams();
		textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewTitle.setLayoutParams(textViewTitleLP);

		// Text
		TextView textViewText = new TextView(context);
		textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textViewText.setText(context.getResources().getString(
				R.string.FACEBOOK_HELP_DIALOG_TEXT));
		textViewText.setTextColor(Color.WHITE);
		textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewText.setId(1002);
		textViewText.setShadowLayer(1, 1, 1, Color.BLACK);
		dialogView.addView(textViewText);
		final LayoutParams textViewTextLP = (LayoutParams) textViewText
				.getLayoutParams();
		textViewTextLP.topMargin = 10 * scaledDensity;
		// Places the text under the view with id 1001, the title; the views below chain the same
		// way through ids 1002, 10021 and 1004.
		textViewTextLP.addRule(RelativeLayout.BELOW, 1001);
		textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewText.setLayoutParams(textViewTextLP);

		uploadImageText = new EditText(context);
		uploadImageText.setBackgroundColor(Color.WHITE);
		uploadImageText.setId(10021);
		uploadImageText.setText(context
				.getString(R.string.FACEBOOK_HELP_TEXT));
		dialogView.addView(uploadImageText);
		// Built explicitly rather than read back, so the field spans the dialog width minus ten
		// scaled pixels on each side.
		final LayoutParams uploadImageTextLP = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		uploadImageTextLP.topMargin = 10 * scaledDensity;
		uploadImageTextLP.addRule(RelativeLayout.BELOW, 1002);
		uploadImageTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		uploadImageTextLP.leftMargin = 10 * scaledDensity;
		uploadImageTextLP.rightMargin = 10 * scaledDensity;
		uploadImageText.setLayoutParams(uploadImageTextLP);

		// Upload button
		final Button uploadImageButton = new Button(context);
		uploadImageButton.setBackgroundDrawable(context.getResources()
				.getDrawable(R.drawable.store_item_button));
		uploadImageButton.setTypeface(typefaceHeader);
		uploadImageButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		uploadImageButton.setId(1004);
		uploadImageButton.setTextColor(Color.WHITE);
		uploadImageButton.setShadowLayer(1, 1, 1, Color.BLACK);
		uploadImageButton.setText(context.getResources().getString(
				R.string.FACEBOOK_HELP_DIALOG_UPLOAD_SCREENSHOT));
		uploadImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				uploadImageButtonClicked();
			}
		});
		dialogView.addView(uploadImageButton);
		RelativeLayout.LayoutParams uploadImageButtonLP = (RelativeLayout.LayoutParams) uploadImageButton
				.getLayoutParams();
		// 10021 is the EditText id, so this button sits directly below the text field.
		uploadImageButtonLP.addRule(RelativeLayout.BELOW, 10021);
		uploadImageButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		uploadImageButtonLP.topMargin = 20 * scaledDensity;
		uploadImageButtonLP.leftMargin = 10 * scaledDensity;
		uploadImageButtonLP.rightMargin = 10 * scaledDensity;
		uploadImageButtonLP.bottomMargin = 5 * scaledDensity;
		uploadImageButton.setLayoutParams(uploadImageButtonLP);

		// Post link button
		final Button linkButton = new Button(context);
		linkButton.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.store_item_button));
		linkButton.setTypeface(typefaceHeader);
		linkButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		linkButton.setId(1005);
		linkButton.setTextColor(Color.WHITE);
		linkButton.setShadowLayer(1, 1, 1, Color.BLACK);
		linkButton.setText(context.getResources().getString(
				R.string.FACEBOOK_HELP_DIALOG_POST_LINK));
		linkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				linkButtonClicked();
			}
		});
		dialogView.addView(linkButton);
		RelativeLayout.LayoutParams linkButtonLP = (RelativeLayout.LayoutParams) linkButton
				.getLayoutParams();
		// Stacks the link button under the upload button (id 1004).
		linkButtonLP.addRule(RelativeLayout.BELOW, 1004);
		linkButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		linkButtonLP.leftMargin = 10 * scaledDensity;
		linkButtonLP.rightMargin = 10 * scaledDensity;
		linkButtonLP.bottomMargin = 5 * scaledDensity;
		linkButton.setLayoutParams(linkButtonLP);

		// Close button
		final Button cancelButton = new Button(context);
		cancelButton.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.store_item_button));
		cancelButton.setTypeface(typefaceHeader);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		cancelButton.setId(1003);
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setShadowLayer(1, 1, 1, Color.BLACK);
		cancelButton.setText(context.getResources().getString(
				R.string.FACEBOOK_HELP_DIALOG_CANCEL));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				cancelButtonClicked();
			}
		});
		// The cancel button is a child of overlay, not dialogView, so ALIGN_PARENT_BOTTOM pins
		// it to the bottom padding edge of the overlay. It is added before dialogView, so
		// dialogView draws above it where they overlap.
		overlay.addView(cancelButton);
		RelativeLayout.LayoutParams cancelButtonLP = (RelativeLayout.LayoutParams) cancelButton
				.getLayoutParams();
		cancelButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cancelButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		cancelButtonLP.leftMargin = 10 * scaledDensity;
		cancelButtonLP.rightMargin = 10 * scaledDensity;
		cancelButtonLP.bottomMargin = 10 * scaledDensity;
		cancelButton.setLayoutParams(cancelButtonLP);

		overlay.addView(dialogView);

		this.root.addView(overlay);

		// Fades the overlay in over 500 ms; setFillAfter keeps the end state applied after the
		// animation finishes.
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500L);
		anim.setFillAfter(true);
		overlay.startAnimation(anim);
	}

	/**
	 * Cancel path: only the overlay is removed, and the listener is not called.
	 */
	private void cancelButtonClicked() {
		removeOverlay();
	}

	private void uploadImageButtonClicked() {
		// Removal and the callback wait for onAnimationEnd, so the 500 ms fade plays on a view
		// that is still attached to root.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(500L);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				root.removeView(overlay);
				if (eventListener != null) {
					// Appending the empty string turns the Editable into a plain String holding
					// the field's current text, which is the prefilled FACEBOOK_HELP_TEXT string
					// if the user changed nothing.
					eventListener.helpFbImage(uploadImageText.getText() + "");
				}
			}
		});
		overlay.startAnimation(anim);
	}

	private void linkButtonClicked() {
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(500L);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Same fade-and-remove sequence as the upload path, but the listener gets no text.
				root.removeView(overlay);
				if (eventListener != null) {
					eventListener.helpFbLink();
				}
			}
		});
		overlay.startAnimation(anim);
	}

	private void reportButtonClicked() {
		// Starts ReportQuestionActivity from the control's context with no extras.
		Intent reportIntent = new Intent(context, ReportQuestionActivity.class);
		context.startActivity(reportIntent);
	}

	/**
	 * Fades out over 500 ms, then detaches the overlay from root; a new one exists only after
	 * another showDialog call.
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

	/**
	 * Callbacks arrive when the fade-out ends, after the overlay has left root: helpFbLink for the
	 * link button, helpFbImage with the text field contents for the upload button.
	 */
	public interface FacebookHelpControlEventListener {
		public void helpFbLink();

		public void helpFbImage(String text);
	}
}
