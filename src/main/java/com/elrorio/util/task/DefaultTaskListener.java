/*
 * No-op TaskListener whose callbacks ignore the task; BackgroundTask installs it whenever no
 * listener is given.
 */
package com.elrorio.util.task;

public class DefaultTaskListener
        implements
            TaskListener {

    public void onStarted(Task task) {
    }

    public void onCanceled(Task task) {
    }

    public void onDone(Task task) {
    }

    public void onError(Task task) {
    }
}
