/*
 * Shows a dimmed full-screen overlay inside a root layout with a caller-supplied title, message
 * and two buttons, and reports which button was tapped. The constructor keeps the four strings,
 * and showDialog builds the views from them, adds the overlay to root and fades it in over 500 ms.
 * The first button tap sets the shared closed flag and calls the listener's complete, with true
 * for the yes button or false for the no button. removeOverlay then fades the overlay out and
 * detaches it from root when the fade ends. Later taps are ignored until showDialog runs again.
 */
package com.zallavio.nailthatquestion.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.nailthatquestion.R;

import java.util.ArrayList;

/**
 * Each showDialog call builds a new overlay and replaces the overlay field, while the title,
 * message and button texts stay fixed from construction.
 */
public class SponsoredImageCompleteControl
{
    ArrayList<String> skuList = new ArrayList<String>();                                                    // Store Items SKU List
    private Context context;																                // Context
    private RelativeLayout overlay;															                // Overlay View
    private RelativeLayout root;																            // Root View
    /**
     * These four strings are read only by showDialog, so showing different text needs a new
     * control.
     */
    private String title;                                                                                   // Title
    private String message;                                                                                 // Message
    private String yesText;                                                                                 // Yes
    private String noText;                                                                                  // No

    /**
     * May stay null; both tap handlers check it before calling, and the overlay closes either way.
     */
    private SponsoredImageCompleteControlEventListener eventListener;                                       // Event Listener
    /**
     * Set by the first button tap, so taps while the overlay fades out are ignored.
     */
    private boolean closed;                                                                                 // Closed

    protected AnimationSet coinsToWalletAnimation;

	/**
	 * Only stores its arguments and creates no views; root is the layout the overlay is added to
	 * and removed from.
	 */
	public SponsoredImageCompleteControl(Context c, RelativeLayout root, String title, String message, String yesText, String noText)
	{
		this.context = c;																		            // Context
		this.root = root;																		            // Root View
        this.title = title;                                                                                 // Title
        this.message = message;                                                                             // Message
        this.yesText = yesText;                                                                             // Yes
        this.noText = noText;                                                                               // No
	}
	
	// ****************************************************************************************************************************
	// *** PUBLIC METHODS
	// ****************************************************************************************************************************

	public void setEventListener(SponsoredImageCompleteControlEventListener eventListener)
	{
		// Read at tap time, so it can be set before or after showDialog.
		this.eventListener = eventListener;	                                                                // Listener
	}

