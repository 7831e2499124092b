package com.zallavio.nailthatquestion.drag;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Runs drags inside one DragLayer. The dragged view is hidden while a DragView follows the finger;
 * drop targets are told as the finger enters, moves over and leaves them, and on release over a
 * target that accepts it, of the drop. Released over no target, the view shows again where it was.
 */
public class DragController {
	public static final int DRAG_ACTION_MOVE = 0;

	private final DragLayer dragLayer;
	private final ArrayList<DropTarget> dropTargets = new ArrayList<DropTarget>();

	private boolean dragging;
	private View draggedView;
	private DragSource dragSource;
	private Object dragInfo;
	private DragView dragView;
	private DropTarget lastTarget;
	private int motionX;
	private int motionY;

	public DragController(DragLayer dragLayer) {
		this.dragLayer = dragLayer;
		dragLayer.setDragController(this);
	}

	public void addDropTarget(DropTarget target) {
		dropTargets.add(target);
	}

	/**
	 * Starts dragging v from where the finger last went down in the DragLayer.
	 */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		if (!source.allowDrag()) {
			return;
		}
		draggedView = v;
		dragSource = source;
		this.dragInfo = dragInfo;
		dragView = new DragView(v.getContext(), v);
		dragLayer.addView(dragView);
		v.setVisibility(View.INVISIBLE);
		dragging = true;
		moveTo(motionX, motionY);
	}

	boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			motionX = (int) ev.getX();
			motionY = (int) ev.getY();
		}
		return dragging && onTouchEvent(ev);
	}

	boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return false;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				moveTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				moveTo(x, y);
				drop(lastTarget, x, y);
				break;
			case MotionEvent.ACTION_CANCEL:
				drop(null, -1, -1);
				break;
		}
		return true;
	}

	private void moveTo(int x, int y) {
		dragView.move(x, y);
		DropTarget target = findTarget(x, y);
		int xOffset = draggedView.getWidth() / 2;
		int yOffset = draggedView.getHeight() / 2;
		if (target != lastTarget) {
			if (lastTarget != null) {
				lastTarget.onDragExit(dragSource, x, y, xOffset, yOffset, dragView, dragInfo);
			}
			if (target != null) {
				target.onDragEnter(dragSource, x, y, xOffset, yOffset, dragView, dragInfo);
			}
		} else if (target != null) {
			target.onDragOver(dragSource, x, y, xOffset, yOffset, dragView, dragInfo);
		}
		lastTarget = target;
	}

	/**
	 * Ends the drag over target, the one the last move found, or null when it was cancelled.
	 */
	private void drop(DropTarget target, int x, int y) {
		int xOffset = draggedView.getWidth() / 2;
		int yOffset = draggedView.getHeight() / 2;
		if (lastTarget != null) {
			lastTarget.onDragExit(dragSource, x, y, xOffset, yOffset, dragView, dragInfo);
		}
		boolean accepted = target != null && target.acceptDrop(dragSource, x, y, xOffset, yOffset, dragView, dragInfo);
		if (accepted) {
			target.onDrop(dragSource, x, y, xOffset, yOffset, dragView, dragInfo);
		} else {
			draggedView.setVisibility(View.VISIBLE);
		}
		dragLayer.removeView(dragView);
		dragging = false;
		lastTarget = null;
		dragSource.onDropCompleted(accepted ? (View) target : null, accepted);
	}

	/**
	 * The shown target whose bounds in the DragLayer hold the point, or null.
	 */
	private DropTarget findTarget(int x, int y) {
		int[] layerLocation = new int[2];
		int[] location = new int[2];
		dragLayer.getLocationInWindow(layerLocation);
		for (DropTarget target : dropTargets) {
			View view = (View) target;
			view.getLocationInWindow(location);
			int left = location[0] - layerLocation[0];
			int top = location[1] - layerLocation[1];
			if (view.isShown() && x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight()) {
				return target;
			}
		}
		return null;
	}
}
