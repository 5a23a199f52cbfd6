/*
 * Holds one shared cache, made by get with room for 50 records, that stores incoming log records
 * and forwards each to registered observers. listRecords copies what is held; takeRecords copies
 * and empties it, freeing room for more.
 */
package com.sap.smd.log;

import com.sap.smd.agent.SMDAgent;
import com.sap.tc.logging.LogRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * 
 * This class is thread safe.   
 *
 */
public class LogRecordCache {

	/**
	 * Vector keeps registration order and allows duplicates, so an observer added twice is
	 * notified twice and remove drops one occurrence.
	 */
	Vector mm_observers = new Vector();
	private List mm_lrCache;
	private int mm_maxCapacity;
	private boolean mm_cacheEnabled = true;
	private static LogRecordCache mm_instance;	//It should be instantiated with the number of entries in this class( mm_maxCapacity = 50).
	
	LogRecordCache(int maxCapacity){
		mm_lrCache = Collections.synchronizedList(new ArrayList(maxCapacity));
		mm_maxCapacity = maxCapacity;
	}
	
	public synchronized static LogRecordCache get(){
		if(mm_instance == null){
			mm_instance = new LogRecordCache(50);
		}
		return mm_instance;
	}

	/**
	 * Stops storing new records only; records already held stay and notification continues.
	 */
	public void disableCache() {
		mm_cacheEnabled = false;
	}
	
	boolean cacheEnabled(){
		return mm_cacheEnabled;
	}

        /**
         * Null records are dropped without notifying anyone; once 50 are held, newer records are
         * not stored and nothing is evicted, but observers still receive them.
         */
        protected synchronized void addlogRecord(LogRecord logRecord) {
		if(logRecord == null) {
		    return;
		}
		
		if(cacheEnabled() && mm_lrCache.size() < mm_maxCapacity){
		   mm_lrCache.add(logRecord);
		}
		
		notifyObservers(logRecord);
	    }
		
	    /**
	     * With 50 stored, this returns all 50 and leaves the list empty, so the next 50 additions
	     * are kept again.
	     */
	    public synchronized LogRecord[] takeRecords() {
		LogRecord[] events = listRecords();
		mm_lrCache.clear();
		return events;
	    }
	    
	    public synchronized LogRecord[] listRecords() {
		final LogRecord[] events = new LogRecord[mm_lrCache.size()];
		mm_lrCache.toArray(events);

		return events;
	    }
			
	    public synchronized void addObserver(ILogRecordObserver obs) {
	        mm_observers.add(obs);
	    }

	    public synchronized void removeObserver(ILogRecordObserver obs) {
	        mm_observers.remove(obs);
	    }
	    
	    /**
	     * Runs under the cache lock, so a slow observer delays other adders; one observer's
	     * failure is logged and the rest are still notified, while OutOfMemoryError goes to
	     * SMDAgent.handleOOM.
	     */
	    synchronized void notifyObservers(LogRecord event) {
	    	Enumeration enu = mm_observers.elements();
	    	while (enu.hasMoreElements()) {
	            ILogRecordObserver element = (ILogRecordObserver) enu.nextElement();
	            if (element != null) {
	                try {
	                    element.notify(event);
	                } 
	                catch (OutOfMemoryError er) {
	                	SMDAgent.handleOOM(er);
	                }
	                catch (Throwable e) {
	                    SMDSystemLogger.exceptionT("[LogRecordCache.notifyObservers] Notification failed.", 
	                    		e, SMDSystemLogger.LOCATION_FILELOG, 500);
	                }
	            }
	        }
	    }
}
