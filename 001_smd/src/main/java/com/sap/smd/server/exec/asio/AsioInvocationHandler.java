/*
 * Handler behind AsioFactory proxies. Each proxied call is wrapped as a FutureResult setter inside
 * an AsioRunner and handed in a new StopWatchExecutor to the ExecutionManager, so it runs on
 * another thread. The calling thread first waits for the call to start, then waits up to the
 * timeout for its result. Exceptions from the target reach the caller unwrapped. On timeout, the
 * worker is interrupted and a TimeOutError is thrown.
 */
package com.sap.smd.server.exec.asio;

import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.IRunner;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.util.Guid;
import EDU.oswego.cs.dl.util.concurrent.Callable;
import EDU.oswego.cs.dl.util.concurrent.CountDown;
import EDU.oswego.cs.dl.util.concurrent.FutureResult;
import EDU.oswego.cs.dl.util.concurrent.Sync;
import EDU.oswego.cs.dl.util.concurrent.TimeoutException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AsioInvocationHandler implements InvocationHandler
{

    private Object mm_realObject;
    /**
     * Captured on the thread that creates the handler, and installed on the worker thread for the
     * length of each call.
     */
    private ClassLoader mm_initialContextClassLoader;
    /**
     * Milliseconds; it is read on each call, so setTimeOut affects only later calls.
     */
    private long mm_timeOut;
    

    protected AsioInvocationHandler(Object realObject, long timeout)
    {
        mm_realObject = realObject;
        mm_timeOut = timeout;
        mm_initialContextClassLoader = Thread.currentThread().getContextClassLoader();
        
    }


    public Object invoke(Object proxy, Method method, final Object[] args) throws Throwable
    {

        // At debug level, logs the method name and every non-null argument; null arguments are
        // skipped.
        if (SMDLogger.canLog(100))
        {
            StringBuffer strbuf = new StringBuffer();
            strbuf.append("[AsioInvocationHandler.invoke] Invoking method '" + method.getName() + "' on object " + mm_realObject + " with parameters ");
            if (args != null)
            {
                for (int i = 0; i < args.length; i++)
                {
                    Object object = args[i];
                    if (object != null)
                    {
                        strbuf.append(object.toString() + " ,");
                    }
                }
            }
            else
            {
                strbuf.append("no parameters !");
            }
            SMDLogger.debug(strbuf.toString());
        }


        // create the executor 
        StopWatchExecutor ex = new StopWatchExecutor("AsioInvocationHandler:"+mm_realObject.toString()+new Guid().toString());
        
        // create the runner as future 
        final Method methodToCall = method;
        final Object[] arguments = args;
        // Released by the worker just before it invokes the target, so time spent waiting for a
        // worker thread is not counted against the timeout.
        final Sync startSync = new CountDown(1);
        Callable runn = new Callable()
        {
            public Object call() throws Exception
            {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                try
                {
                    Thread.currentThread().setContextClassLoader(mm_initialContextClassLoader);
                    startSync.release();
                    if (SMDLogger.canLog(100))
                    {
                        SMDLogger.debug("[AsioInvocationHandler.invoke] Call " + methodToCall.getName() + " started, using thread " + Thread.currentThread().getName());
                    }
                    // For a void method, Method.invoke returns null, which then becomes the proxy
                    // call's result.
                    return methodToCall.invoke(mm_realObject, arguments);
                }
                catch (InvocationTargetException ite)
                {
                    // An Exception or Error from the target is rethrown unwrapped.
                    if (ite.getTargetException() instanceof Exception)
                        throw (Exception) ite.getTargetException();
                    else if (ite.getTargetException() instanceof Error)
                        throw (Error) ite.getTargetException();
                    else
                        throw ite;
                }
                finally
                {
                    Thread.currentThread().setContextClassLoader(cl);
                }
            }
        };
        // The setter runnable stores the call's return value, or its exception, in the
        // FutureResult. timedGet hands back that value or throws the exception wrapped in an
        // InvocationTargetException.
        FutureResult res = new FutureResult();
        Runnable runnable = res.setter(runn);
        // AsioRunner records the thread that runs the call, so a timeout or an interrupt can reach
        // it.
        AsioRunner runner = new AsioRunner(runnable);
        ex.setMethodRunner(runner);
        
        // The manager gets a timeout of 0; the limit is enforced by the timed wait on the result
        // instead.
        try
        {
            // trigger a run
            ExecutionManager.get().execute(ex, 0);
            // wait until the method call has started...
            startSync.acquire();
            // and wait until the return value has arrived ...
            return res.timedGet(getTimeOut());
        }
        catch (TimeoutException e)
        {
            // failed because of time out
            SMDLogger.exception("[AsioInvocationHandler] Timeout occured.", e);
			// The worker thread is set before the wrapped runnable starts, and the start latch was
			// already acquired, so getThread is not null here.
			runner.getThread().interrupt();
            throw new TimeOutError("[AsioInvocationHandler] Timeout occured.", mm_timeOut, mm_realObject, method, e);
        }
        catch (InterruptedException e)
        {
            //failed
			Thread worker = runner.getThread();
			// The caller may be interrupted while still waiting for the start latch, before any
			// worker has recorded itself, so the thread can be null.
			if (worker != null)
				worker.interrupt();
            SMDLogger.exception("[AsioInvocationHandler] execution was interrupted.", e);
            throw e;
        }
        catch (InvocationTargetException e)
        {
            // failed
            SMDLogger.debug("[AsioInvocationHandler] execution failed.", e.getTargetException());
            // The target's exception was rethrown by call, stored by the FutureResult and wrapped
            // by timedGet; the original is rethrown here.
            throw e.getTargetException();
        }
    }

 
    Object getRealObject()
    {
        return mm_realObject;
    }


    void setRealObject(Object realObject)
    {
        mm_realObject = realObject;
    }


    /**
     * Demo: an 8000 ms sleep finishes within a 10000 ms timeout. After the reset to 5000 ms, the
     * same sleep times out, and a TimeOutError is printed while the interrupted worker prints its
     * own trace. Finally, an ArrayIndexOutOfBoundsException thrown after 3000 ms reaches the
     * caller unwrapped.
     */
    public static void main(String[] args)
    {
        // demo for timeout 

        // first create a object which should do its work... 
        Runnable run = new Runnable()
        {
            public void run()
            {
                try
                {
                    long timeout = 8000;
                    System.out.println("Start sleeping ... " + timeout + " ms. Context CL : " + Thread.currentThread().getContextClassLoader());
                    Thread.sleep(timeout);
                    System.out.println("Finished sleeping.");
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        };
        // now create a proxy for the object 
        long timeout = 10000;
        Runnable proxy = (Runnable) AsioFactory.createAsioProxy(run, new Class[]{Runnable.class}, timeout);
        // start it...
        System.out.println("Execute with time out in " + timeout + " ms");
        try
        {
            proxy.run();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        // reset the timeout... 


        try
        {
            AsioFactory.resetTimeOut(proxy,5000);
            proxy.run();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        // ============================================== 
        // demo for exception case
        // ==============================================
        Runnable runWithError = new Runnable()
        {
            public void run()
            {
                try
                {
                    long timeout = 3000;
                    System.out.println("Start sleeping ... " + timeout + " ms. Will throw exception!!");
                    Thread.sleep(timeout);
                    throw new java.lang.ArrayIndexOutOfBoundsException();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        };
        // now create a proxy for the object 
        proxy = (Runnable) AsioFactory.createAsioProxy(runWithError, new Class[]{Runnable.class}, timeout);
        // start it...
        System.out.println("Execute with time out in " + timeout + " ms");
        try
        {
            proxy.run();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        System.out.println("Finished");

    }

    long getTimeOut()
    {
        return mm_timeOut;
    }

    void setTimeOut(long timeOut)
    {
        mm_timeOut = timeOut;
    }
	
	/**
	 * Runner given to the executor; it remembers its current thread and then runs the FutureResult
	 * setter.
	 */
	public static class AsioRunner implements IRunner
	{
		private Runnable mm_runnable;
		private Thread mm_thread;

		public AsioRunner(Runnable runnable)
		{
			mm_runnable = runnable;
		}
		
		public void run() throws Throwable
		{
			// Recorded before the runnable runs, so the latch release in call always comes after
			// this assignment.
			mm_thread = Thread.currentThread();
			mm_runnable.run();
		}
		
		public Thread getThread()
		{
			return mm_thread;
		}
	}
}
