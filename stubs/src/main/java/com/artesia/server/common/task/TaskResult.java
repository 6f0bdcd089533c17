// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.server.common.task;

/**
 * What a task returns; it is successful when it holds a result object.
 */
public class TaskResult<T> {

    private final T resultObject;

    public TaskResult(T resultObject) {
        this.resultObject = resultObject;
    }

    public T getResultObject() {
        return resultObject;
    }

    public boolean isResultSuccessful() {
        return resultObject != null;
    }
}
