/*
 * Builds a dimmed full-screen overlay inside the given root layout with one to three word buttons
 * and a close button, and reports the tap to a listener. showDialog creates the views, adds the
 * overlay to root and fades it in over 500 ms. A word tap or a close tap first sets the shared
 * closed flag, so only the first tap counts. removeOverlay then fades the overlay out and detaches
 * it from root when the fade ends. A close tap calls revealLetterCanceled at once, while a word
 * tap calls revealLetterInWord on the UI thread about 600 ms later, from a background thread.
 */
package com.zallavio.nailthatquestion.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.application.NailThatQuestion;

import java.util.ArrayList;

/**
 * Each showDialog call builds a new view tree and replaces the overlay field, which removeOverlay
 * later fades and removes. The context passed in must be an Activity for the word path, because
 * selectWord casts it to post back to the UI thread; any other Context makes that cast throw on
 * the background thread.
 */
public class RevealLetterControl
{
    ArrayList<String> skuList = new ArrayList<String>();                                                    // Store Items SKU List
    /**
     * Used to create every view, to read strings, drawables and the font asset, and cast to
     * Activity in selectWord.
     */
    private Context context;																                // Context
    /**
     * Set by showDialog and read by removeOverlay and its animation callback; it is null until
     * showDialog has run.
     */
    private RelativeLayout overlay;															                // Overlay View
    private RelativeLayout root;																            // Root View
    /**
     * Vertical list inside the ScrollView that holds the word buttons, so a list taller than the
     * dialog scrolls under the fixed header text.
     */
    private LinearLayout scrollViewContainer;                                                               // ScrollView Container
    /**
     * May stay null; both tap paths check for null before calling it, and the overlay still closes
     * either way.
     */
    private RevealLetterControlEventListener eventListener;                                                 // Event Listener
    /**
     * Sets how many word buttons showDialog adds: word 1 always, word 2 from 2 up, word 3 from 3
     * up. So 0 or a negative count still shows one button, and 5 shows three.
     */
    private int wordCount;																			        // Word Count
    /**
     * Set by the first word or close tap, so taps while the overlay fades out are ignored.
     */
    private boolean closed;                                                                                 // Closed

	/**
	 * Only stores its arguments and builds no views until showDialog. root is the layout the
	 * overlay is added to and later removed from.
	 */
	public RevealLetterControl(Context c, RelativeLayout root, int wordCount)
	{
		this.context = c;																		            // Context
		this.root = root;																		            // Root View
		this.wordCount = wordCount;																	        // Word Count
	}
	
	// ****************************************************************************************************************************
	// *** PUBLIC METHODS
	// ****************************************************************************************************************************

	public void setEventListener(RevealLetterControlEventListener eventListener)
	{
		// Can be set before or after showDialog, because the handlers read the field when a tap
		// happens, and the word callback reads it again after its 600 ms delay.
		this.eventListener = eventListener;																	// Listener
	}

