/*
 * Parks a rejected agent in the isolation zone. The constructor marks the given AgentHandleInfo as
 * isolated and records the cause. run() then binds the agent handle under serverLookupKey in the
 * server connections context and the info object under the agent id in its "info" subcontext.
 * Finally it registers the handle with SMDManager, whose registerParkedAgent reads that info back
 * by agent id. Failures are logged, not thrown, and both fields are null after run.
 */
package com.sap.smd;

import com.sap.smd.api.AgentHandleInfo;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.RegistrationFailureReason;
import com.sap.smd.log.SMDLogger;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ParkAgentRequest implements Runnable {

    private ISMDAgentHandle mm_handle;
    private AgentHandleInfo mm_agtInfo;

    public ParkAgentRequest(ISMDAgentHandle handle, AgentHandleInfo agtInfo, RegistrationFailureReason info) {
        super();
        this.mm_handle = handle;
        this.mm_agtInfo = agtInfo;
        // These fields are set on the caller's object itself, so the flag and cause are part of
        // the info bound later in run().
        mm_agtInfo.isIntoIsolationZone = true;
        mm_agtInfo.isolationCause = info;
    }

    /* (non-Javadoc)
      * @see java.lang.Runnable#run()
      */
    public void run() {
        // Saved so the finally block can restore the thread's original context class loader.
        ClassLoader currentTCClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Hashtable replicatedEnv = new Hashtable(3);
            replicatedEnv.put("Replicate", "true");
            //Force to replicate everything via this application independed of host-cluster settings
            replicatedEnv.put("domain", "true");

            // Naming lookups on this thread resolve classes through this class's loader until the
            // finally block restores the saved loader.
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            InitialContext initialContext = new InitialContext(replicatedEnv);
            Context ctxServerConnections = null;
            Context infoCtxt = null;
            try {
                ctxServerConnections =
                    (Context) initialContext.lookup("com.sap.smd.server.connections");
                infoCtxt = (Context) ctxServerConnections.lookup("info");
                // rebind replaces any object already bound under the same name instead of failing
                // on a duplicate.
                ctxServerConnections.rebind(mm_agtInfo.serverLookupKey, mm_handle);

                infoCtxt.rebind(mm_agtInfo.id, mm_agtInfo);
            } finally {
                // Checked for null because a failed lookup leaves later contexts unassigned.
                // Contexts are closed in the reverse order they were opened.
                if (infoCtxt != null) {
                    infoCtxt.close();
                }
                if (ctxServerConnections != null) {
                    ctxServerConnections.close();
                }
                initialContext.close();
            }

            // Reached only after both binds and all closes succeed. An SMDException from
            // registration falls to the generic Exception branch.
            SMDManager.getInstance().registerParkedAgent(mm_handle);
        } catch (NamingException e) {
            // At level 300 only the message is logged. Otherwise, at level 100, the full exception
            // is logged at debug.
            if (SMDLogger.canLog(300)) {
                SMDLogger.info(
                    "Cannot bind the agent " + mm_handle + " into isolation zone. " + e.toString());
            } else {
                if (SMDLogger.canLog(100)) {
                    SMDLogger.debug(
                        "Cannot bind the agent " + mm_handle + " into isolation zone (jndi problem).",
                        e);
                }
            }
        } catch (Exception e) {
            SMDLogger.exception("Cannot bind the agent " + mm_handle + " into isolation zone.", e);
        } finally {
            mm_handle = null;
            mm_agtInfo = null;
            Thread.currentThread().setContextClassLoader(currentTCClassLoader);
        }
    }

}
