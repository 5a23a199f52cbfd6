/*
 * A fixed set of named agent states, each constant wrapping a display string; equality and hashing
 * go by that string, so any AgentStatus carrying the same name, such as a deserialized copy,
 * matches the constant.
 */
package com.sap.smd.api;

public class AgentStatus implements IAgentStatus, java.io.Serializable
{
	private static final long serialVersionUID = -6260169823005594618L;

	public static final AgentStatus STARTED = new AgentStatus ("STARTED");

	public static final AgentStatus STARTING = new AgentStatus ("STARTING");

	public static final AgentStatus STOPPED = new AgentStatus ("STOPPED");

	public static final AgentStatus STOPPING = new AgentStatus ("STOPPING");

	public static final AgentStatus START_FAILED = new AgentStatus ("START_FAILED");

	public static final AgentStatus STOP_FAILED = new AgentStatus ("STOP_FAILED");

	public static final AgentStatus DEPLOYING_APP = new AgentStatus ("DEPLOYING APPLICATIONS");

	public static final AgentStatus DEPLOYING_APP_CONF = new AgentStatus ("DEPLOYING APPLICATIONS CONFIGURATION");

	public static final AgentStatus UNDEFINED = new AgentStatus ("UNDEFINED");

	public static final AgentStatus RECONNECT = new AgentStatus ("RECONNECT");

	public static final AgentStatus PATCH_REQUIRED = new AgentStatus ("PATCH_REQUIRED");
	
	protected String m_name;

	protected AgentStatus (String name)
	{
		m_name = name;
	}

	/**
	 * The no-argument form gets the same name as UNDEFINED and so equals it.
	 */
	protected AgentStatus ()
	{
		m_name = "UNDEFINED";
	}

	public String getStatus ()
	{
		return m_name;
	}

	public boolean equals (Object obj)
	{
		if (!(obj instanceof AgentStatus))
			return false;

		// Interning both names turns the identity comparison into a content comparison: two
		// distinct AgentStatus objects named "STARTED" compare equal.
		if (m_name.intern () == ((AgentStatus)obj).m_name.intern ())
			return true;
		return false;
	}

	public int hashCode ()
	{

		return m_name.hashCode ();
	}
}
