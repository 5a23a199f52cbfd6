/*
 * Keeps JNDI bindings for every task that implements IJNDIObjectRegistration under the
 * /smdserverctx/ObjAutoRegistered subcontext, and keeps them in step with application deployment,
 * server start and maintenance mode events. The constructor creates both subcontexts and records
 * whether that worked in mm_initializationDone; most event handlers return with a warning when it
 * is false. bindTask and unbind do the JNDI work through bind and unbind, and mm_pathToApp records
 * which web application owns each bound path so removal events can find them. Every JNDI access
 * swaps the thread context class loader to this class's loader and restores the caller's loader in
 * a finally block.
 */
package com.sap.smd.server.manager;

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

/** This implements a handler for SMD runtime task automatical jndi object registration
 * 
 * 
 */

public class SMDJNDIObjectRegistrator implements ISMDEventMonitor, ISMDMaintenanceModeMonitor {
    
    /**
     * Maps each bound path, relative to the subcontext, to its web application name; bindTask adds
     * an entry only after a successful bind and checks path and name for null first, since
     * Hashtable rejects null keys and values.
     */
    private Hashtable mm_pathToApp=new Hashtable();
    public final static String PREFIX_PATH="smdserverctx";
    public final static String CONTEXT="ObjAutoRegistered";
    /**
     * Full path with a trailing slash, "/smdserverctx/ObjAutoRegistered/"; bind, unbind and
     * getSubContext build the same path themselves without the trailing slash.
     */
    public final static String JNDI_PATH_OF_AUTO_OBJECT_REGISTRATION="/"+PREFIX_PATH+"/"+CONTEXT+"/";
    /**
     * True only once both subcontexts exist, whether just created or already bound.
     */
    private boolean mm_initializationDone=false;
    /**
     * Instantiate a new SMDJNDIObjectRegistrator.
     */
    public SMDJNDIObjectRegistrator() {
        Context ictxt = null;
        // The caller's loader is saved so the finally block can restore it even when context
        // creation fails.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            ictxt = new InitialContext();
            // Create the ObjAutoRegistered JNDI Sub-jndi-context in the jndi root automatically.
            try {
                //  Create the smdserverctx directory
                ictxt.createSubcontext("/"+PREFIX_PATH);
             }
            catch (NameAlreadyBoundException ex) { ; }
            
            // The inner subcontext can only be created after its parent exists, so these two steps
            // must stay in this order.
            try {
            //  Create the /ObjAutoRegistered directory
              ictxt.createSubcontext("/"+PREFIX_PATH+"/"+CONTEXT);
            }
            catch (NameAlreadyBoundException ex) { ; }
            
            this.mm_initializationDone=true;
        } 
        catch (NamingException ex) {
           // Any naming error other than an existing name leaves the flag false, so the event
           // handlers that check it skip all binding.
           SMDLogger.exception("Cannot create jndi sub-context for SMDJNDIObjectRegistrator",ex);
           this.mm_initializationDone=false;
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }



    public String getID() {
        return SMDJNDIObjectRegistrator.class.getName();
    }

  

    /**
     * Does not check the initialization flag; if it failed, nothing was bound and the map is
     * empty, so there is nothing to unbind.
     */
    public void destroy() {
        if (SMDLogger.canLog(100)) {
            SMDLogger.debug("[SMDJNDIObjectRegistrator] destroy called .");
        }
        // A null filter unbinds every recorded path.
        this.unbindAllObjects(null);
        this.mm_pathToApp.clear();
        this.mm_pathToApp=null;
    }
    /**
     * This method get the jndiobject list for the web application
     * @param appname
     * @return ArrayList
     */
    private ArrayList getJNDIObjectForWebApp(String appname) {
        // Linear scan over all entries; returns the matching paths, or an empty list when the
        // application owns none.
        ArrayList al=new ArrayList();
        Enumeration enu=this.mm_pathToApp.keys();
        while (enu.hasMoreElements()) {
            String path=(String)enu.nextElement();
            String app=(String)this.mm_pathToApp.get(path);
            if (app.equals(appname)) {
                al.add(path);
            }
        }
        return al;
    }
    
