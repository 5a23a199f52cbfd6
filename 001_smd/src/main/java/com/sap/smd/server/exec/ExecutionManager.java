/*
 * Keeps one execution manager per namespace, each pairing a ClockDaemon that fires timed triggers
 * with an ExtendedPooledExecutor that runs work, both on threads of the manager's own
 * ExecThreadGroups. Callers obtain a manager from get, create a StopWatchExecutor, set its runner,
 * then either schedule it periodically, which registers it and wraps it in a TaskTrigger, or run
 * it once through execute, wrapped in a TaskRunner. postTimeoutWatcher arms a one-shot
 * TimeOutCallback for a TaskRunner. shutdown disposes managers, after which scheduling and
 * execution calls fail.
 */
package com.sap.smd.server.exec;

import com.sap.smd.log.SMDLogger;
import EDU.oswego.cs.dl.util.concurrent.ClockDaemon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

public class ExecutionManager implements IExecutionManager
{	
	private final static String DEFAULT_EXEC_MGR_NAME = "default";
	/**
	 * Applied to each manager's run-thread group at construction and, outside the default
	 * namespace, to its clock-daemon group; when true, dispose also destroys both groups
	 * explicitly.
	 */
	public static boolean DEAMON_FLAG = false;
	/**
	 * Namespace to manager map, created lazily by get and set back to null by shutdown(); the
	 * static accessors are synchronized on the class.
	 */
	static Hashtable mm_emInstances = null;
	private boolean m_init;
	protected ClockDaemon        m_clockDaemon;
	protected ExtendedPooledExecutor mm_pool;
	/**
	 * Defaults in milliseconds used by the one-argument scheduleExecution: a trigger every 30000
	 * ms with a 20000 ms timeout.
	 */
	public long DEFAULT_PING_PERIOD = 30000;
	public long DEFAULT_PING_WARNING_THRESHOLD = 15000;
	private long DEFAULT_PING_TIMEOUT =  20000;
	/**
	 * Holds only periodically scheduled executors, keyed by id; execute never adds to it, and
	 * scheduling a second executor with the same id replaces the entry.
	 */
	private Hashtable mm_executors = new Hashtable(100);
	private ExecThreadGroup mm_EMThreadGroup = null;
	private ExecThreadGroup mm_EMDaemonThreadGroup = null;
	private String mm_nameSpace = null;

	ExecutionManager(String namespace)
	{
		this.mm_EMThreadGroup = new ExecThreadGroup(namespace, "ExecTG");
		this.mm_EMThreadGroup.setDaemon(DEAMON_FLAG);
		this.mm_EMDaemonThreadGroup = new ExecThreadGroup(namespace, "ExecClockDaemonTG");


		// Namespaces over 30 characters are rejected, so a 31-character name throws here.
		if (namespace.length() > 30)
		{
			throw new IllegalArgumentException("[ExecutionManager.ExecutionManager] name space too long.");
		}

		mm_nameSpace = namespace;

		SMDLogger.info("Create an Execution Manager " + namespace + " @ " + this.hashCode());
	}

	/**
	 * Retrieve the {@link IExecutionManager} implementation instance.
	 * 
	 */
	public static synchronized IExecutionManager get()
	{
		return get(DEFAULT_EXEC_MGR_NAME);
	}

	public static synchronized IExecutionManager get(String namespace)
	{		
		if (mm_emInstances == null)
		{
			mm_emInstances = new Hashtable();
		}

		ExecutionManager result = null;
		result = (ExecutionManager) mm_emInstances.get(namespace);

		if (result == null)
		{		
			// A new manager is initialised before it is published; init sets the pool to 30
			// minimum and 30 maximum threads and the next line lowers the minimum to 1, leaving a
			// range of 1 to 30.
			result = new ExecutionManager(namespace);
			result.init();
			result.setMinimumPoolSize(1);
			mm_emInstances.put(namespace, result);
			
			// The default namespace's clock-daemon group keeps the daemon status it inherited from
			// its parent group.
			if( !namespace.equalsIgnoreCase(DEFAULT_EXEC_MGR_NAME) )
			{
				result.mm_EMDaemonThreadGroup.setDaemon(DEAMON_FLAG);
			}
		}		
		return result;
	}

	public static String[] getNameSpaces()
	{
		if (mm_emInstances == null)
		{
			return new String[0];
		}

		String[] nsp = new String[mm_emInstances.size()];
		return (String[]) mm_emInstances.keySet().toArray(nsp);
	}

	public String getNameSpace()
	{
		return mm_nameSpace;
	}

