/*
 * Checks that FutureTaskObservable works both as a Future and as an Observable source for one
 * callable. The callable can be run on the calling thread, on a new thread, or through
 * executeObservable on an executor. Results and failures must reach get, timed get and subscribers
 * alike, and the callable must run once however often the task is started.
 */
package rx.extensions;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import rx.observers.TestSubscriber;

public class FutureTaskObservableTest {

    @Test(timeout = 5000)
    public void runOnCallingThreadAndGet() throws Exception {
        FutureTaskObservable<Integer> task = FutureTaskObservable.create(() -> 42);
        task.run();
        assertEquals(Integer.valueOf(42), task.get());
        assertTrue(task.isDone());
    }

    @Test(timeout = 5000)
    public void runOnExecutorAndObserve() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        FutureTaskObservable<Integer> task = FutureTaskObservable.create(() -> 42);
        TestSubscriber<Integer> early = new TestSubscriber<>();
        // This subscriber attaches before the task runs, so it must wait for the executor thread
        // to deliver the value.
        task.getObservable().subscribe(early);
        task.executeObservable(executor);
        early.awaitTerminalEvent();
        early.assertValue(42);
        TestSubscriber<Integer> late = new TestSubscriber<>();
        // This subscriber attaches after completion, and its value is asserted without waiting, so
        // the stored result must be delivered on subscribe.
        task.getObservable().subscribe(late);
        late.assertValue(42);
        executor.shutdown();
    }

    @Test(timeout = 5000)
    public void getWithTimeout() throws Exception {
        FutureTaskObservable<Integer> task = FutureTaskObservable.create(() -> 7);
        // The task has not run yet, so the timed get waits 200 ms and then fails.
        assertThrows(TimeoutException.class, () -> task.get(200, TimeUnit.MILLISECONDS));
        task.run();
        assertEquals(Integer.valueOf(7), task.get(1, TimeUnit.SECONDS));
    }

    @Test(timeout = 5000)
    public void failureIsExecutionException() {
        IOException failure = new IOException("x");
        FutureTaskObservable<Integer> task = FutureTaskObservable.create(() -> {
            throw failure;
        });
        task.run();
        assertTrue(task.isDone());
        // The cause must be the exact exception the callable threw, not a copy.
        assertSame(failure, assertThrows(ExecutionException.class, task::get).getCause());
        assertSame(failure, assertThrows(ExecutionException.class,
                () -> task.get(1, TimeUnit.SECONDS)).getCause());
    }

    @Test(timeout = 5000)
    public void runsCallableOnce() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        FutureTaskObservable<Integer> task = FutureTaskObservable.create(() -> {
            calls.incrementAndGet();
            started.countDown();
            release.await();
            return 3;
        });
        new Thread(task).start();
        // Waiting here puts the second run below inside the first one's call. If that run blocked
        // or reran the callable, release would never count down and the 5 s timeout would fail the
        // test.
        started.await();
        task.run();
        release.countDown();
        assertEquals(Integer.valueOf(3), task.get());
        // A run on the calling thread after completion must not invoke the callable again either.
        task.executeObservable(Runnable::run);
        assertEquals(1, calls.get());
    }
}
