package com.sap.smd.server.exec.event;

/**
 * Events that may occur during execution of an <code>IExecutor</code>. Applications may
 * register <code>IExecListener</code>s to be notified of completion of a task submitted to the 
 * waiting queue of thread pool by <code>IExecutionManager.execute</code> for execution. 
 * 
 *
 */
public class ExecEvent {

    /**
     * Event fired when an executor, or its container thread, broadcasts an 
     * 'Execution started' event to listeners. This type of event is meaningful
     * only for executors which require a container thread to run the executor into.  
     */
    public static final ExecEvent EXEC_START = new ExecEvent("EXEC_START");
    
    /**
     * An <code>IExecutor.execute</code> throws an unexpected exception, probably
     * due to faulty business logic. 
     */
    public static final ExecEvent EXEC_FAILED = new ExecEvent("EXEC_FAILED");
    
    /**
     * An <code>IExecutor.execute</code> fails to complete as the timeout interval expires. 
     */
    public static final ExecEvent EXEC_TIMEOUT = new ExecEvent("EXEC_TIMEOUT");
    
    /**
     * An <code>IExecutor.execute</code> returns successfully. 
     */
    public static final ExecEvent EXEC_SUCCESSFUL = new ExecEvent("EXEC_SUCCESSFUL");
    
    /**
     * An <code>IExecutor.execute</code> throws an unexpected exception, probably
     * due to faulty business logic while completing execution after a timeout has occuered. 
     * The exception does not propagate to the caller, unlike <code>EXEC_FAILED</code> event, 
     * as the caller has already timeouted and may receive at most a <code>TimeOutError</code>. 
     * The latter is supposed to be handled by timeout handler.  
     */
    public static final ExecEvent EXEC_FAILED_WITH_TIMEOUT = new ExecEvent("EXEC_FAILED_WITH_TIMEOUT");
    
    /**
     * An <code>IExecutor.execute</code> returns successfully after a timeout has occuered. 
     */
    public static final ExecEvent EXEC_SUCCESSFUL_WITH_TIMEOUT = new ExecEvent("EXEC_SUCCESSFUL_WITH_TIMEOUT");
    
    private String mm_value;
    
    /**
     * The constructor is private, so the six constants above are the only instances.
     */
    private ExecEvent( String value ){
        mm_value = value;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString(){
        return mm_value;
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if( obj == null ){
            return false;
        }
        // Equality is by name. Any object whose toString() yields the same text compares equal,
        // including a plain String such as "EXEC_START". Null is never equal.
        return mm_value.equals( obj.toString() );
    }
    
    /**
     * @return String representation of the event
     */
    public String getValue(){
        return mm_value;
    }
    
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode(){
        // Hashes the name, consistent with equals, so an event and a String of the same text share
        // a hash.
        return mm_value.hashCode();
    }
}
