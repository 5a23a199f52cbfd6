/*
 * Pushes the agent's state to the SLD through the shared SLDQueryBuilder instance, and acts only
 * when that builder reports a loaded configuration. The status push reads the connector's status
 * and calls the builder only when that status differs from the last one it sent. It keeps the last
 * sent status in a static field shared by all callers. The two timestamp methods forward a state,
 * with or without a managing URL, and let the builder's exceptions reach the caller, whereas the
 * status push catches every exception and only debug-logs it.
 */
package com.sap.smd.agent.connection.sld;

import com.sap.sld.api.wbem.exception.CIMException;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.connection.ConnectionStatus;
import com.sap.smd.agent.connection.sld.error.SLDAgentModelCreationException;
import com.sap.smd.agent.connection.sld.error.SLDConfigurationMissingException;
import com.sap.smd.agent.connection.sld.error.SLDCredentialsMissingException;
import com.sap.smd.log.SMDSystemLogger;
import com.tssap.dtr.client.lib.protocol.HTTPException;

import java.io.IOException;

/**
 * helper class centralizing some methods which has to be called/used by different packages
 *
 */
public class SLDUtils {

    /**
     * Status from the last push that returned without an exception; it stays null before any push
     * and after a push made while shut down or with no connector status.
     */
    private static ConnectionStatus lastConnectionStatus = null;
        
    public static void updateAgentStatusInSLD() {
        try {
            if (SLDQueryBuilder.getInstance().isInitOk()) {
                ConnectionStatus status = null;
                // a shut-down agent is sent as "Stopped" whatever its connector still holds
                if(!SMDAgent.get().isShutdown() && SMDAgent.getConnector() != null && SMDAgent.getConnector().getConnectionStatus() != null ) {
                    status = SMDAgent.getConnector().getConnectionStatus();
                    SMDSystemLogger.debug(new StringBuffer().append("[SLDUtils Update] Current Agent state from connector  :").append(status).toString());
                }

                /**
                 * only update the agent status if the new one is different from old one
                 */
                if(null != lastConnectionStatus && lastConnectionStatus == status) {
                    if(SMDSystemLogger.canLog(100)) {
                        SMDSystemLogger.debug(new StringBuffer().append("[SLDUtils Update] update agent status skip ")
                                .append("because the old status ").append(lastConnectionStatus)
                                .append(" and the current ").append(status).append(" is identical").toString());
                    }
                }
                else {
                	// lastConnectionStatus is set only after updateAgentStatus returns, so a push
                	// that throws is retried on the next call; a null status never counts as
                	// unchanged, so a shut-down agent is pushed on every call.
                	SLDQueryBuilder.getInstance().updateAgentStatus();
                	lastConnectionStatus = status;
                }
            }
            else if(SMDSystemLogger.canLog(100)) {
                SMDSystemLogger.debug("[SLDUtils Update] Cannot update agent status because SLD configuration is empty");
            }
        }
        catch(Exception e) {
            if(SMDSystemLogger.canLog(100)) {
                SMDSystemLogger.debug("[SLDUtils Update] Error to update agent status", e);
            }
        }
    }
    
    /**
     * Without a loaded SLD configuration this only logs and returns; otherwise any exception from
     * the builder propagates to the caller.
     */
    public static void updateTimeOfLastStateChange(int state) throws SLDConfigurationMissingException, SLDCredentialsMissingException, CIMException, SLDAgentModelCreationException, IOException, HTTPException {
        
        if(SLDQueryBuilder.getInstance().isInitOk()) {
            SLDQueryBuilder.getInstance().updateTimeOfLastStateChange(state);
        }
        else if(SMDSystemLogger.canLog(100)) {
            SMDSystemLogger.debug((new StringBuffer()).append("[SLDUtils Update] updateTimeOfLastStateChanges (")
                .append(state)
                .append(") skipped because SLD connection is not initialized").toString());
        }
    }
    
    /**
     * Same guard as the single-argument form, also passing managing_url through to the builder.
     */
    public static void updateTimeOfLastStateChange(int state, String managing_url) throws SLDConfigurationMissingException, SLDCredentialsMissingException, CIMException, SLDAgentModelCreationException, IOException, HTTPException {
        
        if(SLDQueryBuilder.getInstance().isInitOk()) {
            SLDQueryBuilder.getInstance().updateTimeOfLastStateChange(state, managing_url);
        }
        else if(SMDSystemLogger.canLog(100)) {
            SMDSystemLogger.debug((new StringBuffer()).append("[SLDUtils Update] updateTimeOfLastStateChanges (")
                .append(state)
                .append(") skipped because SLD connection is not initialized").toString());
        }
    }
}
