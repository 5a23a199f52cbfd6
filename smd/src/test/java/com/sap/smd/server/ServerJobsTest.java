/*
 * Exercises the server's services for applications deployed beside it, on one engine shared by the
 * whole class. Setup writes a component version file, points the cvers.file system property at it,
 * starts the launcher with the server frame, waits for the repository upgrader to record V1, and
 * turns maintenance mode off through the shell. Each test deploys a small application whose global
 * properties list task classes nested here, queries one of the managers, and removes the
 * application in a finally block so later tests do not see its tasks. Static fields on the nested
 * classes carry callbacks from the engine back to the assertions, and tests reset the singleton
 * settings they change.
 */
package com.sap.smd.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.EngineLauncher;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.smd.MaintenanceModeException;
import com.sap.smd.SMDEventsManager;
import com.sap.smd.SMDManager;
import com.sap.smd.SMDServerFrame;
import com.sap.smd.SMDUpgradeManager;
import com.sap.smd.api.SMDServerInfo;
import com.sap.smd.api.j2ee.events.ISMDEventMonitor;
import com.sap.smd.api.j2ee.events.ISMDMaintenanceModeMonitor;
import com.sap.smd.api.tasks.IGenericTask;
import com.sap.smd.api.tasks.SMDTaskManager;
import com.sap.smd.api.tasks.TaskNode;
import com.sap.smd.api.upgrade.IUpgradeHandler;
import com.sap.smd.api.upgrade.Status;
import com.sap.smd.api.util.IJNDIObjectRegistration;
import com.sap.smd.api.util.ISMDJNDIObject;
import com.sap.smd.api.util.JNDILookupHelper;
import com.sap.smd.cluster.locking.LockingFactory;
import com.sap.smd.cluster.locking.LockingManager;
import com.sap.smd.cluster.locking.exception.LockingException;
import com.sap.smd.cluster.locking.lock.Lock;
import com.sap.smd.cluster.locking.type.LockingMode;
import com.sap.smd.cluster.shareddata.SharedDataManager;
import com.sap.smd.server.admin.AbstractSMDAdminTask;
import com.sap.smd.server.admin.SMDAdminTaskQueueManager;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.manager.ISMDMessageWithAnswerListener;
import com.sap.smd.server.manager.SMDAgentMonitoringErrorsManager;
import com.sap.smd.server.manager.SMDConnectionHistory;
import com.sap.smd.server.manager.SMDConnectionHistoryManager;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDRepository;
import com.sap.smd.server.util.SMDMessage;
import com.sap.smd.server.util.SelfDiagInternalEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's jobs for the applications beside it, one engine started by the launcher for the
 * class: events, tasks, upgrade, maintenance mode, JNDI objects, connection history, monitoring
 * errors, locking and shared data, the admin task queue.
 */
public class ServerJobsTest {

