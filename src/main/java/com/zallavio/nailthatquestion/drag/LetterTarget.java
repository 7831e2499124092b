/*
 * A single answer slot that takes a dragged letter Button, hides the button and shows its text in
 * the tile. Tapping a filled tile starts dragging that button out again. Each tile holds its
 * expected letter, so isCorrect can compare the placed text with it. Locking, through reveal or
 * lockLetter, freezes the tile: drops hand the button back and touches are ignored. Backgrounds
 * come in three states (empty, filled, hovered), each picked by screen density.
 */
package com.zallavio.nailthatquestion.drag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.application.NailThatQuestion;

public class LetterTarget extends LinearLayout implements DropTarget {
	/**
	 * Used by the touch listener to start a drag back out of this tile.
	 */
	private DragController mDragController;
	private DragLayer mDragLayer;

	private TextView letterTextView;
	/**
	 * The expected answer character that isCorrect, flash and reveal compare against or display.
	 */
	public char letter;
	/**
	 * The button now placed in this tile, kept GONE while it sits here; null means the slot is
	 * empty.
	 */
	public Button currentLetter;
	private Context context;

	private LetterTargetListener listener;
	/**
	 * Once set, nothing in this class clears it.
	 */
	private boolean isLocked;
	
	public LetterTarget(Context _context, final DragController _mDragController, final DragLayer _mDragLayer) {
		super(_context);
		context = _context;
		
		mDragController = _mDragController;
		mDragLayer = _mDragLayer;

		setDefaultBg();
		
		// Ten tiles fit across the screen with 30 px to spare, rounded to nearest. For example,
		// 720 px gives (690 / 10) + 0.5 = 69, and a height of 69 * 1.17 = 80.73, truncated to 80.
		int tile_size = (int) ((getResources().getDisplayMetrics().widthPixels - 30) / 10.0f + 0.5f);
		setLayoutParams(new LayoutParams(tile_size, (int) (tile_size * 1.17)));
		
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		
		letterTextView = new TextView(_context);
		letterTextView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		letterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		letterTextView.setTypeface(tf);
		letterTextView.setGravity(Gravity.CENTER);
		letterTextView.setTextColor(Color.BLACK);
		letterTextView.setShadowLayer(1, 1, 1, Color.WHITE);

		// Only ACTION_DOWN on an unlocked, filled tile is consumed. The button is made visible and
		// passed as both drag source and drag info, so onDrop on another tile receives it. The
		// slot is emptied before the drag runs.
		letterTextView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					if (!isLocked && currentLetter != null) {
						letterTextView.setText("");
						currentLetter.setVisibility(View.VISIBLE);
						
						setDefaultBg();

						mDragController.startDrag(currentLetter, mDragLayer, currentLetter, DragController.DRAG_ACTION_MOVE);
						currentLetter = null;

						return true;
					}
				}
				return false;
			}
		});
		
		addView(letterTextView);
	}

	/**
	 * Low density and unlisted densities get the small drawable; medium through xxhigh get the
	 * large one. The cast needs an Activity context, as in setContainsBg and setHoverBg.
	 */
	private void setDefaultBg() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg));
				break;
		
			case DisplayMetrics.DENSITY_MEDIUM:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.large_target_letter_bg));
				break;
				
			case DisplayMetrics.DENSITY_HIGH:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.large_target_letter_bg));
				break;
				
			case DisplayMetrics.DENSITY_XHIGH:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.large_target_letter_bg));
				break;
				
			case DisplayMetrics.DENSITY_XXHIGH:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.large_target_letter_bg));
				break;
				
			default:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg));
				break;
		}
	}

	private void setContainsBg() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));
				break;
				
			case DisplayMetrics.DENSITY_MEDIUM:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.large_target_letter_bg_contains));
				break;
				
			case DisplayMetrics.DENSITY_HIGH:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.large_target_letter_bg_contains));
				break;
				
			case DisplayMetrics.DENSITY_XHIGH:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.large_target_letter_bg_contains));
				break;
				
			case DisplayMetrics.DENSITY_XXHIGH:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.large_target_letter_bg_contains));
				break;
				
			default:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));
				break;
		}
	}
	
	private void setHoverBg() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_hover));
				break;
				
			case DisplayMetrics.DENSITY_MEDIUM:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.large_target_letter_bg_hover));
				break;
				
			case DisplayMetrics.DENSITY_HIGH:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.large_target_letter_bg_hover));
				break;
				
			case DisplayMetrics.DENSITY_XHIGH:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.large_target_letter_bg_hover));
				break;
				
			case DisplayMetrics.DENSITY_XXHIGH:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.large_target_letter_bg_hover));
				break;
				
			default:
				setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_hover));
				break;
		}
	}
	
	/**
	 * Called after each accepted drop, so the owner can check the whole answer.
	 */
	public interface LetterTargetListener {
		public void checkCorrect();
	}

	public void setEventListener(LetterTargetListener l) {
		listener = l;
	}

	/**
	 * Every drop is accepted here; onDrop decides whether a locked tile refuses it.
	 */
	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		return true;
	}

	public boolean isSet() {
		return currentLetter != null;
	}
	
	/**
	 * Briefly shows the expected letter in green, then restores the tile after 1300 ms on the UI
	 * thread. The restore reads currentLetter at that moment, so a drop made during the wait is
	 * shown. If the sleeping thread is interrupted, no restore happens.
	 */
	public void flash() {
		if (!isLocked) {
			letterTextView.setText(letter + "");
			letterTextView.setTextColor(0xFF0EB50E);
			setContainsBg();
		
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1300);
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								letterTextView.setTextColor(Color.BLACK);
								
								if (currentLetter == null) {
									setDefaultBg();
								} else {
									setContainsBg();
								}
	
								// The tile's letter now, which a drop or a pick-up may have changed.
								letterTextView.setText(currentLetter == null ? "" : currentLetter.getText());
							}
						});
					} catch (InterruptedException e) {}
				}
			}).start();
		}
	}
	
	public boolean isCorrect() {
		// The comparison is exact, case included, between the button text and the one-character
		// string of letter; an empty slot yields false.
		if (currentLetter != null && currentLetter.getText().equals(letter + "")) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike onDrop, this ignores isLocked and does not notify the listener. Any previous button
	 * is made visible again, and null empties the slot. Exceptions are swallowed, leaving the tile
	 * as far as it got.
	 */
	public void setButton(Button b) {
		try {
			if (currentLetter != null) {
				currentLetter.setVisibility(View.VISIBLE);
			}
			currentLetter = b;
			
			if (currentLetter == null) {
				letterTextView.setText("");
				
				setDefaultBg();
			} else {
				currentLetter.setVisibility(View.GONE);
				letterTextView.setText(currentLetter.getText());
				
				setContainsBg();
			}
		} catch (Exception e) {

		}
	}
	
	public void setLetter(char _letter) {
		letter = _letter;
	}
	
	/**
	 * Shows the answer but leaves currentLetter unchanged, so isCorrect still reflects the placed
	 * button.
	 */
	public void reveal() {
		letterTextView.setText(letter + "");
		lockLetter();
	}
	
	/**
	 * Changes colour and background only; the displayed text stays as it was.
	 */
	public void lockLetter() {
		isLocked = true;
		
		letterTextView.setTextColor(0xFF0EB50E);
		setContainsBg();
	}
	
	public boolean isLocked() {
		return isLocked;
	}
	
	@Override
	public void onDragEnter(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// Locked tiles show no hover feedback.
		if (!isLocked) {
			setHoverBg();
		}
	}

	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// Returns to whichever background matches occupancy after a hover.
		if (!isLocked) {
			if (currentLetter == null) {
				setDefaultBg();
			} else {
				setContainsBg();
			}
		}
	}

	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		
	}

	@Override
	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo) {
		// A locked tile hands the dragged button straight back by making it visible again;
		// dragInfo must be a Button in both branches.
		if (isLocked) {
			((Button)dragInfo).setVisibility(View.VISIBLE);
		} else {
			// A filled tile swaps: the old button reappears before the new one replaces it.
			if (currentLetter != null) {
				currentLetter.setVisibility(View.VISIBLE);
			}

			currentLetter = (Button) dragInfo;
			currentLetter.setVisibility(View.GONE);
			letterTextView.setText(currentLetter.getText());

			/* play sound */
			if (((NailThatQuestion) context.getApplicationContext()).getGameSounds(context)) {
				((NailThatQuestion) context.getApplicationContext()).playDrop();
			}
				
			// The listener runs before the background changes, while the tile still shows the
			// hover background.
			if (listener != null) {
				listener.checkCorrect();
			}
			setContainsBg();
		}
	}

	@Override
	public Rect estimateDropLocation(DragSource source, int x, int y,
			int xOffset, int yOffset, DragView dragView, Object dragInfo,
			Rect recycle) {
		return null;
	}
}
