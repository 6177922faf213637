/*
 * Base for tasks whose work goes in execute, which run wraps with lifecycle bookkeeping and
 * listener callbacks. Latches track running, done and canceled so other threads can poll them or
 * wait through awaitStart and awaitDone. cancel only raises a flag that execute must check. The
 * listener is never null, since the constructor and setListener fall back to a
 * DefaultTaskListener.
 */
package com.elrorio.util.task;

import com.elrorio.util.Latch;

public abstract class BackgroundTask
        implements
            Task {

    protected Latch running;

    protected Latch done;

    protected Latch canceled;

    protected Throwable error;

    protected TaskListener listener;

    protected BackgroundTask() {
        running = new Latch(false);
        done = new Latch(false);
        canceled = new Latch(false);
        listener = new DefaultTaskListener();
    }

    public boolean isDone() {
        return done.isSet();
    }

    public void cancel() {
        canceled.set(true);
    }

    public boolean isCanceled() {
        return canceled.isSet();
    }

    public Throwable getError() {
        return error;
    }

    public TaskListener getListener() {
        return listener;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
        if (this.listener == null)
            this.listener = new DefaultTaskListener();
    }

    /**
     * Synchronized, so a second run on the same instance waits for the first to finish. A
     * Throwable from execute is stored and reported, not thrown, and finally clears running and
     * sets done; onStart sits outside the try, so a failure there skips both.
     */
    public synchronized void run() {
        onStart();

        try {
            execute();
        } catch (Throwable e) {
            error = e;

            handleError(e);
        } finally {
            running.set(false);
            done.set(true);

            onDone();
        }
    }

    public boolean awaitStart(long duration) {
        return running.awaitSet(duration);
    }

    public void signalStart() {
        running.signal();
    }

    public boolean awaitDone(long duration) {
        return done.awaitSet(duration);
    }

    public void signalDone() {
        done.signal();
    }

    protected abstract void execute()
            throws Exception;

    /**
     * Clears done and the previous error before marking running, so a reused task does not report
     * the prior run's result.
     */
    protected void onStart() {
        done.set(false);
        error = null;
        running.set(true);

        fireStarted();
    }

    protected void handleError(Throwable e) {
        fireError();
    }

    protected void onDone() {
        fireDone();
    }

    protected void fireStarted() {
        listener.onStarted(this);
    }

    protected void fireCanceled() {
        listener.onCanceled(this);
    }

    protected void fireDone() {
        listener.onDone(this);
    }

    protected void fireError() {
        listener.onError(this);
    }
}
