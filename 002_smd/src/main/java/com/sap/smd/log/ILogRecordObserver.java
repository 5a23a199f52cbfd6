/*
 * Callback that LogRecordCache.notifyObservers calls with each non-null record added.
 */
package com.sap.smd.log;

import com.sap.tc.logging.LogRecord;

public interface ILogRecordObserver {

	public void notify(LogRecord log);

}
