package com.zallavio.nailthatquestion.drag;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Follows the finger during a drag, drawing the dragged view centred under it.
 */
public class DragView extends View {
	private final View dragged;

	public DragView(Context context, View dragged) {
		super(context);
		this.dragged = dragged;
		setLayoutParams(new FrameLayout.LayoutParams(dragged.getWidth(), dragged.getHeight()));
	}

	void move(int x, int y) {
		setTranslationX(x - dragged.getWidth() / 2);
		setTranslationY(y - dragged.getHeight() / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		dragged.draw(canvas);
	}
}
