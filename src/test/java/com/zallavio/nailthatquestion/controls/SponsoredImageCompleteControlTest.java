/*
 * Checks the sponsored-image dialog with each of its two answers. The title, message and both
 * button labels appear in views 1001 to 1004. Tapping 1003 reports true, tapping 1004 reports
 * false, and either one removes the overlay. The loop builds a new dialog for each answer on the
 * same root, so the root must be empty again before the next one is shown.
 */
package com.zallavio.nailthatquestion.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SponsoredImageCompleteControlTest {
	@Test
	public void yesAndNoReportTheirAnswerAndRemoveTheOverlay() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		RelativeLayout root = new RelativeLayout(activity);
		activity.setContentView(root);
		List<Boolean> told = new ArrayList<Boolean>();
		for (int id : new int[] {1003, 1004}) {
			SponsoredImageCompleteControl control = new SponsoredImageCompleteControl(activity, root, "Free picture", "Look at it?", "Yes", "No thanks");
			control.setEventListener(success -> told.add(success));
			control.showDialog();
			// Showing the dialog adds exactly one child to the root. This count only holds because
			// the previous pass left the root empty.
			assertEquals(1, root.getChildCount());
			assertEquals("Free picture", ((TextView) root.findViewById(1001)).getText().toString());
			assertEquals("Look at it?", ((TextView) root.findViewById(1002)).getText().toString());
			assertEquals("Yes", ((Button) root.findViewById(1003)).getText().toString());
			assertEquals("No thanks", ((Button) root.findViewById(1004)).getText().toString());

			root.findViewById(id).performClick();
			// A tap while it fades out counts for nothing.
			root.findViewById(id == 1003 ? 1004 : 1003).performClick();
			// Advancing the main looper 600 ms lets the overlay finish leaving before the root is
			// checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertEquals(0, root.getChildCount());
		}
		// Only the first tap of each pass is reported, so two passes give true for 1003 and then
		// false for 1004.
		assertEquals(List.of(true, false), told);
	}
}
