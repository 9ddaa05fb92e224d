/*
 * Wraps a Callable as a RunnableFuture whose result lands in an AsyncSubject. run executes the
 * callable on the calling thread, and executeObservable hands it to an executor; isRunning keeps
 * either one from subscribing the subject more than once. The get methods, isDone and
 * getObservable all read that shared subject.
 */
package rx.extensions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class FutureTaskObservable<T> implements RunnableFuture<T> {

    private Observable<T> callableObservable;
    /**
     * Holds the single result or error; AsyncSubject replays it to later subscribers, so get after
     * completion returns at once.
     */
    private AsyncSubject<T> asyncSubject;
    private boolean isRunning;

    private FutureTaskObservable(Callable<T> callable) {
        callableObservable = Observable.fromCallable(callable);
        asyncSubject = AsyncSubject.create();
        isRunning = false;
    }

    public static <T> FutureTaskObservable<T> create(Callable<T> callable) {
        return new FutureTaskObservable<T>(callable);
    }

    public Observable<T> getObservable() {
        return asyncSubject.asObservable();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The callable is never interrupted, whatever the argument.
        return false;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // Blocks until the subject terminates, which needs run or executeObservable to have been
        // called first.
        return asyncSubject.toBlocking().toFuture().get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return asyncSubject.toBlocking().toFuture().get(timeout, unit);
    }

    // A task that ended with an error is reported as cancelled.
    @Override
    public boolean isCancelled() {
        return asyncSubject.hasThrowable();
    }

    @Override
    public boolean isDone() {
        if (asyncSubject.hasThrowable()) {
            return true;
        }
        return asyncSubject.hasCompleted();
    }

    @Override
    public void run() {
        if (isRunning) {
            return;
        }

        isRunning = true;
        // Schedulers.immediate keeps the callable on this thread, so run returns only after the
        // result is stored.
        callableObservable.subscribeOn(Schedulers.immediate()).subscribe(asyncSubject);
    }

    // Runs the callable on the given executor instead of the calling thread.
    public void executeObservable(Executor executor) {
        if (isRunning) {
            return;
        }

        callableObservable.subscribeOn(Schedulers.from(executor)).subscribe(asyncSubject);
        isRunning = true;
    }
}
