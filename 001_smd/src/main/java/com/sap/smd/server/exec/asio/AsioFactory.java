package com.sap.smd.server.exec.asio;

import java.lang.reflect.Proxy;

public class AsioFactory
{
    /**
     *  @param timeout run length time out in milliseconds (ms)
     *
     */
    public static Object createAsioProxy(Object target, long timeout)
    {
        // The interfaces implemented by the target's runtime class are used as the proxy interfaces.
        return createAsioProxy(target, target.getClass().getInterfaces(), timeout);
    }

    /**
     * @param timeout run length time out in milliseconds (ms)
     *
     */
    public static Object createAsioProxy(Object target, Class[] interfaces, long timeout)
    {
        // The proxy is defined in the target's class loader, and each call goes through a new
        // handler bound to this target.
        Object proxy = Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces, new AsioInvocationHandler(target, timeout));
        return proxy;
    }
	
	public static void resetTimeOut(Object proxy, long newTimeout )
	{
		// The proxy must come from this factory, or the cast fails. The new timeout applies to
		// later calls only.
		AsioInvocationHandler  handler = (AsioInvocationHandler)Proxy.getInvocationHandler(proxy);
		handler.setTimeOut(newTimeout);
	}

}
