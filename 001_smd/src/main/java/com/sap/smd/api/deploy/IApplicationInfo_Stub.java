/*
 * Client-side proxy for IApplicationInfo that sends each of its three getters either straight to
 * an object in the same process or through a P4 remote call. When isLocal is set, it takes the
 * delegate from p4remote, applies the broker's execution-context state around the call and
 * restores it afterwards. If the delegate cannot be cast to the interface, it falls back to
 * reflection. Otherwise it opens a Call by operation number, invokes it, reads one result object
 * and narrows it to the return type when a plain cast fails. The classes it resolves by name are
 * cached in static fields shared by every instance.
 */
package com.sap.smd.api.deploy;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public class IApplicationInfo_Stub extends StubImpl implements
		IApplicationInfo
{

	/**
	 * Each signature's position matches the operation number passed to p4_newCall: getName is 0,
	 * getVersions 1 and getRunningVersion 2. Keep the two in step.
	 */
	private static final String operations[] = { "getName()",
		"getVersions()",
		"getRunningVersion()",
		};

	public String[] p4_getOperations()
	{
		return operations;
	}

	/**
	 * This field and the two below are resolved by classForName the first time they are needed and
	 * then reused.
	 */
	static Class stringClass;

	static Class runtimeExceptionClass;

	static Class stringArrayClass;

	public String getName() throws RemoteException
	{
		Object out = null;
		String result;
		// On the local path the delegate object is called directly, and no Call stream is opened.
		if (isLocal)
		{
			if (p4remote == null)
			{
				// A null p4remote leaves nothing to call, so it is reported as
				// NoSuchObjectException.
				throw new NoSuchObjectException("");
			}

			Remote realO = p4remote.delegate();

			Object javaO = null;
			try 
			{
				// The state returned here is handed back to setExecContextState in finally, so it
				// is restored even when the call throws.
				javaO = broker.applyExecContextState(realO);
				return ((IApplicationInfo)realO).getName();
			} 
			catch (ClassCastException e) 
			{
				// the delegate is not of the expected type; call it by reflection
				Object[] params = {
								};
				Class[] pTypes = {
								};
				try 
				{
					// Reflection looks up a no-argument getName on the delegate. The result is
					// cast directly, without being replicated or narrowed.
					Object result_ = p4_invokeReflect(realO, "getName", params, pTypes);
					result = (String)result_;
				} 
				catch (NoSuchMethodException e_0) 
				{
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e_0);
				} 
				catch (IllegalAccessException e_1) 
				{
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e_1);
				} 
				catch (InvocationTargetException e_2) 
				{
					// The target's exception goes through p4_replicate. A RemoteException is
					// thrown as it is, and anything else is wrapped in a P4RuntimeException.
					Throwable ex = (Throwable)p4_replicate(e_2.getTargetException());
					if (ex instanceof RemoteException) 
					{
						throw (RemoteException)ex;
					}
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", ex);
				}
				return result;
			} 
			catch (RuntimeException e) 
			{
				// This catch and the RemoteException catch below only see exceptions from the
				// direct call. Exceptions thrown by the reflective catch block above bypass them.
				broker.log("P4 Call exception: Exception in execute <getName>", broker.debug);
				broker.log(e, broker.debug);
				throw e;
			} 
			catch (RemoteException e) 
			{
				broker.log("P4 Call exception: Exception in execute <getName>", broker.debug);
				broker.log(e, broker.debug);

				// RemoteExceptions from the direct call are logged and then passed through
				// p4_replicate before being thrown.
				throw (RemoteException)p4_replicate(e);
			} 
			finally
			{
				broker.setExecContextState(javaO);
			}

		} 
		Call _call = null;
		try {
			// On the remote path no arguments are written, so the output stream is only opened
			// before the call is invoked.
			_call = p4_newCall(0);
			_call.getOutputStream();
			p4_invoke(_call);

			// Exactly one object is read as the result. If it is not already a String, the broker
			// narrows it to String.
			out = _call.getResultStream().readObject();
			try {
				result = (String)out;
			} catch (ClassCastException e) {
				result = (String) broker.narrow(out, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
			}
		} catch (RemoteException e_0) {
			throw e_0;
		} catch (Exception e_1) {
			// RuntimeExceptions propagate unchanged, while any other checked exception is wrapped
			// in a P4RuntimeException. RemoteException was already rethrown by the catch above.
			Class ex1 = runtimeExceptionClass == null ? runtimeExceptionClass = classForName("java.lang.RuntimeException"): runtimeExceptionClass;
			if (ex1.isAssignableFrom(e_1.getClass()))
			{
				throw (RuntimeException)e_1;
			}

			throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e_1);
		} finally {
			if (_call != null) {
				// Whenever a Call was created, it is completed and its input stream released,
				// including when reading the result fails.
				p4_done(_call);
				_call.releaseInputStream();
			}
		}
		return result;
	}

	@Override
	public String[] getVersions() throws RemoteException
	{
		Object out = null;
		String[] result;
		if (isLocal)
		{
			if (p4remote == null)
			{
				throw new NoSuchObjectException("");
			}

			Remote realO = p4remote.delegate();

			Object javaO = null;
			try 
			{
				javaO = broker.applyExecContextState(realO);
				return ((IApplicationInfo)realO).getVersions();
			} 
			catch (ClassCastException e) 
			{
				// the delegate is not of the expected type; call it by reflection
				Object[] params = {
								};
				Class[] pTypes = {
								};
				try 
				{
					Object result_ = p4_invokeReflect(realO, "getVersions", params, pTypes);

					// Unlike getName and getRunningVersion, the reflective result here is
					// replicated and narrowed to String[] before the cast.
					result_ = p4_replicate(result_);

					result_ = broker.narrow(result_, stringArrayClass == null ? stringArrayClass = classForName("[Ljava.lang.String;") : stringArrayClass);

					result = (String[])result_;
				} 
				catch (NoSuchMethodException e_0) 
				{
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e_0);
				} 
				catch (IllegalAccessException e_1) 
				{
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e_1);
				} 
				catch (InvocationTargetException e_2) 
				{
					Throwable ex = (Throwable)p4_replicate(e_2.getTargetException());
					if (ex instanceof RemoteException) 
					{
						throw (RemoteException)ex;
					}
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", ex);
				}
				return result;
			} 
			catch (RuntimeException e) 
			{
				broker.log("P4 Call exception: Exception in execute <getVersions>", broker.debug);
				broker.log(e, broker.debug);
				throw e;
			} 
			catch (RemoteException e) 
			{
				broker.log("P4 Call exception: Exception in execute <getVersions>", broker.debug);
				broker.log(e, broker.debug);

				throw (RemoteException)p4_replicate(e);
			} 
			finally
			{
				broker.setExecContextState(javaO);
			}

		} 
		Call _call = null;
		try {
			// Operation 1 is getVersions in the operations array.
			_call = p4_newCall(1);
			_call.getOutputStream();
			p4_invoke(_call);

			out = _call.getResultStream().readObject();
			try {
				result = (String[])out;
			} catch (ClassCastException e) {
				result = (String[]) broker.narrow(out, stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass);
			}
		} catch (RemoteException e_0) {
			throw e_0;
		} catch (Exception e_1) {
			Class ex1 = runtimeExceptionClass == null ? runtimeExceptionClass = classForName("java.lang.RuntimeException"): runtimeExceptionClass;
			if (ex1.isAssignableFrom(e_1.getClass()))
			{
				throw (RuntimeException)e_1;
			}

			throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e_1);
		} finally {
			if (_call != null) {
				p4_done(_call);
				_call.releaseInputStream();
			}
		}
		return result;
	}

	@Override
	public String getRunningVersion() throws RemoteException
	{
		Object out = null;
		String result;
		if (isLocal)
		{
			if (p4remote == null)
			{
				throw new NoSuchObjectException("");
			}

			Remote realO = p4remote.delegate();

			Object javaO = null;
			try 
			{
				javaO = broker.applyExecContextState(realO);
				// This follows the same local sequence as getName: restore the context in finally,
				// use reflection on a failed cast, and log then rethrow on failure.
				return ((IApplicationInfo)realO).getRunningVersion();
			} 
			catch (ClassCastException e) 
			{
				// the delegate is not of the expected type; call it by reflection
				Object[] params = {
								};
				Class[] pTypes = {
								};
				try 
				{
					Object result_ = p4_invokeReflect(realO, "getRunningVersion", params, pTypes);
					result = (String)result_;
				} 
				catch (NoSuchMethodException e_0) 
				{
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e_0);
				} 
				catch (IllegalAccessException e_1) 
				{
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e_1);
				} 
				catch (InvocationTargetException e_2) 
				{
					Throwable ex = (Throwable)p4_replicate(e_2.getTargetException());
					if (ex instanceof RemoteException) 
					{
						throw (RemoteException)ex;
					}
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", ex);
				}
				return result;
			} 
			catch (RuntimeException e) 
			{
				broker.log("P4 Call exception: Exception in execute <getRunningVersion>", broker.debug);
				broker.log(e, broker.debug);
				throw e;
			} 
			catch (RemoteException e) 
			{
				broker.log("P4 Call exception: Exception in execute <getRunningVersion>", broker.debug);
				broker.log(e, broker.debug);
				throw (RemoteException)p4_replicate(e);
			} 
			finally
			{
				broker.setExecContextState(javaO);
			}

		} 
		Call _call = null;
		try {
			// Operation 2 is getRunningVersion in the operations array.
			_call = p4_newCall(2);
			_call.getOutputStream();
			p4_invoke(_call);
			out = _call.getResultStream().readObject();
			try {
				result = (String) out;
			} catch (ClassCastException e) {
				result = (String) broker.narrow(out, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
			}
		} catch (RemoteException e_0) {
			throw e_0;
		} catch (Exception e_1) {
			Class ex1 = runtimeExceptionClass == null ? runtimeExceptionClass = classForName("java.lang.RuntimeException"): runtimeExceptionClass;
			if (ex1.isAssignableFrom(e_1.getClass()))
			{
				throw (RuntimeException) e_1;
			}
			throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e_1);
		} finally {
			if (_call != null) {
				p4_done(_call);
				_call.releaseInputStream();
			}
		}
		return result;
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, which is an Error, so the callers'
	 * catch (Exception) blocks do not wrap it.
	 */
	private static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
