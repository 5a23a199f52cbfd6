package com.sap.smd.server.util;

import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.server.exec.IRunner;
import com.sap.smd.server.manager.SMDPluginName;

/**
 * Implements an executor that will publish asynchronously the configuration of the given
 * application to all agents
 * 
 */
public class AsynchronousAgentConfigurationPublication implements IRunner {

  private SMDPluginName mm_application;

  public AsynchronousAgentConfigurationPublication(SMDPluginName application) {
    mm_application = application;

  }

  /**
   * The execution
   */
  public void run() throws Throwable {

    ISMDAgentHandle[] smdagents = SMDManager.getInstance().getSMDAgents();
    // for all agents
    for (int i = 0; i < smdagents.length; i++) {
      ISMDAgentHandle handle = smdagents[i];
      // publish application configuration
      SMDManager.getInstance().publishApplicationConfiguration(mm_application, handle);
    }
  }

}
