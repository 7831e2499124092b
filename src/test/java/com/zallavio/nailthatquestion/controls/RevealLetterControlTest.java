package com.zallavio.nailthatquestion.controls;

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
	public void closeButtonCancelsAndRemovesTheOverlay() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		RelativeLayout root = new RelativeLayout(activity);
		activity.setContentView(root);
		List<String> told = new ArrayList<String>();
		RevealLetterControl control = new RevealLetterControl(activity, root, 3);
		control.setEventListener(new RevealLetterControl.RevealLetterControlEventListener() {
			public void revealLetterCanceled() { told.add("canceled"); }
			public void revealLetterInWord(int word) { told.add("word " + word); }
		});
		control.showDialog();
		ViewGroup overlay = (ViewGroup) root.getChildAt(0);
		Button close = (Button) overlay.getChildAt(overlay.getChildCount() - 1);
		assertEquals(activity.getString(R.string.INTRODUCTION_CLOSE), close.getText().toString());

		close.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(List.of("canceled"), told);
		assertEquals(0, root.getChildCount());
	}
}
