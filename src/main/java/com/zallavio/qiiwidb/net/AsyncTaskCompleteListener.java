package com.zallavio.qiiwidb.net;

/**
 * Receives a task's result together with the address it was requested from.
 */
public interface AsyncTaskCompleteListener<T> {
    public void onTaskComplete(T result, String webServiceUrl);
}
