/*
 * Wraps target objects in dynamic proxies so each call on an interface method runs on a worker
 * through a StopWatchExecutor, which keeps execution statistics. Executors live in static nested
 * Hashtables: server name to ServiceContainer, service name to ObjectContainer, target class name
 * to MethodContainer, and method name to executor. invoke finds or creates the executor under the
 * StopWatchProxy class lock, hands it a runner for the call, waits for the result and wraps
 * interface-typed results in further proxies. The static getExecutors methods walk the same
 * tables, and destroy drops them.
 */
package com.sap.smd.server.exec;

import com.sap.smd.log.SMDDebugLogger;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.asio.AsioInvocationHandler;
import EDU.oswego.cs.dl.util.concurrent.Callable;
import EDU.oswego.cs.dl.util.concurrent.CountDown;
import EDU.oswego.cs.dl.util.concurrent.FutureResult;
import EDU.oswego.cs.dl.util.concurrent.Sync;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Invocation handler that runs each call on the target through a
 * StopWatchExecutor.
 */
public class StopWatchProxy implements InvocationHandler {

	private String mm_ServerName;
	private String mm_appname;
	private Object mm_target;

	/**
	 * Keyed by method name, so overloaded methods share one executor, named after whichever
	 * overload is called first.
	 */
	public class MethodContainer extends Hashtable {
		public String methodName;

		private static final long serialVersionUID = 2520181000667047641L;

		public MethodContainer(String name) {
			methodName = name;
		}

		/**
		 * Not synchronized itself; its caller getStopWatchExecutor holds the StopWatchProxy class
		 * lock around it.
		 */
		StopWatchExecutor getMethodExecutor(Method method) {
			StopWatchExecutor result = null;

			result = (StopWatchExecutor) get(method.getName());

			if (result == null) {

				// With server s1, service svc, class a.B and method public int a.B.get(), the name
				// is SWP:s1:svc:a.B(public int a.B.get()).
				String name = "SWP:" + mm_ServerName + ":" + mm_appname + ":"
						+ mm_target.getClass().getName() + "("
						+ method.toString() + ")";

				result = new StopWatchExecutor(name);
				put(method.getName(), result);
			}

			return result;
		}
	}

	/**
	 * Keyed by target class name, so all targets of one class under a service share their
	 * executors.
	 */
	public class ObjectContainer extends Hashtable {
		private static final long serialVersionUID = 6463977422676919838L;
		public String objectName;

		public ObjectContainer(String oname) {
			objectName = oname;
		}

		/**
		 * The parameter hides the outer mm_target. A new container names its executors after this
		 * container's server and service names and the given target's class.
		 */
		MethodContainer getMethodContainer(Object mm_target) {
			MethodContainer result = null;

			if ((result = (MethodContainer) get(mm_target.getClass().getName())) == null) {
				result = new StopWatchProxy(mm_ServerName, objectName, mm_target).new MethodContainer(mm_target.getClass().getName());
				put(mm_target.getClass().getName(), result);
			}

			return result;
		}

	}

	public class ServiceContainer extends Hashtable {
		private static final long serialVersionUID = 4403849640937057582L;
		public String serverName;

		public ServiceContainer(String servName) {
			serverName = servName;
		}

		/**
		 * A missing service gets a new empty container, so a plain lookup also adds an entry.
		 */
		ObjectContainer getObjectContainer(String serviceName) {
			ObjectContainer result = null;

			if ((result = (ObjectContainer) get(serviceName)) == null) {
				result = new ObjectContainer(serviceName);
				put(serviceName, result);
			}

			return result;
		}

	}

	/**
	 * Root table, shared by all proxies. destroy sets it to null, and getStopWatchExecutor
	 * rebuilds it on the next call.
	 */
	private static Hashtable mm_executors = new Hashtable(100);
	public static Hashtable mm_servers = new Hashtable(100);
	/**
	 * Context class loader of the thread that built the proxy. Each call installs it on the worker
	 * thread while the target runs.
	 */
	private ClassLoader mm_initialContextClassLoader;

	StopWatchProxy(String serverName, String applicationServiceName,
			Object target) {
		this.mm_ServerName = serverName;
		this.mm_appname = applicationServiceName;
		this.mm_target = target;

		this.mm_initialContextClassLoader = Thread.currentThread()
				.getContextClassLoader();

	}

