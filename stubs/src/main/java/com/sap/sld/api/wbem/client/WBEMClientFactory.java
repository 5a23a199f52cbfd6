// Stand-in for the landscape directory's WBEM client factory: clients that talk to the directory stand-in over HTTP.
package com.sap.sld.api.wbem.client;

import com.sap.sld.api.wbem.exception.CIMException;
import com.tssap.dtr.client.lib.protocol.URL;

public class WBEMClientFactory {

  public static WBEMClientFactory newInstance() {
    return new WBEMClientFactory();
  }

  /** The server's base URL, http://host:port. */
  public static URL newHttpURL(String host, int port) {
    try {
      return new URL("http", host, port, "/");
    } catch (Exception e) {
      throw new IllegalArgumentException("bad directory address " + host + ":" + port + ": " + e, e);
    }
  }

  /** Nothing is sent yet; the first operation (or WBEMClientUtil.checkServer) reaches the server. */
  public WBEMClient createClient(URL url, String user, String password) throws CIMException {
    if (url == null) {
      throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "no directory URL");
    }
    return new WBEMRemoteClient(new WBEMHttpRequestSender(url, user, password));
  }
}
