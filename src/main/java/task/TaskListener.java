/*
 * Only onResult and onError must be implemented; onStart and onSuccess do nothing unless
 * overridden.
 */
package task;

/**
 * Callbacks of a SongTask, all on the main thread: onStart before the work, then onSuccess and
 * onResult with its result, or onError with what it threw.
 */
public interface TaskListener {
    default void onStart() {
    }

    default void onSuccess() {
    }

    void onResult(Object result);

    void onError(Exception e);
}
