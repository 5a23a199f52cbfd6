/*
 * Dumps the SMD server's registered listeners and cached tasks to the shell. Four listener tables
 * are fetched in turn (J2EE application event, maintenance mode, notification and agent
 * listeners), and each entry prints as "key -> value". The last section walks the task manager's
 * cache, keyed by task class, and prints every task with its properties and dependencies.
 * Arguments are ignored. One try block covers all sections, so the first exception stops the
 * output at that point and prints its message, and the stream is flushed in finally.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.SMDEventsManager;
import com.sap.smd.SMDManager;
import com.sap.smd.api.tasks.IGenericTask;
import com.sap.smd.api.tasks.SMDTaskManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * List smd server listeners
 */
public class ListListeners extends GenericShellCommand {
    /**
     * Name returned by getName; the two-argument constructor replaces it.
     */
    private String mm_commandName = "smdlisteners";

    public ListListeners(SMDShellManager shellManager, String commandName) {
        super(shellManager);
        mm_commandName = commandName;
    }


    public ListListeners(SMDShellManager shellManager) {
        super(shellManager);
    }

    public void exec(Environment environment, InputStream inputStream, OutputStream os, String[] strings) {
        PrintStream buffer = new PrintStream(os);
        try {
            buffer.println();
            buffer.println("J2EE applications events listeners");
            buffer.println("----------------------------------");
            buffer.println();
            // Keys are cast to String. Hashtable enumeration has no defined order, so entries can
            // appear in a different order from run to run.
            Hashtable lists = SMDEventsManager.getInstance().getListeners();
            Enumeration keys = lists.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                buffer.println(key + " -> " + lists.get(key));
            }

            // maintenance mode listeners
            buffer.println();
            buffer.println("Maintenance mode listeners");
            buffer.println("----------------------------------");
            buffer.println();
            lists = null;
            lists = SMDEventsManager.getInstance().getMaintenanceModeListeners();
            keys = lists.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                buffer.println(key + " -> " + lists.get(key));
            }

            // smd's notification listeners
            buffer.println();
            buffer.println("Notification listeners");
            buffer.println("----------------------------------");
            buffer.println();
            lists = null;
            lists = SMDManager.getInstance().getSmdNotificator().getListeners();
            keys = lists.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                buffer.println(key + " -> " + lists.get(key));
            }

            // smd's agents listeners
            buffer.println();
            buffer.println("Agent listeners");
            buffer.println("----------------------------------");
            buffer.println();
            lists = null;
            lists = SMDEventsManager.getInstance().getAgentsListeners();
            keys = lists.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                buffer.println(key + " -> " + lists.get(key));
            }


            // Task manager
            buffer.println();
            buffer.println("Tasks Loaded");
            buffer.println("----------------------------------");
            buffer.println();
            lists = null;
            // The task cache differs from the listener tables: keys are Class objects and each
            // value is an IGenericTask array. The key therefore prints as a class name, and the
            // array is expanded task by task.
            lists = SMDTaskManager.getInstance().getTasksLoadedInCache();
            keys = lists.keys();
            while (keys.hasMoreElements()) {
                Class key = (Class) keys.nextElement();
                buffer.println("  [+] Task loaded of type " + key.getName());
                buffer.println("  ------------------------------");
                IGenericTask[] tasks = (IGenericTask[]) lists.get(key);

                // A null or empty array prints "empty." under the class heading instead of task
                // details.
                if (tasks == null || tasks.length == 0) {
                    buffer.println("empty.");
                } else {
                    for (int i = 0; i < tasks.length; i++) {
                        IGenericTask task = tasks[i];
                        buffer.println();
                        buffer.println(task.getName());
                        buffer.println(task.getClass().getName());
                        buffer.println("Description: " + task.getDescription());
                        buffer.println("App Name: " + task.getWebApplicationName());
                        buffer.println("Task props: " + task.getTaskProperties().toString());


                        // Every dependency name is followed by a comma, the last one too. Two
                        // dependencies a and b print as "deps: a,b,", and no dependencies print
                        // "deps: " alone.
                        IGenericTask[] deps = task.getTheDependencies();
                        buffer.print("deps: ");
                        for (int j = 0; j < deps.length; j++) {
                            IGenericTask task2 = deps[j];
                            buffer.print(task2.getName() + ",");
                        }
                        buffer.println();

                    }
                }
            }


        } catch (Exception e) {
            // Only the exception's toString is shown, and the sections printed before it stay in
            // the output.
            buffer.println("Exception occured : " + e.toString());
        } finally {
            buffer.flush();
        }
    }

    public String getHelpMessage() {
        return "List all smd listeners.";
    }

    public String getName() {
        return mm_commandName;
    }

}
