package com.sap.smd.api.util;

import com.sap.smd.server.manager.SMDException;

import javax.naming.NamingException;

/**
 * JNDILookupHelper uses the agent-side class when it can be loaded, otherwise
 * ServerSideImplementation.
 */
public interface IJNDILookupHelperDataProvider {

    /**
     * @see {@link JNDILookupHelper#lookup(String, Class)}
     * @param objectName the name of the object to look up
     * @param expectedInterface the expected interface of the object
     * @return The JNDI Object
     * @throws SMDException
     * @throws NamingException
     */
    public Object lookup(final String objectName,
                         final java.lang.Class expectedInterface)
            throws SMDException, NamingException;

}
