package com.sap.smd.api.util;

import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.manager.SMDException;

import javax.naming.NamingException;

public class JNDILookupHelper {

    private static IJNDILookupHelperDataProvider mm_instance = null;

      /**
       *
       * @throws SMDException if the agent implementation class cannot be instantiated
       */
    private static void init() throws SMDException {
        // Is the JNDI Look Up Helper called from SMD Agent side?
        try {
            Class smdJNDILookupHelperAgentSideImplementation = null;
            // The agent-side class is loaded by name, so this code also runs where that class is
            // absent; its absence selects the server implementation.
            smdJNDILookupHelperAgentSideImplementation = Class.forName("com.sap.smd.util.SMDJNDILookupAgentSideImplementation");
            // Server and agent are built as one program, so the agent class is found on the server
            // too: only a running agent takes it.
            if (com.sap.smd.agent.SMDAgent.getConnector() == null) {
                throw new ClassNotFoundException("No SMD agent runs in this process.");
            }
            try {
                mm_instance = (IJNDILookupHelperDataProvider)smdJNDILookupHelperAgentSideImplementation.newInstance();
            	SMDLogger.debug("[SMDServer] JNDILookupHelper initiliazed with agent implementation");

            } catch (Exception e) {
            	SMDLogger.debug("[SMDServer] JNDILookupHelper cannot be initiliazed with agent implementation", e);
            	throw new SMDException("[SMDServer] JNDILookupHelper cannot be initiliazed with agent implementation", e);
            }
		} catch (ClassNotFoundException cnfe) {
            // Is the JNDI Look Up Helper called from Server side?
        	SMDLogger.debug("[SMDServer] JNDILookupHelper initiliazed with server implementation",cnfe);
            // On the server side a missing class is the normal case, so it is only logged at debug
            // level.
            mm_instance = new ServerSideImplementation();
		}
    }

	/**
     * Retrieves at runtime JNDI objects whose class is likely to be undefined at load time.
     * On the server side the objects are looked up under the path
     * <code>/smdserverctx/ObjAutoRegistered/<name></code>.
     *
     * @param objectName the name of the object to look up.
     * @param expectedInterface the expected interface of the object.
     * @return The JNDI Object.
     * @throws SMDException
     * @throws NamingException
     */
    public synchronized static Object lookup(final String    objectName,
                                  final java.lang.Class expectedInterface)
            throws SMDException, NamingException {
    	// Lazy init runs under the class lock of lookup. A failed init leaves mm_instance null, so
    	// the next call tries again.
    	if(mm_instance == null){
    		init();
    	}
    	return mm_instance.lookup(objectName, expectedInterface);
    }


}
