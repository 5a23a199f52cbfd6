/*
 * Looks up an auto-registered object by name in the server's JNDI tree. It rejects a null name and
 * maintenance mode, then runs the lookup on a thread started through the engine's thread system.
 * That thread uses the expected interface's class loader as its context loader. The result comes
 * back through a one-element Vector while the caller waits on a CountDown. A P4 remote reference
 * is narrowed to the expected interface; a missing object ends in NameNotFoundException.
 */
package com.sap.smd.api.util;

import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.RemoteRef;
import com.sap.smd.SMDManager;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.manager.SMDException;
import EDU.oswego.cs.dl.util.concurrent.CountDown;

import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

final class ServerSideImplementation implements IJNDILookupHelperDataProvider {

	public ServerSideImplementation() {}

	public Object lookup(final String objectname, final java.lang.Class expectedInterface) throws SMDException, NamingException {
		if (objectname == null) {
			throw new SMDException("[ServerSideImplementation] Cannot lookup a path null");
		}
		if (SMDManager.getInstance().isMaintenanceMode()) {
			throw new SMDException("Maintenance mode is enabled and SMD JNDI Object are not registered in this mode.");
		}
		// Holds at most one found object; an empty bag after the wait means not found.
		final Vector bag = new Vector(1);
		// The lookup runs in a separate thread; the caller waits on this countdown
		final CountDown lock = new CountDown(1);
		SMDManager.getInstance().getApplicationServiceContext().getCoreContext().getThreadSystem().startThread(new Runnable() {

			public void run() {
                // The thread's own loader is saved so the finally block can restore it after the
                // lookup.
                final ClassLoader loader = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(
							expectedInterface.getClassLoader());
					InitialContext context = new InitialContext();
                    Object o = null; 
					try{
					   // A NamingException is treated like an absent binding and leads to
					   // NameNotFoundException in the caller.
					   o = context.lookup("/smdserverctx/ObjAutoRegistered/" + objectname);
                    }catch(NamingException nex){
                       o = null;					    
					}
					if (o != null) {
						bag.add(o);
					}
					lock.release();
				} catch (Exception e) {
					// Released on the failure path too, so the caller waiting on the countdown is
					// not blocked when the lookup throws an Exception.
					lock.release();
					SMDLogger.exception("Cannot find jndi object /smdserverctx/ObjAutoRegistered/" + objectname, e);					
				}finally {
                    Thread.currentThread().setContextClassLoader(loader);				   
                }
			}
		}, true);

		try {
			lock.acquire();
		} catch (InterruptedException e) {
			throw new SMDException("[ServerSideImplementation] Cannot aquired the lock.");
		}

		if (bag.size() == 1) {
			Object jndiObj = bag.get(0);
            // Narrowing also runs with the interface's loader current; the caller's loader is
            // restored in finally.
            ClassLoader oldEnv = Thread.currentThread().getContextClassLoader();     

            try{
    			Thread.currentThread().setContextClassLoader(
                    expectedInterface.getClassLoader());
    
    			if (jndiObj instanceof RemoteRef) {
    				jndiObj = P4ObjectBroker.init().narrow(
    						((RemoteRef) jndiObj).getObjectInfo(),
    						expectedInterface);
    
    			}   
            } finally {
                Thread.currentThread().setContextClassLoader(oldEnv);
            }
			return jndiObj;
		} else {
			throw new NameNotFoundException("Object not found "+objectname);
		}
	}

}
