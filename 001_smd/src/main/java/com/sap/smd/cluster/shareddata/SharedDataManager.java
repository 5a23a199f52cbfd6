package com.sap.smd.cluster.shareddata;

import com.sap.smd.cluster.locking.LockingManager;
import com.sap.smd.cluster.locking.exception.LockingException;
import com.sap.smd.cluster.locking.exception.UnlockingException;
import com.sap.smd.cluster.locking.type.LockingMode;
import com.sap.smd.cluster.shareddata.exception.SharedDataException;
import com.sap.smd.log.SMDLogger;

import java.io.Serializable;
import java.rmi.Remote;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * This class is able to provide shared data access in the cluster.
 * A class can store data with a put method and can retrieve it with the
 * get method. All data is identified by two string parameters. The first one
 * is defining a subdomain for the second one. Every put and get call is
 * protected through the locking manager to avoid race conditions. 
 * <br/>
 * IMPORTANT: The stored objects have to be serializable classes.
 * It is important to note that data
 * will be replicated to all server nodes in the cluster after a put
 * and to the local server node after a get, so the objects should not
 * contain very much data.
 *
 */
public final class SharedDataManager 
{
    private static final String SHARED_DATA_CONTEXT = "shareddata";
    
    private static Context s_smdContext;

    /**
     * Runs once at class load. Any failure is rethrown unchecked, so class initialization fails
     * and every later use of this class throws as well.
     */
    static /* TODO can init SMDContext already be in tx? */
    {
        Hashtable contextSettings = new Hashtable();
        try {

            // This environment property is handed to the initial context that all shared entries
            // are bound under.
            contextSettings.put("Replicate", "true");
            Context initialContext = new InitialContext(contextSettings);
            // Builds the path smdserverctx/shareddata, reusing parts that already exist; every
            // entry lives below s_smdContext.
            Context smdServerContext = getOrCreateSubContext(initialContext,
                "smdserverctx");
            s_smdContext = getOrCreateSubContext(smdServerContext,
                    SHARED_DATA_CONTEXT);
        } catch (NamingException e) {
            SMDLogger.exception("An error occured while trying to "
                + "create the context of the Shared Data Manager object!", e);
            throw new RuntimeException("An error occured while trying to "
                + "create the context of the Shared Data Manager object!", e);
        } catch (Throwable e) { // NOSONAR
            SMDLogger.exception("An error occured while trying to "
                + "create the context of the Shared Data Manager object!", e);
            throw new RuntimeException("An error occured while trying to "
                + "create the context of the Shared Data Manager object!", e);            
        }
    }
    
    private static final String SHARED_DATA_LOCK_NAME = "SharedData";
    
    /**
     * Timeout passed to every lock call here. A LockingException from the lock call is rethrown as
     * SharedDataException.
     */
    private static final int SHARED_DATA_LOCK_TIMEOUT = 3000; // TODO maybe we should keep it always the same/symbolic

    
    /**
     * Write data to the shared memory.
     * @param subDomain name
     * @param name that identifies the shared data object
     * @param sharedData object
     * @exception SharedDataException
     */
    public static final synchronized void put(String subDomain, String name,
        Serializable sharedData) throws SharedDataException 
    {
        // Goes through bind, which rebinds, so an existing value under the same name is replaced.
        bind(subDomain, name, sharedData);
    }

    /**
     * Write data to the shared memory.
     * @param subDomain name 
     * @param name that identifies the shared data object
     * @param sharedData remote object
     * @exception SharedDataException
     */
    public static final synchronized void put(String subDomain, String name,
        Remote sharedData) throws SharedDataException 
    {
        bind(subDomain, name, sharedData);
    }

