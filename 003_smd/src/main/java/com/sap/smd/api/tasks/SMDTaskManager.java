/*
 * Loads task classes declared by deployed applications, keeps those matching a requested type, and
 * returns per-call copies as a flat array, a dependency-ordered array or a tree of nodes.
 * _getTasksInfo reads each application's global properties, creates task instances through that
 * application's class loader, configures them and links their declared dependencies. prepareTasks,
 * prepareTasksOrdered and constructTree then shape that map into the three result forms. Arrays
 * are cached per requested type in two tables, and the three task getters hand out clones rather
 * than the cached instances. Deployment, removal, server-start and maintenance-mode events clear
 * both caches and bump a generation counter, so a load that overlaps a reset is not cached.
 */
package com.sap.smd.api.tasks;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.addons.PropertyEntry;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.smd.SMDEventsManager;
import com.sap.smd.SMDManager;
import com.sap.smd.api.j2ee.events.ISMDEventMonitor;
import com.sap.smd.api.j2ee.events.ISMDMaintenanceModeMonitor;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.manager.SMDRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Easy manager to load a category of tasks. <br>
 * The result is cached. <br> The specified class must implements the {@link IGenericTask} generic interface and its
 * custom interface under the desired category of tasks. <br> All classes will be loaded by the correspond classloader of
 * the specified webapplication.
 * 
 */
public class SMDTaskManager implements ISMDEventMonitor, ISMDMaintenanceModeMonitor {

    /**
     * Single shared instance, created lazily by getInstance and dropped by clean; both methods are
     * synchronized on the class.
     */
    private static SMDTaskManager m_instance = null;

    /**
     * Maps a requested task type (Class) to the unordered IGenericTask[] loaded for it; getTasks
     * and getTaskTree both read and fill it.
     */
    private Hashtable mm_cacheTasks = null;
    /**
     * Maps a requested type to the array built by prepareTasksOrdered; it is kept apart because
     * that array leaves out invalid tasks while the unordered one keeps them.
     */
    private Hashtable mm_cacheTasksOrdered = null;
    /**
     * Incremented by every reset; a load records it before reading configuration, and cacheTasks
     * stores the result only if it is unchanged. Volatile so the unsynchronized read before a load
     * sees the latest reset.
     */
    private volatile int mm_generation = 0;

    /**
     * Initialize the internal cache
     */
    private SMDTaskManager() {
        mm_cacheTasks = new Hashtable();
        mm_cacheTasksOrdered = new Hashtable();
        // Registering under each listener interface lets maintenance-mode switches as well as
        // deployment, removal and server-start events reach resetInstance.
        SMDEventsManager.getInstance().registerListener((ISMDMaintenanceModeMonitor) this);
        SMDEventsManager.getInstance().registerListener((ISMDEventMonitor) this);
    }

    /**
     * Internal Singleton class.
     * @return SMDTaskManager instance
     */
    public synchronized static SMDTaskManager getInstance() {

        // Because the method is synchronized, concurrent first calls create and register only one
        // manager; after clean this builds and registers a fresh one.
        if (m_instance == null) {
            m_instance = new SMDTaskManager();
        }

        return m_instance;
    }

    /**
     * Returns all tasks which belongs to the same Type but organized in a Tree form.
     * @param type for "filtering" the tasks
     * @return list of node tasks which belongs to the same Type
     * @throws TaskException error while manipulating tasks
     */
    public List getTaskTree(Class type) throws TaskException {
        IGenericTask[] tasks = null;

        // Cache reads are not synchronized here; Hashtable's own locking keeps each get consistent
        // with concurrent puts and clears.
        Object cachedObject = mm_cacheTasks.get(type);

        if (cachedObject != null) {
            tasks = (IGenericTask[]) cachedObject;
        } else {
            // Captured before configuration is read, so a reset arriving mid-load makes cacheTasks
            // discard this result. Example: generation is 3 here, a deploy event raises it to 4
            // while _getTasksInfo runs, and the array is returned to this caller but never cached.
            int generation = mm_generation;
            Hashtable col_tasks = this._getTasksInfo(type);
            tasks = this.prepareTasks(col_tasks.values());
            // Unlike getTasks, an empty array is cached here too, so later tree requests for a
            // type without tasks skip the configuration read until the next reset.
            cacheTasks(mm_cacheTasks, type, tasks, generation);
        }
        // The tree is built from clones, so node lists never hold the cached instances.
        return constructTree(clone(tasks));// clone of object
    }

