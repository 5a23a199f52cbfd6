/*
 * Counts the executions of one executor and keeps the 25 most recent StatEntry objects in
 * insertion order. addStatEntry numbers each entry, raises the count, stamps the time and stores
 * the entry. toString and getAvgExecutionDuration read a snapshot of that history.
 */
package com.sap.smd.server.exec;

import com.sap.smd.log.SMDLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Execution statistics of one executor: number of executions, time frame and a bounded history of entries.
 */
public class ExecutionStatistic implements Serializable {
    private static final long serialVersionUID = 493168606598421593L;

    protected static final int MAX_ENTRIES = 25;

    public ExecutionStatistic(String id) {
        mm_id = id;
        m_creationTime = System.currentTimeMillis();
        // With no entries yet, the time frame starts and ends at creation.
        m_lastStatTime = m_creationTime;
    }

    String mm_id;

    /**
     * Number of executions
     */
    long m_execCount = 0;

    long m_creationTime = 0;

    long m_lastStatTime = 0;

    /**
     * maintain the history of the execution
     */
    Map m_statHistory = Collections.synchronizedMap(new LinkedHashMap(MAX_ENTRIES + 1, .75F, false) {
        private static final long serialVersionUID = 7068517720502065184L;

        // The map keeps insertion order because access order is false. Once a put makes its size
        // 26, the oldest entry is dropped, so at most 25 remain.
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAX_ENTRIES;
        }
    });

    /**
     * Add a new execution statistic entry
     */
    public synchronized void addStatEntry(StatEntry entry) {
        // Numbering starts at 1, and the count keeps growing after old entries are evicted. After
        // 30 additions the count is 30, while the history holds entries 6 to 30.
        m_execCount++;
        entry.entryIdx = m_execCount;

        m_lastStatTime = System.currentTimeMillis();
        m_statHistory.put(entry, entry);

    }

    /**
     * Offer a synthetic view of the statistics.
     * 
     * @return the statistics as text
     */
    public String toString() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        try {
            toString(baos);
        } catch (IOException e) {
            SMDLogger.exception("[ExecutionStatistics] output statistics failed.", e);
            return "[ExecutionStatistics] output statistics failed. See logs for details";
        }
        return baos.toString();

    }

    /**
     * Offer a synthetic view of the statistics.
     * 
     * @param os
     * @throws IOException
     */
    public void toString(OutputStream os) throws IOException {
        PrintWriter pw;
        pw = new PrintWriter(os);

        StatEntry[] entries = null;
        entries = getStatisticEntries();

        // Uses the Locale.US medium date-time format, whatever the server's locale.
        DateFormat frt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);
        pw.println("\nStatistics for : " + mm_id + "\nTime frame:  " + frt.format(new Date(m_creationTime)) + " to "
            + frt.format(new Date(m_lastStatTime)));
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
        // Presized snapshot of the history, oldest entry first.
        StatEntry[] entries = new StatEntry[m_statHistory.size()];
        entries = (StatEntry[])m_statHistory.values().toArray(entries);
        return entries;
    }

    /**
     * Averages only the retained entries, skipping a duration of -1, which marks a failure.
     * Durations 100, -1 and 301 give 401 / 2 = 200 after truncation. With no valid entries the
     * result is 0.
     */
    public long getAvgExecutionDuration() {
        StatEntry[] entries = getStatisticEntries();
        long sum = 0;
        int nbEntries = 0;

        for (int i = 0; i < entries.length; i++) {
            StatEntry entry = entries[i];
            if (entry.duration != -1) { // do not count failure
                nbEntries++;
                sum += entry.duration;
            }
        }

        long avg = (nbEntries != 0) ? sum / nbEntries : 0;

        return avg;

    }

    public String getId() {
        return mm_id;
    }

    public long getCreationTime() {
        return m_creationTime;
    }

    /**
     * @return Returns the lastStatTime.
     */
    public long getLastStatTime() {
        return m_lastStatTime;
    }
}
