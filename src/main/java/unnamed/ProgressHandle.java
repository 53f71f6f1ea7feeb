package unnamed;

/**
 * The progress of one queued task, shown on its view. Once the task is cancelled every call
 * throws InterruptedException, which is how the task stops.
 */
public final class ProgressHandle {
    final Task task;
    final ProgressHelper view;
    /**
     * Set by TaskQueue.cancel on another thread while the task's thread reads it.
     */
    volatile boolean cancelled = false;
    /**
     * 1 until setWorkingProgress, so values pass through unchanged.
     */
    private long unit = 1;

    ProgressHandle(Task task, ProgressHelper view) {
        this.task = task;
        this.view = view;
    }

    private void checkCancelled() throws InterruptedException {
        if (cancelled) {
            throw new InterruptedException();
        }
    }

    public final void reset() throws InterruptedException {
        checkCancelled();
        view.reset();
    }

    public final void complete() throws InterruptedException {
        // Does not check cancellation, so a cancelled task can still close its view.
        view.complete();
    }

    public final void setWorkingProgress(long total, long unit, String label) throws InterruptedException {
        checkCancelled();
        this.unit = unit;
        // Values are shown divided by unit: total 10240 with unit 1024 shows 10.
        view.setWorkingProgress(total / unit, 0, label);
    }

    public final void setProgressMessage(long value, String text) throws InterruptedException {
        checkCancelled();
        view.setProgressMessage(value / unit, text);
    }

    public final void update(long value) throws InterruptedException {
        checkCancelled();
        view.setProgress(value / unit);
    }
}