    public List constructTree(IGenericTask[] tasks) throws TaskException {
        // Returns null, not an empty list, when there are no tasks.
        if (tasks == null || tasks.length == 0) {
            return null;
        }

        Vector tree = new Vector();
        // Nodes are keyed by task id, which createTask sets to the class name; two tasks with the
        // same id would leave only the later node.
        HashMap mapping = new HashMap(tasks.length);

        // Building node list
        for (int i = 0; i < tasks.length; i++) {
            IGenericTask task = tasks[i];
            mapping.put(task.getId(), new TaskNode(task));
        }

        // Building ref
        Iterator iterKey = mapping.keySet().iterator();
        // Each task is attached to the node of its single dependency; matching is by id rather
        // than object identity, so it does not matter which instances getTheDependencies returns.
        while (iterKey.hasNext()) {
            String key = (String) iterKey.next();
            IGenericTask task = ((TaskNode) mapping.get(key)).getTask();
            processRef(task, mapping);
        }

        // Building tree
        iterKey = mapping.keySet().iterator();
        while (iterKey.hasNext()) {
            String key = (String) iterKey.next();
            TaskNode node = (TaskNode) mapping.get(key);
            // The top-level list holds the nodes whose hasChildren() is false; HashMap iteration
            // order is unspecified, so the order of this list is too.
            if (!node.hasChildren()) {
                tree.add(node);
            }
        }

        mapping = null;

        return tree;
    }

    /**
     * Adds element's node to the list of the node for the task it depends on; a dependency that is
     * not among the given tasks is ignored, leaving element unattached by this step.
     */
    private void processRef(IGenericTask element, HashMap nodes) throws TaskException {
        IGenericTask[] refs = element.getTheDependencies();

        /* More than one father */
        if (refs.length > 1) {
            // The tree allows at most one dependency per task; the exception aborts the whole
            // constructTree call.
            throw new TaskException("Task '" + element.getId() + "' have two or more parents.");
        }

        TaskNode current = (TaskNode) nodes.get(element.getId());

        for (int i = 0; i < refs.length; i++) {
            IGenericTask task = refs[i];
            TaskNode node = (TaskNode) nodes.get(task.getId());
            if (node != null) {
                node.getList().add(current);
            }
        }
    }

    /**
     * Returns all tasks which belongs to the same Type
     * @param type for "filtering" the tasks
     * @return array of tasks which belongs to the same Type
     * @throws TaskException error while manipulating tasks
     */
    public IGenericTask[] getTasks(Class type) throws TaskException {
        IGenericTask[] tasks = null;

        Object cachedObject = mm_cacheTasks.get(type);

        if (cachedObject != null) {
            tasks = (IGenericTask[]) cachedObject;
        } else {
            int generation = mm_generation;
            Hashtable col_tasks = this._getTasksInfo(type);
            tasks = this.prepareTasks(col_tasks.values());
            // Empty results are not cached, so every call for a type without tasks reads the
            // configuration again.
            if (tasks != null && tasks.length > 0) {
                cacheTasks(mm_cacheTasks, type, tasks, generation);
            }
        }

        // Each call returns fresh clones; the cached array itself is never handed out.
        return clone(tasks);// clone of list
    }

    private IGenericTask[] clone(IGenericTask[] source) throws TaskException {
        // Copies element by element through each task's clone(); IGenericTask.clone delegates to
        // Object.clone, so unless a subclass overrides it, fields such as the properties and
        // dependency vectors are shared with the cached task.
        IGenericTask[] cloned = new IGenericTask[source.length];

        IGenericTask task;

        for (int i = 0; i < source.length; i++) {
            task = source[i];

            try {
                cloned[i] = (IGenericTask) task.clone();
            } catch (CloneNotSupportedException e) {
                // Wrapped so callers only have to handle TaskException.
                throw new TaskException(e);
            }
        }

        return cloned;
    }