	public Object invoke(Object proxy, final Method method, final Object[] args)
			throws Throwable {

		StopWatchExecutor exec = getStopWatchExecutor(method);
		final Method methodToCall = method;
		final Object[] arguments = args;
		// The worker releases this just before invoking the target. The caller waits on it inside
		// the class lock below, so it leaves the lock without waiting for the target to finish.
		final Sync startSync = new CountDown(1);

		Callable runn = new Callable() {
			public Object call() throws Exception {
				ClassLoader cl = Thread.currentThread()
						.getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(
							mm_initialContextClassLoader);
					startSync.release();
					if (SMDLogger.canLog(100)) {

						SMDLogger.debug("[StopWatchProxy.invoke] Call " + methodToCall.getName() 
							+ " started, using thread " + Thread.currentThread().getName());
					}
					return methodToCall.invoke(mm_target, arguments);
				} catch (InvocationTargetException ite) {
					// Exceptions and Errors thrown by the target are rethrown unwrapped.
					if (ite.getTargetException() instanceof Exception) {
						throw (Exception) ite.getTargetException();
					} else if (ite.getTargetException() instanceof Error) {
						throw (Error) ite.getTargetException();
					} else {
						throw ite;
					}
				} finally {
					// Restores the worker thread's previous loader, so the proxy's loader does not
					// stay on that thread after the call.
					Thread.currentThread().setContextClassLoader(cl);
				}
			}
		};

