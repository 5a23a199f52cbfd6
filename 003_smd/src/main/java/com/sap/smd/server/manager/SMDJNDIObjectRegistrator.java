/*
 * Binds remote objects supplied by IJNDIObjectRegistration tasks into the JNDI sub-context
 * /smdserverctx/ObjAutoRegistered, and unbinds them when applications are removed, maintenance
 * mode is switched on, or the instance is destroyed. The constructor creates the two nested
 * contexts and sets mm_initializationDone, which the deployment, removal, server-start and
 * maintenance-off handlers check before doing anything. bindTask records each bound path with its
 * web application name in mm_pathToApp, and that map alone decides what later gets unbound, per
 * application or in bulk. Every JNDI access swaps in this class's loader as the thread context
 * class loader and restores the caller's loader in a finally block.
 */
package com.sap.smd.server.manager;

import com.sap.engine.interfaces.cross.ObjectReferenceImpl;
import com.sap.smd.SMDManager;
import com.sap.smd.api.j2ee.events.ISMDEventMonitor;
import com.sap.smd.api.j2ee.events.ISMDMaintenanceModeMonitor;
import com.sap.smd.api.tasks.IGenericTask;
import com.sap.smd.api.tasks.SMDTaskManager;
import com.sap.smd.api.tasks.TaskException;
import com.sap.smd.api.util.IJNDIObjectRegistration;
import com.sap.smd.api.util.ISMDJNDIObject;
import com.sap.smd.log.SMDLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

/**
 * 
 * Implementation of the JNDIObjectRegistrator.
 * 
 *
 */
public class SMDJNDIObjectRegistrator implements ISMDEventMonitor, ISMDMaintenanceModeMonitor
{
	
	/**
	 * Maps a path, relative to the sub-context, to the web application of the task that bound it,
	 * or to "" when the task named none. Entries are added only after a successful bind; destroy
	 * sets the field to null.
	 */
	private Hashtable mm_pathToApp = new Hashtable();
	public final static String PREFIX_PATH="smdserverctx";
	public final static String CONTEXT="ObjAutoRegistered";
	/**
	 * Evaluates to "/smdserverctx/ObjAutoRegistered/", the same location that getSubContext looks
	 * up.
	 */
	public final static String JNDI_PATH_OF_AUTO_OBJECT_REGISTRATION = "/smdserverctx/"+CONTEXT+"/";
	
	/**
	 * True only when both sub-contexts were created or already existed; a NamingException in the
	 * constructor leaves it false.
	 */
	private boolean mm_initializationDone=false;
	

	public SMDJNDIObjectRegistrator()
	{
		Context ictxt=null;
		// The caller's loader is saved here so the finally block can restore it even when a
		// NamingException escapes.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try
		{
			// set the classloader
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

			ictxt = new InitialContext();
			try
		     {
				// The parent context must exist before the child at the next step; an
				// already-bound name is accepted, so building a second instance reuses the
				// existing contexts.
				ictxt.createSubcontext("/"+PREFIX_PATH);
		     }
		     catch(NameAlreadyBoundException nabe)
		     {
		     	//ignore. Context already exists
		     }

			 try
		     {
				ictxt.createSubcontext("/"+PREFIX_PATH+"/"+CONTEXT);
		     }
		     catch(NameAlreadyBoundException nabe)
		     {
		     	//ignore. Context already exists
		     }
		     mm_initializationDone=true;
		}
		catch(NamingException e)
		{
			SMDLogger.exception("Cannot create jndi sub-context for SMDJNDIObjectRegistrator",e);
			mm_initializationDone=false;
		}
		finally
		{
			// restore the classloader
			Thread.currentThread().setContextClassLoader(loader);
		}

	}


	public String getID()
	{
		return SMDJNDIObjectRegistrator.class.getName();
	}

	public void destroy()
    {
			if (SMDLogger.canLog(100))
			{
				SMDLogger.debug("[" + SMDJNDIObjectRegistrator.class.getSimpleName() + "] destroy called .");
			}
            // Unbinds and notifies every recorded object, then drops the map, so
            // getAppNameForObjectName returns null from then on.
            unbindAllObjects(null);
            mm_pathToApp.clear();
            mm_pathToApp =null;
    }