	/**
	 * Creates only the clock daemon and pool that are missing, so an already-set pool is kept
	 * unchanged; m_init marks the manager usable for scheduleExecution and execute.
	 */
	private synchronized void init()
	{
		if (!m_init)
		{
			if (m_clockDaemon == null)
			{
				m_clockDaemon = new ClockDaemon();
				m_clockDaemon.setThreadFactory (new ExecThreadFactory(mm_EMDaemonThreadGroup, "ExDaemon"));
			}


			if (mm_pool == null)
			{
				mm_pool = new ExtendedPooledExecutor();
				mm_pool.setThreadFactory (new ExecThreadFactory(mm_EMThreadGroup, "ExRun"));

				// Pool starts at 30 threads with an idle keep-alive of 5*60*1000 = 300000 ms.
				setMinimumPoolSize (30);
				setMaximumPoolSize (30);
				mm_pool.setKeepAliveTime (5*60*1000);
				mm_pool.createThreadWhenBlocked(30);
			}

			m_init = true;
		}
	}

	public ExtendedPooledExecutor getPool()
	{
		return mm_pool;
	}

	/**
	 * The old pool is stopped immediately and the given pool is used as is, since init only
	 * configures a pool it creates itself; passing null makes init build a default pool.
	 */
	public synchronized void setPool(ExtendedPooledExecutor pool)
	{
		m_init = false;

		if (mm_pool != null)
		{
			mm_pool.shutdownNow();
		}

		mm_pool = pool;
		init();
	}

	/**
	 * These pool delegates need a live pool: after dispose mm_pool is null and they throw
	 * NullPointerException.
	 */
	public long getKeepAliveTime()
	{
		return mm_pool.getKeepAliveTime();
	}

	public int getMaximumPoolSize()
	{
		return mm_pool.getMaximumPoolSize ();
	}

	public int getMinimumPoolSize()
	{
		return mm_pool.getMinimumPoolSize ();
	}

	public int getPoolSize()
	{
		return mm_pool.getPoolSize(); 
	}

	public void setKeepAliveTime(long msecs)
	{
		mm_pool.setKeepAliveTime (msecs);
	}

	public void waitWhenBlocked()
	{
		mm_pool.waitWhenBlocked ();
	}

	public void setMaximumPoolSize(int size)
	{
		mm_pool.setMaximumPoolSize (size);
	}

	public void setMinimumPoolSize(int size)
	{
		mm_pool.setMinimumPoolSize (size);
	}
	
	/**
	 * Schedule an executor with default ping period and timeout.
	 * 
	 * @param executor -The executor that will be proceeded.
	 */
	public void scheduleExecution (StopWatchExecutor executor)
	{
		scheduleExecution(executor, DEFAULT_PING_PERIOD, DEFAULT_PING_TIMEOUT, false);
	}
	/**
	 * Schedule an executor that will be called every period with the given timeout.
	 * 
	 * @param executor -The executor that will be proceeded.
	 * @param period - the ping period.
	 * @param timeout - the ping timeout.
	 */
	public void scheduleExecution (StopWatchExecutor executor, long period, long timeout)
	{
		scheduleExecution(executor, period, timeout, false);
	}

	/**
	 * Schedule an executor that will be called every period with the given timeout.
	 * 
	 * @param executor -The executor that will be proceeded.
	 * @param period - the ping period.
	 * @param timeout - the ping timeout.
	 * @param startNow - if the executor will be executed as soon as it is scheduled.
	 */
	public void scheduleExecution (StopWatchExecutor executor, long period, long timeout, boolean startNow)
	{
		// m_init is false only after dispose, so scheduling on a shut-down manager fails fast.
		if (!m_init)
		{
			throw new IllegalStateException("Execution manager " +
					getNamespace() + " is destroyed");
		}

		// Registered before the trigger exists so getExecutors and removeExecutor can see it from
		// the first firing.
		mm_executors.put(executor.getId(), executor);

		Object id = m_clockDaemon.executePeriodically(period, 
						new TaskTrigger(this, executor, timeout), startNow);

		// Keeping the ClockDaemon handle on the executor is what lets removeExecutor cancel the
		// periodic trigger.
		executor.m_execId = id;
	}

	public void execute (StopWatchExecutor executor, long timeout) throws InterruptedException
	{
		if (!m_init)
		{
			// Unlike scheduleExecution, a destroyed manager is reported here with a checked
			// InterruptedException.
			throw new InterruptedException("Execution manager " +
					getNamespace() + " is destroyed");
		}

		// One-off run on the pool; the executor is not put in mm_executors.
		mm_pool.execute (new TaskRunner(this, executor, timeout));
	}

