/*
 * Contract for a view a drag can start from: drag permission, controller injection, and a
 * drop-result callback.
 */
package com.zallavio.nailthatquestion.drag;

import android.view.View;

public interface DragSource {
	boolean allowDrag();
    void setDragController(DragController dragger);
    void onDropCompleted(View target, boolean success);
}
