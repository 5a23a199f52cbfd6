/*
 * Passes each call made through a dynamic proxy to ExecutionManager to run on a worker thread,
 * timed by a per-method StopWatchExecutor. invoke finds that executor in a static registry of
 * nested Hashtables keyed by server name, application service name, target class name and method
 * name. It then installs a runner around a reflective call and waits first for the call to start,
 * then for its result. Results declared as an interface, or as an array of one, come back wrapped
 * in further proxies with the same names.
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
 * Proxy class intercepting calls on a target object and running them through
 * a StopWatchExecutor.
 * 
 * <p>
 * Executors are registered per server, application service, target class and
 * method name, under the name
 * "SWP:{server name}:{application service name}:{java class name}({method})".
 */
public class StopWatchProxy implements InvocationHandler {
    /**
     * The two names are the first registry keys and also parts of executor names; the nested
     * containers read them, and the target, through their owner.
     */
    private String mm_ServerName;
    private String mm_appname;
    private Object mm_target;

    /**
     * Maps method name to executor for one target class; methodName holds that class name, as
     * ObjectContainer passes it.
     */
    public static class MethodContainer extends Hashtable {

        public String methodName;

        private static final long serialVersionUID = 2520181000667047641L;

        private final StopWatchProxy owner;

        public MethodContainer(StopWatchProxy owner, String name) {
            this.owner = owner;
            methodName = name;
        }

        /**
         * Creates the executor on first use. Its caller getStopWatchExecutor holds the class lock,
         * since Hashtable makes get and put atomic only one call at a time.
         */
        StopWatchExecutor getMethodExecutor(Method method) {
            StopWatchExecutor result = (StopWatchExecutor) get(method.getName());

            if (result == null) {

                // For server S, service A, class p.Impl and an interface method this gives, for
                // example, "SWP:S:A:p.Impl(public abstract int p.I.size())", because
                // Method.toString includes modifiers, return type and declaring class.
                String name = "SWP:" + owner.mm_ServerName + ":" + owner.mm_appname + ":" + owner.mm_target.getClass().getName() + "(" + method.toString() + ")";
                result = new StopWatchExecutor(name);
                // Keyed by name alone, so overloads share one executor, named after whichever
                // overload was called first.
                put(method.getName(), result);
            }
            return result;
        }

    }

    /**
     * Maps target class name to MethodContainer, so any instance of the same class shares
     * executors; objectName is the application service name.
     */
    public static class ObjectContainer extends Hashtable {
        private static final long serialVersionUID = 6463977422676919838L;

        public String objectName;
        private final StopWatchProxy owner;

        public ObjectContainer(StopWatchProxy owner, String oname) {
            this.owner = owner;
            objectName = oname;
        }

        MethodContainer getMethodContainer(Object mm_target) {
            MethodContainer result = null;

            if ((result = (MethodContainer) get(mm_target.getClass().getName())) == null) {
                // The new proxy's names and target only feed executor names.
                result = new MethodContainer(new StopWatchProxy(owner.mm_ServerName, objectName, mm_target), mm_target.getClass().getName());
                put(mm_target.getClass().getName(), result);
            }
            return result;

        }
    }

    /**
     * Maps application service name to ObjectContainer for one server; its owner is the proxy that
     * first registered the server.
     */
    public static class ServiceContainer extends Hashtable {
        private static final long serialVersionUID = 4403849640937057582L;

        public String serverName;
        private final StopWatchProxy owner;

        public ServiceContainer(StopWatchProxy owner, String servName) {
            this.owner = owner;
            serverName = servName;
        }

        /**
         * An unknown name gets an empty container stored, even when reached from getExecutors for
         * a service never called.
         */
        ObjectContainer getObjectContainer(String serviceName) {
            ObjectContainer result = null;

            if ((result = (ObjectContainer) get(serviceName)) == null) {
                result = new ObjectContainer(owner, serviceName);
                put(serviceName, result);
            }
            return result;

        }
    }

    private static Hashtable mm_executors = new Hashtable(100);
    /**
     * Registry root mapping server name to ServiceContainer. getStopWatchExecutor recreates it after destroy()
     * has set it to null.
     */
    public static Hashtable mm_servers = new Hashtable(100);

    /**
     * Captured in the thread that creates the proxy and installed on the worker for each call, so
     * the target runs with the creator's context class loader rather than the worker's.
     */
    private ClassLoader mm_initialContextClassLoader;

