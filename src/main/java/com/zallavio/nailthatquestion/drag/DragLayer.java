package com.zallavio.nailthatquestion.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The layout a screen holds its draggable views in. While a drag is on, it takes the touches and
 * hands them to the DragController, and it shows the DragView above its children.
 */
public class DragLayer extends FrameLayout implements DragSource {
	private DragController dragController;

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return dragController != null && dragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return dragController != null && dragController.onTouchEvent(ev);
	}

	@Override
	public boolean allowDrag() {
		return true;
	}

	@Override
	public void setDragController(DragController dragger) {
		dragController = dragger;
	}

	/**
	 * The controller already shows a view again that was dropped on no target.
	 */
	@Override
	public void onDropCompleted(View target, boolean success) {
	}
}
