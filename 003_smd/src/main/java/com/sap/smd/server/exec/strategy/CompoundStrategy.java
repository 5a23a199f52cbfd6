package com.sap.smd.server.exec.strategy;

import com.sap.smd.server.exec.IScheduleStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A strategy composed of other strategies.
 * It initialize all strategies at construction and returns the one computed nearest to the current date at the given loop,
 *
 */

public class CompoundStrategy implements IScheduleStrategy {
    /**
     * List of scheduling strategies sorted by each following execution time
     */
    private List mm_sortedStrategies = new ArrayList();

    /**
     * List of execution time(next one) of each experts,
     * Only time information is useful for this object, thus it is stored independently from mm_sortedStrategies list.
     * This time list is always sorted as experts is also sorted.
     */
    private List mm_sortedTimes = new ArrayList();

    /**
     * Constructs a CompoundStrategy with an array of strategies specified.
     * At the same time, of course each strategy is executed once independently.
     * This means first time value of each strategy has already been computed.
     * @param scheduleIterators strategy array
     */
    public CompoundStrategy(IScheduleStrategy[] scheduleIterators) {
        // For each strategy, initializes first times and sorts it int relation to
        // the date list existing now.
        for (int i = 0; i < scheduleIterators.length; i++) {
            // Each strategy's getNextExecution is called once here. Strategies that return null
            // never enter the lists.
            insert(scheduleIterators[i]);
        }
    }

    /**
     * Add a strategy into the existing strategy list.
     * The list is still sorted by time after inserting the new strategy.
     * A strategy without a next execution time is dropped.
     * @param strategy strategy to add
     */
    private void insert(IScheduleStrategy strategy) {
        // compute the next execution time of the strategy
        Date time = strategy.getNextExecution();
        // A null time means the strategy has no further executions, and it is dropped for good.
        if (time == null) {
            return;
        }
        // Dates are Comparable. For a time equal to an existing one, any matching index may be
        // returned.
        int index = Collections.binarySearch(mm_sortedTimes, time);
        if (index < 0) {
            // Insertion point. Example: with times [10:00, 10:20], searching 10:10 gives -2, so
            // the new entry goes at index 1.
            index = -index - 1; // insertion point
        }
        // Both lists are inserted at the same index, keeping them parallel: entry i of each
        // belongs to the same strategy.
        mm_sortedTimes.add(index, time);
        mm_sortedStrategies.add(index, strategy);
    }

    /**
     * This method has two role :
     *  (1) search the nearest execution time value in the set of each strategy's next execution 
     *       that is equals or after than the last returned value,
     *  (2) call again the method of strategy that owns this nearest time so that it is updated
     *
     * @return null when no strategy has a further execution time,
     *         i.e. infinity.
     */
    public synchronized Date getNextExecution() {

        // All strategies whose next time equals the earliest one are advanced together, so a
        // shared time is returned once. Example: A and B at 22:00 and C at 22:10 returns 22:00,
        // advances A and B, and leaves C.
        Date next = null;
        while (!mm_sortedTimes.isEmpty()) {
            Date time = ((Date) mm_sortedTimes.get(0));
            if (next == null) {
                //first time
                next = time;
            } else {
                if (next.equals(time)) {
                    next = time;
                } else {
                    //for example,
                    //if nextDate = 22:00 && newDate = 22:10, we would stay on 22:00
                    break;
                }
            }
            //remove min and insert a new elem.
            // It is removed because it should be updated by an insert() that may change the sorting order.
            next = (Date) mm_sortedTimes.remove(0);
            IScheduleStrategy expert = (IScheduleStrategy) mm_sortedStrategies.remove(0);
            // Re-inserting calls getNextExecution again, which advances the strategy and may drop
            // it.
            insert(expert);
        }
        // Null when no strategy remains.
        return next; //when multiple scheduler shares same time, will return first Date.
    }
}
