/*
 * Timeout check for one TaskRunner: a zero-wait attempt on the runner's mutex shows whether its
 * run still holds it. If the mutex is held, the StatEntry is flagged as timed out, observers get
 * EXEC_TIMEOUT and the executor's timeout handler runs. Otherwise the flag is cleared and the
 * mutex is released at once.
 */
package com.sap.smd.server.exec;

import com.sap.smd.server.exec.event.ExecEvent;

public class TimeOutCallback implements Runnable
{

	TaskRunner  m_runner;


	public TimeOutCallback(TaskRunner runner)
	{
		super();
		m_runner = runner;
	}
	
	public void run()
	{
		boolean acquired = false;
		try
		{
			// A run that has not yet taken the mutex also counts as finished in time.
			acquired = m_runner.getRunSync().attempt(0);
			if(!acquired)
				processTimedOut();
			else
				processExecutedInTime();		
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(acquired)
				m_runner.getRunSync().release();
		}			
	}

	private void processExecutedInTime()
	{
		StatEntry entry = getStatEntry();
		entry.hasTimedOut = false;
	}

	private StatEntry getStatEntry()
	{
		StatEntry entry = m_runner.getStatEntry(); 
		return entry;
	}


	private void processTimedOut()
	{
		StatEntry entry = getStatEntry();
		entry.hasTimedOut = true;
		m_runner.getExecutor().notifyObservers(ExecEvent.EXEC_TIMEOUT);
		m_runner.getExecutor().getTimeOutExecutionHandler().timeOutAction(m_runner.getExecutor());
	}
	
	
}
