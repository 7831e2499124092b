/*
 * Tests the report screen for question 42: sending posts the typed text and closes, and cancelling
 * closes with nothing posted. Reports are read back from StandInServer's reports list, one map of
 * form fields per post.
 */
package com.zallavio.nailthatquestion.activities;

import static com.zallavio.nailthatquestion.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.zallavio.nailthatquestion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReportQuestionActivityTest {
	private ReportQuestionActivity open() {
		// The id travels as a long extra and comes out as the text "42" in field "i".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportQuestionActivity.class).putExtra("question_id", 42L);
		return Robolectric.buildActivity(ReportQuestionActivity.class, intent).setup().get();
	}

	@Test
	public void sendPostsTheReportAsTypedAndCloses() throws Exception {
		ReportQuestionActivity activity = open();
		((EditText) activity.findViewById(R.id.reportQuestion_editText)).setText("The answer is spelt naïve");
		activity.findViewById(R.id.reportQuestion_reportButton).performClick();
		// The post completes asynchronously, so the test runs the looper until the screen finishes
		// instead of checking right after the click.
		waitUntil(activity::isFinishing);
		Map<String, String> report = StandInServer.start().reports.get(0);
		assertEquals("42", report.get("i"));
		assertEquals("en", report.get("l"));
		// The non-ASCII letter checks that the text reaches the server unchanged.
		assertEquals("The answer is spelt naïve", report.get("r"));
	}

	@Test
	public void cancelClosesWithoutSending() throws Exception {
		ReportQuestionActivity activity = open();
		activity.findViewById(R.id.reportQuestion_cancelButton).performClick();
		assertTrue(activity.isFinishing());
		// Gives any background post time to reach the server before the empty list is checked.
		Thread.sleep(200);
		assertTrue(StandInServer.start().reports.isEmpty());
	}
}
