/*
 * Locks arbitrary key objects across threads. Each key, matched by equals and hashCode in a
 * Hashtable, gets one Mutex on first use. Callers acquire or attempt it before their work and
 * release it after.
 */
package com.sap.smd.api.util;

import EDU.oswego.cs.dl.util.concurrent.Mutex;

import java.util.Hashtable;

/**
 * We use it as singleton in the JVM
 */
public class ObjectSync {

    static ObjectSync mm_instance;
    Hashtable mm_allMutex = new Hashtable();

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    synchronized public static ObjectSync get() {
        if (mm_instance == null) {
            mm_instance = new ObjectSync();
        }
        return mm_instance;
    }

    public void acquire(Object o) throws InterruptedException {
        Mutex mutex = null;
        // Lookup and creation share the map's lock so two first callers for a key get the same
        // mutex; the wait itself runs outside that lock.
        synchronized (mm_allMutex){
            mutex = (Mutex) mm_allMutex.get(o);
            if (mutex == null) {
                mutex = new Mutex();
                mm_allMutex.put(o, mutex);
            }
        }
        mutex.acquire();
    }

    public boolean attempt(Object o, long msecs) throws InterruptedException {
        Mutex mutex = null;
        synchronized (mm_allMutex){
            mutex = (Mutex) mm_allMutex.get(o);
            if (mutex == null) {
                mutex = new Mutex();
                mm_allMutex.put(o, mutex);
            }
        }
        // Returns false when the mutex was not obtained within msecs milliseconds.
        return mutex.attempt(msecs);
    }

    public void release(Object o) {
        Mutex mutex = null;
        
        // The mutex stays registered on release, so every acquire for the same key uses the same
        // one.
        mutex = (Mutex) mm_allMutex.get(o);
        // A key that was never acquired or attempted has no mutex, so release does nothing.
        if (mutex != null){        
            mutex.release();
        }
    }

}
