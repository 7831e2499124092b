/*
 * Checks the dialog in which the player picks a word to reveal a letter in. Closing reports a
 * cancel and removes the overlay. After the first choice, further taps, whether on another word or
 * on close, report nothing. The overlay is the root's first child, and its close button is the
 * overlay's last child.
 */
package com.zallavio.nailthatquestion.controls;

import static com.zallavio.nailthatquestion.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zallavio.nailthatquestion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RevealLetterControlTest {
	@Test
	public void closeButtonCancelsAndRemovesTheOverlayAndOnlyTheFirstTapCounts() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		RelativeLayout root = new RelativeLayout(activity);
		activity.setContentView(root);
		List<String> told = new ArrayList<String>();
		RevealLetterControl.RevealLetterControlEventListener listener = new RevealLetterControl.RevealLetterControlEventListener() {
			public void revealLetterCanceled() { told.add("canceled"); }
			public void revealLetterInWord(int word) { told.add("word " + word); }
		};
		RevealLetterControl control = new RevealLetterControl(activity, root, 3);
		control.setEventListener(listener);
		control.showDialog();
		ViewGroup overlay = (ViewGroup) root.getChildAt(0);
		// The close button is found by position as the overlay's last child, and its text is
		// checked against the close string so that a change in layout fails here first.
		Button close = (Button) overlay.getChildAt(overlay.getChildCount() - 1);
		assertEquals(activity.getString(R.string.INTRODUCTION_CLOSE), close.getText().toString());

		close.performClick();
		// Advancing the main looper 600 ms lets the overlay finish closing, after which the root
		// has no children.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(List.of("canceled"), told);
		assertEquals(0, root.getChildCount());

		// Taps while the overlay fades out count for nothing: one letter is revealed, once.
		told.clear();
		control = new RevealLetterControl(activity, root, 3);
		control.setEventListener(listener);
		control.showDialog();
		overlay = (ViewGroup) root.getChildAt(0);
		// The word buttons are the first child of the view with id 1003.
		ViewGroup words = (ViewGroup) ((ViewGroup) root.findViewById(1003)).getChildAt(0);
		// Tapping the first word reports word 1, so the report numbers words from one, not from
		// zero.
		words.getChildAt(0).performClick();
		words.getChildAt(1).performClick();
		overlay.getChildAt(overlay.getChildCount() - 1).performClick();
		// The test waits for the report, gives any late ones time to arrive, then lets the main
		// looper finish the close before checking that only one arrived.
		waitUntil(() -> !told.isEmpty());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(List.of("word 1"), told);
	}
}
