/*
 * Thread group for an execution manager's threads that remembers its namespace for thread naming
 * and routes uncaught errors: every error except ThreadDeath is logged, an OutOfMemoryError is
 * passed by reflection to a static handleOOM method on SMDAgent, and anything else, or any
 * reflection failure, goes to ThreadGroup's default handling.
 */
package com.sap.smd.server.exec;

import com.sap.smd.log.SMDLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ExecThreadGroup extends ThreadGroup
{
	String mm_nameSpace = null;

	public ExecThreadGroup(String namespace, String name)
	{
		super(namespace + ":" + name);
		this.mm_nameSpace = namespace;
	}

	public ExecThreadGroup(ThreadGroup parent, String namespace, String name)
	{
		super(parent, namespace + ":" + name);
		this.mm_nameSpace = namespace;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		// ThreadDeath is the signal raised by Thread.stop and is not logged.
		if (!(e instanceof ThreadDeath)) {
			SMDLogger.exception("[ExecThreadGroup.uncaughtException] Uncaught exception detected. Thread name: " + t.getName() + ", Thread Group:"
		                                + getName(), e);
		}
        
		if (e instanceof OutOfMemoryError) {
			try {
				// Hand the OutOfMemoryError to SMDAgent.handleOOM(), looked up by reflection
				Class agtclass = Class.forName("com.sap.smd.agent.SMDAgent");
				// The OutOfMemoryError class is looked up once and cached in
				// outOfMemoryErrorClass; the handler method must declare exactly that parameter
				// type.
				Method m = agtclass.getDeclaredMethod("handleOOM", outOfMemoryErrorClass != null ? outOfMemoryErrorClass : (outOfMemoryErrorClass = classForName("java.lang.OutOfMemoryError")));
				// When handleOOM returns normally, the default handler is not called for this
				// error.
				m.invoke(null, e);
				
			} catch (ClassNotFoundException e1) {
				super.uncaughtException(t, e);
			} catch (SecurityException e1) {
				super.uncaughtException(t, e);
			} catch (NoSuchMethodException e1) {
				super.uncaughtException(t, e);
			} catch (IllegalArgumentException e1) {
				super.uncaughtException(t, e);
			} catch (IllegalAccessException e1) {
				super.uncaughtException(t, e);
			} catch (InvocationTargetException e1) {
				super.uncaughtException(t, e);
			}
        } else {
        	super.uncaughtException(t, e);
        }
	}


	/**
	 * @return the mm_nameSpace
	 */
	public String getNameSpace()
	{
		return this.mm_nameSpace;
	}

	static Class outOfMemoryErrorClass;

	/**
	 * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError carrying the same
	 * message.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException notFound) {
			throw (NoClassDefFoundError)new NoClassDefFoundError(notFound.getMessage());
		}
	}

}