	void postTimeoutWatcher (final TaskRunner runner)
	{
		// Fires once, the runner's timeout in milliseconds after this call, handing the runner to
		// a TimeOutCallback.
		m_clockDaemon.executeAfterDelay (runner.getTimeOut (),
                new TimeOutCallback (runner));
	}

	public StopWatchExecutor createExecutor(String id)
	{
		// Only constructs the executor; it enters mm_executors when scheduled.
		StopWatchExecutor stat = new StopWatchExecutor(id);
		return stat;
	}

	public StopWatchExecutor getExecutor (String id)
    {
        return (StopWatchExecutor) mm_executors.get(id);
    }

	public void removeExecutor (StopWatchExecutor executor)
	{
		if (executor == null)
		{
			return;
		}

		// A null handle means no periodic trigger was recorded, so only the table entry is
		// removed.
		Object execId = executor.getExecID();

		if (execId != null)
		{
			ClockDaemon.cancel(execId);
		}

		// mm_executors is null after dispose, so removal then does nothing.
		if ((executor.getId() != null) && (mm_executors != null))
		{
			mm_executors.remove(executor.getId());
		}
	}
	
	public StopWatchExecutor[] getExecutors()
	{
		// Synchronize the content of the hashtable in order to avoid that
		// another thread modify the table while it is being listed
		synchronized(mm_executors)
		{
			final StopWatchExecutor[] stats = new StopWatchExecutor[mm_executors.size()];
			return (StopWatchExecutor[]) mm_executors.values().toArray(stats);
		}
	}
	
	public static synchronized void shutdown(String namespace)
	{
		SMDLogger.info("[ExecutionManager.Shutdown] Shutting down ExecutionManager{" + namespace + "}.");

		if (mm_emInstances == null)
		{
			return;
		}

		// Removing the entry first means a later get with this namespace builds a fresh manager.
		ExecutionManager instance = (ExecutionManager) mm_emInstances.remove(namespace);

		if (instance == null)
		{
			SMDLogger.debug("[ExecutionManager.Shutdown] Could not find ExecutionManager with namespace '" + namespace + "'.");
			return;
		}

		instance.dispose();

		instance = null;


		SMDLogger.debug("[ExecutionManager.Shutdown] Shutdown ExecutionManager{" + namespace + "} terminated.");

	}

	/**
	 * Stops the pool, then the clock daemon, each with a wait of up to 5000 ms, drops the executor
	 * table and finally clears m_init so scheduling calls report the manager as destroyed.
	 */
	private void dispose()
	{
		if (mm_pool != null)
		{
			mm_pool.shutdownNow();
			
			try
			{
				SMDLogger.debug("[ExecutionManager.dispose] awaiting pool termination ...");	
				
				mm_pool.awaitTerminationAfterShutdown (5000);
				
				SMDLogger.debug("[ExecutionManager.dispose] pool terminated ...");
			}
			catch (InterruptedException e)
			{
				SMDLogger.debug("[ExecutionManager.dispose] awaitTerminationAfterShutdown interrupted", e);
			}
		}		
		
		mm_pool = null;
		
		if(m_clockDaemon != null)
		{
			final Thread daemonThread = m_clockDaemon.getThread();
			m_clockDaemon.shutDown();

			try
			{
				SMDLogger.debug("[ExecutionManager.dispose] awaiting Clock daemon thread termination ...");
				
				if(daemonThread != null)
				{
					// Waits at most 5000 ms; dispose carries on even if the clock thread is still
					// alive.
					daemonThread.join(5000);
				}

				SMDLogger.debug("[ExecutionManager.dispose] Clock daemon thread terminated ...");				
			}
			catch (InterruptedException e)
			{
				SMDLogger.debug("[ExecutionManager.dispose] awaitTerminationAfterShutdown interrupted", e);
			}
		}

		m_clockDaemon = null;
		
		if (mm_executors != null)
	    {
	    	mm_executors.clear();
	    }
		
		mm_executors = null;
		
		
		// ThreadGroup.destroy throws IllegalThreadStateException while a group still holds
		// threads; that is logged with the exception when SMDLogger.canLog(100) holds, otherwise
		// as a warning when canLog(400) holds.
		if (DEAMON_FLAG) {

			if(mm_EMDaemonThreadGroup != null) 
			{
				if(!mm_EMDaemonThreadGroup.isDestroyed()) {
					try	{
						mm_EMDaemonThreadGroup.destroy();
					} catch(IllegalThreadStateException e){
						if( SMDLogger.canLog(100) )
						{
							SMDLogger.debug("Cannot close the deamon thread group " + mm_nameSpace, e);
						}
						else
						{
							if( SMDLogger.canLog(400) )
							{
								SMDLogger.warning("Cannot close the deamon thread group " + mm_nameSpace);
							}
						}		
					}
				} else {
					SMDLogger.info("the deamon thread group " + mm_nameSpace + " is already closed.");
				}
			}


			if(mm_EMThreadGroup != null)
			{
				if(!mm_EMThreadGroup.isDestroyed()) {
					try	{
						mm_EMThreadGroup.destroy();
					} catch(IllegalThreadStateException e){
						if( SMDLogger.canLog(100) )
						{
							SMDLogger.debug("Cannot close the thread group " + mm_nameSpace, e);
						}
						else
						{
							if( SMDLogger.canLog(400) )
							{
								SMDLogger.warning("Cannot close the thread group " + mm_nameSpace);
							}
						}		
					}
				} else {
					SMDLogger.info("the thread group " + mm_nameSpace + " is already closed.");
				}
			}
		}

		mm_EMDaemonThreadGroup = null;
		mm_EMThreadGroup = null;
		m_init = false;
	}

