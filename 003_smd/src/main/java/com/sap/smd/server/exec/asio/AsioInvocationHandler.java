package com.sap.smd.server.exec.asio;

import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.IExecutionManager;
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

/**
 * The handler implementation for each method on the Asio object
 *
 */
public class AsioInvocationHandler implements InvocationHandler {
    
    private Object mm_realObject;
    /**
     * Context class loader of the thread that built the handler. It is installed on the worker
     * thread for each call, so the real method sees the creator's loader rather than the pool
     * thread's.
     */
    private ClassLoader mm_initialContextClassLoader;
    /**
     * Read at the start of each wait, so setTimeOut only affects later calls.
     */
    private long mm_timeOut;
    private IExecutionManager mm_execMgr;

    /**
     * Constructor of InvocationHandler for AsioExecution.
     * @param realObject the real Object to call
     * @param timeout the timeout has been specified
     */
    protected AsioInvocationHandler( Object realObject, long timeout ) {
    	
    	this( realObject, timeout, ExecutionManager.get() );	    
        
    }
    
    /**
     * Constructor of InvocationHandler for AsioExecution.
     * @param realObject the real Object to call
     * @param timeout the timeout has been specified
     * @param execMgr the execution manager instance to be used 
     */
    protected AsioInvocationHandler( Object realObject, long timeout, IExecutionManager execMgr ) {        
        mm_realObject = realObject;
        mm_timeOut = timeout;
        // Captured once here, not per call.
        mm_initialContextClassLoader = Thread.currentThread().getContextClassLoader(); 
        
        mm_execMgr = execMgr;
    }
    
