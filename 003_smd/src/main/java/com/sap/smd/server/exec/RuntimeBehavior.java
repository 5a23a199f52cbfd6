package com.sap.smd.server.exec;

public class RuntimeBehavior implements IRuntimeBehavior {
    private int mm_repeatCount = -1;

    private long mm_duration = 0;
    
    private long mm_interval;

    /**
     * Default of 30000, which ScheduleTaskTrigger passes to execute and to scheduleExecution.
     */
    private long mm_timeOut = 30000;

    public long getTimeOut() {
        return mm_timeOut;
    }

    public void setTimeOut(long timeOut) {
        this.mm_timeOut = timeOut;
    }

    private boolean mm_runForever = false;

    /**
     * The literals select the (int, long) constructor, so this means repeat count 0 and interval
     * 0: run once. The instance is shared and mutable, so calling setTimeOut or runForever on it
     * changes every task using it.
     */
    public static RuntimeBehavior RUNONCE = new RuntimeBehavior(0,0);

    /**
     * 
     * @param interval
     *            time between executions
     * @param duration
     *            time after which the task is cancelled
     */
    public RuntimeBehavior(long interval,long duration) {
        this.mm_duration = duration;
        // -1 marks a task limited by its duration, which the trigger cancels after duration plus
        // half an interval.
        this.mm_repeatCount = -1;
        this.mm_interval = interval;
    }

    /**
     * 
     * @param repeatCount
     *            set positive or 0. <br>
     *            0 executes the job once
     * @param interval
     *            time between executions
     */
    public RuntimeBehavior(int repeatCount, long interval) {
        this.mm_duration = 0;
        this.mm_repeatCount = repeatCount;
        this.mm_interval = interval;
    }

    public int getRepeatCount() {
        return mm_repeatCount;
    }

    public long getDuration() {
        return mm_duration;
    }

	public long getInterval() {
		return this.mm_interval;
	}

    public boolean runForever() {
        return mm_runForever;
    }

    public void runForever(boolean rfever) {
        this.mm_runForever = rfever;
    }

}
