/*
 * Checks drag and drop of a letter button onto LetterTarget slots inside a DragLayer run by a
 * DragController. A drop fills the slot, hides the button, asks the listener to re-check the
 * answer and plays the drop sound if game sounds are on. A placed letter can be dragged on to
 * another slot. Dropping on empty space or on a locked slot leaves the button visible and the slot
 * empty. Each slot is told its expected letter, so isCorrect compares the placed letter with it.
 */
package com.zallavio.nailthatquestion.drag;

import static com.zallavio.nailthatquestion.TestApp.centre;
import static com.zallavio.nailthatquestion.TestApp.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallavio.nailthatquestion.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LetterTargetTest {
	private TestApp app;
	private DragLayer layer;
	private LetterTarget first;
	private LetterTarget second;
	private Button a;
	/**
	 * Counts every call to the target listeners, one per letter placed on or moved between
	 * targets.
	 */
	private int checks;

	@Before
	public void setUp() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		app = (TestApp) activity.getApplication();
		layer = new DragLayer(activity, null);
		DragController controller = new DragController(layer);
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		first = new LetterTarget(activity, controller, layer);
		second = new LetterTarget(activity, controller, layer);
		for (LetterTarget target : List.of(first, second)) {
			// Each target is registered with the controller as a drop target, so drags can land on
			// it.
			target.setEventListener(() -> checks++);
			controller.addDropTarget(target);
			column.addView(target);
		}
		// The expected letters are A for the first target and B for the second, so the same letter
		// A is correct on one and wrong on the other.
		first.setLetter('A');
		second.setLetter('B');
		a = new Button(activity);
		a.setText("A");
		a.setOnTouchListener((v, event) -> {
			// Touching the button starts a move-type drag, with the button as both the dragged
			// view and the drag info.
			controller.startDrag(v, layer, v, DragController.DRAG_ACTION_MOVE);
			return true;
		});
		column.addView(a, new LinearLayout.LayoutParams(100, 100));
		layer.addView(column);
		activity.setContentView(layer);
		// Running the main looper lets layout happen, so the view positions used for the drags
		// below are real.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String shown(LetterTarget target) {
		return ((TextView) target.getChildAt(0)).getText().toString();
	}

	@Test
	public void droppedLetterFillsTheTargetAndCanBePickedUpAgain() {
		// The drag starts on the button, passes over the second target and ends on the first. Only
		// the target where it ends is filled, and the letter is counted once.
		drag(layer, centre(a, layer), centre(second, layer), centre(first, layer));
		assertEquals("A", shown(first));
		assertEquals(View.GONE, a.getVisibility());
		assertTrue(first.isCorrect());
		assertEquals(1, checks);
		assertEquals(List.of("drop"), app.sounds);

		// Moving the letter to the second target empties the first. The second holds A but expects
		// B, so it is set but not correct.
		drag(layer, centre(first, layer), centre(second, layer));
		assertEquals("", shown(first));
		assertFalse(first.isSet());
		assertEquals("A", shown(second));
		assertTrue(second.isSet());
		assertFalse(second.isCorrect());
		assertEquals(2, checks);

		// With game sounds off, the drop still fills the target and calls the listener but adds no
		// sound.
		app.setGameSounds(false);
		drag(layer, centre(second, layer), centre(first, layer));
		assertTrue(first.isCorrect());
		assertEquals(3, checks);
		assertEquals(List.of("drop", "drop"), app.sounds);
	}

	@Test
	public void lockedTargetAndEmptySpaceHandTheLetterBack() {
		// A drop on the layer's bottom-right corner lands on no target, so the button stays
		// visible.
		drag(layer, centre(a, layer), new int[] {layer.getWidth() - 1, layer.getHeight() - 1});
		assertEquals(View.VISIBLE, a.getVisibility());
		assertFalse(first.isSet());

		// A locked target refuses the drop: the button stays visible, the target stays empty and
		// the listener is never called.
		first.lockLetter();
		drag(layer, centre(a, layer), centre(first, layer));
		assertEquals(View.VISIBLE, a.getVisibility());
		assertFalse(first.isSet());
		assertEquals(0, checks);
	}
}