    /**
     * Returns the tasks in order of the dependencies
     * @param type the type of tasks to be loaded
     * @return tasks ordered according the dependencies
     * @throws TaskException error while manipulating tasks.
     */
    public IGenericTask[] getTasksOrderByDependencies(Class type) throws TaskException {

        IGenericTask[] tasks = null;

        // Has its own cache because the ordered array differs in content and order from the
        // unordered one.
        Object cachedObject = mm_cacheTasksOrdered.get(type);

        if (cachedObject != null) {
            tasks = (IGenericTask[]) cachedObject;

        } else {
            int generation = mm_generation;
            Hashtable col_tasks = this._getTasksInfo(type);
            // Receives the whole map, not only its values, because ordering looks dependencies up
            // by name.
            tasks = this.prepareTasksOrdered(col_tasks);
            cacheTasks(mm_cacheTasksOrdered, type, tasks, generation);
        }

        return clone(tasks);// clone of list
    }

    private IGenericTask[] prepareTasks(Collection maptasks) throws TaskException {
        IGenericTask[] tasks;
        // Order follows Hashtable enumeration and is therefore unspecified; tasks marked invalid
        // are included.
        tasks = new IGenericTask[maptasks.size()];
        return (IGenericTask[]) maptasks.toArray(tasks);
    }

    private IGenericTask[] prepareTasksOrdered(Hashtable tasks) throws TaskException {

        // Receives tasks after all of their dependencies, each at most once; contains() uses
        // equals, which for tasks not overriding it means identity.
        ArrayList orderedList_tasks = new ArrayList();

        Enumeration keys = tasks.keys();

        String taskname = null;
        IGenericTask task = null;

        while (keys.hasMoreElements()) {
            taskname = (String) keys.nextElement();
            task = (IGenericTask) tasks.get(taskname);

            // Tasks already invalid, through a missing dependency found in _getTasksInfo or a
            // cycle found by an earlier iteration, are logged and left out.
            if (task.isValid()) {
                // A new stack per top-level task, so entries left behind when a cycle error skips
                // the pops cannot affect the next task.
                Stack stack = new Stack();
                // The task's own name goes on the stack first, so a dependency leading back to it
                // is seen as a cycle.
                stack.push(taskname);
                try {

                    populateGenericTasks(stack, taskname, tasks, orderedList_tasks);
                    stack.pop();
                    // Only a task still valid and not yet listed is appended; a task invalidated
                    // during the recursion stays out.
                    if (task.isValid() && !orderedList_tasks.contains(task)) {
                        orderedList_tasks.add(task);
                    }

                } catch (StackOverflowError e) {
                    // A StackOverflowError here is the cycle signal thrown by
                    // populateGenericTasks, or a real overflow from a very deep chain; either way
                    // the task is disabled and the loop goes on with the next one.
                    task.setValid(false);
                    SMDLogger.exception("Problem to resolve the reference order for task " + taskname, e);
                }
            } else {
                // Task is disabled
                SMDLogger.error(task.getErrorMessage());
            }
        }

        IGenericTask[] Orderedtasks = new IGenericTask[orderedList_tasks.size()];

        for (int i = 0; i < Orderedtasks.length; i++) {
            Orderedtasks[i] = (IGenericTask) orderedList_tasks.get(i);
        }

        return Orderedtasks;
    }

