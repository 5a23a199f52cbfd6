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

/**
 * This class list all SMD listeners.
 */
public class ListListeners extends GenericShellCommand
{
	/**
	 * This default name applies only through the one-argument constructor; the other constructor
	 * lets the command be registered under another name.
	 */
	private String mm_commandName =  "smdlisteners";

	public ListListeners(SMDShellManager shellManager, String commandName)
	{
		super(shellManager);
		mm_commandName = commandName;
	}

    /**
     * The constructor of this class.
     **/
    public ListListeners(SMDShellManager shellManager)
    {
        super(shellManager);
    }

    /**
     * Returns the help message of this shell command.
     * @return The help message for this shell command
     */
    public String getHelpMessage()
    {
        return "List all smd listeners.";
    }

	/**
	 * Returns the name of this shell command which will be used as a key in the
	 * shell menu.
	 * @return The name of this shell command
	 */
	public String getName()
	{
		return mm_commandName;
	}
	/**
     * Method executed when the command is called through the shell application.
	 *
	 * @param    environment    an Environment
	 * @param    inputStream    an InputStream The input stream of the command
	 * @param    outputStream    an OutputStream The output stream of the command
	 * @param    args    a String[] Command arguments
	 */
	public void exec(Environment environment,
					 InputStream inputStream,
					 OutputStream outputStream,
					 String[] args)
	{
	    PrintStream buffer;
		buffer = new PrintStream(outputStream);

		
		try
		{
			// Print Listeners list
			buffer.println();
			buffer.println("J2EE applications events listeners");
			buffer.println("----------------------------------");
			buffer.println();

			// application events listeners
			Hashtable lists =  SMDEventsManager.getInstance().getListeners();
			// Hashtable enumeration order is not defined, so entries within a section have no
			// stable order. Keys are cast to String, and a key of another type ends the whole
			// listing through the catch below.
			for (Enumeration keys=lists.keys();keys.hasMoreElements();)
			{
				final String key = (String)keys.nextElement();
				buffer.println(key + " -> " + lists.get(key));
			}
			buffer.println();
			buffer.println("Maintenance mode listeners");
			buffer.println("----------------------------------");
			buffer.println();

			// application maintenance interface listeners
			lists =  null;
			lists =  SMDEventsManager.getInstance().getMaintenanceModeListeners();
			for (Enumeration keys=lists.keys();keys.hasMoreElements();)
			{
				final String key = (String)keys.nextElement();
				buffer.println(key + " -> " + lists.get(key));
			}

			buffer.println();
			buffer.println("Notification listeners");
			buffer.println("----------------------------------");
			buffer.println();

			// notification listeners
			lists =  null;
			lists =  SMDManager.getInstance().getSmdNotificator().
										getListeners();
			for (Enumeration keys=lists.keys();keys.hasMoreElements();)
			{
				final String key = (String)keys.nextElement();
				buffer.println(key + " -> " + lists.get(key));
			}
			

			buffer.println();
			buffer.println("Agent listeners");
			buffer.println("----------------------------------");
			buffer.println();

			//agents listeners
			lists =  null;
			lists =  SMDEventsManager.getInstance().getAgentsListeners();
			for (Enumeration keys=lists.keys();keys.hasMoreElements();)
			{
				final String key = (String)keys.nextElement();
				buffer.println(key + " -> " + lists.get(key));
			}

			buffer.println();
			buffer.println("Tasks Loaded");
			buffer.println("----------------------------------");
			buffer.println();
			//Tasks loaded in the task manager cache, by task type
			lists =  null;
			// The task cache maps a task Class to an IGenericTask array. A null or empty array
			// prints "empty." and moves on to the next type.
			lists =  SMDTaskManager.getInstance().getTasksLoadedInCache();
			for (Enumeration keys=lists.keys();keys.hasMoreElements();)
			{
				Class key = (Class)keys.nextElement();
				buffer.println("  [+] Task loaded of type " + key.getName());
				buffer.println("  ------------------------------");
				IGenericTask[] tasks = (IGenericTask[])lists.get(key);
				if (tasks == null || tasks.length == 0) {
					buffer.println("empty.");
					continue;
				}
				for (int i=0;i<tasks.length; i++) 
				{
					IGenericTask task = tasks[i];
					buffer.println();
					buffer.println(task.getName());
					buffer.println(task.getClass().getName());
					buffer.println("Description: " + task.getDescription());
					buffer.println("App Name: " + task.getWebApplicationName());
					buffer.println("Task props: " + task.getTaskProperties().toString());
					IGenericTask[] deps = task.getTheDependencies(); 
					buffer.print("deps: ");
					// Every dependency name is followed by a comma, including the last one, e.g.
					// "deps: a,b,".
					for (int j=0;j<deps.length; j++) 
					{
						IGenericTask task2 = deps[j];
						buffer.print(task2.getName() + ",");
					}
					buffer.println();
				}
			}
		}
		catch(Exception e)
		{
			// Any exception ends the listing after the sections already printed, and it is not
			// written to the SMD log. The finally block flushes on both the normal and the error
			// path.
			buffer.println("Exception occured : " + e.toString());
			return;
		}
		finally
		{
		    buffer.flush();
		}
	}
}