    public void processApplicationDeploymentEvent(String applicationName) {
         if (!mm_initializationDone) {
             SMDLogger.warning("Cannot register SMD JNDI object because the JNDIObjectRegistrator is not correctly initialized.");
             return;
         }
        if (SMDLogger.canLog(100)) {
            SMDLogger.debug("[SMDJNDIObjectRegistrator] received processApplicationDeploymentEvent " + applicationName + ".");
        }
        
        try {
            // Only tasks whose web application name equals the deployed application are bound;
            // each task gets its own try block so one failing task does not stop the rest.
            IGenericTask[] tasks=SMDTaskManager.getInstance().getTasks(IJNDIObjectRegistration.class);
            if (tasks!=null && tasks.length>0) {
                for (int i=0;i<tasks.length;i++) {
                    IGenericTask task=tasks[i];
                    try {
                        if (task.getWebApplicationName()!=null && task.getWebApplicationName().equals(applicationName)) {
                            if (SMDLogger.canLog(100)) {
                                SMDLogger.debug("[SMDJNDIObjectRegistrator] IJNDIObjectRegistration task "+task.getName()+" retrieved.");
                            }
                            this.bindTask(task,null);
                        }
                    }
                    catch (Exception ex) {
                        SMDLogger.exception("[SMDJNDIObjectRegistrator]Error to bind the  task "+task.getName()+"/"+task.getClass().toString(),ex);
                    }
                    
                }
            }
        
        }
        catch (TaskException ex) {
            SMDLogger.exception("[SMDJNDIObjectRegistrator]Error to load the  IJNDIObjectRegistration tasks", ex);
        }              
        
       
    }
    
    public void processApplicationRemovingEvent(String applicationName) {
          if (!mm_initializationDone) {
             SMDLogger.warning("Cannot register SMD JNDI object because the JNDIObjectRegistrator is not correctly initialized.");
             return;
         }
        if (SMDLogger.canLog(100)) {
            SMDLogger.debug("[SMDJNDIObjectRegistrator] received processApplicationRemovingEvent " + applicationName + ".");
        }
        // Paths are collected first so that map entries are not removed while its keys are being
        // enumerated.
        ArrayList al=this.getJNDIObjectForWebApp(applicationName);
        for (int i=0;i<al.size();i++) {
            String path=(String)al.get(i);
            if (SMDLogger.canLog(100)) {
                SMDLogger.debug("[SMDJNDIObjectRegistrator] Rebind object of "+applicationName+" to path "+path);
            }
            try {
                this.unbind(path);
                // The entry is dropped only if unbind succeeded; after a NamingException the path
                // stays recorded.
                this.mm_pathToApp.remove(path);
            }
            catch (NamingException ex) {
                SMDLogger.exception("[SMDJNDIObjectRegistrator]Cannot unbind the jndi object" +path+" of "+applicationName,ex);
            }
        }
    }

    public void processServerStarted() {
        if (!mm_initializationDone) {
            SMDLogger.warning("Cannot register SMD JNDI object because the JNDIObjectRegistrator is not correctly initialized.");
            return;
        }
        if (SMDLogger.canLog(100)) {
            SMDLogger.debug("[SMDJNDIObjectRegistrator] received server started event.");
        }
        // On start all tasks are bound at once, unless maintenance mode is on; the maintenance-off
        // event binds them later.
        if (!SMDManager.getInstance().isMaintenanceMode()) {
            this.registerJNDIObjects(null);
        }
        else {
            if (SMDLogger.canLog(100)) {
                SMDLogger.debug("[SMDJNDIObjectRegistrator] skip registration because maintenance mode enabled.");
            }            
        }
    }
    
    /**
     * This method return the webapp name associated to the jndi object name
     * @return String
     * @param objectname
     */
    public String getAppNameForObjectName(String objectname) {
        // Returns null when initialization failed, after destroy has set the map to null, or when
        // the path was never bound here.
        if (this.mm_pathToApp!=null && this.mm_initializationDone) {
            return (String)mm_pathToApp.get(objectname);
        }
        else {
            return null;
        }
    }
    
