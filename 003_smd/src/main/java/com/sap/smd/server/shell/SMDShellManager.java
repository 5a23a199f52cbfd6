/*
 * Connects the SMD server's shell commands to the engine shell and to JMX. When the container
 * reports the "shell" interface, interfaceAvailable registers a fixed set of commands with the
 * shell and keeps the returned registration id. It also builds a lowercase name-to-command table
 * and registers a ShellCommandMBeanImpl, which runs commands it finds through getCommand. destroy
 * undoes both registrations, while interfaceNotAvailable only drops the stored context, provider
 * name, id and table.
 */
package com.sap.smd.server.shell;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.container.event.ContainerEventListenerAdapter;
import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.ShellInterface;
import com.sap.smd.SMDManager;
import com.sap.smd.log.SMDLogger;

import java.util.Hashtable;
import java.util.Locale;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;

/**
 * Registers the SMD server commands with the shell.
 */
public class SMDShellManager extends ContainerEventListenerAdapter {

  /**
   * Set only by interfaceAvailable; destroy uses it to unregister the commands by mm_commandsID.
   */
  private ShellInterface shell;
  private ApplicationServiceContext mm_serviceContext;
  protected String mm_shell = "InQMyShell";
  /**
   * Id returned by registerCommands; -1 after interfaceNotAvailable.
   */
  private int mm_commandsID;
  private ShellCommandMBeanImpl mm_mBean;
  /**
   * Lowercase command name to Command; null until the shell arrives, and again after
   * interfaceNotAvailable or destroy.
   */
  private Hashtable mm_commands;

  /**
   * Creates the shell manager for the given service context.
   */
  public SMDShellManager(ApplicationServiceContext context) {
    mm_serviceContext = context;
  }

  public void interfaceAvailable(String interfaceName, Object interfaceImpl) {
    // Notifications for any other interface are ignored.
    if (interfaceName.equals("shell")) {
      shell = (ShellInterface)interfaceImpl;

      // Several command classes are built a second time with a short extra name argument, so each
      // appears twice in the array.
      Command[] coms = { new ListAgentsCommand(this),
                         new KnownAgentsCommand(this),
                         new HostMappingCommand(this),
                         new StartAgentCommand(this),
                         new StopAgentCommand(this),
                         new ShutdownAgentCommand(this),
                         new ListAgentAppsCommand(this),
                         new GetAgentAppsCommand(this),
                         new FindAgentCommand(this), 
                         new AgentStatCommand(this),
                         new AgentStatCommand(this, "as"),
                         new ExecutionStatCommand(this),
                         new ExecutionStatCommand(this, "es"),
                         new CheckStatus(this),
                         new MaintenanceModeCommand(this),
                         new MaintenanceModeCommand(this, "mm"),
                         new ClusterWideCommand(this),
                         new ListListeners(this),
                         new ListParkedAgentsCommand(this)
      };

      // Order matters: the table and the MBean are set up only after the shell has taken the
      // commands, and the MBean finds commands through the table.
      mm_commandsID = shell.registerCommands(coms);
      storeCommand(coms);
      registerShellMBean();
    }

  }

  private void storeCommand(Command[] coms) {
    mm_commands = new Hashtable(coms.length);
    for (int i = 0; i < coms.length; i++) {
      Command command  = coms[i];
      // Keys use Locale.ENGLISH so case folding does not depend on the default locale; two
      // commands whose names differ only in case share one key, and the later one in the array
      // wins.
      mm_commands.put(command.getName().toLowerCase(Locale.ENGLISH), command);
    }    
  }

  Hashtable getCommands() {
    return mm_commands;
  }
  
  Command getCommand(String commandName) {
    // The field is read into a local so that interfaceNotAvailable setting it to null between the
    // check and the get cannot cause a NullPointerException.
    Hashtable commands = mm_commands;
    if (commands == null) {
      return null;
    }
    // Lookup is case-insensitive: "LIST" and "list" find the same entry; an unknown name gives
    // null.
    return (Command)commands.get(commandName.toLowerCase(Locale.ENGLISH));
  }

  public void interfaceNotAvailable(String interfaceName) {
    if (interfaceName.equals("shell")) {

      // The shell reference and the MBean are left as they are here; only destroy releases them.
      mm_serviceContext = null;
      mm_shell = null;
      mm_commandsID = -1;
      
      if(mm_commands != null) {
        mm_commands.clear();
      }
      mm_commands = null;
    }
  }

  public String getGroupCommandName() {
    return "smdserver";
  }

  public String[] getSupportedShellProviderNames() {
    // After interfaceNotAvailable or destroy, mm_shell is null and the array holds a single null.
    return new String[] { mm_shell };
  }

  /**
   * Destroys this shell manager.
   */
  public void destroy() {
    
    // Skipped when the shell never became available, so unregister never runs with an unset id.
    if (shell != null){
      shell.unregisterCommands(mm_commandsID);
    }
    
    mm_serviceContext = null;
    mm_shell = null;
    shell = null;
    
    try {
      // The MBean server is the "jmx" service reached through the SMDManager singleton's context;
      // if either is missing, no unregister happens but mm_mBean is still cleared.
      if(   SMDManager.getInstance() != null &&
            SMDManager.getInstance().getApplicationServiceContext() != null ) {
        ((MBeanServer) SMDManager.getInstance().getApplicationServiceContext()
                                 .getContainerContext().getObjectRegistry().
                                 getServiceInterface("jmx")).
                                 unregisterMBean(mm_mBean.getObjectName());
      }
      
      mm_mBean = null;
      
    } catch (Exception e1) {
      // Any failure in the lookup or the unregister is logged, and mm_mBean then stays set.
      SMDLogger.exception("[SMDShellManager.destroy] Unregister Shell MBean failed", e1);
    }
    
    if (mm_commands != null) {
      mm_commands.clear();
    }
    mm_commands = null;
   
  }

  /**
   * @return the application service context of this manager.
   */
  public ApplicationServiceContext getServiceContext() {
    return mm_serviceContext;
  }
  
  /**
   * Helping function that registers the shell MBean.
   */
  private void registerShellMBean() {

    ObjectInstance oi = null;
    
    try {
      mm_mBean = new ShellCommandMBeanImpl();
      // The MBean ends up under the name its preRegister returns.
      oi = ((MBeanServer) SMDManager.getInstance().getApplicationServiceContext().getContainerContext().
            getObjectRegistry().getServiceInterface("jmx")).registerMBean(mm_mBean,mm_mBean.getObjectName());
    } catch (NotCompliantMBeanException e1) {
      // On any of these registration failures the error is logged and the method returns before
      // the success debug line; the commands stay registered with the shell.
      SMDLogger.exception("[SMDShellManager.registerShellMBean] failed.", e1);
      return;
    } catch (InstanceAlreadyExistsException e1) { 
        SMDLogger.exception("[SMDShellManager.registerShellMBean] failed.", e1);
        return;
    } catch (MBeanRegistrationException e1) {
      SMDLogger.exception("[SMDShellManager.registerShellMBean] failed.", e1);
      return;
    }
    
    SMDLogger.debug("[SMDShellManager.registerShellMBean] Registered : " + oi.getObjectName());
  }

}