    /**
     * Builds overlay, holding dialogView (title, text and a scrolling button list) plus a close
     * button, then attaches it to root and fades it in. Resetting closed first lets a control that
     * was already closed accept taps again when shown anew.
     */
    public void showDialog()
    {
        this.closed = false;                                                                                // Closed
              // The font is loaded from the assets on every call and shared by the title and all
              // buttons.
              Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
            NailThatQuestion applicationContext = (NailThatQuestion) context.getApplicationContext();

        this.overlay = new RelativeLayout(context);                                                         // Overlay
        RelativeLayout.LayoutParams lp;                                                                     // LP
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.overlay.setLayoutParams(lp);                                                                   // Param
        // Being clickable, the overlay consumes taps that land on it, so views of root underneath
        // do not receive them while the dialog is shown.
        this.overlay.setClickable(true);                                                                    // Click
        // ARGB colour with alpha 0xdd, which is 221 of 255 or about 87% opaque black, so the
        // screen behind stays faintly visible.
        this.overlay.setBackgroundColor(0xdd000000);                                                        // BgColor
        // The cast truncates fractional densities. At 1.5 the factor is 1, so the 10 and 50 below
        // become 10 px and 50 px, not 15 and 75. At 3.0 they become 30 and 150 px, and at 0.75 the
        // factor is 0 and the padding vanishes.
        int scaledDensity = (int) this.context.getResources().getDisplayMetrics().scaledDensity;            // Density
        this.overlay.setPadding(scaledDensity * 10, scaledDensity * 50, scaledDensity * 10, scaledDensity * 50);    // Padding

        RelativeLayout dialogView = new RelativeLayout(context);                                            // MessageView
        dialogView.setPadding(scaledDensity * 10, scaledDensity * 10, scaledDensity * 10, scaledDensity * 10);      // Pad

        // MATCH_PARENT makes dialogView fill the overlay inside its padding; the ScrollView below
        // then takes whatever height is left under the two text views.
        RelativeLayout.LayoutParams dialogViewLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);      // LP
        dialogViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);                                              // Center
        dialogView.setLayoutParams(dialogViewLP);                                                           // Set

        TextView textViewTitle = new TextView(context);                                                     // TITLE
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);                                          // Size
        textViewTitle.setText(this.context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD_TITLE));  // Text
        textViewTitle.setTextColor(Color.WHITE);                                                  // Text Color
        textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);                                                // Gravity
        textViewTitle.setTypeface(typefaceHeader);                                                          // Font
        // The ids 1001 to 1003 are what the BELOW rules refer to. They only need to be unique
        // among dialogView's children.
        textViewTitle.setId(1001);                                                                          // ID
        textViewTitle.setShadowLayer(2, 1, 1, Color.BLACK);                                                 // Shadow
        dialogView.addView(textViewTitle);                                                                  // Add
        // addView without LayoutParams lets RelativeLayout supply default WRAP_CONTENT
        // RelativeLayout.LayoutParams, which is why this cast works. Reading them before addView
        // would give null.
        RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams) textViewTitle.getLayoutParams();    // LP
        textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);                                          // Add
        textViewTitle.setLayoutParams(textViewTitleLP);                                                     // Set

        TextView textViewText = new TextView(context);                                                      // TEXT
        textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);                                           // Size
        textViewText.setText(this.context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD_TEXT));   // Text
        textViewText.setTextColor(Color.WHITE);                                                   // Text Color
        textViewText.setGravity(Gravity.CENTER_HORIZONTAL);                                                 // Gravity
        textViewText.setId(1002);                                                                           // ID
        textViewText.setShadowLayer(1, 1, 1, Color.BLACK);                                                  // Shadow
        dialogView.addView(textViewText);                                                                   // Add
        RelativeLayout.LayoutParams textViewTextLP = (RelativeLayout.LayoutParams) textViewText.getLayoutParams();      // LP
            // Places the text under the title by its id 1001; the rule works only because the
            // title is a sibling inside dialogView.
            textViewTextLP.addRule(RelativeLayout.BELOW, 1001);                                               // Rule
            textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);                                         // Rule
            textViewText.setLayoutParams(textViewTextLP);                                                     // Set

        ScrollView scrollView = new ScrollView(context);                                                    // ScrollView
        // These paddings are raw pixels, not scaled by density like the overlay's.
        scrollView.setPadding(5, 10, 5, 5);                                                                 // Padding
        scrollView.setId(1003);                                                                             // ID
        RelativeLayout.LayoutParams scrollViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);    // LP
            // Below the text view (1002) and MATCH_PARENT, so the scroll area takes the rest of
            // dialogView's height and scrolls when the buttons do not fit.
            scrollViewLP.addRule(RelativeLayout.BELOW, 1002);                                               // Rule
            scrollView.setLayoutParams(scrollViewLP);                                                       // Set
            dialogView.addView(scrollView);                                                                 // Add

        this.scrollViewContainer = new LinearLayout(this.context);                                          // Layout
        this.scrollViewContainer.setOrientation(LinearLayout.VERTICAL);                                     // Orientation
        // WRAP_CONTENT height lets the ScrollView measure the whole list and scroll it;
        // MATCH_PARENT here would cap the list at the visible height.
        RelativeLayout.LayoutParams scrollViewContainerLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);   // LP
        this.scrollViewContainer.setLayoutParams(scrollViewContainerLP);                                    // Set
        scrollView.addView(this.scrollViewContainer);                                                       // Add

        Button word1Button = new Button(context);                                                           // WORD 1
        word1Button.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.store_item_button));    // BackgroundDrawable
        word1Button.setTypeface(typefaceHeader);                                                            // Font
        word1Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);                                            // Text Size
        word1Button.setTextColor(Color.WHITE);                                                              // Text Color
        word1Button.setShadowLayer(1, 1, 1, Color.BLACK);                                                   // Shadow
        word1Button.setText(this.context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD1));// Text
        // Each word button passes its fixed number, 1, 2 or 3, to selectWord, and that number is
        // the value the listener finally receives.
        word1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectWord(1);                                                                         // Select
            }
        });
        this.scrollViewContainer.addView(word1Button);                                                      // Add
            // LinearLayout supplies LinearLayout.LayoutParams on addView, so the cast needs the
            // addView above it. The 20 and 10 margins are raw pixels, not density-scaled.
            LinearLayout.LayoutParams word1ButtonLP = (LinearLayout.LayoutParams) word1Button.getLayoutParams();    // LP
            word1ButtonLP.topMargin = 20;                                                                   // Top
            word1ButtonLP.bottomMargin = 10;                                                                // Bottom
            word1Button.setLayoutParams(word1ButtonLP);                                                     // Set

        // Uses >= rather than ==, so a count of 3 or more also shows this button.
        if (this.wordCount >= 2)
            {
                Button word2Button = new Button(context);                                                   // WORD 2
                word2Button.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.store_item_button));    // BackgroundDrawable
                word2Button.setTypeface(typefaceHeader);                                                    // Font
                word2Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);                                    // Text Size
                word2Button.setTextColor(Color.WHITE);                                                      // Text Color
                word2Button.setShadowLayer(1, 1, 1, Color.BLACK);                                           // Shadow
                word2Button.setText(this.context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD2));// Text
                word2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectWord(2);                                                                 // Select
                    }
                });
                this.scrollViewContainer.addView(word2Button);                                              // Add
                    LinearLayout.LayoutParams word2ButtonLP = (LinearLayout.LayoutParams) word2Button.getLayoutParams();    // LP
                    word2ButtonLP.bottomMargin = 10;                                                            // Bottom
                    word2Button.setLayoutParams(word2ButtonLP);                                                 // Set
            }

        // Only counts of 3 or more reach here; higher counts add no further buttons.
        if (this.wordCount >= 3)
            {
                Button word3Button = new Button(context);                                                   // WORD 3
                word3Button.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.store_item_button));    // BackgroundDrawable
                word3Button.setTypeface(typefaceHeader);                                                    // Font
                word3Button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);                                    // Text Size
                word3Button.setTextColor(Color.WHITE);                                                      // Text Color
                word3Button.setShadowLayer(1, 1, 1, Color.BLACK);                                           // Shadow
                word3Button.setText(this.context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD3));// Text
                word3Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectWord(3);                                                                 // Select
                    }
                });
                this.scrollViewContainer.addView(word3Button);                                              // Add
                    LinearLayout.LayoutParams word3ButtonLP = (LinearLayout.LayoutParams) word3Button.getLayoutParams();    // LP
                    word3ButtonLP.bottomMargin = 10;                                                            // Bottom
                    word3Button.setLayoutParams(word3ButtonLP);                                                 // Set
            }

        this.overlay.addView(dialogView);

        Button closeButton = new Button(context);                                                           // CLOSE
        closeButton.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.store_item_button));    // BackgroundDrawable
        closeButton.setTypeface(typefaceHeader);                                                            // Font
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);                                            // Text Size
        closeButton.setTextColor(Color.WHITE);                                                              // Text Color
        closeButton.setShadowLayer(1, 1, 1, Color.BLACK);                                                   // Shadow
        closeButton.setText(this.context.getResources().getString(R.string.INTRODUCTION_CLOSE));            // Text
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeButtonClicked();                                                                  // Close
            }
        });
        // Added to the overlay after dialogView, so it sits on top of the word list and gets the
        // taps at the overlay's bottom edge.
        this.overlay.addView(closeButton);                                                                  // Add
            RelativeLayout.LayoutParams closeButtonLP = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();    // LP
            // Anchors the button to the overlay's bottom edge inside its padding, lifted by a
            // further 10 scaled units of margin.
            closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);                                      // Bottom
            closeButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);                                        // Center
            closeButtonLP.bottomMargin = scaledDensity * 10;                                                // Margin
            closeButton.setLayoutParams(closeButtonLP);                                                     // Set
        // Added last to root, so it is drawn over and hit-tested before root's existing children.
        this.root.addView(this.overlay);

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);                                           // Anim
        anim.setDuration(500);                                                                          // Duration
        // fillAfter keeps the final alpha of 1 once the 500 ms fade ends, instead of snapping back
        // to the start value of 0.
        anim.setFillAfter(true);                                                                        // Fill
        this.overlay.startAnimation(anim);                                                              // Start
    }

    // ****************************************************************************************************************************
    // *** PRIVATE METHODS
    // ****************************************************************************************************************************

    private void selectWord(final int word)
    {
        // Guards against a second tap, including a close tap, during the fade, so the listener
        // gets at most one call per showDialog.
        if (this.closed)                                                                // Closed
            return;
        this.closed = true;
        // The delay runs on a new thread so the UI thread stays free to play the fade-out started
        // below. 600 ms outlasts that 500 ms fade, so the callback comes after the fade's duration
        // has passed.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try                                                                         // Try
                    {
                        // If the thread is interrupted, the sleep ends early and the exception is
                        // dropped, so the callback is still posted, only sooner.
                        Thread.sleep(600);                                                  // Sleep
                    }
                catch (InterruptedException e)
                    {
                    }

                ((Activity) context).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the UI thread via runOnUiThread. The listener field is read only
                        // now, so whichever listener is set at the end of the delay is the one
                        // called.
                        if (eventListener != null)                                          // Not Null
                            eventListener.revealLetterInWord(word);                         // Event
                    }
                });
            }
        }).start();																	            // Thread

        // Starts the fade at once on the calling UI thread, while the background thread is still
        // sleeping.
        removeOverlay();                                                                // Remove
    }

    /**
     * Fades the overlay from alpha 1 to 0 over 500 ms and detaches it only when the animation
     * ends, so it stays visible while fading.
     */
    private void removeOverlay()
    {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);                           // Anim
        anim.setDuration(500);                                                          // Duration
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
                root.removeView(overlay);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });                                                                             // Listener
        // Replaces the fade-in if it is still running, so a tap within the first 500 ms still
        // fades out starting from full opacity.
        this.overlay.startAnimation(anim);                                              // Start
    }

    private void closeButtonClicked()
    {
        // Same closed guard as selectWord, so whichever of the two taps comes first wins.
        if (this.closed)                                                                // Closed
            return;
        this.closed = true;
        // Unlike a word choice, the cancel is reported at once on the UI thread, before the
        // fade-out starts.
        if (this.eventListener != null)                                                 // Not Null
            this.eventListener.revealLetterCanceled();                                  // Cancelled

        removeOverlay();                                                                // Remove
    }

    // ****************************************************************************************************************************
    // *** INTERFACE
    // ****************************************************************************************************************************

    public interface RevealLetterControlEventListener
	{
		/**
		 * Called from closeButtonClicked, synchronously on the UI thread.
		 */
		public void revealLetterCanceled();																	// Cancelled
        /**
         * Receives 1, 2 or 3, the number of the tapped button, on the UI thread about 600 ms after
         * the tap.
         */
        public void revealLetterInWord(int word);                                                           // Word

	}
}
