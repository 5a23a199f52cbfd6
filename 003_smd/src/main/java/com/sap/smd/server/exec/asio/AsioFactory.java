package com.sap.smd.server.exec.asio;

import com.sap.smd.server.exec.IExecutionManager;

import java.lang.reflect.Proxy;

/**
 * Asio proxy factory
 *
 */
public class AsioFactory {

    /**
     * Create proxy for the given object and use default Thread pool.
     * @param object real object which implements an interface
     * @param timeout timeout value in ms
     * @return AsioProxy
     */
    public static Object createAsioProxy(Object object, long timeout) {
        // The interfaces declared by the object's runtime class are passed as the proxied types.
        // The timeout is in milliseconds and applies to every call through the proxy.
        return createAsioProxy(object, object.getClass().getInterfaces(), timeout);
    }

    /**
     * Create proxy for the given object using the given interfaces and  default Thread pool.
     * @param object real object to call 
     * @param interfaces interfaces to proxy
     * @param timeout timeout value in ms
     * @return proxy built with consideration of above arguments
     */
    public static Object createAsioProxy(Object object, Class[] interfaces, long timeout) {
        // The proxy is defined in the real object's class loader, so every interface must be
        // visible from it. The handler also captures the context class loader of the thread
        // calling this factory.
        final Object asio = Proxy.newProxyInstance(object.getClass().getClassLoader(), interfaces, new AsioInvocationHandler(object, timeout));
        return asio;
    }

    /**
     * Create proxy for the given object using the given interfaces, execution manager and timeout value.
     * @param object real object to call 
     * @param interfaces the interfaces object to be proxied
     * @param timeout the timeout value of Asio Invocation Handler
     * @param execMgr the ExecutionManager instance to be used
     * @return proxy built with consideration of above arguments
     */
    public static Object createAsioProxy(Object object, Class[] interfaces, long timeout, IExecutionManager execMgr) {
        // Same as above, but calls run through the given execution manager instead of the default
        // one.
        final Object asio = Proxy.newProxyInstance(object.getClass().getClassLoader(), interfaces, new AsioInvocationHandler(object, timeout, execMgr));
        return asio;
    }

    /**
     * Reset timeout of the proxy
     * @param aObject object created by AsioFactory.createAsioProxy
     * @param newTimeOutInMs new time out in ms
     */
    public static void resetTimeOut(Object aObject, long newTimeOutInMs) {
        // Throws if aObject is not a proxy or its handler is not an AsioInvocationHandler. The new
        // value applies to calls started afterwards.
        final AsioInvocationHandler handler = ((AsioInvocationHandler) Proxy.getInvocationHandler(aObject));
        handler.setTimeOut(newTimeOutInMs);
    }

}
