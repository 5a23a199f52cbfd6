/*
 * Receives remote P4 calls for an SMDEventsManager and turns each into a local method call. A
 * caller names the method by its index in operations. dispatch reads that method's arguments in
 * order from the call's input stream and coerces each to its parameter type. It then invokes the
 * method on the object returned by delegate() and obtains the call's output stream. The broker
 * applies an execution context before the call, and the value it returns is handed back to
 * setExecContextState afterwards, whatever the outcome. Class objects used for narrowing are
 * looked up lazily and cached in static fields shared by all instances.
 */
package com.sap.smd;

import com.sap.engine.services.deploy.DeployEvent;
import com.sap.engine.services.deploy.container.ProgressEvent;
import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;

import java.rmi.Remote;
import java.rmi.server.Operation;

public class SMDEventsManagerp4_Skel extends P4RemoteObject implements Skeleton, Remote {

	/**
	 * Each instance gets its own reference from P4ObjectBroker.init(); dispatch uses it both for
	 * the execution context and for narrowing arguments.
	 */
	public P4ObjectBroker broker = P4ObjectBroker.init();

	/**
	 * Position in this array is the operation number dispatch switches on: index 0 is
	 * processLibraryEvent, 3 is processContainerEvent, 8 is serverAdded. Inserting or reordering
	 * entries changes which method a given number runs, so the array must stay in step with the
	 * switch cases and with the numbering callers use.
	 */
	private static final Operation[] operations = {

	// processLibraryEvent(com.sap.engine.services.deploy.DeployEvent)
			new Operation("processLibraryEvent(com.sap.engine.services.deploy.DeployEvent)"),

			// processReferenceEvent(com.sap.engine.services.deploy.DeployEvent)
			new Operation("processReferenceEvent(com.sap.engine.services.deploy.DeployEvent)"),

			// processServiceEvent(com.sap.engine.services.deploy.DeployEvent)
			new Operation("processServiceEvent(com.sap.engine.services.deploy.DeployEvent)"),

			// processContainerEvent(com.sap.engine.services.deploy.container.ProgressEvent)
			new Operation("processContainerEvent(com.sap.engine.services.deploy.container.ProgressEvent)"),

			// callbackLost(java.lang.String)
			new Operation("callbackLost(java.lang.String)"),

			// processApplicationEvent(com.sap.engine.services.deploy.DeployEvent)
			new Operation("processApplicationEvent(com.sap.engine.services.deploy.DeployEvent)"),

			// processInterfaceEvent(com.sap.engine.services.deploy.DeployEvent)
			new Operation("processInterfaceEvent(com.sap.engine.services.deploy.DeployEvent)"),

			// processStandaloneModuleEvent(com.sap.engine.services.deploy.DeployEvent)
			new Operation("processStandaloneModuleEvent(com.sap.engine.services.deploy.DeployEvent)"),

			// serverAdded(java.lang.String)
			new Operation("serverAdded(java.lang.String)"), };

	/**
	 * Returns the static array itself, so a caller that writes into it changes the table for every
	 * instance.
	 */
	public Operation[] getOperations() {
		return operations;
	}

	/**
	 * Fully qualified name of the remote interface this object serves, reported through
	 * getImplemntsObjects.
	 */
	private static final String[] _implements = { "com.sap.engine.services.deploy.DeployCallback" };

	public String[] getImplemntsObjects() {
		return _implements;
	}

