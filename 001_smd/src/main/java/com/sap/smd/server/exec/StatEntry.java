/*
 * Records one timed execution in public fields. start and stop stamp wall-clock times and compute
 * the duration, and toString formats the entry as one fixed-width report line.
 */
package com.sap.smd.server.exec;

public class StatEntry {
    private static final String SPACE_6 = "      ";
    private static final String SPACE_5 = "     ";
    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    /**
     * -1 marks an unset value; ExecutionStatistic leaves entries whose duration is -1 out of its
     * average.
     */
    public long startTime = -1;
    public long endTime = -1;
    public long duration = -1;
    public boolean hasTimedOut = false;
    public boolean hasError = false;
    public Throwable exception = null;
    public boolean runCompleted = false;
    public long entryIdx = 0;

    public String toString() {
    	StringBuffer strbuf = new StringBuffer(1024);
    	strbuf.append("| "+entryIdx+".\tElapsed: ");
        // Durations below 1, which covers 0 and also -1 when stop was never called, print as "<1".
        if (duration < 1)
            strbuf.append(addCol("<1", SPACE_6, RIGHT) + " ms ");
        else
            strbuf.append(addCol("" + duration, SPACE_6, RIGHT) + " ms ");
        strbuf.append("\tTimeOut: " + addCol("" + hasTimedOut, SPACE_5, LEFT));
        strbuf.append("\tErr: " + hasError);
        if (exception != null)
            strbuf.append("\texception : " + ((exception.getCause() != null) ? (exception.getCause().toString()) : (exception.toString())));
        return strbuf.toString();
    }

    /**
     * Fits value to the filler's width. Right-aligned "42" in six becomes four spaces then 42,
     * left-aligned "true" in five gains one trailing space, and a too-long "1234567" becomes
     * "123...". A null filler yields "".
     */
    String addCol(String value, String filler, int align) {
        String result = "";
        if (filler != null) {
            if (filler.length() < value.length()) {
                result = value.substring(0, filler.length() - 3) + "...";
            } else {
                if (align == RIGHT) {
                    String intermediate = filler + value;
                    result = intermediate.substring(value.length());
                } else {
                    String intermediate = value + filler;
                    result = intermediate.substring(0, filler.length());
                }
            }
        }
        return result;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        endTime = System.currentTimeMillis();
        duration = endTime - startTime;
        runCompleted = true;
    }

}
