/*
 * Receives remote P4 calls for an SMDServerHandle and runs them on the local object returned by
 * delegate(). The operation number sent by the caller is an index into operations. dispatch reads
 * the matching number of arguments from the call's input stream, casts or narrows each to its
 * parameter type, calls the method and then obtains the output stream. Overloaded methods such as
 * unRegisterAgent and ping are told apart only by that index, not by their arguments. The broker's
 * execution context wraps every call, and the value from applyExecContextState is restored in a
 * finally block. Class objects for narrowing are cached lazily in static fields shared across
 * instances.
 */
package com.sap.smd;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;
import com.sap.smd.api.AgentHandleInfo;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.RegistrationFailureReason;

import java.rmi.Remote;
import java.rmi.server.Operation;

public class SMDServerHandlep4_Skel extends P4RemoteObject implements Skeleton, Remote {

	/**
	 * Per-instance broker reference, used for the execution context and for narrowing each
	 * argument.
	 */
	public P4ObjectBroker broker = P4ObjectBroker.init();

	/**
	 * Index order is the dispatch contract. Indexes 0 and 1 are the two unRegisterAgent overloads,
	 * 2 and 3 the two ping overloads, and 7 is parkAgent with three arguments. Moving an entry
	 * silently sends callers to a different method unless the switch in dispatch moves with it.
	 */
	private static final Operation[] operations = {

	// unRegisterAgent(java.lang.String,java.lang.String)
			new Operation("unRegisterAgent(java.lang.String,java.lang.String)"),

			// unRegisterAgent(com.sap.smd.api.ISMDAgentHandle)
			new Operation("unRegisterAgent(com.sap.smd.api.ISMDAgentHandle)"),

			// ping()
			new Operation("ping()"),

			// ping(java.lang.String,java.lang.String)
			new Operation("ping(java.lang.String,java.lang.String)"),

			// checkAuthorization()
			new Operation("checkAuthorization()"),

			// registerCandidate(com.sap.smd.api.ISMDAgentHandle,java.lang.String)
			new Operation("registerCandidate(com.sap.smd.api.ISMDAgentHandle,java.lang.String)"),

			// registerAgent(com.sap.smd.api.ISMDAgentHandle)
			new Operation("registerAgent(com.sap.smd.api.ISMDAgentHandle)"),

			// parkAgent(com.sap.smd.api.ISMDAgentHandle,com.sap.smd.api.AgentHandleInfo,com.sap.smd.api.RegistrationFailureReason)
			new Operation("parkAgent(com.sap.smd.api.ISMDAgentHandle,com.sap.smd.api.AgentHandleInfo,com.sap.smd.api.RegistrationFailureReason)"),

			// unparkAgent(com.sap.smd.api.ISMDAgentHandle)
			new Operation("unparkAgent(com.sap.smd.api.ISMDAgentHandle)"), };

	/**
	 * Hands out the static array itself, not a copy.
	 */
	public Operation[] getOperations() {
		return operations;
	}

	/**
	 * Name of the remote interface this object answers for, returned by getImplemntsObjects.
	 */
	private static final String[] _implements = { "com.sap.smd.api.ISMDServerHandle" };

	public String[] getImplemntsObjects() {
		return _implements;
	}

