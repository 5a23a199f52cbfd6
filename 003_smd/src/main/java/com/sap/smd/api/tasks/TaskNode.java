package com.sap.smd.api.tasks;

import java.util.List;
import java.util.Vector;

/**
 * A task in the tree SMDTaskManager.constructTree builds: the node's list holds the nodes of the
 * tasks that depend on it.
 */
public class TaskNode {

    private IGenericTask mm_task = null;

    /** the nodes of the tasks depending on this one */
    private Vector mm_list = new Vector();

    public TaskNode(IGenericTask task) {
        mm_task = task;
    }

    public IGenericTask getTask() {
        return mm_task;
    }

    /**
     * @return the nodes depending on this task; the tree builder adds to it.
     */
    public List getList() {
        return mm_list;
    }

    /**
     * The tree builder keeps as roots the nodes for which this is false, so it tells whether the
     * task hangs under another one, that is whether it has a dependency.
     * @return true when the task depends on another task
     */
    public boolean hasChildren() {
        return mm_task.getTheDependencies().length > 0;
    }
}
