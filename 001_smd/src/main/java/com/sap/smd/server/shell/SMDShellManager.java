/*
 * Registers a fixed set of agent-management commands with the container shell once the container
 * reports its "shell" interface. It keeps those commands in a lookup table keyed by lower-cased
 * name and exposes them to JMX clients through a ShellCommandMBeanImpl registered on the
 * container's "jmx" service. interfaceAvailable is the entry point: the shell returns a
 * registration ID, which destroy later hands back to unregister the same batch. The MBean reaches
 * the commands through getCommand, so remote calls find a command only while the table is filled.
 * interfaceNotAvailable and destroy both empty the table, and destroy also unregisters the
 * commands and the MBean.
 */
package com.sap.smd.server.shell;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.container.event.ContainerEventListenerAdapter;
import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.ShellInterface;
import com.sap.smd.SMDManager;
import com.sap.smd.log.SMDLogger;

import java.util.Hashtable;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;

public class SMDShellManager extends ContainerEventListenerAdapter {

	/**
	 * Set only when the "shell" interface arrives; destroy unregisters commands only if it is
	 * non-null.
	 */
	private ShellInterface shell;

	private ApplicationServiceContext mm_serviceContext;

	/**
	 * Returned as the single supported provider name; after teardown it is null, so
	 * getSupportedShellProviderNames then returns a one-element array holding null.
	 */
	protected String mm_shell = "InQMyShell";

	/**
	 * ID from shell.registerCommands that destroy passes back to unregister this batch; reset to
	 * -1 by interfaceNotAvailable.
	 */
	private int mm_commandsID;

	private ShellCommandMBeanImpl mm_mBean;

	/**
	 * Lower-cased command name to Command; null before interfaceAvailable and after either
	 * teardown method.
	 */
	private Hashtable mm_commands;

	public SMDShellManager(ApplicationServiceContext context) {
		this.mm_serviceContext = context;
	}

	/**
	 * Only the name "shell" triggers work. The steps run in order (register with the shell, fill
	 * the table, register the MBean), so the MBean appears only once its lookups can succeed.
	 */
	public void interfaceAvailable(String interfaceName, Object interfaceImpl) {
		if (interfaceName.equals("shell")) {
			shell = (ShellInterface) interfaceImpl;
			// Three command classes are created twice, the second time with an extra string ("as",
			// "es", "mm"); every instance goes both to the shell and to the table.
			Command[] coms = new Command[] { new ListAgentsCommand(this),
					new KnownAgentsCommand(this),
					new HostMappingCommand(this), new StartAgentCommand(this),
					new StopAgentCommand(this), new ShutdownAgentCommand(this),
					new ListAgentAppsCommand(this),
					new GetAgentAppsCommand(this), new FindAgentCommand(this),
					new AgentStatCommand(this),
					new AgentStatCommand(this, "as"),
					new ExecutionStatCommand(this),
					new ExecutionStatCommand(this, "es"),
					new CheckStatus(this),
					new MaintenanceModeCommand(this),
					new MaintenanceModeCommand(this, "mm"),
					new ClusterWideCommand(this),
					new ListListeners(this)};
			mm_commandsID = shell.registerCommands(coms);
			storeCommand(coms);
			registerShellMBean();
		}
	}

	private void storeCommand(Command[] coms) {
		// Keys are lower-cased names, so a command whose name matches an earlier one in any case
		// replaces that entry.
		mm_commands = new Hashtable(coms.length);
		for (int i = 0; i < coms.length; i++) {
			Command command = coms[i];
			mm_commands.put(command.getName().toLowerCase(), command);
		}
	}

	/**
	 * For internal use!
	 */
	Hashtable getCommands() {
		return mm_commands;
	}

	/**
	 * For internal use!
	 */
	Command getCommand(String commandName) {
		// Lower-cases the requested name the same way storeCommand does, so "Start_Agent" finds
		// "start_agent"; unknown names give null.
		return (Command) mm_commands.get(commandName.toLowerCase());
	}

	/**
	 * Resets the context, provider name, command ID and table, but keeps the shell and MBean
	 * references.
	 */
	public void interfaceNotAvailable(String interfaceName) {
		if (interfaceName.equals("shell")) {
			mm_serviceContext = null;
			mm_shell = null;
			mm_commandsID = -1;
			if (mm_commands != null) {
				mm_commands.clear();
			}
			mm_commands = null;
		}
	}

	public String getGroupCommandName() {
		return "smdserver";
	}

	public String[] getSupportedShellProviderNames() {
		return new String[] { mm_shell };
	}

	/**
	 * The shell unregisters with the stored ID before the references are dropped. The MBean is
	 * removed from the "jmx" service only when SMDManager and its context exist; any exception
	 * there is logged, which leaves mm_mBean set. The table is cleared last in either case.
	 */
	public void destroy() {
		if ( shell != null ) {
			shell.unregisterCommands(mm_commandsID);
		}
		mm_serviceContext = null;
		mm_shell = null;
		shell = null;
		try {
			if ( SMDManager.getInstance() != null && SMDManager.getInstance().getApplicationServiceContext() != null ) {
				((MBeanServer) SMDManager.getInstance().getApplicationServiceContext().getContainerContext()
                .getObjectRegistry().getServiceInterface("jmx")).unregisterMBean(mm_mBean.getObjectName());
			}
			mm_mBean = null;
		} catch (Exception e) {
			SMDLogger.exception("[SMDShellManager.destroy] Unregister Shell MBean failed", e);
		}
		if (mm_commands != null) {
			mm_commands.clear();
		}
		mm_commands = null;
	}

	public ApplicationServiceContext getServiceContext() {
		return mm_serviceContext;
	}

	/**
	 * The MBean supplies its own object name. Each of the three checked registration failures is
	 * logged and ends the method early, so the debug line naming the registered object runs only
	 * on success.
	 */
	private void registerShellMBean() {
		ObjectInstance oi = null;

		try {
			mm_mBean = new ShellCommandMBeanImpl();
			oi = ((MBeanServer) SMDManager.getInstance().getApplicationServiceContext().getContainerContext()
                    .getObjectRegistry().getServiceInterface("jmx")).registerMBean(mm_mBean, mm_mBean.getObjectName());
		} catch (NotCompliantMBeanException e) {
			SMDLogger.exception("[SMDShellManager.registerShellMBean] failed.", e);
			return;
		} catch (InstanceAlreadyExistsException e) {
			SMDLogger.exception("[SMDShellManager.registerShellMBean] failed.", e);
			return;
		} catch (MBeanRegistrationException e) {
			SMDLogger.exception("[SMDShellManager.registerShellMBean] failed.", e);
			return;
		}
		SMDLogger.debug(new StringBuffer().append("[SMDShellManager.registerShellMBean] Registered : ").append(
				oi.getObjectName()).toString());
	}
}