		// res.setter makes the runnable store the Callable's return value or exception in res.
		// res.get then returns that value or throws InvocationTargetException wrapping the
		// exception.
		FutureResult res = new FutureResult();
		Runnable runnable = res.setter(runn);
		AsioInvocationHandler.AsioRunner runner = new AsioInvocationHandler.AsioRunner(runnable);
		// This per-method executor is shared by every call, so each call sets its runner under the
		// class lock and keeps it until its call has started. The executor's own monitor would
		// deadlock, as the worker takes it before the call starts.
		try {

			synchronized (StopWatchProxy.class) {
				exec.setMethodRunner(runner);
				ExecutionManager.get().execute(exec, 0);
				startSync.acquire();
			}
			Object result = res.get();

			SMDDebugLogger.getInstance().info("StopWatchProxy.invoke: "
					+ mm_appname + ":" + mm_target.getClass().getName() + "::"
					+ method.getName() + "\n"
					+ exec.getExecutionStatistic().toString(), this);

			return createResultProxy(result, methodToCall.getReturnType());
		} catch (InterruptedException e) {
			// If the waiting caller is interrupted, the worker running the call is interrupted
			// too, if it has started, before the exception is rethrown.
			if (runner.getThread() != null)
				runner.getThread().interrupt();
			SMDLogger.exception(
					"[StopWatchProxy] execution was interrupted.", e);
			throw e;
		} catch (InvocationTargetException e) {
			SMDLogger.debug("[StopWatchProxy] execution failed.",
					e.getTargetException());

			// call() already unwrapped the target's InvocationTargetException, so this rethrows
			// the target's own exception to the proxy's caller.
			throw e.getTargetException();
		}
	}

	/**
	 * if the method returns an interface, then create a proxy for it
	 * 
	 * @param result
	 * @param returnType
	 * @return
	 */
	private Object createResultProxy(Object result, Class returnType) {
		if (result == null) {
			return null;
		}
		if (returnType.isArray()) {
			// check array component type
			if (returnType.getComponentType().isPrimitive()) {
				// primitive component type ... don't need to create proxies for
				// these arrays
				return result;
			} else {
				// object component type ... create proxies for the elements
				Object[] array = (Object[]) result;
				// For return type Foo[], where Foo is an interface, a new Foo[] of equal length
				// gets a proxy for each element. Null elements stay null, and nested arrays
				// recurse level by level.
				Object[] returnResult = (Object[]) Array.newInstance(
						returnType.getComponentType(), array.length);

				for (int i = 0; i < array.length; i++) {
					Object object = array[i];

					returnResult[i] = createResultProxy(object, returnType
							.getComponentType());
				}
				return returnResult;
			}
		} else {
			if (returnType.isPrimitive()) {
				// for primitive types, we don't need a proxy
				return result;
			} else {
				// The new proxy keeps the same server and service names, so calls on the returned
				// object are timed under that server and service too.
				if (returnType.isInterface()) {
					// create a proxy for the return interface
					return create(result, new Class[] { returnType },
							mm_ServerName, mm_appname);
				} else {
					// classes (not interfaces) are returned without a proxy
					return result;
				}
			}
		}
	}

	/**
	 * @param o
	 * @return
	 */
	public static Object create(Object o, Class[] interfaces,
			String serverName, String applicationServiceName) {
		// The proxy is defined in the target's class loader, so each given interface must be
		// visible from it, or Proxy.newProxyInstance throws IllegalArgumentException.
		Object proxy = Proxy.newProxyInstance(
				// ClassLoader loader,
				o.getClass().getClassLoader(),
				// Class[] interfaces,
				interfaces,
				// The invocation handler for the proxy instance.
				new StopWatchProxy(serverName, applicationServiceName, o));
		return proxy;
	}

	/**
	 * Holds the same class lock as invoke and getStopWatchExecutor. A null server, service or
	 * target selects all entries at that level. An unknown server, or a table cleared by destroy,
	 * gives an empty array.
	 */
	public static synchronized StopWatchExecutor[] getExecutors(String server,
			String applicationServiceName, Object o) {
		if (mm_servers == null) {
			return new StopWatchExecutor[0];
		}
		if (server == null) {
			ArrayList result = new ArrayList(100);
			Enumeration en = mm_servers.elements();
			while (en.hasMoreElements()) {
				ServiceContainer element = (ServiceContainer) en.nextElement();
				StopWatchExecutor[] execs = getExecutors(element,
						applicationServiceName, o);
				for (int i = 0; i < execs.length; i++) {
					StopWatchExecutor executor = execs[i];
					result.add(executor);
				}
			}
			return (StopWatchExecutor[]) result
					.toArray(new StopWatchExecutor[0]);
		} else {
			ServiceContainer sc = (ServiceContainer) mm_servers.get(server);

			if (sc == null) {
				return new StopWatchExecutor[0];
			}

			return getExecutors(sc, applicationServiceName, o);
		}
	}

	static StopWatchExecutor[] getExecutors(ServiceContainer service,
			String applicationServiceName, Object targetObj) {
		if (applicationServiceName == null) {
			ArrayList result = new ArrayList(100);
			Enumeration en = service.elements();
			while (en.hasMoreElements()) {
				ObjectContainer element = (ObjectContainer) en.nextElement();
				StopWatchExecutor[] execs = getExecutors(element, targetObj);
				for (int i = 0; i < execs.length; i++) {
					StopWatchExecutor executor = execs[i];
					result.add(executor);
				}
			}
			return (StopWatchExecutor[]) result
					.toArray(new StopWatchExecutor[0]);
		} else {
			// For an unknown service name, getObjectContainer adds an empty container, so this
			// query stores an entry and returns an empty array.
			return getExecutors(service
					.getObjectContainer(applicationServiceName), targetObj);
		}
	}

	private static StopWatchExecutor[] getExecutors(
			ObjectContainer container, Object targetObj) {
		if (targetObj == null) {
			ArrayList result = new ArrayList(100);
			Enumeration en = container.elements();

			while (en.hasMoreElements()) {
				MethodContainer element = (MethodContainer) en.nextElement();
				StopWatchExecutor[] execs = null;
				execs = (StopWatchExecutor[]) element.values().toArray(
						new StopWatchExecutor[0]);
				for (int i = 0; i < execs.length; i++) {
					StopWatchExecutor executor = execs[i];
					result.add(executor);
				}
			}
			return (StopWatchExecutor[]) result
					.toArray(new StopWatchExecutor[0]);
		} else {
			// Only the target's class is used. A class not seen before gets a new empty
			// MethodContainer, so the result is empty.
			MethodContainer mcont = container.getMethodContainer(targetObj);

			return (StopWatchExecutor[]) mcont.values().toArray(
					new StopWatchExecutor[0]);
		}
	}

	/**
	 * Every level is found or created under the class lock, so concurrent first calls on one
	 * method get the same executor.
	 */
	private StopWatchExecutor getStopWatchExecutor(Method method) {

		synchronized (StopWatchProxy.class) {
			if (mm_servers == null) {
				mm_servers = new Hashtable(100);
			}

			ServiceContainer sc = (ServiceContainer) mm_servers.get(mm_ServerName);

			if (sc == null) {
				sc = new ServiceContainer(mm_ServerName);
				mm_servers.put(mm_ServerName, sc);
			}

			ObjectContainer oCont = sc.getObjectContainer(mm_appname);
			MethodContainer mCont = oCont.getMethodContainer(mm_target);

			return mCont.getMethodExecutor(method);
		}
	}

	/**
	 * After this, getExecutors returns empty arrays until a proxied call rebuilds mm_servers.
	 */
	public static void destroy() {
		if (mm_executors != null) {
			mm_executors.clear();
		}
		mm_executors = null;
		if (mm_servers != null) {
			mm_servers.clear();
		}
		mm_servers = null;
	}

}