    StopWatchProxy(String serverName, String applicationServiceName, Object target) {
        mm_ServerName = serverName;
        mm_appname = applicationServiceName;
        mm_target = target;
        mm_initialContextClassLoader = Thread.currentThread().getContextClassLoader();
    }

    public Object invoke(Object proxy, final java.lang.reflect.Method method, final Object[] args) throws Throwable {
        final StopWatchExecutor exec = getStopWatchExecutor(method);
        final Method methodToCall = method;
        final Object[] arguments = args;

        // Released by the worker once the call has begun; invoke waits on it before leaving the
        // class lock.
        final Sync startSync = new CountDown(1);

        Callable runn = new Callable() {

            public Object call() throws Exception {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();

                try {
                    Thread.currentThread().setContextClassLoader(mm_initialContextClassLoader);
                    // Released before the target runs, so the class lock frees when the call
                    // starts rather than when it ends, and calls of the same method may overlap.
                    startSync.release();
                    if (SMDLogger.canLog(100))
                        SMDLogger.debug("[StopWatchProxy.invoke] Call " + methodToCall.getName() + " started, using thread " + Thread.currentThread().getName());
                    return methodToCall.invoke(mm_target, arguments);
                } catch (InvocationTargetException ite) {
                    // Exceptions and Errors thrown by the target are rethrown as themselves.
                    if (ite.getTargetException() instanceof Exception) {
                        throw (Exception) ite.getTargetException();
                    } else if (ite.getTargetException() instanceof Error) {
                        throw (Error) ite.getTargetException();
                    } else {
                        throw ite;
                    }
                } finally {
                    // Restores the worker's own loader so the thread does not keep this proxy's
                    // loader for later work.
                    Thread.currentThread().setContextClassLoader(cl);
                }
            }

        };

        FutureResult res = new FutureResult();

        // The setter runnable stores call's result, or any Throwable it throws, in res. res.get()
        // then returns that result or throws InvocationTargetException around the Throwable.
        Runnable runnable = res.setter(runn);
        AsioInvocationHandler.AsioRunner runner = new AsioInvocationHandler.AsioRunner(runnable);
        // One executor is shared by every call of this method, so each call sets its runner under
        // the class lock and keeps it until its call has started. The executor's own monitor would
        // deadlock, as the worker takes it before the call starts.
        try {
            synchronized (StopWatchProxy.class) {
                exec.setMethodRunner(runner);
                ExecutionManager.get().execute(exec, 0);
                startSync.acquire();
            }
            // Waits outside the class lock, so other proxies can start their calls while this one
            // runs.
            Object result = res.get();
            SMDDebugLogger.getInstance().info("StopWatchProxy.invoke: " + mm_appname + ":" + mm_target.getClass().getName() + "::" + method.getName() + "\n" + exec.getExecutionStatistic().toString(), this);
            return createResultProxy(result, methodToCall.getReturnType());
        } catch (InterruptedException e) {
            // Interrupted while waiting for the start or the result. The worker is interrupted
            // too, if the runner recorded its thread, and the interruption is rethrown.
            if (runner.getThread() != null)
                runner.getThread().interrupt();
            SMDLogger.exception("[StopWatchProxy] execution was interrupted.", e);
            throw e;
        } catch (InvocationTargetException e) {
            SMDLogger.debug("[StopWatchProxy] execution failed.", e.getTargetException());
            // call already unwrapped the reflective wrapper, so this yields the target's own
            // exception: an IOException from the target reaches the caller as that IOException.
            throw e.getTargetException();
        }
    }

    private Object createResultProxy(Object result, Class returnType) {
        // a null result cannot be wrapped
        if (result == null) {
            return null;
        }
        if (returnType.isArray()) {
            if (returnType.getComponentType().isPrimitive()) {
                return result;
            } else {
                Object[] array = (Object[]) result;
                Object[] returnResult = (Object[]) Array.newInstance(returnType.getComponentType(), array.length);
                for (int i = 0; i < array.length; i++) {
                    Object object = array[i];
                    returnResult[i] = createResultProxy(object, returnType.getComponentType());
                }
                return returnResult;
            }
        } else {
            if (returnType.isPrimitive()) {
                return result;
            } else {
                if (!returnType.isInterface()) {
                    return result;
                } else {
                    // The new proxy exposes only the declared interface, loads through the
                    // result's class loader and times its calls under the same server and service
                    // names.
                    return StopWatchProxy.create(result, new Class[] { returnType }, mm_ServerName, mm_appname);
                }
            }
        }

    }

