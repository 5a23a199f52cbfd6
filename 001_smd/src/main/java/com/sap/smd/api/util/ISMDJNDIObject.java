package com.sap.smd.api.util;

/**
 * Interface to be implemented by a Remote Object that is auto-registered on the JNDI tree.
 */
public interface ISMDJNDIObject {

    /**
     * Method called before the object is unbound.
     * This allows to de-allocate existing resources.
     */
    public void receiveUnbindActionEvent();

}
