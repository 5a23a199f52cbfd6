/*
 * Debug runner that writes a diagnostic dump of a fixed set of JNDI names to its own rotating log
 * files. The constructor attaches a file handler and sets a flag. A failed setup or a later stop
 * clears that flag, which turns every logging method into a no-op. Each run opens an
 * InitialContext and looks up six names one after another. Each lookup runs on a thread from the
 * server's thread system, while the calling thread blocks on a CountDown until that worker
 * finishes.
 */
package com.sap.smd.server.debug;

import com.sap.engine.services.jndi.implclient.ClientContext;
import com.sap.engine.services.rmi_p4.StubImpl;
import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDServerHandle;
import com.sap.smd.api.SMDServerInfo;
import com.sap.smd.log.SMDDebugLogger;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.IRunner;
import EDU.oswego.cs.dl.util.concurrent.CountDown;

import java.io.Serializable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;

public class WatchDogJNDIContext implements IRunner {
	private Logger mm_logger ;
	private java.util.logging.FileHandler mm_handler ;
	/**
	 * Gates logInfo and run. It is false after a failed setup or after stop.
	 */
	private boolean mm_initOK = false ;
	public WatchDogJNDIContext() {
		super();
		mm_logger = Logger.getLogger(WatchDogJNDIContext.class.getName()) ;
		try{
			mm_logger.setUseParentHandlers(false);
			// %g is the rotation generation. Each file holds up to 10*1000*1000 = 10,000,000
			// bytes, with at most 20 files kept, and the last argument appends to existing files.
			mm_handler = new java.util.logging.FileHandler("./temp/smdserver/jndi_debug.%g.txt",10*1000*1000,20,true) ;
			mm_logger.addHandler(mm_handler);
			mm_logger.setLevel( java.util.logging.Level.ALL);
			mm_handler.setFormatter(new SMDDebugLogger.CustomFormatter()) ;
			mm_initOK = true ;
		} catch (Exception e) {
			// A failed setup still leaves a usable object, but it writes nothing.
			SMDLogger.exception("Exception occured when initializing WatchDogJNDIContext  " ,e);
			mm_initOK = false ;
		}
	}

	public void logInfo(String p_msg) {
		if (mm_initOK==false)
			return ;
		mm_logger.log( Level.INFO,p_msg) ;
	}


	/**
	 * @see com.sap.smd.server.exec.IRunner#run()
	 */
	 
	public void run() throws Throwable {
		if (mm_initOK==false)
			return;
		// Without SMDLogger.canLog(100) a run does nothing at all, not even open a context.
		if(SMDLogger.canLog(100)){
			mm_logger.log( Level.INFO,"--") ;
			mm_logger.log( Level.INFO,"") ;
			mm_logger.log( Level.INFO,"--- WatchDogJNDIContext wakeup ----");		
			mm_logger.log( Level.INFO,"Server is in maintenance mode: " + SMDManager.getInstance().isMaintenanceMode());		
			// The context is created before the try block so that finally only closes a context
			// that was actually created.
			InitialContext ictxt = new InitialContext(new Properties());
			try {
			mm_logger.log( Level.INFO,"WatchDogJNDIContext initial context creation " + ictxt);		
			mm_logger.log( Level.INFO,"ictxt.getClass : " + ictxt.getClass());		
			mm_logger.log( Level.INFO,"ictxt.getNameInNamespace : " + ictxt.getNameInNamespace());		
			mm_logger.log( Level.INFO,"");		
			// Only the first two names are checked against a type; passing null skips the type
			// check for the rest.
			dumpObject(ictxt,"smdserver_info",SMDServerInfo.class);
			dumpObject(ictxt,"smdserver",ISMDServerHandle.class);
			dumpObject(ictxt,"com.sap.smd.server.connections",null);
			dumpObject(ictxt,"com.sap.smd.server.connections/info",null);
			dumpObject(ictxt,"com.sap.smd.server.connections/logviewerserver",null);
			dumpObject(ictxt,"com.sap.smd.server.connections/status",null);		
			} finally {
				ictxt.close();
			}
		}
	}

