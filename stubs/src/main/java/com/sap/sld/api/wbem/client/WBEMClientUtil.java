// Stand-in for the landscape directory's client checks: server reachable, user valid, server started, namespace, model loaded and model version.
package com.sap.sld.api.wbem.client;

import com.sap.sld.api.util.Version;
import com.sap.sld.api.wbem.exception.CIMException;

import java.util.Properties;

public class WBEMClientUtil {

  /**
   * Level 1: the server answers HTTP at all. 2: the client's user and password are accepted.
   * 3: the directory reports state "started". 4: it has a namespace. 5: a CIM model is loaded.
   * A failed check throws CIMException.
   */
  public static void checkServer(WBEMClient client, int level) throws CIMException {
    WBEMRemoteClient remote = remote(client);
    if (level == 1) {
      remote.getRequestSender().ping();
      return;
    }
    Properties info = remote.getServerInfo();
    switch (level) {
      case 2:
        return; // the call above was authenticated
      case 3:
        if (!"started".equals(info.getProperty("state"))) {
          throw new CIMException("directory server is not started (state " + info.getProperty("state") + ")", null);
        }
        return;
      case 4:
        if (isEmpty(info.getProperty("namespace"))) {
          throw new CIMException(CIMException.CIM_ERR_INVALID_NAMESPACE, "directory server has no namespace");
        }
        return;
      case 5:
        if (isEmpty(info.getProperty("modelVersion"))) {
          throw new CIMException("no CIM model is loaded in the directory server", null);
        }
        return;
      default:
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "unknown server check level " + level);
    }
  }

  /** True when the server's CIM model version is the given version or higher. */
  public static boolean hasCompatibleSAPModelVersion(WBEMClient client, Version required) throws CIMException {
    String model = remote(client).getServerInfo().getProperty("modelVersion");
    if (isEmpty(model)) {
      return false;
    }
    try {
      return Version.parse(model).compareTo(required) >= 0;
    } catch (NumberFormatException e) {
      throw new CIMException("bad model version '" + model + "' reported by the directory server", e);
    }
  }

  private static WBEMRemoteClient remote(WBEMClient client) throws CIMException {
    if (!(client instanceof WBEMRemoteClient)) {
      throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "cannot check a client of type "
          + (client == null ? "null" : client.getClass().getName()));
    }
    return (WBEMRemoteClient) client;
  }

  private static boolean isEmpty(String s) {
    return s == null || s.trim().length() == 0;
  }
}