	/**
	 * Returns a separate list instead of acting during the scan, because the caller removes
	 * entries from the table afterwards. Example: {a→app1, b→"", c→app1} with "app1" yields a and
	 * c in table order.
	 */
	private ArrayList getJNDIObjectForWebApp(String appname)
	{
		ArrayList list = new ArrayList();
		Enumeration  keys = mm_pathToApp.keys();
		while (keys.hasMoreElements())
		{
			String path = (String)keys.nextElement();
			String app= (String)mm_pathToApp.get(path);
			if (app.equals(appname))
			{
				list.add(path);
			}
		}
		return list;
	}



	public void processApplicationDeploymentEvent(String applicationName)
	{
		if (!mm_initializationDone)
		{
			SMDLogger.warning("Cannot register SMD JNDI object because the JNDIObjectRegistrator is not correctly initialized.");
			return;
		}

		if (SMDLogger.canLog(100))
		{
			SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] received processApplicationDeploymentEvent "+applicationName+".");
		}


    	try
		{
    		// Only tasks whose web application name equals the deployed name are bound here; tasks
    		// with a null name are bound only through registerJNDIObjects. The per-task catch
    		// keeps one failing task from stopping the loop.
    		IGenericTask[] tasks = SMDTaskManager.getInstance().getTasks(IJNDIObjectRegistration.class);
    		if ((tasks != null) && (tasks.length > 0))
    		{
    			for ( int i = 0; i < tasks.length; i++ )
    			{
    				IGenericTask task = tasks[i];
    				try
    				{
	    				if ( (task.getWebApplicationName()!=null) && (task.getWebApplicationName().equals(applicationName))  )
	    				{
	    					if (SMDLogger.canLog(100))
	    					{
	    						SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] IJNDIObjectRegistration task " + task.getName() + " retrieved.");
	    					}
	    					bindTask(task,null);
	    				}
    				}
    				catch (Exception e)
    				{
    					SMDLogger.exception("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"]Error to bind the  task " + task.getName()+"/"+task.getClass().toString(),e);
    				}
    			}
    		}
		}
		catch (TaskException e)
		{
			SMDLogger.exception("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"]Error to load the  IJNDIObjectRegistration tasks",e);
		}

	}

	public void processApplicationRemovingEvent(String applicationName)
	{
		if (!mm_initializationDone)
		{
			SMDLogger.warning("Cannot register SMD JNDI object because the JNDIObjectRegistrator is not correctly initialized.");
			return;
		}

		if (SMDLogger.canLog(100))
		{
			SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] received processApplicationRemovingEvent "+applicationName+".");
		}
		// An entry is removed from the map only when its unbind succeeded, so a failed path stays
		// recorded and is tried again by unbindAllObjects.
		ArrayList list = getJNDIObjectForWebApp(applicationName);
		for (int i=0; i<list.size(); i++)
		{
			String path = (String)list.get(i);
			if (SMDLogger.canLog(100))
			{
				SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] Rebind object of "+applicationName+" to path "+path);
			}
			try
			{
				unbind(path);
				mm_pathToApp.remove(path);
			}
			catch (NamingException e)
			{
				SMDLogger.exception("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"]Cannot unbind the jndi object"+path+" of "+applicationName,e);
			}
		}
	}


	public void processServerStarted()
	{

		if (!mm_initializationDone)
		{
			SMDLogger.warning("Cannot register SMD JNDI object because the JNDIObjectRegistrator is not correctly initialized.");
			return;
		}

		if (SMDLogger.canLog(100))
		{
			SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] received server started event.");
		}

		// Nothing is bound at startup in maintenance mode; processMaintenanceModeDisabledEvent
		// binds the objects later.
		if (!SMDManager.getInstance().isMaintenanceMode())
		{ 
			registerJNDIObjects(null);
		}
		else
		{
			if (SMDLogger.canLog(100))
			{
				SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] skip registration because maintenance mode enabled.");
			}
		}
	}


	/**
	 * Returns the application name for a recorded path, "" for a task without one, and null for an
	 * unknown path, after destroy, or when initialization failed.
	 */
	public String getAppNameForObjectName(String objectname)
	{
		if ((mm_pathToApp==null) || !mm_initializationDone)
			return null;
		return (String)mm_pathToApp.get(objectname);
	}



	/**
	 * A null filter binds every path; otherwise the path must be in the list, e.g. filter ["x"]
	 * with path "y" is skipped. A null path or object skips the task without any bind event. The
	 * outer catch also covers a task that is not an IJNDIObjectRegistration.
	 */
	private void bindTask(IGenericTask task, ArrayList filterpath)
	{
		try
		{
			IJNDIObjectRegistration jndiInfo = (IJNDIObjectRegistration)task;
			Object obj = jndiInfo.getRemoteObject();
			String pathname = jndiInfo.getJNDIObjectName();
			if (pathname==null)
			{
				SMDLogger.error("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] IJNDIObjectRegistration task " + task.getName() + " get a path null. Task skipped.");
				return;
			}
			if (obj==null)
			{
				SMDLogger.error("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] IJNDIObjectRegistration task " + task.getName() + " get a object null. Task skipped.");
				return;
			}

			if ((filterpath==null) || filterpath.contains(pathname))
			{
				try
				{
					bind(pathname,obj);
					String webApp = task.getWebApplicationName();
					// "" is stored instead of null because Hashtable rejects null values; unbind
					// treats "" as having no application and then sends no unbind event.
					mm_pathToApp.put(pathname,(webApp==null) ? "" : webApp);
					// The task hears true only after both the bind and the map entry succeeded; a
					// failed bind sends false and leaves the map unchanged.
					jndiInfo.receiveBindActionEvent(true);
				}
				catch (Exception e)
				{
					SMDLogger.exception("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"]Cannot bind the jndi object of "+task.getName(),e);
					jndiInfo.receiveBindActionEvent(false);
				}

			}
			else
			{
				if (SMDLogger.canLog(100))
				{
					SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] skip jndi binding because the path"+pathname+" not match filter "+filterpath.toString()+".");
				}
			}
		}
		catch (Exception e)
		{
			SMDLogger.exception("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"]Cannot bind the jndi object of "+task.getName()+" , "+task.getClass().getClassLoader().toString(),e);
		}
	}
	

	private void registerJNDIObjects(ArrayList filterpath)
	{

        try
    	{
    		// Unlike deployment, this binds every registration task, whatever its application
    		// name.
    		IGenericTask[] tasks = SMDTaskManager.getInstance().getTasks(IJNDIObjectRegistration.class);
    		if ((tasks != null) && (tasks.length > 0))
    		{
    			for ( int i = 0; i < tasks.length; i++ )
    			{
    				IGenericTask task = tasks[i];

    				if (SMDLogger.canLog(100))
    				{
    					SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] IJNDIObjectRegistration task " + task.getName() + " found.");
    				}
    				bindTask(task,filterpath);
    			}
    		}
    		else
    		{
    			if (SMDLogger.canLog(100))
    			{
    				SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"]No IJNDIObjectRegistration  tasks found.");
    			}
    		}
    	}
    	catch (TaskException e)
    	{
    		SMDLogger.exception("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"]Error to load the  IJNDIObjectRegistration tasks",e);
    	}
	}


	/**
	 * The path is resolved inside the sub-context. The old object is looked up only for the debug
	 * log, and rebind replaces an existing binding instead of failing on a duplicate name.
	 */
	private void bind(String path,Object obj) throws NamingException
	{
		Context ictxt=null;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try
		{
			// set the classloader
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

			ictxt = new InitialContext();
			ictxt = getSubContext(ictxt);
			Object oldObj=null;
			try
			{
			  oldObj = ictxt.lookup(path);
			}
			catch (NamingException ne)
			{
				// nothing to do
			}
			if (oldObj!=null)
			{
				if (SMDLogger.canLog(100))
				{
					SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"]find an old object in path "+path+" "+oldObj.toString());
				}
			}

			ictxt.rebind(path,obj);

			if (SMDLogger.canLog(100))
			{
				SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] object"+obj.toString()+" bind to "+path);
			}
		}
		finally
		{
			// restore the loader
			Thread.currentThread().setContextClassLoader(loader);
		}
	}


	/**
	 * Throws NamingException when the constructor could not create the context.
	 */
	Context getSubContext(Context ictxt) throws NamingException
	{
		return (Context)ictxt.lookup("/"+PREFIX_PATH+"/"+CONTEXT);
	}



	private void unbind(String path) throws NamingException
	{
		if (path==null)
			return;

		Context ictxt=null;

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try
		{
			// set the classloader
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

			ictxt = new InitialContext();
			ictxt = getSubContext(ictxt);

			// Only objects recorded with a non-empty application name are told about the unbind,
			// using that application's class loader.
			String app = getAppNameForObjectName(path);
			if ((app!=null) && (app.length()>0))
			{
				ClassLoader classloader = SMDManager.getInstance().getApplicationServiceContext().getCoreContext()
						.getLoadContext().getClassLoader(app);
				Object oldObj=null;
				try
				{
				  oldObj = ictxt.lookup(path);
				  // A bound ObjectReferenceImpl is first turned into an object with the
				  // application's loader; any other value is cast directly. Any failure here is
				  // only debug-logged, and the binding is still removed below.
				  if (oldObj instanceof ObjectReferenceImpl)
				  {
					  ObjectReferenceImpl reference = (ObjectReferenceImpl)oldObj;
					  ISMDJNDIObject refObj = (ISMDJNDIObject)reference.toObject(classloader);
					  if (refObj!=null)
					    refObj.receiveUnbindActionEvent();
					  oldObj=null;
				  }
				  else
				  {
					  ((ISMDJNDIObject)oldObj).receiveUnbindActionEvent();
					  oldObj=null;
				  }


				}
				catch (Exception ne)
				{
					if (SMDLogger.canLog(100))
					{
						SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] cannot sent unbind event to jndi object "+path,ne);
					}
				}


			}

			// A NamingException from here reaches the caller, which then keeps the map entry.
			ictxt.unbind(path);

			if (SMDLogger.canLog(100))
			{
				SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] unbind "+path);
			}
		}
		finally
		{
			// restore the loader
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	public void processMaintenanceModeEnabledEvent()
    {
   	  if (SMDLogger.canLog(100))
		{
	       SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] received maintenace mode ON event.");
		}
	  // Unlike the other handlers, this one does not check the initialization flag; with an empty
	  // map it does nothing.
	  unbindAllObjects(null);
    }

	/**
	 * unbind only reads the map, so enumerating its keys while unbinding is fine. A null filter
	 * unbinds every recorded path.
	 */
	private void unbindAllObjects(ArrayList filter)
	{
		Enumeration keys = mm_pathToApp.keys();
		while (keys.hasMoreElements())
		{
			String path = (String)keys.nextElement();
		   if (SMDLogger.canLog(100))
			{
		       SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] try to remove object "+path);
			}
			try
			{
				if ( (filter==null) || filter.contains(path))
					unbind(path);
				else
				{
					if (SMDLogger.canLog(100))
					{
						SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] skip jndi undind because the path"+path+" not match filter "+filter.toString()+".");
					}

				}
			}
			catch (NamingException e)
			{
				SMDLogger.exception("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] Cannot unbind object "+path,e);
			}
		}
		// The map is cleared even for paths that were filtered out or failed to unbind, so those
		// bindings are no longer tracked.
		mm_pathToApp.clear();
	}

	public void processMaintenanceModeDisabledEvent()
    {
		if (!mm_initializationDone)
		{
			SMDLogger.warning("Cannot register SMD JNDI object because the JNDIObjectRegistrator is not correctly initialized.");
			return;
		}

   	  if (SMDLogger.canLog(100))
		{
	       SMDLogger.debug("["+SMDJNDIObjectRegistrator.class.getSimpleName()+"] received maintenace mode OFF event.");
		}
	  // Rebinds all registration tasks, including those unbound when maintenance mode was switched
	  // on.
	  registerJNDIObjects(null);
    }

}