	/**
	 * One folder for the class, holding the version file and the engine folder.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static EngineLauncher engine;

	@BeforeClass
	public static void start() throws Exception {
		File cvers = tmp.newFile("cvers.properties");
		FileOutputStream out = new FileOutputStream(cvers);
		// Three keys give release 7.11, service level 3 and counter 1000.7.11.3, which the upgrade
		// test reads back as "7.11 SP3 (1000.7.11.3)".
		out.write("sap.com/LM-SERVICE/SC/NO_SUBSYS.release=7.11\nsap.com/LM-SERVICE/SC/NO_SUBSYS.serviceLevel=3\nsap.com/LM-SERVICE/SC/NO_SUBSYS.counter=1000.7.11.3\n".getBytes("UTF-8"));
		out.close();
		System.setProperty("cvers.file", cvers.getPath());
		// 0 is passed as the port; remote lookups use the port the engine reports through getPort.
		engine = new EngineLauncher(tmp.newFolder("engine"), 0, SMDServerFrame.class.getName());
		// the repository data upgrader runs at start (a fresh repository: in maintenance mode)
		long end = System.currentTimeMillis() + 10000;
		// Polls every 100 ms for up to 10 seconds, since the upgrader writes its version after the
		// engine has started.
		while (upgraderVersion() == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals("V1", upgraderVersion());
		assertTrue(shell("mm off").contains("NORMAL mode"));
	}

	@AfterClass
	public static void stop() throws Exception {
		engine.stop();
	}

	private static String upgraderVersion() throws SMDException {
		// Returns null until the upgrader has written its property sheet, and null again if the
		// sheet has no lastUpgradeVersion entry.
		Properties p = SMDRepository.getInstance().getConfigAsProperties("smd/com.sap.smd.server",
				"repository.upgrade.properties");
		return p == null ? null : p.getProperty("lastUpgradeVersion");
	}

	private static String shell(String line) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The command must be accepted; output is captured with autoflush.
		assertTrue(engine.execute(line, new PrintStream(out, true)));
		// ANSI colour sequences such as ESC[1;32m are stripped so the contains checks match plain
		// text like "NORMAL mode".
		return out.toString().replaceAll("\u001B\\[[0-9;]*m", "");
	}

	/** Writes the application's global properties (name, value pairs) and deploys it with the test's classes. */
	private static void deploy(String app, String... properties) throws Exception {
		// Properties come in name and value pairs: ("a", "1", "b", "2") stores a=1 and b=2 in the
		// application's global property sheet under the vendor's apps configuration.
		ConfigurationHandler handler = SMDRepository.getConfigurationHandler();
		Configuration vendor = SMDRepository.getRootConfiguration("apps/sap.com", handler, true);
		try {
			Configuration global = vendor.createSubConfiguration(app + "/" + SMDRepository.PATH_GLOBAL_PROPERTIES,
					Configuration.CONFIG_TYPE_PROPERTYSHEET);
			for (int i = 0; i < properties.length; i += 2) {
				global.getPropertySheetInterface().createPropertyEntry(properties[i], properties[i + 1], null);
			}
			// The sheet is committed before the vendor configuration is closed and before
			// deployment, so the application's configuration is already stored when the deploy
			// service starts the application.
			handler.commit();
		} finally {
			vendor.close();
		}
		// The test's own class loader is handed to the deploy service, so the nested task classes
		// named in the properties can be loaded.
		engine.getContext().getDeployService().deployApplication("sap.com/" + app, ServerJobsTest.class.getClassLoader(), null);
	}

	private static Object remoteLookup(String name) throws Exception {
		// The context uses the engine's initial context factory and localhost with the engine's
		// port as provider URL, so lookups travel over the engine's port.
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");
		env.put(Context.PROVIDER_URL, "localhost:" + engine.getPort());
		return new InitialContext(env).lookup(name);
	}

	// ---- events -----------------------------------------------------------------------------

