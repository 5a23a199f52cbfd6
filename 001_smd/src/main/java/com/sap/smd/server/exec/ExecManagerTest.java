/*
 * Manual driver for the default execution manager: main runs only test1, which schedules three
 * runners and then prints every registered executor's statistics every ten seconds without end.
 * testNoTimeOut and testZeroDelay each submit a single one-off execution through execute instead
 * of scheduling it, with timeouts of 0 and 5000 ms.
 */
package com.sap.smd.server.exec;

import java.util.Random;

public class ExecManagerTest
{
	public static void main (String[] args)
	{
		test1();
	}
	
	public static void testNoTimeOut()
	{
		IExecutionManager pg = ExecutionManager.get();
		String id = "testNoTimeOut";
		final StopWatchExecutor exec1 = pg.createExecutor("testNoTimeOut");
		exec1.setMethodRunner (new IRunner() {
			public void run () throws Throwable {
				Random rand = new Random();
				// The remainder lies between -8999 and 8999, so after Math.abs the sleep is 0 to
				// 8999 ms; for example a remainder of -4200 gives 4200.
				long sleep = Math.abs(rand.nextLong() % ( 9000)); 
				System.out.println ("Execute testNoTimeOut : " + sleep + " ms.");
				try {
					Thread.sleep (sleep);
				} catch (InterruptedException e) {
					e.printStackTrace ();
				} 
			}} );
		try
		{
			// Runs once on the pool rather than periodically; an InterruptedException here means
			// the manager was already disposed.
			pg.execute(exec1, 0);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public static void testZeroDelay()
	{
		IExecutionManager pg = ExecutionManager.get();
		String id = "testZeroDelay";
		final StopWatchExecutor exec1 = pg.createExecutor("testZeroDelay");
		exec1.setMethodRunner (new IRunner() {
			public void run () throws Throwable {
				Random rand = new Random();
				long sleep = Math.abs(rand.nextLong() % ( 9000)); 
				System.out.println ("Execute testZeroDelay : " + sleep + " ms.");
				try {
					Thread.sleep (sleep);
				} catch (InterruptedException e) {
					e.printStackTrace ();
				} 
			}} );
		try
		{
			pg.execute(exec1, 5000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	private static void test1 ()
	{
		IExecutionManager pg = ExecutionManager.get();
		String id = "1";
		pushTask(pg, "1",
			new IRunner() {
			public void run () throws Throwable {
				Random rand = new Random();
				long sleep = Math.abs(rand.nextLong() % ( 9000)); 
				System.out.println ("Executing 1 : " + sleep + " ms.");
				try {
					Thread.sleep (sleep);
				} catch (InterruptedException e) {
					e.printStackTrace ();
				} 
			}
		});
		
		id = "2";
		pushTask(pg, "2",
		    new IRunner() {
			public void run () throws Throwable {
				Random rand = new Random();
				long sleep = Math.abs(rand.nextLong() % ( 20000)); 
				System.out.println ("Executing 2 : " + sleep + " ms.");
				try
				{
					Thread.sleep (sleep);
					// Reached only after a full sleep; this exception is not an
					// InterruptedException, so it propagates out of run to whatever invoked the
					// runner.
					throw new Exception("On purpose exception");
				}
				catch (InterruptedException e)
				{
					e.printStackTrace ();
				} 
			}
		} );
		
		id = "3333";
		pushTask(pg, "3333",
		new IRunner() {
			public void run ()  {
				System.out.println ("Executing 3333");
			}
		});

		// Never ends: every 10 s the registered executors, here the three scheduled above, have
		// their statistics printed between separator lines.
		while (true) 
		{

    		try
    		{
    			{
    				Thread.sleep (1000*10);
		            StopWatchExecutor[] stats = pg.getExecutors();
		            System.out.println(
					"-----------------------------------------------------------------------");
		            for (int i = 0 ; i < stats.length ; i++)
		            {
			            ExecutionStatistic statistic = stats[i].getExecutionStatistic();
			            System.out.println(statistic.toString());
		            } 
		            System.out.println(
			            "-----------------------------------------------------------------------");
    			}
    		}
    		catch (InterruptedException e)
    		{
    			e.printStackTrace();
    		}
		}
	}
	
	private static void pushTask (IExecutionManager pg,
	         String taskid, IRunner runner)
	{
		final StopWatchExecutor exec1 = pg.createExecutor(taskid);
		exec1.setMethodRunner (runner);
		// Registers the executor and triggers it every 10000 ms with a 5000 ms timeout; startNow
		// is false, so the first run waits one period.
		pg.scheduleExecution(exec1, 10000, 5000);
	}
}