    /**
     * Adds the dependencies of the task to the ordered list before the task itself,
     * detecting dependence cycles through the call tree.
     * @param callTree names of the tasks currently being resolved
     * @param taskname name of the task to resolve
     * @param tasksDelcared all declared tasks by name
     * @param tasks_ordered list receiving the tasks in dependence order
     * @throws StackOverflowError if a dependence cycle is detected
     */
    private void populateGenericTasks(Stack callTree, String taskname, Hashtable tasksDelcared, List tasks_ordered)
            throws StackOverflowError {

        // Depth-first: every valid dependency is resolved and appended before currentTask itself.
        IGenericTask currentTask = (IGenericTask) tasksDelcared.get(taskname);

        // Avoids repeated work when several tasks share a dependency that is already placed.
        if (tasks_ordered.contains(currentTask)) {// task already processed
            return;
        }

        Vector refs = currentTask.getDependencies();

        IGenericTask taskReference = null;

        for (int i = 0; i < refs.size(); i++) {
            taskReference = (IGenericTask) refs.get(i);
            // An invalid dependency disables currentTask at once and keeps it out of the list, so
            // invalidity spreads from a task to everything depending on it.
            if (taskReference.isValid()) {
                // Dependency ids equal map keys because createTask sets the id to the class name
                // _getTasksInfo uses as key; a dependency missing from the map is not recursed
                // into and does not block currentTask.
                if (tasksDelcared.containsKey(taskReference.getId())) {

                    if (!callTree.isEmpty()) {
                        // search returns -1 only when the id is not on the current path. Example:
                        // A depends on B and B on A; with the stack at [A, B], B's dependency A is
                        // found, so B is disabled and the error thrown.
                        int res_stack = callTree.search(taskReference.getId());
                        // cycle detected
                        if (res_stack != -1) {
                            currentTask.setValid(false);
                            throw new StackOverflowError("Dependence Cycle detected between '" + taskname + "' and '"
                                    + taskReference.getId() + "', task '" + taskname + "' disabled.");
                        }

                    }
                    // Pushed before recursing and popped after, so the stack holds the current
                    // path; pops skipped by a thrown error don't matter because the caller
                    // discards the stack.
                    callTree.push(taskReference.getId());
                    try {
                        populateGenericTasks(callTree, taskReference.getId(), tasksDelcared, tasks_ordered);
                        callTree.pop();
                        // A dependency disabled during its own recursion, for example by a missing
                        // dependency of its own, disables currentTask as well.
                        if (!taskReference.isValid()) {
                            currentTask.setValid(false);
                            return;
                        }
                    } catch (StackOverflowError e) {
                        // Every frame on the path disables its task and logs before rethrowing, so
                        // in the A/B example A is disabled too and prepareTasksOrdered finally
                        // catches the error.
                        currentTask.setValid(false);
                        SMDLogger.exception("Dependence Cycle detected", e);
                        // interrupt the remaining process
                        throw e;
                    }
                }

                // Keeps currentTask from being listed twice if the recursion has already appended
                // it.
                if (tasks_ordered.contains(currentTask)) {
                    return;
                }
            } else {
                // one fail the original task parent have to be disabled too.
                currentTask.setValid(false);
                return;
            }
        }

        // Reached only once every dependency is valid and, where declared, already listed.
        tasks_ordered.add(currentTask);
    }

