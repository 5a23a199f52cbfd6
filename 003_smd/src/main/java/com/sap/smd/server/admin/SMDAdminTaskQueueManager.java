/*
 * Runs queued admin maintenance tasks through one shared SMDAdminTaskRunner, attached to the
 * "TaskManager" executor of the "SMD_AGENT_ADMIN" execution manager. The private constructor sets
 * that manager's pool to between 1 and 3 threads, then creates and schedules the executor with the
 * values 20000 and 30000 if it is not already registered. getInstance builds the singleton under
 * the class lock. It rebuilds the singleton when the executor has gone. Each instance method looks
 * the executor up again on every call and hands the work to the runner on it.
 */
package com.sap.smd.server.admin;

import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.IExecutionManager;
import com.sap.smd.server.exec.StopWatchExecutor;

import java.util.HashMap;

public class SMDAdminTaskQueueManager {
    /**
     * Cleared by destroy so that the next getInstance call builds a new instance.
     */
    static SMDAdminTaskQueueManager m_instance = null;

    private SMDAdminTaskQueueManager() {
        IExecutionManager execMgr = ExecutionManager.get("SMD_AGENT_ADMIN") ;
        execMgr.getPool().setMinimumPoolSize(1);
        execMgr.getPool().setMaximumPoolSize(3);
    
        // Start maintenance
        StopWatchExecutor maintenanceExecutor = ExecutionManager.get("SMD_AGENT_ADMIN").getExecutor("TaskManager");
        
        // The executor is created only when none named "TaskManager" exists, so building the
        // instance again does not add a second runner or a second schedule.
        if (maintenanceExecutor == null) {
            maintenanceExecutor = ExecutionManager.get("SMD_AGENT_ADMIN").createExecutor("TaskManager");
            SMDAdminTaskRunner   m = new SMDAdminTaskRunner() ;
            maintenanceExecutor.setMethodRunner(m);
            ExecutionManager.get("SMD_AGENT_ADMIN").scheduleExecution(maintenanceExecutor, 20000L, 30000L);
        }
    }

    public static SMDAdminTaskQueueManager getInstance() {
        synchronized(SMDAdminTaskQueueManager.class) {
            if (m_instance == null) {
                m_instance = new SMDAdminTaskQueueManager();
            } else { // check if executor is really there
                StopWatchExecutor exec = ExecutionManager.get("SMD_AGENT_ADMIN").getExecutor("TaskManager");
                if (exec == null) {
                    m_instance = new SMDAdminTaskQueueManager();
                }
            }
    
            return m_instance;
        }
    }

    /**
     * Shuts down the whole admin execution manager, not just this queue.
     */
    public static void destroy() {
	ExecutionManager.shutdown("SMD_AGENT_ADMIN");
        m_instance = null;
    }

    public void addTask(ISMDAdminMaintenanceTask task,HashMap context){
        StopWatchExecutor maintenanceExecutor = ExecutionManager.get("SMD_AGENT_ADMIN").getExecutor("TaskManager");
        
        // With no executor the task is silently dropped. The cast relies on the constructor having
        // set an SMDAdminTaskRunner as the method runner.
        if (maintenanceExecutor != null) {
            ((SMDAdminTaskRunner)maintenanceExecutor.getMethodRunner()).addTask(task,context);
        }
    }

    public void  cancelTask(String jobGUID){
        StopWatchExecutor maintenanceExecutor = ExecutionManager.get("SMD_AGENT_ADMIN").getExecutor("TaskManager");
        
        if (maintenanceExecutor != null) {
            ((SMDAdminTaskRunner)maintenanceExecutor.getMethodRunner()).cancelTask(jobGUID);
        }
    }

    public ISMDAdminMaintenanceTask getCurrentTaskExecuted(){
        StopWatchExecutor maintenanceExecutor = ExecutionManager.get("SMD_AGENT_ADMIN").getExecutor("TaskManager");
        
        // Returns null both when the executor is missing and whenever the runner itself returns
        // null.
        if (maintenanceExecutor != null) {
            return ((SMDAdminTaskRunner)maintenanceExecutor.getMethodRunner()).getCurrentTaskExecuted();
        }
        return null;
    }

    public ISMDAdminMaintenanceTask[] getPendingTasks(){
        StopWatchExecutor maintenanceExecutor = ExecutionManager.get("SMD_AGENT_ADMIN").getExecutor("TaskManager");
        
        // Callers must handle null, which means there is no executor.
        if (maintenanceExecutor != null) {
            return ((SMDAdminTaskRunner)maintenanceExecutor.getMethodRunner()).getPendingTasks();
        }
        return null;
    }     

 }
