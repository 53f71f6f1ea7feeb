/*
 * Work that TaskQueue runs on a thread of its own, given its progress handle.
 */
package unnamed;

public interface Task {
    void run(ProgressHandle handle);
}