	static class Monitor implements ISMDEventMonitor, ISMDMaintenanceModeMonitor, ISMDMessageWithAnswerListener {
		/**
		 * Each callback is stored as a short string in arrival order; the list is synchronized
		 * because the engine's threads add to it while the test reads it.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		public String getID() {
			return "test monitor";
		}

		public String getKey() {
			// The key the notificator files this listener under and removes it by; answers carry
			// it as well.
			return "test.key";
		}

		public void processApplicationDeploymentEvent(String app) {
			events.add("deployed " + app);
		}

		public void processApplicationRemovingEvent(String app) {
			events.add("removed " + app);
		}

		public void processServerStarted() {
			events.add("started");
		}

		public void processMaintenanceModeEnabledEvent() {
			events.add("mm on");
		}

		public void processMaintenanceModeDisabledEvent() {
			events.add("mm off");
		}

		public void receive(Serializable request) {
			events.add("message " + request);
		}

		public SMDMessage receiveAndWait(Serializable request) {
			// Answers synchronously: a request "question" gives "answer to question".
			return new SMDMessage(getKey(), "answer to " + request);
		}
	}

	@Test
	public void deployEventsReachTheMonitorsAndMessagesGoByKey() throws Exception {
		Monitor m = new Monitor();
		// The object is registered once per monitor interface and unregistered the same way in
		// finally.
		SMDEventsManager.getInstance().registerListener((ISMDEventMonitor) m);
		SMDEventsManager.getInstance().registerListener((ISMDMaintenanceModeMonitor) m);
		try {
			// registered after the start: told at once
			assertEquals(Arrays.asList("started"), m.events);
			deploy("eventsapp");
			engine.getContext().getDeployService().removeApplication("sap.com/eventsapp");
			// deployed (1/0) and started (3/9); stopped (3/8) and removed (3/7)
			assertEquals(Arrays.asList("started", "deployed sap.com/eventsapp", "deployed sap.com/eventsapp",
					"removed sap.com/eventsapp", "removed sap.com/eventsapp"), m.events);

			// in maintenance mode application events reach no monitor
			m.events.clear();
			shell("mm on");
			// The application "other" is started while maintenance mode is on, and no event for it
			// may be recorded; only the two mode switches appear.
			engine.getContext().getDeployService().startApplication("sap.com/other");
			shell("mm off");
			assertEquals(Arrays.asList("mm on", "mm off"), m.events);

			// messages by key, to this node
			m.events.clear();
			SMDManager.getInstance().getSmdNotificator().addListener(m);
			SMDManager.getInstance().getSmdNotificator().broadcastMessage(new SMDMessage("test.key", "hello"));
			// Only the first broadcast has a listener; the second key has none, so "lost" reaches
			// nobody.
			SMDManager.getInstance().getSmdNotificator().broadcastMessage(new SMDMessage("no.such.key", "lost"));
			SMDMessage answer = SMDManager.getInstance().getSmdNotificator().sendMessageAndWait(
					new SMDMessage("test.key", "question"), SMDManager.getInstance().getJ2eeCurrentServerNodeID());
			assertEquals("answer to question", answer.getContent());
			long end = System.currentTimeMillis() + 5000;
			// The broadcast is waited for by polling up to 5 seconds, while sendMessageAndWait
			// above has already returned its answer.
			while (m.events.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertEquals(Arrays.asList("message hello"), m.events);
		} finally {
			// Removing the listener and both registrations keeps this monitor from seeing later
			// tests' events.
			SMDManager.getInstance().getSmdNotificator().removeListener("test.key");
			SMDEventsManager.getInstance().unregisterListener((ISMDEventMonitor) m);
			SMDEventsManager.getInstance().unregisterListener((ISMDMaintenanceModeMonitor) m);
		}
	}

	// ---- tasks ------------------------------------------------------------------------------

	public interface Step {
	}

	/**
	 * Each task passes its name to the superclass; the assertions compare those names.
	 */
	public static class First extends IGenericTask implements Step {
		public First() {
			super("first");
		}
	}

	public static class Second extends IGenericTask implements Step {
		public Second() {
			super("second");
		}
	}

	public static class Orphan extends IGenericTask implements Step {
		public Orphan() {
			super("orphan");
		}
	}

	public static class CycleA extends IGenericTask implements Step {
		public CycleA() {
			super("cycleA");
		}
	}

	public static class CycleB extends IGenericTask implements Step {
		public CycleB() {
			super("cycleB");
		}
	}

