/*
 * Health check for the agent's connector, run as an IRunner task. run() fetches the connector from
 * the agent and logs an error when the connector is missing while the agent is still running. It
 * also logs an error when the connector's weak reference to its thread is missing or cleared, or
 * when that thread is dead or interrupted. Each failure logs one error line plus a dump of the
 * connector's state, and of the thread's state when a thread object exists, through the two
 * private helpers. Nothing is restarted or repaired here.
 */
package com.sap.smd.agent.connection;

import com.sap.smd.agent.SMDAgent;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.server.exec.IRunner;

import java.lang.ref.WeakReference;

public class SMDConnectorWatchDog implements IRunner {

   public void run() throws Throwable {
      SMDConnector smdConnector = SMDAgent.getConnector();
      boolean isShutdown = SMDAgent.get().isShutdown();
      // A null connector is only an error while the agent is running; during shutdown a null
      // connector logs nothing and run simply ends.
      if (smdConnector == null && !isShutdown) {
         SMDSystemLogger.error("SMD connector error detected, the connector instance is null!!");
         return;
      } else if (smdConnector != null){
         // The thread is held weakly, so its object may already have been collected. That case is
         // reported apart from a thread that still exists but has stopped.
         WeakReference weakRefToConnectorThread = smdConnector.getWeakRefToConnectorThread();
         if (weakRefToConnectorThread != null) {
            Thread connectorThread = (Thread)weakRefToConnectorThread.get();
            if (connectorThread == null) {
               // connector thread is null for some reason
               SMDSystemLogger.error("SMD connector error detected, the connector thread is dead!!");
               dumpConnectorInstance(smdConnector);               
               return;
            }
         
            // A thread that is still alive but has its interrupt flag set is treated as stopped
            // too.
            if (!connectorThread.isAlive() || connectorThread.isInterrupted()) {
               // connector thread is stopped for some reason
               SMDSystemLogger.error("SMD connector error detected, the connector thread is stopped !!");
               dumpConnectorInstance(smdConnector);
               dumpThread(connectorThread);
               return;
            }
         } else {
            // weak ref to connector thread is null for some reason
            SMDSystemLogger.error("SMD connector error detected, the weak reference to connector thread is null!!");
            dumpConnectorInstance(smdConnector);
            return;
         }
      }
   }

   /**
    * Logs the thread's state as separate error lines so they appear next to the connector dump.
    */
   private void dumpThread(Thread thread){
      SMDSystemLogger.error("thread                     : " + thread.toString());
      SMDSystemLogger.error("thread is alive            : " + thread.isAlive());
      SMDSystemLogger.error("thread is interrupted      : " + thread.isInterrupted());
      SMDSystemLogger.error("thread is deamon           : " + thread.isDaemon());
   }
   
   /**
    * Logs the connector's enabled, connected and shutdown state; the shutdown flag is read
    * straight from the field.
    */
   private void dumpConnectorInstance(SMDConnector smdConnector) {
      SMDSystemLogger.error("connector              : " + smdConnector.toString());
      SMDSystemLogger.error("connector is enabled   : " +  smdConnector.isEnabled());
      SMDSystemLogger.error("connector is connected : " +  smdConnector.isConnectedToSolMan());
      SMDSystemLogger.error("connector is shutdown  : " +  smdConnector.mm_shutdown);
   }
}