    private Hashtable _getTasksInfo(Class type) throws TaskException {

        // Keyed by task class name; a name declared by several applications keeps the instance
        // from the last one processed.
        Hashtable internal_tasks = new Hashtable();

        Configuration config = null;

        try {

            ConfigurationHandler configHandler = SMDRepository.getConfigurationHandler();

            // Opens the subtree under apps/ for SMDRepository.VENDOR_SAP_ONLY; the finally block
            // below closes it on every path.
            config = configHandler.openConfiguration("apps/" + SMDRepository.VENDOR_SAP_ONLY, 0);

            if (config == null) {
                throw new ConfigurationException("J2ee Configuration is empty");
            }

            PropertySheet ps;

            // Each sub-configuration name is treated as an application name.
            String[] subConfigNames = config.getAllSubConfigurationNames();

            for (int i = 0; i < subConfigNames.length; i++) {
                String appName = subConfigNames[i]; // just the application name
                // subConfigName with application name and configuration name
                String subConfigName = subConfigNames[i] + "/" + SMDRepository.PATH_GLOBAL_PROPERTIES;

                Configuration data = null;

                // An application without a global properties configuration is skipped silently;
                // any other failure is logged and only that application is skipped.
                try {
                    data = config.getSubConfiguration(subConfigName);
                } catch (NameNotFoundException e2) {
                    // configuration do not exist
                    data = null;
                } catch (Exception e) {
                    // unexpected exception
                    SMDLogger.exception("Failed to retrieve application config: " + subConfigName, e);
                    continue;
                }

                if (data != null) {

                    try {
                        ps = data.getPropertySheetInterface();
                    } catch (ConfigurationException e1) {
                        SMDLogger.exception("Error when getting property sheet: " + subConfigNames[i] + "/"
                                + SMDRepository.PATH_GLOBAL_PROPERTIES, e1);
                        continue;
                    }

                    // The comma-separated list of task class names declared by this application.
                    PropertyEntry pe = SMDRepository.getInstance()._getPropertyEntry(ps, "internal.smd.tasks");

                    String webappname = SMDRepository.VENDOR_SAP_ONLY + "/" + appName;
                    // Task classes come from the matching web application's class loader; if none
                    // is found, that application's tasks are skipped with a debug message.
                    ClassLoader webAppLoader = SMDManager.getInstance().getClassLoaderOfWebapp(webappname);

                    if (webAppLoader == null) {
                        SMDLogger.debug("Cannot find the classloader of webapp " + webappname);
                    } else {

                        String taskname = null;

                        if (pe != null && pe.getValue() != null) {

                            try {
                                String tasksNameDeclared = pe.getValue().toString();

                                String[] tasksSplit = this.getTaskInfo(tasksNameDeclared);

                                if (tasksSplit != null) {
                                    for (int j = 0; j < tasksSplit.length; j++) {

                                        taskname = tasksSplit[j];
                                        if (SMDLogger.canLog(100)) {
                                            SMDLogger.debug("Try to load the task " + taskname + " from " + webappname
                                                    + "@" + webAppLoader + " of type " + type.getName());
                                        }

                                        // Null when the class cannot be loaded, is not an
                                        // IGenericTask, does not match the requested type, or
                                        // cannot be instantiated; such names are dropped, so a
                                        // dependency on them later disables the dependant.
                                        IGenericTask task = this.createTask(webAppLoader, taskname, type);

                                        if (task != null) {
                                            // Runs after createTask, so the id used as property
                                            // prefix is already set.
                                            this.initTaskConf(task, ps);
                                            task.setWebApplicationName(webappname);
                                            // For example internal.smd.task.a.T.deps=a.A,a.B names
                                            // the tasks a.T depends on.
                                            String key = "internal.smd.task." + taskname + ".deps";
                                            pe = SMDRepository.getInstance()._getPropertyEntry(ps, key);
                                            if (pe != null && pe.getValue() != null) {
                                                String[] taskDeps = this.getTaskInfo(pe.getValue().toString());
                                                if (taskDeps != null) {
                                                    for (int k = 0; k < taskDeps.length; k++) {
                                                        String dependence = taskDeps[k];
                                                        // Only tasks already created in this load, earlier
                                                        // in this list or in an earlier application, are
                                                        // linked at once; the rest are kept as names for the
                                                        // second pass below.
                                                        IGenericTask taskExisting = (IGenericTask) internal_tasks
                                                                .get(dependence);
                                                        if (taskExisting != null) {
                                                            task.getDependencies().add(taskExisting);
                                                        } else {
                                                            task.getDependenciesNotResolved().add(dependence);
                                                        }
                                                    }
                                                }// else no dependencies are declared
                                            }
                                            internal_tasks.put(taskname, task);
                                        }
                                    }
                                }// else tasks not declared
                            } catch (Exception e1) {
                                // An exception skips the remaining declared tasks of this
                                // application only, and is printed rather than logged.
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }// end for apps to seek the configuration global.properties

            // in this point internal_tasks contains all tasks declared but
            // the dependencies
            // could be partial loaded.
            // MUST try to fill the dependencies reference.

            // pass over the internal_tasks to discover the tasks dependencies
            // not solved
            Enumeration en = internal_tasks.keys();

            // Second pass: now that every task exists, the names left unresolved are looked up
            // again.
            while (en.hasMoreElements()) {
                String taskname = (String) en.nextElement();
                IGenericTask task = (IGenericTask) internal_tasks.get(taskname);

                if (task.getDependenciesNotResolved().size() > 0) {
                    Vector deps = task.getDependenciesNotResolved();
                    for (int i = 0; i < deps.size(); i++) {
                        String depNameNotSolved = (String) deps.get(i);
                        IGenericTask depTaskSolved = (IGenericTask) internal_tasks.get(depNameNotSolved);

                        // resolve or invalidate the task.
                        if (depTaskSolved == null) {// not found
                            // The first name still missing disables the task with a message that
                            // prepareTasksOrdered later logs; later names are not examined, and
                            // the task stays in the map, so unordered results still contain it.
                            task.setValid(false);
                            task.setErrorMessage("Cannot find the dependence '" + depNameNotSolved + "', task '"
                                    + taskname + "' is disabled.");
                            break;
                        } else {
                            task.getDependencies().add(depTaskSolved);
                        }
                    }
                    // Cleared in both outcomes, so pending names never outlive this load.
                    task.getDependenciesNotResolved().clear();// remove dependencies not solved
                }
            }// end of while tasks

            return internal_tasks;

        } catch (Exception e) {
            // Any failure outside the per-application handlers, including an unavailable
            // configuration, aborts the load with a TaskException and nothing is cached.
            SMDLogger.exception("Failed to retrieve SMD Tasks.", e);
            throw new TaskException("Failed to retrieve SMD Tasks.", e);
        } finally {
            // finally to close configs.
            try {
                // Runs on success and failure alike; a close error is only logged.
                if (config != null) {
                    config.close();
                }
            } catch (ConfigurationException e) {
                SMDLogger.exception("Failed to close configuration", e);
            }
        }
    }

    /**
     * Copies a task's property entries into its Properties. Example:
     * internal.smd.task.a.T.prop.NAME1=abc gives NAME1=abc to the task with id a.T, while a .deps
     * entry has no ".prop." and is skipped.
     */
    private void initTaskConf(IGenericTask task, PropertySheet ps) throws ConfigurationException {

        PropertyEntry[] props = ps.getAllPropertyEntries();
        PropertyEntry entry;

        for (int i = 0; i < props.length; i++) {
            entry = props[i];
            // Only the entries declared for this task's class name (its id).
            if (entry.getName().startsWith("internal.smd.task." + task.getId() + ".")) {
                // check if prop included
                int index = entry.getName().lastIndexOf(".prop.");
                // lastIndexOf makes only the text after the last ".prop." the key, so a name
                // ending in prop.x.prop.y yields y.
                if (index != -1) {
                    // 6 is the length of ".prop.".
                    String key = entry.getName().substring(index + 6);
                    String value = (String) entry.getValue();
                    task.getTaskProperties().setProperty(key, value);
                }
            }
        }

    }

    /**
     * With a null parent, loadClass fails and the catch below returns null.
     */
    private IGenericTask createTask(ClassLoader parent, String classname, Class filter) throws TaskException {

        Class task_class = null;
        try {

            task_class = parent.loadClass(classname);

        } catch (Throwable e2) {
            // Load failures are logged at debug level only.
            SMDLogger.debug("Cannot load the Task '" + classname + "' [" + (parent != null ? parent.toString() : "parent is null") + "] ", e2);
            return null;
        }

        // IGenericTask is resolved once through classForName and kept in iGenericTaskClass; the
        // check fails if the web application's loader supplies its own copy of IGenericTask.
        if (!(iGenericTaskClass == null ? SMDTaskManager.iGenericTaskClass = classForName("com.sap.smd.api.tasks.IGenericTask") : SMDTaskManager.iGenericTaskClass).isAssignableFrom(task_class)) {
            return null;
        }

        // filter is the type the caller asked for, so one declaration list yields different tasks
        // per requested type.
        if (!filter.isAssignableFrom(task_class)) {// check if implements specific iface.
            return null;
        }

        Object obj = null;
        try {
            // Needs an accessible no-argument constructor; any failure is logged and the task
            // dropped.
            obj = task_class.newInstance();
            ((IGenericTask) obj).setId(classname);
            return (IGenericTask) obj;
        } catch (Exception e1) {
            SMDLogger.exception("Cannot create an instance of Task '" + classname + "' [" + (parent != null ? parent.toString() : "parent is null") + "]", e1);
            return null;
        }

    }

    /**
     * For the syntax: "tasks1,tasks2".
     * 
     * To split the list of tasks.
     * @param value comma separated list of tasks
     * @return the trimmed task names, or null if the value is null or empty
     */
    private String[] getTaskInfo(String value) {
        // Splits a comma-separated list into trimmed names. Example: " a.A , a.B" gives [a.A,
        // a.B]; empty pieces as in "a,,b" are skipped by StringTokenizer.
        if (value == null) {
            return null;
        }
        StringTokenizer ps = new StringTokenizer(value, ",");
        String element = null;

        if (ps.countTokens() == 0) {
            // An empty string yields null, which callers treat as nothing declared.
            if (value.length() == 0) {
                return null;
            } else {
                return new String[] { value };
            }
        }
        String[] keys = new String[ps.countTokens()];
        int count = 0;

        while (ps.hasMoreElements()) {
            element = (String) ps.nextElement();
            element = element.trim();
            keys[count++] = element;
        }

        return keys;
    }

    /**
     * For debug purpose.
     * @return copy of the tasks cache
     */
    public Hashtable getTasksLoadedInCache() throws TaskException {
        // Shallow copy of the table: the cached arrays and tasks themselves are shared.
        return (Hashtable) mm_cacheTasks.clone();
    }

    /**
     * Both mode switches, like the deployment, removal and server-start events below, only clear
     * the caches; the next request reloads from configuration.
     */
    public void processMaintenanceModeEnabledEvent() {
        this.resetInstance();
    }

    public void processMaintenanceModeDisabledEvent() {
        this.resetInstance();
    }

    /**
     * Identifier this listener reports to the events manager.
     */
    public String getID() {
        return "SMDTaskManager Cache Invalidator";
    }

    public void processApplicationDeploymentEvent(String applicationName) {
        this.resetInstance();
        SMDLogger.debug("SMD task manager cache invalidated on deploy event");
    }

    // Caches tasks loaded since the given generation, unless a reset came in between.
    private synchronized void cacheTasks(Hashtable cache, Class type, IGenericTask[] tasks, int generation) {
        // Synchronized with resetInstance, so a put can never land between a generation bump and
        // the clears.
        if (generation == mm_generation) {
            cache.put(type, tasks);
        }
    }

    private synchronized void resetInstance() {
        // Bumped before clearing, so any load that started earlier fails its generation check in
        // cacheTasks.
        mm_generation++;
        mm_cacheTasks.clear();
        mm_cacheTasksOrdered.clear();
    }

    public void processApplicationRemovingEvent(String applicationName) {
        this.resetInstance();
        SMDLogger.debug("SMD task manager cache invalidated on remove event");
    }

    public void processServerStarted() {
        this.resetInstance();
    }

    /**
     * Cleans the instance of the SMDTaskManager this is typically use for the shutdown service.
     */
    public synchronized static void clean() {
        // Unregisters both listeners and drops the caches; the next getInstance builds and
        // registers a new manager.
        if (m_instance != null) {
            if (SMDEventsManager.getInstance() != null) {
                SMDEventsManager.getInstance().unregisterListener((ISMDMaintenanceModeMonitor) m_instance);
                SMDEventsManager.getInstance().unregisterListener((ISMDEventMonitor) m_instance);
            }
            if (m_instance.mm_cacheTasks != null) {
                m_instance.mm_cacheTasks.clear();
                m_instance.mm_cacheTasks = null;
            }

            if (m_instance.mm_cacheTasksOrdered != null) {
                m_instance.mm_cacheTasksOrdered.clear();
                m_instance.mm_cacheTasksOrdered = null;
            }
            m_instance = null;
        }
    }

    // Lazily resolved IGenericTask class
    static Class iGenericTaskClass;

    /**
     * Resolves through Class.forName with this class's defining loader; a missing class surfaces
     * as NoClassDefFoundError with the ClassNotFoundException as cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
