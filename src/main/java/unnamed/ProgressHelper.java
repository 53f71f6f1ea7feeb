/*
 * Forwards progress updates to a ProgressBar, first setting its message, status, maximum or cancel
 * flag where a call provides one, then passing the current value to setValue.
 */
package unnamed;

public final class ProgressHelper {
    public ProgressBar bar = null;

    public ProgressHelper(ProgressBar bar) {
        this.bar = bar;
    }

    public final void setProgress(long current) {
        bar.setValue(current);
    }

    public final void setProgressMessage(long current, String text) {
        bar.message = text;
        bar.setValue(current);
    }

    public final void setWorkingProgress(long max, long current, String text) {
        bar.status = "Bajarilyapti";
        bar.maximum = max;
        bar.setValue(current);
    }

    public final void complete() {
        bar.complete();
    }

    public final void reset() {
        bar.reset();
    }

    public final void setAllowCancel(boolean allow) {
        bar.cancelable = allow;
    }
}