    /**
     * Each proxy gets its own handler, but handlers with the same names and target class share
     * executors through the registry. A null target throws NullPointerException.
     */
    public static Object create(Object o, Class[] interfaces, String serverName, String applicationServiceName) {
        Object proxy =
                Proxy.newProxyInstance(o.getClass().getClassLoader(), interfaces, new StopWatchProxy(serverName, applicationServiceName, o));

        return proxy;
    }

    /**
     * A null argument means every entry at that level, so null server, service and target return
     * every registered executor. Each result is a fresh array, and after destroy an empty one.
     */
    public static synchronized StopWatchExecutor[] getExecutors(String server, String applicationServiceName, Object o) {
        if (mm_servers == null) {
            return new StopWatchExecutor[0];
        }
        if (server == null) {
            ArrayList result = new ArrayList(100);

            for (Enumeration en = mm_servers.elements(); en.hasMoreElements();) {
                ServiceContainer element = (ServiceContainer) en.nextElement();
                StopWatchExecutor[] execs = getExecutors(element, applicationServiceName, o);
                for (int i = 0; i < execs.length; i++) {
                    StopWatchExecutor executor = execs[i];
                    result.add(executor);
                }
            }
            return (StopWatchExecutor[]) result.toArray(new StopWatchExecutor[0]);
        } else {

            ServiceContainer sc = (ServiceContainer) mm_servers.get(server);
            if (sc == null) {
                return new StopWatchExecutor[0];
            } else {
                return StopWatchProxy.getExecutors(sc, applicationServiceName, o);
            }
        }

    }

    static StopWatchExecutor[] getExecutors(ServiceContainer service, String applicationServiceName, Object targetObj) {
        if (applicationServiceName == null) {
            ArrayList result = new ArrayList(100);

            for (Enumeration en = service.elements(); en.hasMoreElements();) {
                ObjectContainer element = (ObjectContainer) en.nextElement();
                StopWatchExecutor[] execs = getExecutors(element, targetObj);
                for (int i = 0; i < execs.length; i++) {
                    StopWatchExecutor executor = execs[i];
                    result.add(executor);
                }
            }
            return (StopWatchExecutor[]) result.toArray(new StopWatchExecutor[0]);

        } else {
            // Unlike an unknown server, an unknown service name is added to the registry by this
            // lookup.
            return getExecutors(service.getObjectContainer(applicationServiceName), targetObj);
        }

    }

    private static StopWatchExecutor[] getExecutors(ObjectContainer container, Object targetObj) {
        if (targetObj == null) {
            ArrayList result = new ArrayList(100);

            for (Enumeration en = container.elements(); en.hasMoreElements();) {
                MethodContainer element = (MethodContainer) en.nextElement();
                StopWatchExecutor[] execs = null;
                execs = (StopWatchExecutor[]) element.values().toArray(new StopWatchExecutor[0]);
                for (int i = 0; i < execs.length; i++) {
                    StopWatchExecutor executor = execs[i];
                    result.add(executor);
                }
            }
            return (StopWatchExecutor[]) result.toArray(new StopWatchExecutor[0]);

        } else {
            MethodContainer mcont = container.getMethodContainer(targetObj);

            return (StopWatchExecutor[]) mcont.values().toArray(new StopWatchExecutor[0]);
        }
    }

    /**
     * The class lock, not the instance lock, serializes registry changes across all proxies. After
     * destroy it recreates the root, so new executors start with zeroed statistics.
     */
    private synchronized StopWatchExecutor getStopWatchExecutor(java.lang.reflect.Method method) {
        synchronized (StopWatchProxy.class) {
            if (mm_servers == null) {
                mm_servers = new Hashtable(100);
            }
            ServiceContainer sc = (ServiceContainer) mm_servers.get(mm_ServerName);
            if (sc == null) {
                sc = new ServiceContainer(this, mm_ServerName);
                mm_servers.put(mm_ServerName, sc);
            }
            ObjectContainer oCont = sc.getObjectContainer(mm_appname);
            MethodContainer mCont = oCont.getMethodContainer(mm_target);
            return mCont.getMethodExecutor(method);
        }
    }

    /**
     * Not synchronized with the class lock. Executors already handed out are not destroyed, and
     * the next invoke rebuilds the registry.
     */
    public static void destroy() {
        if (mm_executors != null)
            mm_executors.clear();
        mm_executors = null;
        if (mm_servers != null)
            mm_servers.clear();
        mm_servers = null;

    }

}
