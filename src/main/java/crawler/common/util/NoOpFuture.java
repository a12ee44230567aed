/*
 * Wraps a value that is ready at once in a Future, so code that waits on a future can be given a
 * result without running any task.
 */
package crawler.common.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that is already done with the given value.
 */
public class NoOpFuture<T> implements Future<T> {
    private final T value;

    public NoOpFuture(T value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Nothing runs, so there is nothing to cancel, and both get methods return at once.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return this.value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        return this.value;
    }
}
