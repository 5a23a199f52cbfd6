package com.sap.smd.server.exec.strategy;

import com.sap.smd.server.exec.IScheduleStrategy;

import java.util.Calendar;
import java.util.Date;

/**
 * A scheduling strategy for constant interval based scheduling
 * Supports scheduling at times which constitutes an interval
 * starting from the current date. The interval is expressed as
 * hh:mm:ss representing hours, minutes, seconds
 * 
 *
 */
public class TimeIntervalStrategy implements IScheduleStrategy {

    /** The number of hours for scheduling */
    private int mm_hours=0;
    
    /** The number of minutes for scheduling */
    private int mm_minutes=0;
    
    /** The number of seconds for scheduling */
    private int mm_seconds=0;
    
    /** The calendar object to set the time according to interval */
    private final Calendar mm_calendar = Calendar.getInstance();
    
    /** 
     * Flag to indicate the very first execution, after which the times become
     * relative to the last one
     */
    private boolean mm_firstTime;
    
    /**
     * Creates a scheduling strategy with time interval specified.
     * First execution time is on current date,
     * next is delayed of the hhmmss time interval.
     * @param hh an int value which designates hour time unit,
     * @param mm an int value which designates minute,
     * @param ss an int value which designates second unit.  
     */
    public TimeIntervalStrategy(int hh, int mm, int ss ) {
        super();
        this.mm_hours = hh;
        this.mm_minutes = mm;
        this.mm_seconds = ss;
        this.mm_firstTime = true;
    }
    
    /**
     * Returns the next execution time of this strategy: the current time on the
     * first call, afterwards the previous execution time plus the interval.
     */
    public Date getNextExecution() {
        // The first call returns the current time. Later calls add the interval to the previous
        // result, not to now, so times follow a fixed grid even if calls come late. Example:
        // 1,30,0 gives now, now+1:30, now+3:00.
        if (mm_firstTime) {
            Date now = new Date();
            mm_calendar.setTime(now);
            mm_firstTime = false;
        } else {
            // set hh mm ss
            mm_calendar.add(Calendar.HOUR, mm_hours);
            mm_calendar.add(Calendar.MINUTE, mm_minutes);
            mm_calendar.add(Calendar.SECOND, mm_seconds);
            mm_calendar.add(Calendar.MILLISECOND,0);            
        }
        // getTime returns a new Date, so callers may keep it without seeing later changes to the
        // calendar.
        return mm_calendar.getTime();
    }
    
}