    /**
     * Bind the object implemented in the given task. 
     * @param task
     * @param filterpath , if not null,<code>ArrayList</code> contains the path names to be bind
     */
    private void bindTask(IGenericTask task, ArrayList filterpath) {
        try {
            // A task that does not implement the interface throws ClassCastException here, which
            // the outer catch logs.
            IJNDIObjectRegistration jndiInfo=(IJNDIObjectRegistration)task;
            Object obj=jndiInfo.getRemoteObject();
            String pathname=jndiInfo.getJNDIObjectName();
            
            if (pathname==null) {
                SMDLogger.error("[SMDJNDIObjectRegistrator] IJNDIObjectRegistration task "+task.getName()+" get a path null. Task skipped.");
                return;
            }
            if (obj==null) {
                SMDLogger.error("[SMDJNDIObjectRegistrator] IJNDIObjectRegistration task "+task.getName()+" get a object null. Task skipped.");
                return;
            }
            
            // With a filter, only listed paths are bound: for filter ["a"], a task with path "b"
            // is skipped with a debug message. The callers in this class always pass null.
            if (filterpath==null || filterpath.contains(pathname)) {
                
                try {
                    String appname=task.getWebApplicationName();
                    // The task is told of each failure through receiveBindActionEvent(false), so
                    // it learns about a missing name as well as a failed bind.
                    if (appname==null) {
                        SMDLogger.error("[SMDJNDIObjectRegistrator] IJNDIObjectRegistration task "+task.getName()+" get a web application name null. Task skipped.");
                        jndiInfo.receiveBindActionEvent(false);
                        return;
                    }
                    // Binding comes before the map update so the map never records a path that
                    // failed to bind; a repeated path overwrites its application name.
                    this.bind(pathname,obj);
                    this.mm_pathToApp.put(pathname,appname);
                    jndiInfo.receiveBindActionEvent(true);
                }
                catch (Exception ex) {
                    SMDLogger.exception("[SMDJNDIObjectRegistrator]Cannot bind the jndi object of "+task.getName(),ex);
                    jndiInfo.receiveBindActionEvent(false);
                }
                
                
            }
            else {
                if (SMDLogger.canLog(100)) {
                    SMDLogger.debug("[SMDJNDIObjectRegistrator] skip jndi binding because the path"+pathname+
                            " not match filter "+filterpath.toString()+".");
                }
            }
        }
        catch (Exception ex) {
            // Catches failures from the task's own getters and the cast, which happen before the
            // inner try.
            SMDLogger.exception("[SMDJNDIObjectRegistrator]Cannot bind the jndi object of "+task.getName()+" , "+task.getClass().getClassLoader().toString(),ex);
        }
    }
    /**
     * This method bind all IJNDIObjectRegistration objects.
     * @param filterpath , if not null,<code>ArrayList</code> contains the path names to be bind
     */
    private void registerJNDIObjects(ArrayList filterpath) {
        try {
            // A null or empty task array only produces a debug message.
            IGenericTask[] tasks=SMDTaskManager.getInstance().getTasks(IJNDIObjectRegistration.class);
            if (tasks!=null && tasks.length>0) {
                for (int i=0;i<tasks.length;i++) {
                    IGenericTask task=tasks[i];
                    if (SMDLogger.canLog(100)) {
                        SMDLogger.debug("[SMDJNDIObjectRegistrator] IJNDIObjectRegistration task "+task.getName()+" found.");
                    }
                    this.bindTask(task,filterpath);
                }
            }
            else if (SMDLogger.canLog(100)) {
                SMDLogger.debug("[SMDJNDIObjectRegistrator]No IJNDIObjectRegistration  tasks found.");
            }
        
        }
        catch (TaskException ex) {
            SMDLogger.exception("[SMDJNDIObjectRegistrator]Error to load the  IJNDIObjectRegistration tasks", ex);
        }         
     
   
    }
    