	/**
	 * Maps tasks to their names, keeping the array order.
	 */
	private static List<String> names(IGenericTask[] tasks) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tasks.length; i++) {
			names.add(tasks[i].getName());
		}
		return names;
	}

	@Test
	public void tasksComeFromTheApplicationConfiguration() throws Exception {
		String p = "internal.smd.task.";
		// The task list has a space after its first comma and names a missing class and a class
		// that is no task; per-task entries under internal.smd.task.<class> give dependencies
		// (.deps) and own properties (.prop.<name>): second needs first, orphan needs a missing
		// class, cycleA and cycleB need each other, and first gets colour=blue.
		deploy("tasksapp", "internal.smd.tasks", First.class.getName() + ", " + Second.class.getName() + ","
				+ Orphan.class.getName() + "," + CycleA.class.getName() + "," + CycleB.class.getName() + ",no.such.Task,"
				+ Monitor.class.getName(),
				p + Second.class.getName() + ".deps", First.class.getName(),
				p + Orphan.class.getName() + ".deps", "no.such.Task",
				p + CycleA.class.getName() + ".deps", CycleB.class.getName(),
				p + CycleB.class.getName() + ".deps", CycleA.class.getName(),
				p + First.class.getName() + ".prop.colour", "blue");
		try {
			// classes that are no tasks of the type, or can't be loaded, are left out
			IGenericTask[] tasks = SMDTaskManager.getInstance().getTasks(Step.class);
			List<String> all = names(tasks);
			// Sorted because the order getTasks returns is not part of what is checked.
			Collections.sort(all);
			assertEquals(Arrays.asList("cycleA", "cycleB", "first", "orphan", "second"), all);
			for (int i = 0; i < tasks.length; i++) {
				assertEquals("sap.com/tasksapp", tasks[i].getWebApplicationName());
				// a task's own properties only
				assertEquals(tasks[i].getName(), tasks[i] instanceof First ? "blue" : null,
						tasks[i].getTaskProperties().getProperty("colour"));
			}

			// dependencies first; a missing dependency or a cycle disables the task
			assertEquals(Arrays.asList("first", "second"), names(SMDTaskManager.getInstance().getTasksOrderByDependencies(Step.class)));

			// In the tree, first and orphan are the roots while the cycle members appear under
			// neither; second is first's only child.
			List tree = SMDTaskManager.getInstance().getTaskTree(Step.class);
			List<String> roots = new ArrayList<String>();
			for (int i = 0; i < tree.size(); i++) {
				TaskNode node = (TaskNode) tree.get(i);
				roots.add(node.getTask().getName());
				if (node.getTask() instanceof First) {
					assertEquals(1, node.getList().size());
					assertEquals("second", ((TaskNode) node.getList().get(0)).getTask().getName());
				}
			}
			Collections.sort(roots);
			assertEquals(Arrays.asList("first", "orphan"), roots);
		} finally {
			engine.getContext().getDeployService().removeApplication("sap.com/tasksapp");
		}
		// the removal resets the cache: the application's loader is gone
		assertEquals(0, SMDTaskManager.getInstance().getTasks(Step.class).length);
	}

	@Test
	public void aTaskOnADisabledTaskIsDisabledToo() throws Exception {
		String p = "internal.smd.task.";
		// orphan misses its dependency, and second depends on orphan
		deploy("depapp", "internal.smd.tasks", Orphan.class.getName() + "," + Second.class.getName(),
				p + Orphan.class.getName() + ".deps", "no.such.Task",
				p + Second.class.getName() + ".deps", Orphan.class.getName());
		try {
			// Orphan is disabled for its missing dependency and second depends on orphan, so no
			// task is left in the ordering.
			assertEquals(0, SMDTaskManager.getInstance().getTasksOrderByDependencies(Step.class).length);
		} finally {
			engine.getContext().getDeployService().removeApplication("sap.com/depapp");
		}
	}

	// ---- upgrade ----------------------------------------------------------------------------

	public static class UpgradeA extends IGenericTask implements IUpgradeHandler {
		public UpgradeA() {
			super("A");
		}

		public Status execute(byte lastStatus) {
			// On the first run lastStatus is 0, so the result reads "A after 0"; a second run
			// receives the success status stored for A.
			return new Status(SMDUpgradeManager.UPGRADE_EXECUTED_WITH_SUCCESS, "A after " + lastStatus, null);
		}
	}

	public static class UpgradeB extends IGenericTask implements IUpgradeHandler {
		public UpgradeB() {
			super("B");
		}

		public Status execute(byte lastStatus) {
			// Throws so the report records a failure with this message as its exception.
			throw new IllegalStateException("B breaks");
		}
	}

	public static class UpgradeC extends IGenericTask implements IUpgradeHandler {
		public UpgradeC() {
			super("C");
		}

		public Status execute(byte lastStatus) {
			return new Status(SMDUpgradeManager.UPGRADE_EXECUTED_WITH_SUCCESS, "C ran", null);
		}
	}

	@Test
	public void upgradeRunsTheHandlersInOrderAndKeepsTheReport() throws Exception {
		SMDUpgradeManager upgrader = SMDUpgradeManager.getInstance();
		String version = upgrader.getLMServiceVersion();
		assertEquals("7.11 SP3 (1000.7.11.3)", version);
		// Listed as C, B, A, but B depends on A and C on B, so the run order comes from the
		// dependencies: A, then B, which fails, so C is skipped.
		deploy("upgradeapp", "internal.smd.tasks", UpgradeC.class.getName() + "," + UpgradeB.class.getName() + ","
				+ UpgradeA.class.getName(),
				"internal.smd.task." + UpgradeB.class.getName() + ".deps", UpgradeA.class.getName(),
				"internal.smd.task." + UpgradeC.class.getName() + ".deps", UpgradeB.class.getName());
		try {
			// Before any run, the counter from the version file has no upgrade recorded.
			assertEquals(SMDUpgradeManager.UPGRADE_NOT_EXECUTED, upgrader.getCurrentStatus("1000.7.11.3"));
			upgrader.executeUpgrade(version);
			Properties report = upgrader.getLastUpgradeReport();
			assertTrue(report.getProperty("A").startsWith("Success"));
			assertEquals("A after 0", report.getProperty("A.result"));
			assertTrue(report.getProperty("B").startsWith("Fail"));
			assertTrue(report.getProperty("B.exception").contains("B breaks"));
			// the dependent of a failed handler does not run
			assertTrue(report.getProperty("C").startsWith("Implicit Fail"));
			// The report holds, per handler name, a status text plus ".result" and ".exception"
			// entries, and an overall status that is false when any handler failed.
			assertEquals("false", report.getProperty("status"));
			assertEquals("1000.7.11.3", report.getProperty("version"));
			assertEquals(SMDUpgradeManager.UPGRADE_EXECUTED_BUT_FAIL, upgrader.getCurrentStatus("1000.7.11.3"));
			// The failed run is tied to counter 1000.7.11.3; any other counter, such as
			// 1000.7.12.0, reads as outdated.
			assertEquals(SMDUpgradeManager.UPGRADE_IS_OUTDATED, upgrader.getCurrentStatus("1000.7.12.0"));

			// a second run hands each handler its last status and keeps the former report
			upgrader.executeUpgrade(version);
			assertEquals("A after " + SMDUpgradeManager.UPGRADE_EXECUTED_WITH_SUCCESS,
					upgrader.getLastUpgradeReport().getProperty("A.result"));
			assertEquals(SMDUpgradeManager.UPGRADE_EXECUTED_WITH_SUCCESS, upgrader.getLastStatusForHandler(UpgradeA.class.getName()));
			List<String> reports = Arrays.asList(upgrader.getListUpgradeReports());
			// The kept reports include the current one and the first run's file, whose name begins
			// with the release and service pack.
			assertTrue(reports.toString(), reports.contains("current_report.upgrade"));
			assertTrue(reports.toString(), reports.contains(report.getProperty("filename")));
			assertTrue(report.getProperty("filename").startsWith("7.11_SP3_"));

			try {
				// A version string the manager can't parse is rejected with
				// IllegalArgumentException.
				upgrader.executeUpgrade("no version");
				fail();
			} catch (IllegalArgumentException expected) {
			}
			// with a report kept, maintenance mode refuses an upgrade
			shell("mm on");
			try {
				upgrader.executeUpgrade(version);
				fail();
			} catch (MaintenanceModeException expected) {
			} finally {
				shell("mm off");
			}
		} finally {
			// Removing the application also takes its handler classes out of the task cache.
			engine.getContext().getDeployService().removeApplication("sap.com/upgradeapp");
		}
	}

	// ---- maintenance mode and JNDI objects ----------------------------------------------------

	public static class Published implements ISMDJNDIObject {
		/**
		 * Counts unbind callbacks over the class's whole life and is never reset, so the expected
		 * 1 and 2 hold only while this object is unbound nowhere else.
		 */
		static int s_unbound;

		public void receiveUnbindActionEvent() {
			s_unbound++;
		}
	}

	public static class Registration extends IGenericTask implements IJNDIObjectRegistration {
		/**
		 * Records each bind result the engine reports; OBJECT is one shared instance so assertSame
		 * can prove the engine bound that very object.
		 */
		static final List<Boolean> s_bound = Collections.synchronizedList(new ArrayList<Boolean>());
		static final Published OBJECT = new Published();

		public Registration() {
			super("registration");
		}

		public String getJNDIObjectName() {
			return "jobsTestObject";
		}

		public ISMDJNDIObject getRemoteObject() {
			return OBJECT;
		}

		public void receiveBindActionEvent(boolean result) {
			s_bound.add(Boolean.valueOf(result));
		}
	}

	@Test
	public void jndiObjectsAndBindingsFollowDeployAndMaintenanceMode() throws Exception {
		// The object is bound under the name its registration returns, below the auto-registration
		// context.
		String path = "/smdserverctx/ObjAutoRegistered/jobsTestObject";
		deploy("jndiapp", "internal.smd.tasks", Registration.class.getName());
		try {
			// The bind already happened during deployment.
			assertTrue(Registration.s_bound.contains(Boolean.TRUE));
			assertSame(Registration.OBJECT, new InitialContext().lookup(path));
			assertSame(Registration.OBJECT, JNDILookupHelper.lookup("jobsTestObject", ISMDJNDIObject.class));
			try {
				JNDILookupHelper.lookup("noSuchObject", ISMDJNDIObject.class);
				fail();
			} catch (NameNotFoundException expected) {
			}
			// smdserver_info is reachable over the engine port; status 0 means normal mode here
			// and 1 means maintenance mode, as the later assertion shows.
			assertEquals(0, ((SMDServerInfo) remoteLookup("smdserver_info")).getServerStatus());

			// maintenance on: the server and the objects are unbound, the status says maintenance
			shell("mm on");
			assertEquals(1, Published.s_unbound);
			assertEquals(1, ((SMDServerInfo) remoteLookup("smdserver_info")).getServerStatus());
			try {
				remoteLookup("smdserver");
				fail();
			} catch (NameNotFoundException expected) {
			}
			try {
				new InitialContext().lookup(path);
				fail();
			} catch (NameNotFoundException expected) {
			}
			try {
				// In maintenance mode the helper fails with SMDException rather than a naming
				// exception.
				JNDILookupHelper.lookup("jobsTestObject", ISMDJNDIObject.class);
				fail();
			} catch (SMDException expected) {
			}

			// maintenance off: bound again
			Registration.s_bound.clear();
			shell("mm off");
			// Leaving maintenance mode binds the object again and reports a single successful
			// bind.
			assertEquals(Arrays.asList(Boolean.TRUE), Registration.s_bound);
			assertSame(Registration.OBJECT, new InitialContext().lookup(path));
			assertEquals(0, ((SMDServerInfo) remoteLookup("smdserver_info")).getServerStatus());
			assertTrue(remoteLookup("smdserver") != null);
		} finally {
			// Maintenance mode is turned off only when still on, so the removal below runs in
			// normal mode even after a failed assertion.
			if (SMDManager.getInstance().isMaintenanceMode()) {
				shell("mm off");
			}
			engine.getContext().getDeployService().removeApplication("sap.com/jndiapp");
		}
		// removal unbinds the application's objects
		assertEquals(2, Published.s_unbound);
		try {
			new InitialContext().lookup(path);
			fail();
		} catch (NameNotFoundException expected) {
		}
	}

	// ---- connection history and monitoring errors -----------------------------------------

	private static void runJob(String namespace, String key) throws Throwable {
		// the job the manager scheduled, run now rather than at its period
		ExecutionManager.get(namespace).getExecutor(key).getMethodRunner().run();
	}

	private static List<String> messages(SMDConnectionHistory[] history) {
		// Formats each entry as "agent: message" for easy comparison.
		List<String> messages = new ArrayList<String>();
		for (int i = 0; i < history.length; i++) {
			messages.add(history[i].getAgentName() + ": " + history[i].getMessage());
		}
		return messages;
	}

	@Test
	public void connectionHistoryIsFilteredStoredReadBackAndCleared() throws Throwable {
		SMDConnectionHistoryManager history = SMDConnectionHistoryManager.getInstance();
		// Starts from an empty history with levels 0 and 2 enabled and names matching ping.*
		// excluded, so of the four entries added, agent1's info and agent2's level-2 entry are
		// kept, while the warning and pinger's entry are dropped.
		history.clearHistory();
		history.setEnableLogLevel(0, true);
		history.setEnableLogLevel(2, true);
		history.setExcludingAgentNames("ping.*");
		try {
			history.addLogInfoEntry("agent1", "connected");
			history.addLogWarningEntry("agent1", "warning level is off");
			history.addLogInfoEntry("pinger", "excluded agent");
			history.addLogEntry(1L, "user", "agent2", 2, "old error", null, 103);
			// the engine tells the service of a node joining the cluster
			engine.getContext().getServiceState().getClusterEventListener().elementJoin(
					new ClusterElement(2, "server2", ClusterElement.SERVER, InetAddress.getLoopbackAddress()));

			// The storage job writes pending entries to the history; agent2's entry has timestamp
			// 1, far older than the others, so newest-first puts it last of the three.
			runJob("SMDServer-History-jobs", "DBConnectionStorageJob");
			List<String> stored = messages(history.getHistory());
			// newest first
			assertEquals("agent2: old error", stored.get(2));
			Collections.sort(stored);
			assertEquals(Arrays.asList("agent1: connected", "agent2: old error",
					"n.a.: Cluster node 2 (Server) joined the cluster group."), stored);
			// the cluster lock is released after the store
			assertEquals(0, LockingManager.getLocks(SMDConnectionHistoryManager.LOCK_NAME, null).length);

			// newest first, cut to the kept size
			history.setKeepHistorySize(2);
			history.addLogInfoEntry("agent3", "newest");
			runJob("SMDServer-History-jobs", "DBConnectionStorageJob");
			List<String> kept = messages(history.getHistory());
			assertEquals(2, kept.size());
			assertEquals("agent3: newest", kept.get(0));

			assertTrue(history.clearHistory());
			assertEquals(0, history.getHistory().length);
		} finally {
			// Size and exclusion are restored for later tests; the enabled levels stay on.
			history.setKeepHistorySize(250);
			history.setExcludingAgentNames("");
		}
	}

	@Test
	public void aStoreRunWithMoreEntriesThanTheHistorySizeStoresThem() throws Throwable {
		SMDConnectionHistoryManager history = SMDConnectionHistoryManager.getInstance();
		history.clearHistory();
		history.setEnableLogLevel(0, true);
		history.setKeepHistorySize(2);
		try {
			// Three entries with timestamps 1, 2 and 3 exceed the kept size of 2 in one store run;
			// the newest, timestamp 3, comes first.
			history.addLogEntry(1L, "user", "agent1", 0, "one", null, -1);
			history.addLogEntry(2L, "user", "agent2", 0, "two", null, -1);
			history.addLogEntry(3L, "user", "agent3", 0, "three", null, -1);
			runJob("SMDServer-History-jobs", "DBConnectionStorageJob");
			assertEquals("agent3: three", messages(history.getHistory()).get(0));
		} finally {
			history.setKeepHistorySize(250);
		}
	}

	private static SelfDiagInternalEvent error(String agent, String location, long time) {
		// Sets only agent, location and timestamp; other fields keep their defaults.
		SelfDiagInternalEvent e = new SelfDiagInternalEvent();
		e.agentID = agent;
		e.logRecordLocation = location;
		e.logRecordTS = time;
		return e;
	}

	@Test
	public void monitoringErrorsAreFilteredStoredReadBackAndCleared() throws Throwable {
		SMDAgentMonitoringErrorsManager errors = SMDAgentMonitoringErrorsManager.getInstance();
		errors.clearHistory();
		// a location filter alone, without an agent filter
		errors.setExcludingLocationNames("com\\.sap\\.noise\\..*,[bad");
		try {
			errors.addAgentErrors(new SelfDiagInternalEvent[] {error("agent1", "com.sap.app.Main", 10),
					error("agent1", "com.sap.noise.Loud", 20), error("agent2", "x[bad regex", 30),
					error(null, "com.sap.app.Main", 40)});
			errors.addAgentError(error("agent3", "com.sap.app.Main", 50));
			assertEquals(2, errors.getEvents().length);
			// The agent filter drops AGENT3 though it was given as agent3, so the pending count
			// stays 2.
			errors.setExcludingAgentNames("agent3");
			errors.addAgentError(error("AGENT3", "com.sap.app.Main", 60));
			assertEquals(2, errors.getEvents().length);

			// The job moves the two pending events to the history, newest first (timestamp 50
			// before 10), empties the pending list and releases its lock.
			runJob("SMDServer-History-jobs", "DBAgentErrorsStorageJob");
			SelfDiagInternalEvent[] stored = errors.getHistory();
			assertEquals(2, stored.length);
			// newest first
			assertEquals("agent3", stored[0].agentID);
			assertEquals(10, stored[1].logRecordTS);
			assertEquals(0, errors.getEvents().length);
			assertEquals(0, LockingManager.getLocks(SMDAgentMonitoringErrorsManager.LOCK_NAME, null).length);

			assertTrue(errors.clearHistory());
			assertEquals(0, errors.getHistory().length);
		} finally {
			errors.setExcludingLocationNames("");
			errors.setExcludingAgentNames("");
		}
	}

	// ---- locking and shared data ------------------------------------------------------------

	@Test
	public void lockingAndSharedDataForApplications() throws Exception {
		// The lock is listed under the category with the prefix SMD, as the name check shows.
		LockingManager.lock("JobsTest", "a", LockingMode.EXCLUSIVE_NON_CUMULATIVE);
		assertEquals(1, LockingManager.getLocks("JobsTest", "a").length);
		assertEquals("SMDJobsTest", LockingManager.getLocks("JobsTest", "a")[0].getName());
		// another owner waits until its time runs out
		try {
			// Another owner asking for the same exclusive lock gives up after its 200 timeout with
			// a LockingException.
			LockingManager.lock("JobsTest", "a", LockingMode.EXCLUSIVE_NON_CUMULATIVE, "other", 200);
			fail();
		} catch (LockingException expected) {
		}
		LockingManager.unlock("JobsTest", "a", LockingMode.EXCLUSIVE_NON_CUMULATIVE);
		assertEquals(0, LockingManager.getLocks("JobsTest", "a").length);

		// A lock from the factory shows up under its category while held and is gone after unlock;
		// the session lock is only taken and released.
		Lock lock = LockingFactory.newInstance().createLock("JobsTestLock", "b", 100);
		lock.lock();
		assertEquals(1, LockingManager.getLocks("JobsTestLock", "b").length);
		lock.unlock();
		assertEquals(0, LockingManager.getLocks("JobsTestLock", "b").length);
		Lock session = LockingFactory.newInstance().createUserSessionLock("JobsTestSession");
		session.lock();
		session.unlock();

		// Shared data is also visible through JNDI below smdserverctx/shareddata; put overwrites,
		// remove makes get return null, and no SharedData lock is left afterwards.
		SharedDataManager.put("jobs", "colour", "blue");
		assertEquals("blue", SharedDataManager.get("jobs", "colour"));
		assertEquals("blue", new InitialContext().lookup("smdserverctx/shareddata/jobs/colour"));
		SharedDataManager.put("jobs", "colour", "red");
		assertEquals("red", SharedDataManager.get("jobs", "colour"));
		SharedDataManager.remove("jobs", "colour");
		assertNull(SharedDataManager.get("jobs", "colour"));
		// the entries' locks are released
		assertEquals(0, LockingManager.getLocks("SharedData", null).length);
	}

	// ---- admin task queue -----------------------------------------------------------------------

	public static class AdminTask extends AbstractSMDAdminTask {
		/**
		 * Holds the context values each run received; synchronized because the queue's runner
		 * writes while the test reads.
		 */
		final List<Object> ran = Collections.synchronizedList(new ArrayList<Object>());

		AdminTask(String id) {
			// The task id is set directly on the inherited field.
			m_taskID = id;
		}

		public void execute(HashMap context) {
			ran.add(context.get("what"));
		}
	}

	@Test
	public void adminTasksRunOneAfterTheOther() throws Throwable {
		SMDAdminTaskQueueManager queue = SMDAdminTaskQueueManager.getInstance();
		AdminTask first = new AdminTask("first");
		AdminTask cancelled = new AdminTask("cancelled");
		HashMap context = new HashMap();
		context.put("what", "cleanup");
		queue.addTask(first, context);
		queue.addTask(cancelled, context);
		assertEquals(2, queue.getPendingTasks().length);
		// Cancelling by the upper-cased instance id still removes the task, leaving only first
		// pending.
		queue.cancelTask(cancelled.getInstanceID().toUpperCase());
		assertEquals(Arrays.asList(first), Arrays.asList(queue.getPendingTasks()));

		// Runs the queue's scheduled job now, then waits up to 5 seconds until no task is running.
		runJob("SMD_AGENT_ADMIN", "TaskManager");
		long end = System.currentTimeMillis() + 5000;
		while (queue.getCurrentTaskExecuted() != null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// The first task ran once with the context value, nothing stays pending, and the cancelled
		// task never ran.
		assertEquals(Arrays.asList("cleanup"), first.ran);
		assertNull(queue.getCurrentTaskExecuted());
		assertEquals(0, queue.getPendingTasks().length);
		assertTrue(cancelled.ran.isEmpty());
	}
}