	// Invokes the delegate method whose index in operations is given; arguments that
	// cannot be cast directly are narrowed by the broker.
	public void dispatch(Remote delegate, Dispatch call, int operation) throws Exception {
		// Declared outside the try so the finally block can pass back whatever
		// applyExecContextState returned; if that call throws, null is passed instead.
		Object opContext = null;
		P4ObjectInput in = null;
		try {
			opContext = broker.applyExecContextState(delegate());
			// Throws ClassCastException before any argument is read if delegate() is not an
			// SMDEventsManager; the finally block still runs.
			SMDEventsManager getDelegate = (SMDEventsManager) delegate();
			in = call.getInputStream();
			// Each case reads exactly as many objects as its method has parameters, in declaration
			// order; operation 3, for example, reads one object and passes it to
			// processContainerEvent as a ProgressEvent.
			switch (operation) {
			case 0:

				try {
					Object obj_0 = in.readObject();
					Object obj_1;
					try {
						// A plain cast is tried first. Only when it fails is the broker asked to
						// narrow the object, with the DeployEvent Class looked up once and kept in
						// deployEventClass. If narrowing still yields another type, the outer cast
						// throws ClassCastException to the caller.
						obj_1 = (DeployEvent) obj_0;
					} catch (ClassCastException e) {
						obj_1 = (DeployEvent) broker.narrow(obj_0, deployEventClass == null ? deployEventClass = classForName(
								"com.sap.engine.services.deploy.DeployEvent") : deployEventClass);
					}
					getDelegate.processLibraryEvent((DeployEvent) obj_1);
					// Reached only when the delegate returned normally; nothing is written to the
					// stream.
					call.getOutputStream();
				} catch (Exception e1) {
					// Rethrown unchanged, so the caller of dispatch sees the delegate's or the
					// stream's own exception.
					throw e1;
				}

				break;

			case 1:

				try {
					Object obj_2 = in.readObject();
					Object obj_3;
					try {
						obj_3 = (DeployEvent) obj_2;
					} catch (ClassCastException e) {
						obj_3 = (DeployEvent) broker.narrow(obj_2, deployEventClass == null ? deployEventClass = classForName(
								"com.sap.engine.services.deploy.DeployEvent") : deployEventClass);
					}
					getDelegate.processReferenceEvent((DeployEvent) obj_3);
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			case 2:

				try {
					Object obj_4 = in.readObject();
					Object obj_5;
					try {
						obj_5 = (DeployEvent) obj_4;
					} catch (ClassCastException e) {
						obj_5 = (DeployEvent) broker.narrow(obj_4, deployEventClass == null ? deployEventClass = classForName(
								"com.sap.engine.services.deploy.DeployEvent") : deployEventClass);
					}
					getDelegate.processServiceEvent((DeployEvent) obj_5);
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
						obj_7 = (ProgressEvent) obj_6;
					} catch (ClassCastException e) {
						// Same cast-then-narrow path as the DeployEvent cases, cached in
						// progressEventClass instead.
						obj_7 = (ProgressEvent) broker.narrow(obj_6,
								progressEventClass == null ? progressEventClass = classForName(
										"com.sap.engine.services.deploy.container.ProgressEvent")
										: progressEventClass);
					}
					getDelegate.processContainerEvent((ProgressEvent) obj_7);
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			case 4:

				try {
					Object obj_8 = in.readObject();
					Object obj_9;
					try {
						// A null read from the stream passes the direct cast and reaches the
						// delegate as null; this holds for every argument type here.
						obj_9 = (String) obj_8;
					} catch (ClassCastException e) {
						obj_9 = (String) broker.narrow(obj_8, stringClass == null ? stringClass = classForName("java.lang.String")
								: stringClass);
					}
					getDelegate.callbackLost((String) obj_9);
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
						obj_11 = (DeployEvent) obj_10;
					} catch (ClassCastException e) {
						obj_11 = (DeployEvent) broker.narrow(obj_10, deployEventClass == null ? deployEventClass = classForName(
								"com.sap.engine.services.deploy.DeployEvent") : deployEventClass);
					}
					getDelegate.processApplicationEvent((DeployEvent) obj_11);
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			case 6:

				try {
					Object obj_12 = in.readObject();
					Object obj_13;
					try {
						obj_13 = (DeployEvent) obj_12;
					} catch (ClassCastException e) {
						obj_13 = (DeployEvent) broker.narrow(obj_12, deployEventClass == null ? deployEventClass = classForName(
								"com.sap.engine.services.deploy.DeployEvent") : deployEventClass);
					}
					getDelegate.processInterfaceEvent((DeployEvent) obj_13);
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			case 7:

				try {
					Object obj_14 = in.readObject();
					Object obj_15;
					try {
						obj_15 = (DeployEvent) obj_14;
					} catch (ClassCastException e) {
						obj_15 = (DeployEvent) broker.narrow(obj_14, deployEventClass == null ? deployEventClass = classForName(
								"com.sap.engine.services.deploy.DeployEvent") : deployEventClass);
					}
					getDelegate.processStandaloneModuleEvent((DeployEvent) obj_15);
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			case 8:

				try {
					Object obj_16 = in.readObject();
					Object obj_17;
					try {
						obj_17 = (String) obj_16;
					} catch (ClassCastException e) {
						obj_17 = (String) broker.narrow(obj_16, stringClass == null ? stringClass = classForName("java.lang.String")
								: stringClass);
					}
					getDelegate.serverAdded((String) obj_17);
					call.getOutputStream();
				} catch (Exception e1) {
					throw e1;
				}

				break;

			// An unknown operation number reads nothing, calls nothing and returns normally.
			default:
				break;
			}
		} finally {
			// Runs on normal return, exception or Error alike.
			broker.setExecContextState(opContext);
		}
	}

	/**
	 * Caches for narrowing targets; static, so shared by all instances, and each stays null until
	 * a cast first fails for that type.
	 */
	static java.lang.Class deployEventClass;
	static java.lang.Class progressEventClass;
	static java.lang.Class stringClass;

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError. Because that is an Error, it passes
	 * the catch (Exception) blocks in dispatch and only the finally block runs on the way out.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