    /**
     * Builds the overlay with the two buttons stacked at its bottom and dialogView (title and
     * message) over them, attaches it to root and fades it in. Resetting closed lets the control
     * be shown again after a tap.
     */
    public void showDialog()
    {
        this.closed = false;                                                                                // Closed
              // The font is loaded from the assets on every call and shared by the title and both
              // buttons.
              Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");

        this.overlay = new RelativeLayout(context);                                                         // Overlay
        RelativeLayout.LayoutParams lp;                                                                     // LP
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.overlay.setLayoutParams(lp);                                                                   // Param
        // Being clickable, the overlay consumes taps on it, so views of root beneath do not
        // receive them.
        this.overlay.setClickable(true);                                                                    // Click
        this.overlay.setBackgroundColor(0xdd000000);                                                        // BgColor
        // The cast truncates: at a density of 2.75 the factor is 2, so the top padding is 60 px
        // rather than 82.5.
        int scaledDensity = (int) this.context.getResources().getDisplayMetrics().scaledDensity;            // Density
        this.overlay.setPadding(scaledDensity * 10, scaledDensity * 30, scaledDensity * 10, scaledDensity * 30);    // Padding
        // With clipping to padding off, children may draw into the 30-unit padding band instead of
        // being cut at its inner edge.
        this.overlay.setClipToPadding(false);                                                               // Clip Padding

        RelativeLayout dialogView = new RelativeLayout(context);                                            // MessageView
        dialogView.setPadding(scaledDensity * 10, scaledDensity * 10, scaledDensity * 10, scaledDensity * 10);      // Pad

        // MATCH_PARENT makes dialogView fill the overlay inside its padding, so its text starts at
        // the top of that area.
        RelativeLayout.LayoutParams dialogViewLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);      // LP
        dialogViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);                                              // Center
        dialogView.setLayoutParams(dialogViewLP);                                                           // Set

        TextView textViewTitle = new TextView(context);                                                     // TITLE
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);                                          // Size
        textViewTitle.setText(this.title);                                                                  // Text
        textViewTitle.setTextColor(Color.WHITE);                                                            // Text Color
        textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);                                                // Gravity
        textViewTitle.setTypeface(typefaceHeader);                                                          // Font
        // 1001 and 1002 are referenced by BELOW inside dialogView, while 1003 and 1004 belong to
        // the buttons placed in overlay. Layout rules only look among siblings, so the two groups
        // do not interfere.
        textViewTitle.setId(1001);                                                                          // ID
        textViewTitle.setShadowLayer(2, 1, 1, Color.BLACK);                                                 // Shadow
        dialogView.addView(textViewTitle);                                                                  // Add
        // addView without LayoutParams makes RelativeLayout supply default WRAP_CONTENT params,
        // which this cast relies on; reading them before addView would give null.
        RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams) textViewTitle.getLayoutParams();    // LP
        textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);                                          // Add
        textViewTitle.setLayoutParams(textViewTitleLP);                                                     // Set

        TextView textViewText = new TextView(context);                                                      // TEXT
        textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);                                           // Size
        textViewText.setText(this.message);                                                                 // Text
        textViewText.setTextColor(Color.WHITE);                                                             // Text Color
        textViewText.setGravity(Gravity.CENTER_HORIZONTAL);                                                 // Gravity
        textViewText.setId(1002);                                                                           // ID
        textViewText.setShadowLayer(1, 1, 1, Color.BLACK);                                                  // Shadow
        dialogView.addView(textViewText);                                                                   // Add
        RelativeLayout.LayoutParams textViewTextLP = (RelativeLayout.LayoutParams) textViewText.getLayoutParams();      // LP
        // Adds a gap of 10 scaled units between title and message.
        textViewTextLP.topMargin = scaledDensity * 10;                                                      // Margin
            textViewTextLP.addRule(RelativeLayout.BELOW, 1001);                                               // Rule
            textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);                                         // Rule
            textViewText.setLayoutParams(textViewTextLP);                                                     // Set

        // Both buttons go straight into overlay, not dialogView. They sit at the bottom of the
        // overlay's padded area however long the message is.
        Button goToTargetButton = new Button(context);                                                      // OK BUTTON
        goToTargetButton.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.store_item_button));    // BD
        goToTargetButton.setTypeface(typefaceHeader);                                                       // Font
        goToTargetButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);                                       // Size
        goToTargetButton.setId(1003);                                                                       // ID
        goToTargetButton.setTextColor(Color.WHITE);                                                         // Text Color
        goToTargetButton.setShadowLayer(1, 1, 1, Color.BLACK);                                              // Shadow
        goToTargetButton.setText(this.yesText);                                                             // Text
        goToTargetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToTarget();                                                                               // Complete
            }
        });
        // Adding first lets overlay supply the RelativeLayout.LayoutParams that the cast below
        // needs.
        this.overlay.addView(goToTargetButton);                                                             // Add
            RelativeLayout.LayoutParams goToTargetButtonLP = (RelativeLayout.LayoutParams) goToTargetButton.getLayoutParams();   // LP
            // The yes button sits at the bottom of the padded area, lifted a further 10 scaled
            // units by its margin.
            goToTargetButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);                                 // Align
            goToTargetButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);                                   // Center
            goToTargetButtonLP.leftMargin = scaledDensity * 10;                                             // Margins
            goToTargetButtonLP.rightMargin = scaledDensity * 10;                                            // Margins
            goToTargetButtonLP.bottomMargin = scaledDensity * 10;                                           // Bottom
            goToTargetButton.setLayoutParams(goToTargetButtonLP);                                           // Set

        Button closeAdButton = new Button(context);                                                         // NO THANKS BUTTON
        closeAdButton.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.store_item_button));    // BD
        closeAdButton.setTypeface(typefaceHeader);                                                          // Font
        closeAdButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);                                          // Size
        closeAdButton.setId(1004);                                                                          // ID
        closeAdButton.setTextColor(Color.WHITE);                                                            // Text Color
        closeAdButton.setShadowLayer(1, 1, 1, Color.BLACK);                                                 // Shadow
        closeAdButton.setText(this.noText);                                                                 // Text
        closeAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAd();                                                                                  // Close
            }
        });
        this.overlay.addView(closeAdButton);                                                                // Add
            RelativeLayout.LayoutParams closeAdButtonLP = (RelativeLayout.LayoutParams) closeAdButton.getLayoutParams();    // LP
            // Stacks the no button directly above the yes button, with a gap of 5 scaled units
            // from its bottom margin; the side margins keep both buttons off the overlay's edges.
            closeAdButtonLP.addRule(RelativeLayout.ABOVE, 1003);                                            // Above
            closeAdButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);                                      // Center
            closeAdButtonLP.leftMargin = scaledDensity * 10;                                                // Margins
            closeAdButtonLP.rightMargin = scaledDensity * 10;                                               // Margins
            closeAdButtonLP.bottomMargin = scaledDensity * 5;                                               // Bottom
            closeAdButton.setLayoutParams(closeAdButtonLP);                                                 // Set

        // Added after the buttons, so dialogView is drawn over them. Neither it nor its text views
        // are clickable, so taps on the buttons still reach them.
        this.overlay.addView(dialogView);

        // Added last to root, so it covers root's existing children.
        this.root.addView(this.overlay);

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);                                           // Anim
        anim.setDuration(500);                                                                          // Duration
        // fillAfter keeps alpha 1 once the 500 ms fade-in ends, instead of snapping back to 0.
        anim.setFillAfter(true);                                                                        // Fill
        this.overlay.startAnimation(anim);                                                              // Start
    }

    // ****************************************************************************************************************************
    // *** PRIVATE METHODS
    // ****************************************************************************************************************************

    private void goToTarget()
    {
        // Ignores any tap after the first, so the listener gets at most one complete call per
        // showDialog.
        if (this.closed)                                                                                // Closed
            return;
        this.closed = true;
        // Reported at once on the UI thread, before the fade-out starts.
        if (this.eventListener != null)                                                                 // Not Null
            this.eventListener.complete(true);                                                          // Success

        removeOverlay();                                                                                // Remove
    }

    private void closeAd()
    {
        if (this.closed)                                                                                // Closed
            return;
        this.closed = true;
        // Reports false at once on the UI thread, then fades out like the yes path.
        if (this.eventListener != null)                                                                 // Not Null
            this.eventListener.complete(false);                                                         // Declined

        removeOverlay();                                                                                // Remove
    }

    private void removeOverlay()
    {
        // Fades from alpha 1 to 0 over 500 ms; the overlay stays in root and visible until the
        // fade ends.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);                                           // Anim
        anim.setDuration(500);                                                                          // Duration
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Uses the overlay field as it stands when the fade ends.
                root.removeView(overlay);                                                               // Remove
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });                                                                                             // Listener
        // Replaces the fade-in if it is still running, so an early tap fades out starting from
        // full opacity.
        this.overlay.startAnimation(anim);                                                              // Start
    }

    // ****************************************************************************************************************************
    // *** INTERFACE
    // ****************************************************************************************************************************

    public interface SponsoredImageCompleteControlEventListener
	{
		/**
		 * true comes from the yes button, false from the no button, in either case on the UI
		 * thread before the overlay fades.
		 */
		public void complete(boolean success);                                                              // Complete
	}
}
