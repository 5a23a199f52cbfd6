/*
 * Server-side P4 skeleton that serves remote calls on an agent handle by running the matching
 * getter on the local AgentHandleWrapper and sending back its result. The position of each
 * signature in the operations array is the methodIndex that dispatch switches on. dispatch saves
 * the state returned by applyExecContextState for the delegate and hands it back to
 * setExecContextState in finally, so the step after the call runs on every path. Each branch calls
 * one getter, writes the one returned object to the dispatch output stream and flushes it.
 */
package com.sap.smd.local;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;
import com.sap.smd.api.IAgentContext;

import java.rmi.Remote;
import java.rmi.server.Operation;

public class AgentHandleWrapperp4_Skel extends P4RemoteObject implements Skeleton, Remote
{
	/**
	 * Broker created once per skeleton in the constructor; dispatch uses it to apply and restore
	 * execution context state.
	 */
	public P4ObjectBroker broker;

	public AgentHandleWrapperp4_Skel()
	{
		broker = P4ObjectBroker.init();
	}

	/**
	 * Array order defines the method index: entry 0 is case 0, up to entry 8 as case 8, so
	 * reordering here requires renumbering the switch in dispatch.
	 */
	private static final Operation[] operations = {
		new Operation("getCanonicalHostName()"),
		new Operation("getHost()"),
		new Operation("getAgentContext()"),
		new Operation("getHostAddress()"),
		new Operation("getInstanceNumber()"),
		new Operation("getId()"),
		new Operation("getVersion()"),
		new Operation("getServerName()"),
		new Operation("getHostName()")
	};

	@Override
	public Operation[] getOperations()
	{
		return operations;
	}

	/**
	 * Interface name reported through getImplemntsObjects for this skeleton.
	 */
	private static final String[] _implements = { "com.sap.smd.api.ISMDAgentHandle" };

	@Override
	public String[] getImplemntsObjects()
	{
		return _implements;
	}

	@Override
	public void dispatch(Remote remote, Dispatch dispatch, int methodIndex) throws Exception
	{
		// Stays null if applyExecContextState throws, and the finally block then passes null to
		// setExecContextState.
		Object savedState = null;
		try
		{
			savedState = broker.applyExecContextState(delegate());
			AgentHandleWrapper wrapper = (AgentHandleWrapper) delegate();
			// The input stream is obtained but nothing is read from it, since every listed
			// operation takes no arguments.
			dispatch.getInputStream();
			P4ObjectOutput outputStream = null;
			// A methodIndex outside 0 to 8 matches no case, so the method returns without writing
			// any result; the context state is still restored.
			switch (methodIndex)
			{
				//(method getCanonicalHostName)
				case 0:
				{
					try
					{
						// The getter runs before the output stream is fetched, so if it throws,
						// nothing is written for this call.
						String canonicalHostName = wrapper.getCanonicalHostName();
						outputStream = dispatch.getOutputStream();
						outputStream.writeObject(canonicalHostName);
						outputStream.flush();
						return;
					}
					catch (Exception e)
					{
						// Rethrows the exception unchanged, so it reaches the caller after the
						// finally block restores the state.
						throw e;
					}
				}
				//(method getHost)
				case 1:
				{
					try
					{
						String host = wrapper.getHost();
						outputStream = dispatch.getOutputStream();
						outputStream.writeObject(host);
						outputStream.flush();
						return;
					}
					catch (Exception e)
					{
						throw e;
					}
				}
				//(method getAgentContext)
				case 2:
				{
					try
					{
						// Unlike every other branch, this result is an IAgentContext object rather
						// than a String, and it is written with the same writeObject call.
						IAgentContext agentContext = wrapper.getAgentContext();
						outputStream = dispatch.getOutputStream();
						outputStream.writeObject(agentContext);
						outputStream.flush();
						return;
					}
					catch (Exception e)
					{
						throw e;
					}
				}
				//(method getHostAddress)
				case 3:
				{
					try
					{
						String hostAddress = wrapper.getHostAddress();
						outputStream = dispatch.getOutputStream();
						outputStream.writeObject(hostAddress);
						outputStream.flush();
						return;
					}
					catch (Exception e)
					{
						throw e;
					}
				}
				//(method getInstanceNumber)
				case 4:
				{
					try
					{
						String instanceNumber = wrapper.getInstanceNumber();
						outputStream = dispatch.getOutputStream();
						outputStream.writeObject(instanceNumber);
						outputStream.flush();
						return;
					}
					catch (Exception e)
					{
						throw e;
					}
				}
				//(method getId)
				case 5:
				{
					try
					{
						String id = wrapper.getId();
						outputStream = dispatch.getOutputStream();
						outputStream.writeObject(id);
						outputStream.flush();
						return;
					}
					catch (Exception e)
					{
						throw e;
					}
				}
				//(method getVersion)
				case 6:
				{
					try
					{
						String version = wrapper.getVersion();
						outputStream = dispatch.getOutputStream();
						outputStream.writeObject(version);
						outputStream.flush();
						return;
					}
					catch (Exception e)
					{
						throw e;
					}
				}
				//(method getServerName)
				case 7:
				{
					try
					{
						String serverName = wrapper.getServerName();
						outputStream = dispatch.getOutputStream();
						outputStream.writeObject(serverName);
						outputStream.flush();
						return;
					}
					catch (Exception e)
					{
						throw e;
					}
				}
				//(method getHostName)
				case 8:
				{
					try
					{
						String hostName = wrapper.getHostName();
						outputStream = dispatch.getOutputStream();
						outputStream.writeObject(hostName);
						outputStream.flush();
						return;
					}
					catch (Exception e)
					{
						throw e;
					}
				}
			}
		}
		finally
		{
			// Runs on every exit, including the early return from each case and any rethrown
			// exception.
			broker.setExecContextState(savedState);
		}
	}
}