    /**
     * Implementation of the InvocationHandler.invoke. Submits
     * a task into the ExecutionFramework and returns the result.
     * @param proxy the proxy object for which invoke is called
     * @param method the method to invoke
     * @param args the arguments to invoke on teh real object with method
     * @return the result after invocation.
     * @throws Throwable any exception thrown in invocation of method
     */
    public Object invoke( Object proxy, final Method method, final Object[] args ) throws Throwable {
        // The parameter text is built only when this log level is enabled, which avoids toString()
        // costs otherwise. Null arguments are skipped. A null args array means the method takes no
        // parameters.
        if(SMDLogger.canLog(100)){
            StringBuffer strbuf = new StringBuffer();
            
            strbuf.append("[AsioInvocationHandler.invoke] Invoking method '" + method.getName()
                                                      + "' on object " + mm_realObject
                                                      + " with parameters ");
            if(args != null){
                for(int i=0; i<args.length; i++){
                    Object object = args[i];
                    if(object != null){
                        strbuf.append(object.toString() + " ,");
                    }
                }
            }else{
                strbuf.append("no parameters !");
            }
            SMDLogger.debug(strbuf.toString());
        }
        
        // A fresh Guid keeps executor names distinct across calls on the same real object.
        final StopWatchExecutor ex = new StopWatchExecutor("AsioInvocationHandler:"+mm_realObject.toString()+new Guid().toString());
        
    	
    	// set ex's runner in order to keep the reference of runner.        
        
        final Method methodToCall = method;
        final Object[] arguments = args;
        // Released by the worker once it starts. The caller waits on it before the timed wait, so
        // the timeout measures running time, not time spent queued.
        final Sync startSync = new CountDown(1);        
        
        final Callable runn = new Callable(){
            public Object call() throws Exception {
                
                // The worker's own loader is saved so the finally block can restore it. Otherwise
                // the pool thread would keep the creator's loader.
                final ClassLoader cl = Thread.currentThread().getContextClassLoader();
                
                try{
                    Thread.currentThread().setContextClassLoader( mm_initialContextClassLoader );
                    
		    // Released only after the loader is set, just before the real call begins.
		    startSync.release();
		    
                    if(SMDLogger.canLog(100)){
	                    SMDLogger.debug(
		            "[AsioInvocationHandler.invoke] Call " + methodToCall.getName() + 
		            " started, using thread " + 
		            Thread.currentThread().getName() );
                    }
                    
		    // The call goes to the real object, not the proxy, so it cannot re-enter this handler.
		    return methodToCall.invoke( mm_realObject, arguments );
                
                }catch( InvocationTargetException ite ){
                    // Exceptions and Errors are unwrapped so the caller sees the target's own
                    // throwable via the caller's InvocationTargetException handler below.
                    if( ite.getTargetException() instanceof Exception ){
                        //re-throw
                        throw (Exception)ite.getTargetException();
                    }else if( ite.getTargetException() instanceof Error ){
                        throw (Error)ite.getTargetException();
                    }else{
                        //Throwable other than an exception has been thrown. Re-throwing it wrapped.
                        throw ite;
                    }
                    
                }finally{
                    Thread.currentThread().setContextClassLoader( cl );
                }
                                
            }
        };
        
        
        final FutureResult res = new FutureResult();
	// The returned Runnable runs the callable and stores its result or failure in res. A failure
	// reaches the caller as InvocationTargetException from timedGet.
	final Runnable runnable = res.setter(runn);
        
	// The runner records the thread that executes the call, so a timeout or interrupt can reach
	// it.
	final AsioRunner runner = new AsioRunner(runnable);
        ex.setMethodRunner( runner );
        
	
        
        try {
	     mm_execMgr.execute(ex, 0L);
	     // Waits with no bound until the worker starts. If the task never starts, the caller
	     // blocks here indefinitely.
	     startSync.acquire();
	     return res.timedGet(this.getTimeOut());
	    
        } catch (TimeoutException e) {
            SMDLogger.exception( "[AsioInvocationHandler] Timeout occured.", e );
            //interrupt the worker thread still running the call
                        
            
            if(runner.getThread() != null)
                runner.getThread().interrupt();
            
            
            // Carries the timeout value, target object and method so handlers can tell which call
            // expired.
            throw new TimeOutError( "[AsioInvocationHandler] Timeout occured.", 
                                    mm_timeOut, 
                                    mm_realObject, 
                                    method,
                                    e ); 
            
        } catch (InterruptedException e) {
            /*
             * interrupted exception is thrown if the calling thread is interrupted while waiting
             * in startSync.acquire() or res.timedGet(this.getTimeOut()).
             * */
            
            //interrupt the worker thread as well
            if(runner.getThread() != null)
                runner.getThread().interrupt();
            
            SMDLogger.exception( "[AsioInvocationHandler] execution was interrupted.", e );
            //Re-throw this exception as it is
            throw e;

                        
        } catch (InvocationTargetException e) {
            /*
             * may get exceptions thrown by methods invoked on objects of the class type as well as unchecked exceptions. 
             * If an unchecked (runtime) exception is thrown by a method invocation on the specified object, 
             * the exception is rethrown*/
        	
        	SMDLogger.debug( "[AsioInvocationHandler] execution failed.", e.getTargetException() );
        	
        	//some exception is thrown by the method invoked, simply throw it as it is.
        	throw e.getTargetException();
          	     
         }
        
        
    }
    
    /**
     * returns the real Object on which the methods ar eto be invoked with 
     * a separate thread
     * @return the real object being encapsulated by the invocaton handler
     */
    Object getRealObject(){
        return mm_realObject;
    }
    
    /**
     * sets the real object for this invocation handler. Can be used
     * hereafter to call methods on multiple real objects.
     * @param realObject the new object to encapsulate with this
     * invocation handler
     */
    void setRealObject( Object realObject ){
        // Affects later invocations only. A call already submitted keeps the object it read.
        mm_realObject = realObject;
    }

   /**
    * Runner which execute the method on current thread.
    * 
    *
    */
   public static class AsioRunner implements IRunner{
	   private Runnable mm_runnable;
	   private Thread mm_thread;
	   
