/*
 * Runnable that reports completion, cancellation and its error, and notifies a replaceable
 * listener.
 */
package com.elrorio.util.task;

public interface Task
        extends
            Runnable {

    boolean isDone();

    void cancel();

    boolean isCanceled();

    Throwable getError();

    TaskListener getListener();

    void setListener(TaskListener listener);
}
