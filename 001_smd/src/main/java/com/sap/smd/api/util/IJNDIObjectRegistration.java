package com.sap.smd.api.util;

/**
 * @see com.sap.smd.api.util.ISMDJNDIObject
 */
public interface IJNDIObjectRegistration {

    /**
     * Returns the name under which the <code>Remote Object</code> will be available
     * on the JNDI tree.
     * The JNDI path for the Remote Object is 'smdserverctx/ObjAutoRegistered/<name>',
     * where <name> is a unique name.
     *
     * @return the name which will be used to bind the <code>Remote Object</code> under.
     */
    public abstract String getJNDIObjectName();

    /**
     * Returns the Remote Object to be bound onto the JNDI tree under the name provided by
     * {@link IJNDIObjectRegistration#getJNDIObjectName()}.
     *
     * @return the <code>Remote Object</code>.
     */
    public abstract ISMDJNDIObject getRemoteObject();

    /**
     * Notifies if the Remote Object has been or not bound into the JNDI tree under the name
     * provided by {@link IJNDIObjectRegistration#getJNDIObjectName()}.
     *
     * @param result <code>true</code> if the object has been successfully bound,
     *               <code>false</code> otherwise.
     */
    public abstract void receiveBindActionEvent(boolean result);

}
