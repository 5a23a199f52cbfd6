/*
 * Bundles, under one id, the runner to execute, an ExecutionStatistic created with the same id, a
 * timeout handler and a list of observers. notifyObservers passes each event to those observers
 * together with this executor. destroy drops all of these references.
 */
package com.sap.smd.server.exec;

import com.sap.smd.server.exec.event.ExecEvent;
import com.sap.smd.server.exec.event.IExecObserver;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Executor identified by an id, holding the runner of a scheduled method call,
 * its execution statistics, the timeout handler and the registered observers.
 */
public class StopWatchExecutor {

    private String mm_id;
    private IRunner mm_methodRunner;
    private ExecutionStatistic mm_execStatistic;
    /**
     * Defaults to BaseTimeOutHandler, and the setter refuses null, so a handler stays set until
     * destroy.
     */
    private ITimeOutExecutionHandler mm_timeoutExecHandler = new BaseTimeOutHandler();

    Object m_execId;

    Vector mm_observers = new Vector();

    public StopWatchExecutor(String id) {
        mm_id = id;
        mm_execStatistic = new ExecutionStatistic(id);
    }

    public IRunner getMethodRunner() {
        return mm_methodRunner;
    }

    public void setMethodRunner(IRunner runner) {
        mm_methodRunner = runner;
    }

    public String getId() {
        return mm_id;
    }

    public ExecutionStatistic getExecutionStatistic() {
        return mm_execStatistic;
    }

    public ITimeOutExecutionHandler getTimeOutExecutionHandler() {
        return mm_timeoutExecHandler;
    }

    public void setTimeOutExecutionHandler(ITimeOutExecutionHandler handler) {
        if (handler == null) {
            throw new NullPointerException("TimeOutExecutionHandler cannot be null");
        }
        mm_timeoutExecHandler = handler;
    }

    public Object getExecID() {
        return m_execId;
    }

    public synchronized void addObserver(IExecObserver obs) {
        mm_observers.add(obs);
    }

    public synchronized void removeObserver(IExecObserver obs) {
        mm_observers.remove(obs);
    }

    /**
     * Runs under this executor's lock, so observers added or removed meanwhile wait until every
     * observer has returned. An observer registered twice is notified twice.
     */
    synchronized void notifyObservers(ExecEvent event) {
        for (Enumeration enu = mm_observers.elements(); enu.hasMoreElements(); ) {
            IExecObserver element = (IExecObserver) enu.nextElement();
            if(element!=null)
                element.notify(event, this);
        }
    }

	/**
	 * Not synchronized. Afterwards the getters return null and addObserver or notifyObservers
	 * would dereference a null list, so this must be the last call on the executor.
	 */
	public void destroy() {
		m_execId = null;
		mm_execStatistic = null;
		mm_methodRunner = null;
		if (mm_observers != null)
			mm_observers.clear();
			
		mm_observers = null;
		mm_timeoutExecHandler = null;		
	}    
}
