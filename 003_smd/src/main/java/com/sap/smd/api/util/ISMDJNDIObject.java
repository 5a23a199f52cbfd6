/*
 * Declares a remote interface with one operation taking no arguments and returning nothing.
 */
package com.sap.smd.api.util;

import java.rmi.Remote;

public interface ISMDJNDIObject extends Remote {
    public void receiveUnbindActionEvent() ;
}
