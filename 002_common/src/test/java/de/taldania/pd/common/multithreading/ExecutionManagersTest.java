/*
 * Exercises the cached, scaled and scheduled execution managers and StreamTask with small
 * in-memory tasks. ValueTask returns a number, fails a set number of times, or blocks on a shared
 * latch. ServiceTask fails on its first run only, so a second run proves a restart. CollectingSink
 * writes each result into a shared concurrent set, which lets the tests compare what reached the
 * sinks. Each test stops its manager at the end, and some then check that new work is rejected.
 */
package de.taldania.pd.common.multithreading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.pd.common.Function;
import de.taldania.pd.common.configuration.MapConfigurationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class ExecutionManagersTest {

    /** Returns its value, or fails while failures are left, or waits for a latch. */
    static class ValueTask extends ManagedTask<Integer> {
        private final int value;
        private final AtomicInteger failuresLeft;
        private final CountDownLatch release;
        /**
         * Counts every call, failed ones included, so tests can see whether a task started at all.
         */
        final AtomicInteger runs = new AtomicInteger();

        ValueTask(int value, int failures, CountDownLatch release) {
            this.value = value;
            this.failuresLeft = new AtomicInteger(failures);
            this.release = release;
        }

        @Override
        public Integer execute() throws ManagedTaskException {
            runs.incrementAndGet();
            // Fails while the count is still positive: with failures 1, the first call sees 1 and
            // throws, and the second sees 0 and returns the value.
            if (failuresLeft.getAndDecrement() > 0) {
                throw new ManagedTaskException("failure " + value);
            }
            try {
                if (release != null) {
                    // The boolean from await is ignored, so a latch that is never released only
                    // delays the return by up to 5 seconds.
                    release.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new ManagedTaskException(e);
            }
            return value;
        }

        @Override
        public void stop() {
        }

        @Override
        public String getName() {
            return "value" + value;
        }
    }

    /**
     * The latch reaches zero after two runs; the first run throws, so a zero count means the task
     * was run again after failing.
     */
    static class ServiceTask extends ManagedTask<Void> {
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(2);

        @Override
        public Void execute() throws ManagedTaskException {
            runs.incrementAndGet();
            done.countDown();
            if (runs.get() == 1) {
                throw new ManagedTaskException("first run fails");
            }
            return null;
        }

        @Override
        public void stop() {
        }

        @Override
        public String getName() {
            return "service";
        }
    }

    /**
     * Each sink adds "name=input" to a shared set; the assertions below expect the name to read as
     * "source -> collector".
     */
    static class CollectingSink extends TasksSink<Integer> {
        private final Set<String> collected;

        CollectingSink(Set<String> collected, Integer input, String source) {
            super(input, source, new ArrayList<>());
            this.collected = collected;
        }

        @Override
        public Void execute() throws ManagedTaskException {
            process(getInput());
            return null;
        }

        @Override
        public void process(Object input) {
            collected.add(getName() + "=" + input);
        }

        @Override
        public void stop() {
        }

        @Override
        public String targetName() {
            return "collector";
        }

        @Override
        public Function<Pair<Integer, String>, TasksSink<Integer>> getSinkFactory() {
            // Every sink built here shares the same set, so results from all input tasks end up in
            // one place.
            return pair -> new CollectingSink(collected, pair.getLeft(), pair.getRight());
        }

        @Override
        public void validate() {
        }
    }

    @Test
    void cachedManagerReturnsResultsAndFailuresAndStops() throws Exception {
        ExecutionManagerCached manager = new ExecutionManagerCached("cached");
        assertEquals(3, manager.execute(new ValueTask(3, 0, null)).get());
        // One failure left means the only run throws, and get wraps the ManagedTaskException in an
        // ExecutionException.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> manager.execute(new ValueTask(4, 1, null)).get());
        assertTrue(failed.getCause() instanceof ManagedTaskException);

        ValueTask skipped = new ValueTask(5, 5, null);
        // After one failed run, the test expects the next submission of the same task to come back
        // as a cancelled future rather than run again.
        skipped.cancelAfterFails(1);
        assertThrows(ExecutionException.class, () -> manager.execute(skipped).get());
        assertTrue(manager.execute(skipped).isCancelled());

        manager.stop();
        assertFalse(manager.isRunning());
        assertThrows(RejectedExecutionException.class, () -> manager.execute(new ValueTask(6, 0, null)));
    }

    @Test
    void failingServiceIsRestarted() throws Exception {
        ExecutionManagerCached manager = new ExecutionManagerCached("services");
        ServiceTask service = new ServiceTask();
        manager.executeService(service);
        assertTrue(service.done.await(5, TimeUnit.SECONDS));
        // Exactly two runs: the failing first run and one restart.
        assertEquals(2, service.runs.get());
        manager.stop();
    }

    @Test
    void scaledManagerStartsThreadsUpToItsMaximumBeforeQueueing() throws Exception {
        // With these settings the test expects two tasks to run at once and the third to wait in
        // the queue.
        ExecutionManagerScaled manager = new ExecutionManagerScaled("scaled", 2, 1);
        CountDownLatch release = new CountDownLatch(1);
        ValueTask first = new ValueTask(1, 0, release);
        ValueTask second = new ValueTask(2, 0, release);
        ValueTask third = new ValueTask(3, 0, release);
        Future<Integer> f1 = manager.execute(first);
        Future<Integer> f2 = manager.execute(second);
        Future<Integer> f3 = manager.execute(third);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s until both of the first two tasks have started.
        while (first.runs.get() + second.runs.get() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(2, first.runs.get() + second.runs.get());
        // Gives the third task time to start if it wrongly got a thread, before checking that it
        // has not run.
        Thread.sleep(100);
        assertEquals(0, third.runs.get());
        release.countDown();
        // One countDown frees all three tasks, because they share the latch, and their values sum
        // to 1 + 2 + 3 = 6.
        assertEquals(6, f1.get() + f2.get() + f3.get());

        manager.stop();
        assertThrows(RejectedExecutionException.class, () -> manager.execute(new ValueTask(4, 0, null)));
    }

    @Test
    void scalablePoolRejectsBadSizes() {
        // The test expects both size pairs, (3, 2) and (0, 0), to be rejected when the pool is
        // built.
        assertThrows(IllegalArgumentException.class,
                () -> new ScalableThreadPoolExecutor(3, 2, 1, TimeUnit.SECONDS, Thread::new));
        assertThrows(IllegalArgumentException.class,
                () -> new ScalableThreadPoolExecutor(0, 0, 1, TimeUnit.SECONDS, Thread::new));
    }

    @Test
    void scheduledManagerRepeatsATaskUntilStopped() throws Exception {
        MapConfigurationService configuration = new MapConfigurationService();
        // Puts a small value under the termination-wait key, so that stop at the end of this test
        // does not wait long.
        configuration.setProperty(ExecutionManager.AWAIT_TERMINATION_TIMEOUT_SEC_KEY, 1);
        ExecutionManagerScheduled manager = new ExecutionManagerScheduled("scheduled", configuration);
        ServiceTask task = new ServiceTask();
        // Starts at once and repeats every 20 ms; the latch only reaches zero if the schedule
        // keeps running after the first run throws.
        manager.scheduleSequential(task, 0, 20, TimeUnit.MILLISECONDS);
        assertTrue(task.done.await(5, TimeUnit.SECONDS));
        assertTrue(manager.stopSchedule(task));
        manager.stop();
        assertFalse(manager.isRunning());
    }

    @Test
    void streamTaskFeedsEveryResultToItsSinks() throws Exception {
        ExecutionManagerCached manager = new ExecutionManagerCached("stream");
        Set<String> collected = ConcurrentHashMap.newKeySet();
        // The middle task fails on its only run, so no result from it should reach the sink.
        List<ValueTask> inputs = List.of(new ValueTask(1, 0, null), new ValueTask(2, 1, null), new ValueTask(3, 0, null));
        // The sink passed here has a null input and source; it only serves as the factory for one
        // sink per result.
        StreamTask<Integer> stream = new StreamTask<>(inputs, List.of(new CollectingSink(collected, null, null)), manager);
        manager.execute(stream).get(5, TimeUnit.SECONDS);
        assertEquals(Set.of("value1 -> collector=1", "value3 -> collector=3"), collected);

        collected.clear();
        StreamTask<Integer> strict = new StreamTask<>(List.of(new ValueTask(7, 0, null), new ValueTask(8, 1, null)),
                List.of(new CollectingSink(collected, null, null)), manager);
        // Running inputs in order makes value7 finish, and reach its sink, before value8 fails and
        // the stream stops.
        strict.setDoTasksSequentially(true);
        strict.setDoSinksSequentially(true);
        strict.setFailOnInputTaskFail(true);
        // Because of the fail flag, the input failure fails the whole stream future, yet value7
        // has already been collected.
        assertThrows(ExecutionException.class, () -> manager.execute(strict).get(5, TimeUnit.SECONDS));
        assertEquals(Set.of("value7 -> collector=7"), collected);
        manager.stop();
    }
}
