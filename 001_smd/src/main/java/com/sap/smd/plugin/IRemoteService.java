package com.sap.smd.plugin;

import java.rmi.Remote;

/**
 * This interface represents the remote interface that the server exposes to
 * the plugins.
 */
public interface IRemoteService extends Remote {
}
