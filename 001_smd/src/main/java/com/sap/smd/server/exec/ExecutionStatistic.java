/*
 * Keeps running statistics for one executor id: a total call count, the creation and last-entry
 * times, and the 25 most recent StatEntry records in insertion order. addStatEntry numbers each
 * entry and stores it. getStatisticEntries copies the retained entries, getAvgExecutionDuration
 * averages them and toString(OutputStream) prints them under a header. The plain toString renders
 * that same report into memory and returns a short message if writing fails.
 */
package com.sap.smd.server.exec;

import com.sap.smd.log.SMDLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ExecutionStatistic {

    /**
     * Cap on retained entries: the map drops its oldest entry when a put brings it to 26.
     */
    protected static final int MAX_ENTRIES = 25;
    String mm_id;
    long m_globalDurationSum = 0;
    long m_execCount = 0;
    long m_creationTime = 0;
    long m_lastStatTime = 0;

    /**
     * Kept in insertion order because access order is false, and keyed by the entry object itself.
     * The wrapper synchronizes each single call, and addStatEntry additionally holds this object's
     * lock.
     */
    Map m_statHistory = Collections.synchronizedMap(
            new LinkedHashMap(MAX_ENTRIES + 1, .75F, false) {

                private static final long serialVersionUID = 7068517720502065184L;

                // This method is called just after a new entry has been added
                public boolean removeEldestEntry(Map.Entry eldest) {
                    return size() > MAX_ENTRIES;
                }
            });

    public ExecutionStatistic(String id) {
        mm_id = id;
        m_creationTime = System.currentTimeMillis();
        m_lastStatTime = m_creationTime;
    }

    public synchronized void addStatEntry(StatEntry entry) {
        m_execCount++;
        // Indexes start at 1 and are never reused, so the 30th entry gets 30 even though entries 1
        // to 5 have by then been evicted.
        entry.entryIdx = m_execCount;
        m_lastStatTime = System.currentTimeMillis();
        m_statHistory.put(entry, entry);
    }

    public String toString() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        try {
            toString(baos);
        } catch (IOException ioex) {
            SMDLogger.exception("[ExecutionStatistics] output statistics failed.", ioex);        	            
            return "[ExecutionStatistics] output statistics failed. See logs for details";
        }
        return baos.toString();
    }

    public void toString(OutputStream os) throws IOException {
        // The writer is flushed but not closed, so the caller's stream stays open.
        PrintWriter pw = new PrintWriter(os);
        StatEntry[] entries = null;
        entries = getStatisticEntries();
        DateFormat frt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);

        pw.println("\nStatistics for : " + mm_id + "\nTime frame:  " + frt.format(new Date(m_creationTime)) + " to " + frt.format(new Date(m_lastStatTime)));
        pw.println("\t| Total execution count  : " + getTotalExecutionCount());
        pw.println("\t| Last  average duration : " + getAvgExecutionDuration() + " ms");
        for (int i = 0; i < entries.length; i++) {
            StatEntry entry = entries[i];
            pw.println("\t" + entry.toString());
        }
        pw.flush();
    }

    public long getTotalExecutionCount() {
        return m_execCount;
    }

    public StatEntry[] getStatisticEntries() {
        StatEntry[] entries = new StatEntry[m_statHistory.size()];
        // toArray fills the presized array, or allocates a new one if the map grew after size()
        // was read.
        entries = (StatEntry[]) m_statHistory.values().toArray(entries);
        return entries;
    }

    public long getAvgExecutionDuration() {
        StatEntry[] entries = getStatisticEntries();
        long sum = 0;
        int nbEntries = 0;
        long avg;
        for (int i = 0; i < entries.length; i++) {
            StatEntry entry = entries[i];
            if (entry.duration != -1) {
                nbEntries++;
                sum += entry.duration;
            }

        }
        // Averages only retained entries that were stopped, that is whose duration is not -1,
        // using integer division. Durations 10, 15 and -1 give 25 / 2 = 12, and with no stopped
        // entry the result is 0.
        avg = ((nbEntries != 0) ? (sum / nbEntries) : 0);
        return avg;
    }

    public String getId() {
    	return mm_id;
    }
    
    public long getCreationTime() {
		return m_creationTime;
	}
    
    public long getLastStatTime() {
		return m_lastStatTime;
	}
}