	   /**
	    * Constructor of AsioRunner. 
	    * @param aRunnable Runnable which call the required method of object using Asio
	    */
	   public AsioRunner(Runnable aRunnable){
		   this.mm_runnable = aRunnable;
	   }

	   
	   
	   /**
	    * @see com.sap.smd.server.exec.IRunner#run()
	    */
	   public void run() throws Throwable {
		   // Recorded before running, so the thread is known by the time startSync is released.
		   this.mm_thread = Thread.currentThread();
		   this.mm_runnable.run();
	   }
	   
       /**
        * Getter of mm_thread.
        * @return Thread - the thread which is used to execute the runner, that is mm_runnable
        */
       public Thread getThread(){
    	   return this.mm_thread;
       }
    
       
   }
   
   /**
    * sets the time out for method calls on the real object when using
    * the Asio compositum.
    * @param timeOut the new time out after which the method call is to 
    * be aborted
    */
    void setTimeOut( long timeOut ){
        // A call already waiting keeps the value it read.
        mm_timeOut = timeOut;
    }
    
    
    /**
     * returns the current time out value
     * @return the current time out after which method call is aborted.
     */
    long getTimeOut(){
        return mm_timeOut;
    }
    

    //utilities
    static Class runnableClass;

    static Class loadClass(String className) {
        try {
            try {
                // ClassNotFoundException is turned into an unchecked NoClassDefFoundError with the
                // original as cause.
                return Class.forName(className);
            } catch (final ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable x) {
            // Declared to return RuntimeException so callers can write "throw rethrow(x)" and the
            // compiler sees the path end.
            throw rethrow(x);
        }
    }


    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast is unchecked, so the original Throwable escapes unchanged without being
        // declared.
        throw (T) t;
    }



    /**
     * Demo of the three outcomes. An 8000 ms call under a 10000 ms timeout returns normally. The
     * same call with the timeout reset to 5000 ms times out and interrupts the sleeping worker. A
     * call that throws after 3000 ms passes the exception to the caller.
     */
    public static void main(String[] args) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    long timeout = 8000;
                    System.out.println("Start sleeping ... " + timeout + " ms. Context CL : " + Thread.currentThread().getContextClassLoader());
                    Thread.sleep(timeout);
                    System.out.println("Finished sleeping.");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        };

        long timeout = 10000;

        // The Runnable class is loaded once and cached in the static field.
        Runnable proxy = (Runnable) AsioFactory.createAsioProxy( run, new Class[]{(runnableClass == null) 
                                                                             ? runnableClass = loadClass("java.lang.Runnable") 
                                                                             : runnableClass } ,
                                                                 timeout);

        System.out.println("Execute with time out in " + timeout + " ms");

        try {
            proxy.run(); //all fine ...
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            // Changes the timeout on the handler behind this proxy, which was 10000 ms, for all
            // later calls.
            AsioFactory.resetTimeOut(proxy, 5000); //set to something shorter
            proxy.run(); //should get a time out ...
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        Runnable runWithError = new Runnable() {
            @Override
            public void run() {
                try {
                    long timeout = 3000;
                    System.out.println("Start sleeping ... " + timeout + " ms. Will throw exception!!");
                    Thread.sleep(timeout);
                    throw new ArrayIndexOutOfBoundsException();
                } catch (InterruptedException e) {
                    // It could happen to get interruption during "Thread.sleep(timeout)"
                    e.printStackTrace();
                }
            }

        };  

         proxy = (Runnable) AsioFactory.createAsioProxy( runWithError, new Class[]{(runnableClass == null) 
                                                                                  ? runnableClass = loadClass("java.lang.Runnable") 
                                                                                  : runnableClass } ,
                                                          timeout);

        System.out.println("Execute with time out in " + timeout + " ms");

        try {
            proxy.run(); //should fail with the thrown exception ...
        } catch (Exception e) {
            e.printStackTrace();
        }   
        
        System.out.println("Finished");
    }
    
    
}
