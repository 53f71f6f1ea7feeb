/*
 * Checked exception with only a message; TaskQueue.submit throws it while another task is running.
 */
package unnamed;

public final class TaskException extends Exception {
    public TaskException(String message) {
        super(message);
    }
}