	private void dumpObject(final InitialContext p_ictxt ,  final String p_jndiSmdserverNameInfo,final Class p_class){
		// This check makes an interrupt stop the remaining lookups. After an interrupt is restored
		// below, each later dumpObject call in the same run returns here immediately.
		if (Thread.currentThread().isInterrupted())
			return;
		mm_logger.log( Level.INFO," ");		
		mm_logger.log( Level.INFO," ");		
		mm_logger.log( Level.INFO,"[Start into System thread]  Try to retrieve the jndi object '" + p_jndiSmdserverNameInfo + "'");										
		// The count of 1 is released in the worker's finally block, so the waiting thread wakes
		// even if _dumpObject throws.
		final CountDown blockSync = new CountDown(1) ;
		SMDManager.getInstance().getApplicationServiceContext().getCoreContext().getThreadSystem().startThread(new Runnable() {
			public void run () {
				try {
					_dumpObject(p_ictxt,p_jndiSmdserverNameInfo,p_class) ;
				} finally {
					blockSync.release();
				}
			}
			
		},true) ;
		
		try {
			// Blocks until the worker releases the count. If interrupted, the code logs the
			// interrupt and sets the flag again, which the check above reads on the next call.
			blockSync.acquire() ;
		} catch (InterruptedException e) {
			mm_logger.log( Level.SEVERE,"Cannot start system thread to retrieve jndi object '" + p_jndiSmdserverNameInfo + "' .",e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Closes the log file. After this, run and logInfo return without logging.
	 */
	public void stop() {
		if (mm_handler != null)
			mm_handler.close() ;
		mm_initOK = false ;
	}

	/**
	 * Runs on the worker thread. It logs the lookup result, whether it is a Context, a match
	 * against p_class, Serializable and P4 stub fields, and the bindings of a context. A
	 * NamingException from the lookup or the listing is only logged, while other exceptions leave
	 * the worker thread.
	 */
	private void  _dumpObject(InitialContext ictxt , String jndi_url,final Class p_class) {
		mm_logger.log( Level.INFO,"[-] Retrieve the jndi object '" + jndi_url +"'");										
		try {
			Object obj = ictxt.lookup(jndi_url);
			mm_logger.log( Level.INFO,"* jndi object '" + jndi_url +"' "+ " found : " +obj);										
			mm_logger.log( Level.INFO,"                 --> is a context : " + (obj instanceof Context));
			if(p_class!=null){
				mm_logger.log( Level.INFO,"            -->  is same type of '"+p_class.getName()+"' : " + (p_class.isInstance(obj)));
			}
			if(obj instanceof Serializable){
				mm_logger.log(Level.INFO,"            -->  it is a serializable object.");
			}
			if(obj instanceof StubImpl){
				 StubImpl stub = (StubImpl)obj;
				 mm_logger.log(Level.INFO," it is P4 stub : "+stub.getClass());
				 mm_logger.log(Level.INFO,"  - attr  stub.isLocal : "+stub.isLocal);
				 mm_logger.log(Level.INFO,"  - attr  stub.connectionType : "+stub.p4_getConnectionType());
				 mm_logger.log(Level.INFO,"  - attr  stub.info : "+stub.info);
				 mm_logger.log(Level.INFO,"  - attr  stub.p4remote : "+stub.p4remote);
				 mm_logger.log(Level.INFO,"  - attr  stub.repliable : "+stub.repliable);
				 mm_logger.log(Level.INFO,"  - attr  stub.broker : "+stub.broker);
				 mm_logger.log(Level.INFO,"  - attr  stub.p4_getClassLoader : "+stub.p4_getClassLoader());
			}
			if ( obj instanceof Context) {
				mm_logger.log( Level.INFO,"*  jndi object is a clientContext ");										
				 ClientContext ctx = (ClientContext)obj;
				mm_logger.log( Level.INFO,"*  attr  ctx.referenceFactory : "+  ctx.referenceFactory);
				mm_logger.log( Level.INFO,"*  attr  ctx.remoteReferenceHash : "+  ctx.remoteReferenceHash);
				mm_logger.log( Level.INFO,"*  attr  ctx.commonLoader : "+  ctx.commonLoader);
				mm_logger.log( Level.INFO,"*  attr  ctx.loginContext : "+  ctx.loginContext);
				mm_logger.log( Level.INFO,"*  attr  ctx.getEnvironment : "+  ctx.getEnvironment());
				
				// Lists the direct bindings under the looked-up context by passing an empty name
				// relative to it.
				NamingEnumeration en = ctx.listBindings(""); 
				mm_logger.log( Level.INFO,"*  has childs : "+en.hasMoreElements());				
				while(en.hasMoreElements()){
					Binding binding = (Binding)en.nextElement() ;
					mm_logger.log( Level.INFO," ** --> binding name : '"+binding.getName()+"' -> "+binding.getObject());				
					mm_logger.log( Level.INFO,"    ***--> jndi object of '"+binding.getName()+"' is a context : "+ (binding.getObject() instanceof Context));				
					// For stub bindings, the class loader is logged together with its hash code,
					// so different loaders can be told apart between dumps.
					if(binding.getObject() instanceof StubImpl){
						mm_logger.log( Level.INFO,"    ****** info -->   "+((StubImpl)binding.getObject()).info);				
						mm_logger.log( Level.INFO,"    ****** classloader ->   "+((StubImpl)binding.getObject()).p4_getClassLoader());				
						mm_logger.log( Level.INFO,"    ****** classloader hascode->   "+((StubImpl)binding.getObject()).p4_getClassLoader().hashCode());				
					}
					
				}
			}
		} catch (javax.naming.NamingException e) {
			// Logged as a warning together with the exception, with no retry; dumpObject goes on
			// to the next name.
			mm_logger.log(java.util.logging.Level.WARNING,"jndi object " + jndi_url + " not found !",e);
		}
	}
}