    /**
     * This method bind a object to the jndi for a given path
     * @param path
     * @param obj
     */
    private void bind(String path, Object obj) throws NamingException {
        Context ictxt = null;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());            
            // The path is then resolved relative to the ObjAutoRegistered subcontext, not the JNDI
            // root.
            ictxt = new InitialContext();
            ictxt=this.getSubContext(ictxt);
            Object oldObj=null;
            // This lookup only feeds the debug message; a NamingException just means nothing is
            // bound there yet.
            try {
                 oldObj=ictxt.lookup(path);
            }
            catch (NamingException ex) {
                
            }
            if (oldObj!=null) {
                if (SMDLogger.canLog(100)) {
                    SMDLogger.debug("[SMDJNDIObjectRegistrator]find an old object in path "+path+" "+oldObj.toString());
                }
            }
            // rebind replaces any existing binding, so binding the same path again, as after
            // maintenance mode is switched off, does not fail with NameAlreadyBoundException.
            ictxt.rebind(path, obj);
            if (SMDLogger.canLog(100)) {
                SMDLogger.debug("[SMDJNDIObjectRegistrator] object"+obj.toString()+" bind to "+path);
            }
        }
        finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }
    
    /**
     * Throws NamingException if the subcontext does not exist, for example when the constructor
     * could not create it.
     */
    Context getSubContext(Context ictxt) throws NamingException {
        return (Context)ictxt.lookup("/"+PREFIX_PATH+"/"+CONTEXT);
    }
    /**
     * This method unbind the object of the path
     * @param path
     */
    private void unbind(String path) throws NamingException {
        Context ictxt = null;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            ictxt = new InitialContext();
            ictxt=this.getSubContext(ictxt);
            // The bound object is told before it is unbound; if the lookup fails or the object is
            // not an ISMDJNDIObject, the error is logged at debug level and the unbind still
            // proceeds.
            ISMDJNDIObject oldObj=null;
            try { 
               oldObj=(ISMDJNDIObject)ictxt.lookup(path);
               // send unbind event to registrated object
               oldObj.receiveUnbindActionEvent();
               oldObj=null;
            }
            catch (Exception ex) {
                if (SMDLogger.canLog(100)) {
                    SMDLogger.debug("[SMDJNDIObjectRegistrator] cannot sent unbind event to jndi object "+path,ex);
                }
            }

            // A NamingException here propagates to the caller, which logs it for that path.
            ictxt.unbind(path);
            if (SMDLogger.canLog(100)) {
                SMDLogger.debug("[SMDJNDIObjectRegistrator] unbind "+path);
            }
        }
        finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }  
    
    
    
    /**
     * Unbinds everything without checking the initialization flag; after a failed initialization
     * the map is empty and nothing happens.
     */
    public void processMaintenanceModeEnabledEvent() {
        if (SMDLogger.canLog(100)) {
            SMDLogger.debug("[SMDJNDIObjectRegistrator] received maintenace mode ON event.");
        }
        this.unbindAllObjects(null);
    }   
    
    /**
     * A null filter unbinds every recorded path; the map is cleared afterwards in every case,
     * including paths skipped by the filter or whose unbind threw.
     */
    private void unbindAllObjects(ArrayList filter) {
        // unbind all 
        Enumeration enu=this.mm_pathToApp.keys();
        while (enu.hasMoreElements()) {
            String path=(String)enu.nextElement();
            
            if (SMDLogger.canLog(100)) {
                SMDLogger.debug("[SMDJNDIObjectRegistrator] try to remove object "+path);
            }            
            try {
                if (filter!=null && !filter.contains(path)) {
                    if (SMDLogger.canLog(100)) {
                        SMDLogger.debug("[SMDJNDIObjectRegistrator] skip jndi undind because the path"+path+
                                " not match filter "+filter.toString()+".");
                    }                    
                }
                else {
                    this.unbind(path);
                }
            }
            catch (NamingException ex) {
               SMDLogger.exception("[SMDJNDIObjectRegistrator] Cannot unbind object "+path,ex);
            }
        }
        this.mm_pathToApp.clear();
    }    
    

    /**
     * Binds every registration task again; rebind in bind accepts paths that may still be bound.
     */
    public void processMaintenanceModeDisabledEvent() {
        
        if (!mm_initializationDone) {
            SMDLogger.warning("Cannot register SMD JNDI object because the JNDIObjectRegistrator is not correctly initialized.");
            return;
        }
        if (SMDLogger.canLog(100)) {
            SMDLogger.debug("[SMDJNDIObjectRegistrator] received maintenace mode OFF event.");
        }
        this.registerJNDIObjects(null);
    }
}
