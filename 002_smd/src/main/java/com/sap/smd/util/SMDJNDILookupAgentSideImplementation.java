/*
 * Resolves a named object through the agent's JNDI context, but only while the agent connector
 * reports CONNECTED; otherwise it throws an SMDException carrying the current status. Lookup
 * failures are logged and yield null.
 */
package com.sap.smd.util;

import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.connection.ConnectionStatus;
import com.sap.smd.agent.connection.SecureStoreException;
import com.sap.smd.api.util.IJNDILookupHelperDataProvider;
import com.sap.smd.log.SMDPlugginLogger;
import com.sap.smd.server.manager.SMDException;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Implementation that is used in the agelet.
 */
public class SMDJNDILookupAgentSideImplementation implements IJNDILookupHelperDataProvider {

/* (non-Javadoc)
 * @see com.sap.smd.api.util.IJNDILookupHelperDataProvider#lookup(java.lang.String, java.lang.Class)
 */
public Object lookup(String objectname, Class expectedInterface)
				throws SMDException, NamingException {
			if (objectname == null) {
				throw new SMDException("[SMDJNDILookupAgentSideImplementation] Cannot lookup a path null");
			}
			if (SMDAgent.getConnector().getConnectionStatus().equals(ConnectionStatus.CONNECTED)) {
				final ClassLoader cl = Thread.currentThread().getContextClassLoader();
				InitialContext  context = null;
				try {
					// A SecureStoreException is wrapped in SMDException, while a NamingException
					// from obtaining the context propagates unchanged.
					context = SMDAgent.getConnector().getConnectiontask().getSMDInitialContext(true);
					
				} catch (SecureStoreException e1) {
					throw new SMDException("Cannot retrieve the initial context of agent.", e1);
				} catch (NamingException e1) {
					throw e1;
				}
				Object object = null;
				// For example, objectname "Foo" resolves to "/smdserverctx/ObjAutoRegistered/Foo".
				final String path = "/smdserverctx/ObjAutoRegistered/" + objectname;
				try {
					// During the lookup the context class loader is switched to the expected
					// interface's loader, so returned objects are resolved in the caller's class
					// space. The finally block restores the previous loader.
					Thread.currentThread().setContextClassLoader(expectedInterface.getClassLoader());
					object = context.lookup(path);
					SMDPlugginLogger.debug("[SMDJNDILookupAgentSideImplementation] JNDI Object " + path + " retrieved in classloader :" + (object == null ? "null" : String.valueOf(object.getClass().getClassLoader())));
				}catch (NamingException e) {
					object = null;
					SMDPlugginLogger.exception("[SMDJNDILookupAgentSideImplementation] lookup " + path + " failed",e);
				}catch (Exception e) {
					object = null;
					SMDPlugginLogger.exception("[SMDJNDILookupAgentSideImplementation] lookup " + path + " failed",e);
				} finally {
					Thread.currentThread().setContextClassLoader(cl);
				}
				return object;
			}
			throw new SMDException("Diagnostics agent is not connected to solution manager server, connection status: " + SMDAgent.getConnector().getConnectionStatus());
		}

}
