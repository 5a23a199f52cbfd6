// Stand-in for the bootstrap class of the agent's runtime application (smd.agent.bootstrap.application),
// which can't be had: run() hands the agent a service provider that serves the runtime's file transfer
// service; stop() and shutdown() take it back.
package com.sap.smd.core.runtime;

import com.sap.smd.ServiceNotFoundException;
import com.sap.smd.agent.SMDAgeletsRuntimeContext;
import com.sap.smd.agent.application.runtime.FileTransferService;
import com.sap.smd.agent.bootstrap.IBootstrap;
import com.sap.smd.agent.sp.IPluginServiceProvider;
import com.sap.smd.plugin.IRemoteService;

public class Runtime implements IBootstrap {

  public void run() {
    final FileTransferService fileTransfer = new FileTransferService();
    SMDAgeletsRuntimeContext.SERVICE_PROVIDER = new IPluginServiceProvider() {
      public IRemoteService getService(String serviceName) throws ServiceNotFoundException {
        if (FileTransferService.class.getName().equals(serviceName)) {
          return fileTransfer;
        }
        throw new ServiceNotFoundException("The agent runtime has no service '" + serviceName + "'.");
      }
    };
  }

  public void stop() {
    SMDAgeletsRuntimeContext.SERVICE_PROVIDER = null;
  }

  public void shutdown() {
    stop();
  }
}