	// Invokes the delegate method whose index in operations is given; arguments that
	// cannot be cast directly are narrowed by the broker.
	public void dispatch(Remote delegate, Dispatch call, int operation) throws Exception {
		// Kept outside the try so the finally block can restore the context even if anything below
		// fails; stays null if applyExecContextState throws.
		Object opContext = null;
		P4ObjectInput in = null;
		try {
			opContext = broker.applyExecContextState(delegate());
			// If delegate() is not an SMDServerHandle, this throws ClassCastException before the
			// input stream is touched.
			SMDServerHandle getDelegate = (SMDServerHandle) delegate();
			in = call.getInputStream();
			// Arguments are read strictly in parameter order, so the stream must carry them in
			// that order; case 5, for example, expects an ISMDAgentHandle first and a String
			// second.
			switch (operation) {
			case 0:

				try {
					Object obj_0 = in.readObject();
					Object obj_1;
					try {
						// Direct cast first; on failure the broker narrows the object to String,
						// using stringClass, which is resolved on first need.
						obj_1 = (String) obj_0;
					} catch (ClassCastException e) {
						obj_1 = (String) broker.narrow(obj_0, stringClass == null ? stringClass = classForName("java.lang.String")
								: stringClass);
					}
					// The second argument is read only after the first has been coerced, so a
					// failure on the first leaves the second unread.
					Object obj_2 = in.readObject();
					Object obj_3;
					try {
						obj_3 = (String) obj_2;
					} catch (ClassCastException e) {
						obj_3 = (String) broker.narrow(obj_2, stringClass == null ? stringClass = classForName("java.lang.String")
								: stringClass);
					}
					getDelegate.unRegisterAgent((String) obj_1, (String) obj_3);
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			case 1:

				try {
					Object obj_4 = in.readObject();
					Object obj_5;
					try {
						// Agent handles take the same path, cached in agentHandleClass.
						obj_5 = (ISMDAgentHandle) obj_4;
					} catch (ClassCastException e) {
						obj_5 = (ISMDAgentHandle) broker.narrow(obj_4, agentHandleClass == null ? agentHandleClass = classForName(
								"com.sap.smd.api.ISMDAgentHandle") : agentHandleClass);
					}
					getDelegate.unRegisterAgent((ISMDAgentHandle) obj_5);
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			case 2:

				try {
					// ping() takes no arguments, so nothing is read from the input stream.
					getDelegate.ping();
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			case 3:

				try {
					Object obj_6 = in.readObject();
					Object obj_7;
					try {
						obj_7 = (String) obj_6;
					} catch (ClassCastException e) {
						obj_7 = (String) broker.narrow(obj_6, stringClass == null ? stringClass = classForName("java.lang.String")
								: stringClass);
					}
					Object obj_8 = in.readObject();
					Object obj_9;
					try {
						obj_9 = (String) obj_8;
					} catch (ClassCastException e) {
						obj_9 = (String) broker.narrow(obj_8, stringClass == null ? stringClass = classForName("java.lang.String")
								: stringClass);
					}
					getDelegate.ping((String) obj_7, (String) obj_9);
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			case 4:

				try {
					// No arguments either; any exception the delegate throws goes straight out
					// through the rethrow below.
					getDelegate.checkAuthorization();
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			case 5:

				try {
					Object obj_10 = in.readObject();
					Object obj_11;
					try {
						obj_11 = (ISMDAgentHandle) obj_10;
					} catch (ClassCastException e) {
						obj_11 = (ISMDAgentHandle) broker.narrow(obj_10, agentHandleClass == null ? agentHandleClass = classForName(
								"com.sap.smd.api.ISMDAgentHandle") : agentHandleClass);
					}
					Object obj_12 = in.readObject();
					Object obj_13;
					try {
						obj_13 = (String) obj_12;
					} catch (ClassCastException e) {
						obj_13 = (String) broker.narrow(obj_12, stringClass == null ? stringClass = classForName("java.lang.String")
								: stringClass);
					}
					getDelegate.registerCandidate((ISMDAgentHandle) obj_11, (String) obj_13);
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			case 6:

				try {
					Object obj_14 = in.readObject();
					Object obj_15;
					try {
						obj_15 = (ISMDAgentHandle) obj_14;
					} catch (ClassCastException e) {
						obj_15 = (ISMDAgentHandle) broker.narrow(obj_14, agentHandleClass == null ? agentHandleClass = classForName(
								"com.sap.smd.api.ISMDAgentHandle") : agentHandleClass);
					}
					getDelegate.registerAgent((ISMDAgentHandle) obj_15);
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			case 7:

				try {
					// Operation 7 reads three objects in turn: handle, info, reason. Each is cast
					// or narrowed with its own cached Class, and parkAgent receives them in that
					// order.
					Object obj_16 = in.readObject();
					Object obj_17;
					try {
						obj_17 = (ISMDAgentHandle) obj_16;
					} catch (ClassCastException e) {
						obj_17 = (ISMDAgentHandle) broker.narrow(obj_16, agentHandleClass == null ? agentHandleClass = classForName(
								"com.sap.smd.api.ISMDAgentHandle") : agentHandleClass);
					}
					Object obj_18 = in.readObject();
					Object obj_19;
					try {
						obj_19 = (AgentHandleInfo) obj_18;
					} catch (ClassCastException e) {
						obj_19 = (AgentHandleInfo) broker.narrow(obj_18, agentHandleInfoClass == null ? agentHandleInfoClass = classForName(
								"com.sap.smd.api.AgentHandleInfo") : agentHandleInfoClass);
					}
					Object obj_20 = in.readObject();
					Object obj_21;
					try {
						obj_21 = (RegistrationFailureReason) obj_20;
					} catch (ClassCastException e) {
						obj_21 = (RegistrationFailureReason) broker.narrow(obj_20, registrationFailureReasonClass == null ? registrationFailureReasonClass = classForName(
								"com.sap.smd.api.RegistrationFailureReason") : registrationFailureReasonClass);
					}
					getDelegate.parkAgent((ISMDAgentHandle) obj_17, (AgentHandleInfo) obj_19, (RegistrationFailureReason) obj_21);
					// Obtained only after parkAgent returns normally; no result is written.
					call.getOutputStream();
				} catch (Exception e1) {
					// Rethrown as is, so callers of dispatch see the original exception type.
					throw e1;
				}

				break;

			case 8:

				try {
					Object obj_22 = in.readObject();
					Object obj_23;
					try {
						obj_23 = (ISMDAgentHandle) obj_22;
					} catch (ClassCastException e) {
						obj_23 = (ISMDAgentHandle) broker.narrow(obj_22, agentHandleClass == null ? agentHandleClass = classForName(
								"com.sap.smd.api.ISMDAgentHandle") : agentHandleClass);
					}
					getDelegate.unparkAgent((ISMDAgentHandle) obj_23);
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			// Any index outside 0 to 8 does nothing and returns without error.
			default:
				break;
			}
		} finally {
			// Restores the context on every exit path, including Errors from classForName.
			broker.setExecContextState(opContext);
		}
	}

	/**
	 * Lazy caches, null until a direct cast to that type first fails; static, so one lookup serves
	 * all instances.
	 */
	static java.lang.Class stringClass;
	static java.lang.Class agentHandleClass;
	static java.lang.Class agentHandleInfoClass;
	static java.lang.Class registrationFailureReasonClass;

	/**
	 * A missing class becomes NoClassDefFoundError, which is not an Exception, so the catch blocks
	 * in dispatch do not see it.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
