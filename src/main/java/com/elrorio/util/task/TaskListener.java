/*
 * Callbacks a task invokes as it starts, is canceled, finishes or fails.
 */
package com.elrorio.util.task;

public interface TaskListener {

    void onStarted(Task task);

    void onCanceled(Task task);

    void onDone(Task task);

    void onError(Task task);
}
