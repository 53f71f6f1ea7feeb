package unnamed;

/**
 * Runs one task at a time on a thread of its own, away from the UI thread; a task submitted while
 * another runs is refused.
 */
public final class TaskQueue {
    private ProgressHandle running = null;
    private ProgressHelper view = null;

    /**
     * Only reserves the queue; execute must follow to start the task.
     */
    public final synchronized ProgressHandle submit(Task task, ProgressHelper progressView) throws TaskException {
        if (running != null) {
            throw new TaskException("Bajarilyapti");
        }
        // A task without its own view uses the one given to setView.
        running = new ProgressHandle(task, progressView != null ? progressView : view);
        return running;
    }

    public final void execute(final ProgressHandle handle) {
        new Thread() {
            public void run() {
                try {
                    handle.task.run(handle);
                } finally {
                    // In finally, so a task that throws still frees the queue.
                    finished(handle);
                }
            }
        }.start();
    }

    private synchronized void finished(ProgressHandle handle) {
        // Only the handle that ran frees the queue.
        if (running == handle) {
            running = null;
        }
    }

    public final synchronized void cancel(ProgressHelper progressView) {
        if (running != null && running.view == progressView) {
            // Only marks the handle; the task stops at its next handle call that checks.
            running.cancelled = true;
        }
    }

    public final void setView(ProgressHelper progressView) {
        view = progressView;
    }
}
