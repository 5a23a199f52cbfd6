package com.sap.smd.api.tasks;

import java.util.Properties;
import java.util.Vector;

/**
 * Represents a generical task. <br>
 * A task is associated to a webapplication and if this one will be disabled then the task will be not
 * visible for the SMD Runtime. <br> To include additionnal configuration to this Task it is possible to declare
 * directly the properties in the <em>global.properties</em> file as:
 * <ul>
 * <li>internal.smd.task.classname.prop.PROPERTYNAME=value => loads automatically the property "PROPERTYNAME"
 * with the value "value" to the task "classname"</li>
 * <li>internal.smd.task.classname.deps=tasks2,tasks3 => defines a dependence to two others tasks.</li>
 * <li>...<br>Configuration:<br>
 * internal.smd.task.classname.prop.NAME1=abc <br>
 * internal.smd.task.classname.prop.NAME2=def <br>
 * Getting the properties by getTaskProperties() method:<br>
 * Properties p = getTaskProperties(); String v1 = p.getProperty("NAME1");</li>
 * </ul>
 */
public abstract class IGenericTask implements Cloneable {

    /**
     * Used to describe the task
     */
    protected String mm_name = null;

    /**
     * Allows to the user to add a description of the tasks.
     */
    protected String mm_description = null;

    /**
     * To know the owner
     */
    private String mm_webappName = null;

    /**
     * Contains the task identifier <br>
     * It is initialized by the SMDTaskManager and will be set to the name of the task.
     */
    private String mm_id = null;
    /**
     * Filled by the task manager from entries of the form internal.smd.task.*.prop.NAME, keyed by
     * the text after ".prop.".
     */
    private Properties mm_properties = null;
    /**
     * Holds resolved IGenericTask instances only, since getTheDependencies copies them into an
     * IGenericTask array.
     */
    private Vector mm_dependencies = null;

    /**
     * Holds dependence names not yet loaded. The manager resolves each one or disables the task,
     * and then clears this list.
     */
    private Vector mm_dependenciesNotResolved = null;
    private boolean mm_valid = true;

    private String mm_ErrorMessage = null;

    /**
     * Every other constructor chains here, so the properties and both dependence lists are never
     * null.
     */
    public IGenericTask() {
        mm_dependencies = new Vector(2);
        mm_dependenciesNotResolved = new Vector();
        mm_valid = true;

        mm_properties = new Properties();

    }

    /**
     * @param name name of the task
     */
    public IGenericTask(String name) {
        this();
        mm_name = name;
    }

    /**
     * @param name name of the task
     * @param description description of the task
     */
    public IGenericTask(String name, String description) {
        this();
        mm_name = name;
        mm_description = description;
    }

    /**
     * Returns the name of the task
     * @return name of the task
     */
    public String getName() {
        return mm_name;
    }

    /**
     * Get the description of the task :
     * 
     * @return the description of the task
     */
    public String getDescription() {
        return mm_description;
    }

    /**
     * Return the webapplication name which is the owner of the task.
     * @return the webapplication owner of the task.
     */
    public final String getWebApplicationName() {
        return mm_webappName;
    }

    /**
     * Set the web application name
     * @param value of the webapplication
     */
    void setWebApplicationName(String value) {
        mm_webappName = value;
    }

    /**
     * Return the tasks this task depends on
     * @return list of tasks the task depends on
     */
    public final IGenericTask[] getTheDependencies() {
        // The array is sized exactly, so toArray fills it in place and returns it.
        IGenericTask[] tasks = new IGenericTask[mm_dependencies.size()];
        return (IGenericTask[]) mm_dependencies.toArray(tasks);
    }

    Vector getDependencies() {
        return mm_dependencies;
    }

    Vector getDependenciesNotResolved() {
        return mm_dependenciesNotResolved;
    }

    String getErrorMessage() {
        return mm_ErrorMessage;
    }

    void setErrorMessage(String message) {
        mm_ErrorMessage = message;
    }

    boolean isValid() {
        return mm_valid;
    }

    void setValid(boolean valid) {
        mm_valid = valid;
    }

    String getId() {
        return mm_id;
    }

    void setId(String id) {
        mm_id = id;
    }

    /**
     * All properties of the task configured in the global.properties file.
     * @return properties for the task
     */
    public Properties getTaskProperties() {
        return mm_properties;
    }

    /**
     * super.clone copies fields by reference, so a clone shares its properties and dependence
     * vectors with the cached original; changing a clone's getTaskProperties changes the cached
     * task too.
     */
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
