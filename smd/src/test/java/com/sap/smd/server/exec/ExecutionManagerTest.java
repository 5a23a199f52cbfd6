/*
 * Drives executors through one named execution manager that every test in the class shares. Each
 * executor gets a runner that sleeps for a set time and may throw, and an observer that appends
 * every event to a synchronized list. Each test polls that list until enough events have arrived,
 * then checks the event order and the executor's first statistic entry. The manager is created
 * once for the class under the test's name and shut down after the last test. A separate test
 * checks that stop-watch proxies register one executor per service name.
 */
package com.sap.smd.server.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.smd.server.exec.event.ExecEvent;
import com.sap.smd.server.exec.event.IExecObserver;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Test;

/** Executors run through ExecutionManager record their runs, errors and time-outs. */
public class ExecutionManagerTest {

	/**
	 * Every test uses its own executor id, because getExecutor and removeExecutor work by id on
	 * this one shared manager.
	 */
	private static final IExecutionManager MGR = ExecutionManager.get("ExecutionManagerTest");

	@AfterClass
	public static void shutdown() {
		// Releases the manager registered under the same name that MGR was obtained with.
		ExecutionManager.shutdown("ExecutionManagerTest");
	}

	/**
	 * The runner sleeps for sleep ms and then throws fail when it is not null. events must be a
	 * thread-safe list, because the test reads it while runs may still be adding to it.
	 */
	private static StopWatchExecutor executor(String id, final long sleep, final RuntimeException fail,
			final List events) {
		StopWatchExecutor ex = MGR.createExecutor(id);
		ex.setMethodRunner(new IRunner() {
			public void run() throws Throwable {
				Thread.sleep(sleep);
				if (fail != null)
					throw fail;
			}
		});
		ex.addObserver(new IExecObserver() {
			public void notify(ExecEvent e, StopWatchExecutor x) {
				events.add(e);
			}

			public void destroy() {
			}
		});
		return ex;
	}

	/**
	 * Polls every 25 ms for at most 200 rounds, about 5 seconds, and returns without failing if
	 * count is never reached, leaving the assertions that follow to report the shortfall.
	 */
	private static void awaitEvents(List events, int count) throws InterruptedException {
		for (int i = 0; i < 200 && events.size() < count; i++)
			Thread.sleep(25);
	}

	@Test
	public void runInTimeIsRecordedAsSuccessful() throws Exception {
		List events = new Vector();
		StopWatchExecutor ex = executor("fast", 10, null, events);
		MGR.execute(ex, 2000);
		awaitEvents(events, 2);
		// The outcome of a run is the second event; a 10 ms run under a 2000 ms limit ends
		// successfully.
		assertEquals(ExecEvent.EXEC_SUCCESSFUL, events.get(1));
		StatEntry entry = ex.getExecutionStatistic().getStatisticEntries()[0];
		assertTrue(entry.runCompleted);
		assertFalse(entry.hasTimedOut);
		assertFalse(entry.hasError);
		// The recorded duration covers at least the runner's 10 ms sleep.
		assertTrue(entry.duration >= 10);
	}

	@Test
	public void runOverItsTimeoutIsMarkedTimedOut() throws Exception {
		List events = new Vector();
		StopWatchExecutor ex = executor("slow", 600, null, events);
		MGR.execute(ex, 100);
		awaitEvents(events, 3);
		// The 600 ms sleep overruns the 100 ms limit, so the time-out comes second and the
		// completed run a third event.
		assertEquals(ExecEvent.EXEC_TIMEOUT, events.get(1));
		assertEquals(ExecEvent.EXEC_SUCCESSFUL_WITH_TIMEOUT, events.get(2));
		assertTrue(ex.getExecutionStatistic().getStatisticEntries()[0].hasTimedOut);
	}

	@Test
	public void failingRunKeepsItsException() throws Exception {
		List events = new Vector();
		IllegalStateException boom = new IllegalStateException("boom");
		StopWatchExecutor ex = executor("failing", 0, boom, events);
		MGR.execute(ex, 0);
		awaitEvents(events, 2);
		assertEquals(ExecEvent.EXEC_FAILED, events.get(1));
		StatEntry entry = ex.getExecutionStatistic().getStatisticEntries()[0];
		assertTrue(entry.hasError);
		// The entry keeps the very exception object the runner threw, not a copy or a wrapper.
		assertEquals(boom, entry.exception);
	}

	@Test
	public void scheduledExecutorRunsPeriodicallyUntilRemoved() throws Exception {
		List events = new Vector();
		StopWatchExecutor ex = executor("periodic", 0, null, events);
		MGR.scheduleExecution(ex, 50, 1000, true);
		// Six events are awaited, at two per run as in the first test, which matches the at least
		// three runs asserted below.
		awaitEvents(events, 6);
		assertTrue(MGR.getExecutor("periodic") == ex);
		MGR.removeExecutor(ex);
		// The pause lets a run already in progress finish before the count is taken; the count
		// must then stay unchanged over the next 200 ms.
		Thread.sleep(100);
		long runs = ex.getExecutionStatistic().getTotalExecutionCount();
		assertTrue(runs >= 3);
		Thread.sleep(200);
		assertEquals(runs, ex.getExecutionStatistic().getTotalExecutionCount());
		assertEquals(null, MGR.getExecutor("periodic"));
	}

	@Test(timeout = 10000)
	public void stopWatchProxyFilesCallsUnderTheirOwnService() throws Exception {
		// Two proxies share the service swpServer under different names. Filtering by second must
		// return only that proxy's executor, whose id starts with SWP:, the service and the name.
		Callable first = (Callable) StopWatchProxy.create(new Callable() {
			public Object call() {
				return "first";
			}
		}, new Class[] { Callable.class }, "swpServer", "first");
		Callable second = (Callable) StopWatchProxy.create(new Callable() {
			public Object call() {
				return "second";
			}
		}, new Class[] { Callable.class }, "swpServer", "second");
		assertEquals("first", first.call());
		assertEquals("second", second.call());
		StopWatchExecutor[] execs = StopWatchProxy.getExecutors("swpServer", "second", null);
		assertEquals(1, execs.length);
		assertTrue(execs[0].getId(), execs[0].getId().startsWith("SWP:swpServer:second:"));
	}
}
