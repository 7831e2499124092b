/*
 * Callback that receives a task's result along with the requested URL.
 */
package com.zallavio.nailthatquestion.dataaccess;

public interface AsyncTaskCompleteListener<T> {
    public void onTaskComplete(T result, String requestedUrl);
}