    /**
     * Read data from the shared memory.
     * @param subDomain name
     * @param name that identifies the shared data object
     * @return read data of type object 
     * @exception SharedDataException
     */
    public static final synchronized Object get(String subDomain, String name)
        throws SharedDataException {

        // Lock key for one entry. Pairs that join to the same text, such as "a-b"/"c" and
        // "a"/"b-c", share one lock.
        String lockParameter = subDomain + "-" + name;
        Serializable data = null;
        try {
            // The cluster lock guards the entry across nodes; the synchronized modifier only
            // serializes callers within this JVM.
            LockingManager.lock(SHARED_DATA_LOCK_NAME, lockParameter, 
                LockingMode.EXCLUSIVE_NON_CUMULATIVE, 
                SHARED_DATA_LOCK_TIMEOUT);
            // Even a read creates the subdomain context when it is missing.
            Context foo = getOrCreateSubContext(s_smdContext, subDomain);
            data = (Serializable) foo.lookup(name);
        } catch (LockingException e) {
            throw new SharedDataException(e.getMessage(), e);
        } catch (NameNotFoundException e) {
            // in this case the data is null.
        } catch (NamingException e) {
            throw new SharedDataException(e.getMessage(), e);
        } finally {
            try {
                LockingManager.unlock(SHARED_DATA_LOCK_NAME, lockParameter,
                    LockingMode.EXCLUSIVE_NON_CUMULATIVE);

            } catch (UnlockingException e) {
                throw new SharedDataException(e.getMessage(), e);
            }
        }

        return data;
    }

    /**
     * Remove data from the shared memory.
     * @param subDomain name
     * @param name that identifies the shared data object
     * @exception SharedDataException
     */
    public static final synchronized void remove(String subDomain, String name)
        throws SharedDataException {

        String lockParameter = subDomain + "-" + name;
        try {
            LockingManager.lock(SHARED_DATA_LOCK_NAME, lockParameter, 
                LockingMode.EXCLUSIVE_NON_CUMULATIVE, 
                SHARED_DATA_LOCK_TIMEOUT);
            Context foo = getOrCreateSubContext(s_smdContext, subDomain);
            // JNDI unbind is idempotent, so removing a name that is not bound succeeds.
            foo.unbind(name);
        } catch (LockingException e) {
            throw new SharedDataException(e.getMessage(), e);
        } catch (NamingException e) {
            throw new SharedDataException(e.getMessage(), e);
        } finally {
            try {
                LockingManager.unlock(SHARED_DATA_LOCK_NAME, lockParameter, 
                    LockingMode.EXCLUSIVE_NON_CUMULATIVE);
            } catch (UnlockingException e) {
                throw new SharedDataException(e.getMessage(), e);
            }
        }
    }

    /**
     * Get the sub Context or create it if it does not yet exist.
     * @param context The parent context.
     * @param name The name of the subcontext which is to create or to be 
     * retrieved.
     * @return The subcontext.
     * @throws javax.naming.NamingException
     */
    private static final Context getOrCreateSubContext(Context context,
        String name) throws NamingException {

        Context resultContext = null;
        try {
            // Only NameNotFoundException leads to creation; other naming errors go to the caller.
            resultContext = (Context) context.lookup(name);
        } catch (NameNotFoundException e) {
            resultContext = context.createSubcontext(name);
        }
        return resultContext;
    }
    
    /**
     * Shared by both put overloads. The caller already holds the class monitor, and re-entering it
     * is allowed.
     */
    private static final synchronized void bind(String subDomain, String name,
        Object sharedData) throws SharedDataException 
    {
        String lockParameter = subDomain + "-" + name;
        try {
            LockingManager.lock(SHARED_DATA_LOCK_NAME, lockParameter, 
                LockingMode.EXCLUSIVE_NON_CUMULATIVE, 
                SHARED_DATA_LOCK_TIMEOUT);
            Context foo = getOrCreateSubContext(s_smdContext, subDomain);
            foo.rebind(name, sharedData);
        } catch (LockingException e) {
            throw new SharedDataException(e.getMessage(), e);
        } catch (NamingException e) {
            throw new SharedDataException(e.getMessage(), e);
        } finally {
            try {
                LockingManager.unlock(SHARED_DATA_LOCK_NAME, lockParameter, 
                    LockingMode.EXCLUSIVE_NON_CUMULATIVE);
            } catch (UnlockingException e) {
                throw new SharedDataException(e.getMessage(), e);
            }
        }        
    }
}
