/*
 * Standard MBean that lets a JMX client run one of the SMD shell commands by name and get back its
 * printed output as a string. exec finds the command through the shell manager held by SMDManager
 * and collects the output in memory.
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

public class ShellCommandMBeanImpl extends StandardMBean implements MBeanRegistration, ShellCommandMBean {

  private  ObjectName mm_objectName;

  public ShellCommandMBeanImpl() throws NotCompliantMBeanException {
    super(com.sap.smd.server.shell.ShellCommandMBean.class);

    try {
      // If the name cannot be built it stays null, and preRegister then returns null.
      mm_objectName = ObjectNameFactory.getNameForServerChildPerNode("SMD_CL_COMMAND", ShellCommandMBean.class.getName(), null, null);
    } catch (MalformedObjectNameException e) {
      SMDLogger.exception("Creating object name failed.", e);
      mm_objectName = null;
    }

  }

  public ObjectName preRegister(MBeanServer mbeanserver, ObjectName objectname) {
    // The returned name replaces the one passed to registerMBean.
    return mm_objectName;
  }

  public void postRegister(Boolean flag) {
  };

  public void preDeregister() throws Exception {
  };

  public void postDeregister() {
  };

  public ObjectName getObjectName() {
    return mm_objectName;
  }

  public String exec(String commandName, String[] parameters) {
    
    SMDLogger.debug("[ShellCommandMBeanImpl.exec] Command : " + commandName + ", parameters: " + String.valueOf(parameters));
    
    // A null name returns an error text instead of throwing.
    if(commandName == null) {
      return "Cannot execute method on command : '" + commandName + "'";
    }
    
    Command comm = SMDManager.getInstance().getShellManager().getCommand(commandName);
    
    if(comm == null){
      return "Cannot find command : '" + commandName + "' to execute.";
    }
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The command runs with this class's loader as context loader, and finally restores the
    // caller's loader even if exec throws.
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    
    try {
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
      // The command gets no environment and no input stream, only the output buffer and the raw
      // parameters.
      comm.exec(null, null, baos, parameters);
    } finally {
      Thread.currentThread().setContextClassLoader(old);
    }
    
    // The buffered output is decoded with the platform default charset.
    return baos.toString();
    
  }

}