	public static synchronized void shutdown()
	{
		SMDLogger.info("Execution manager shutdown");

		if (mm_emInstances == null)
		{
			return;
		}

		// Each manager is disposed and removed through the iterator, so the map is emptied while
		// it is walked.
		Iterator iter = mm_emInstances.values().iterator();

		while (iter.hasNext())
		{
			ExecutionManager instance = (ExecutionManager) iter.next();
			instance.dispose();
			iter.remove();
		}

		mm_emInstances.clear();
		// With the map null, the next get recreates it and starts a new default manager.
		mm_emInstances = null;
	}

	public String toString()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(512);

		try
		{
			// Statistics are written into the byte buffer by toString(OutputStream); an
			// IOException yields a fixed message instead.
			toString(baos);

		}
		catch (IOException e)
		{
			SMDLogger.exception("[ExecutionManager] output statistics failed.", e);
			return "[ExecutionManager] output statistics failed. See logs for details";
		}

		return baos.toString();
	}

	public void toString (OutputStream os) throws IOException
	{

		PrintWriter pw = new PrintWriter(os);

		pw.println ("Execution Manager[" + mm_nameSpace  + "] " + this.hashCode () + " :");
		pw.println ("Minimum pool size: " + mm_pool.getMinimumPoolSize ());
		pw.println ("Maximum pool size: " + mm_pool.getMaximumPoolSize ());
		pw.println ("Current pool size: " + mm_pool.getPoolSize ());

		pw.println ("------ Execution Manager statistics ------");
		StopWatchExecutor[] executors = getExecutors();

		for (int i = 0; i < executors.length; i++)
		{
			StopWatchExecutor executor = executors[i];
			pw.println(executor.getExecutionStatistic().toString());
		}

		// PrintWriter buffers its output, so without this flush the byte stream could stay empty.
		pw.flush ();
	}

	/**
	 * Demo that schedules executors 1 and 2 every 10000 ms with 5000 ms timeouts and prints all
	 * statistics every 10 s forever.
	 */
	public static void main (String[] args)
	{
		final IExecutionManager pg = get();

		final String id = "1";
		final StopWatchExecutor exec1 = pg.createExecutor(id);
		exec1.setMethodRunner (new IRunner() {
			public void run () throws Throwable {
				Random rand = new Random();
				long sleep = Math.abs(rand.nextLong() % ( 9000)); 
				System.out.println ("Executing " + exec1.getId ()
						+ " : " + sleep + " ms.");
				try
				{
					Thread.sleep (sleep);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				} 
			}} );
		pg.scheduleExecution(exec1, 10000, 5000);

		final StopWatchExecutor stat2 = pg.createExecutor("2");
		stat2.setMethodRunner (new IRunner() {
			public void run ()  {
				Random rand = new Random();
				long sleep = Math.abs(rand.nextLong() % ( 9000)); 
				System.out.println ("Executing " + stat2.getId ()
						+ " : " + sleep + " ms.");
				try
				{
					Thread.sleep (sleep);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				} 
			}} );
		pg.scheduleExecution(stat2, 10000, 5000);

		while (true)
		{
			try
			{
				Thread.sleep(10000);

				StopWatchExecutor[] stats = pg.getExecutors();
				System.out.println("-----------------------------------------------------------------------");
				for (int i = 0; i < stats.length; i++)
				{
					ExecutionStatistic statistic = stats[i].getExecutionStatistic();
					System.out.println(statistic.toString());
				}
				System.out.println("-----------------------------------------------------------------------");
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same value as getNameSpace; this spelling is used in the destroyed-manager messages.
	 */
	public String getNamespace()
	{
		return mm_nameSpace;
	}
}
