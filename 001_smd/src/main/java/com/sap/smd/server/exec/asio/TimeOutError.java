/*
 * Unchecked error thrown by AsioInvocationHandler when a proxied call does not return within its
 * timeout. It carries the timeout, the target object, the method and the underlying cause. The
 * object, method and cause are transient, so the constructor also keeps a string form of each.
 * After serialization the getters for those fields may return null, while toString still works
 * from the strings.
 */
package com.sap.smd.server.exec.asio;

import java.lang.reflect.Method;

/**
 * Unchecked, as calls on proxied objects are not required to declare or handle this. 
 */
public class TimeOutError extends RuntimeException
{
    private static final long serialVersionUID = 2917160660986999659L;
    private long mm_timeout;
    private transient Object mm_proxy;
    private String mm_proxyString;
    private transient Method mm_method;
    private String mm_methodName;
    private transient Throwable mm_cause;
    private String mm_causeString;
    
    /**
     * Object, method and cause must be non-null, because toString and getName are called on them
     * here.
     */
    public TimeOutError(String msg, long timeout, Object proxy, Method meth, Throwable cause)
    {
        super(msg);
        mm_timeout = timeout;
        mm_proxy = proxy;
        mm_proxyString = proxy.toString();
        mm_method = meth;
        mm_methodName = meth.getName();
        mm_cause = cause;
        mm_causeString = cause.toString();
    }
    
    public long getTimeout()
    {
        return mm_timeout;
    }

    public Method getMethod()
    {
        return mm_method;
    }

    public Object getObject()
    {
        return mm_proxy;
    }

    /**
     * Returns the stored field, since super(msg) sets no cause on Throwable itself.
     */
    public Throwable getCause()
    {
        return mm_cause;
    }
    
    /**
     * Example: "Time out occurred when calling method 'run' on object [...] after 5000 ms.",
     * followed by the cause's string on a new line.
     */
    public String toString()
    {
        return "Time out occurred when calling method '" + mm_methodName + "' on object [" + mm_proxyString + "] after " + mm_timeout + " ms."
            + "\npossible cause: " + mm_causeString;
    }
}
