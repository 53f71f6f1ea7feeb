package unnamed;

public final class ProgressHelper {
    public ProgressBar task = null;

    public ProgressHelper(ProgressBar bar) {
        task = bar;
    }

    public final void setProgress(long current) {
        task.setValue(current);
    }

    public final void setProgressMessage(long current, String text) {
        task.message = text;
        task.setValue(current);
    }

    public final void setWorkingProgress(long max, long current, String text) {
        task.status = "Bajarilyapti";
        task.maximum = max;
        task.setValue(current);
    }

    public final void complete() {
        task.complete();
    }

    public final void reset() {
        task.reset();
    }

    public final void setAllowCancel(boolean allow) {
        task.cancelable = allow;
    }
}
