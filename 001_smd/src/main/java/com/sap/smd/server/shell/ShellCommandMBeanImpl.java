/*
 * Standard MBean that lets JMX clients run the shell commands held by SMDShellManager and get
 * their console output back as a string. Its object name is built once in the constructor and
 * returned from preRegister, so the server registers it under that name. exec looks the command up
 * through SMDManager's shell manager, runs it against an in-memory buffer and returns the buffered
 * text.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Command;
import com.sap.jmx.ObjectNameFactory;
import com.sap.smd.SMDManager;
import com.sap.smd.log.SMDLogger;

import java.io.ByteArrayOutputStream;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class ShellCommandMBeanImpl extends StandardMBean implements
		MBeanRegistration, ShellCommandMBean {

	private ObjectName mm_objectName;

	public ShellCommandMBeanImpl() throws NotCompliantMBeanException {
		// Passing the interface makes StandardMBean expose exec as its operation.
		super(ShellCommandMBean.class);
		try {
			mm_objectName = ObjectNameFactory.getNameForServerChildPerNode(
					SMD_CL_COMMAND, ShellCommandMBean.class.getName(), null,
					null);
		} catch (MalformedObjectNameException e) {
			SMDLogger.exception("Creating object name failed.", e);
			// With a null name, preRegister and getObjectName both return null.
			mm_objectName = null;
		}
	}

	/**
	 * Ignores the name the server offers and returns the one built in the constructor.
	 */
	public ObjectName preRegister(MBeanServer mbeanserver, ObjectName objectname) {
		return mm_objectName;
	}

	public void postRegister(Boolean registrationDone) {
	}

	public void preDeregister() throws Exception {

	}

	public void postDeregister() {
	}

	public ObjectName getObjectName() {
		return mm_objectName;
	}

	public String exec(String commandName, String[] parameters) {
		SMDLogger.debug(new StringBuffer()
				.append("[ShellCommandMBeanImpl.exec] Command : ").append(
						commandName)
				.append(", parameters: ").append(parameters)
				.toString());

		// A null name gives a message rather than an exception, reading "Cannot execute method on
		// command : 'null'".
		if (commandName == null) {
			return new StringBuffer().append(
					"Cannot execute method on command : '").append(commandName)
					.append("'").toString();
		}

		Command comm = SMDManager.getInstance().getShellManager().getCommand(
				commandName);
		if (comm == null) { 
			return new StringBuffer().append(
					"Cannot find command : '").append(commandName).append(
					"' to execute.").toString();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The command runs with this class's loader as context loader; finally restores the
		// caller's loader even if exec throws.
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			// The command gets no environment and no input stream, only the buffer and the
			// arguments.
			comm.exec(null, null, baos, parameters);
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
		// Bytes are decoded with the platform default charset.
		return baos.toString();
	}
}
