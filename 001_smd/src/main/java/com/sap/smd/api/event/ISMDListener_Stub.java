/*
 * P4 client stub for the event listener that forwards receiveEvent either to an in-process object
 * or over a remote call. The local branch calls the delegate directly, falls back to reflection
 * when the cast fails, and restores the broker's execution-context state in finally. The remote
 * branch writes the event into call 0 and waits for the result stream. Because receiveEvent
 * declares no checked exceptions, every failure leaves as an unchecked exception.
 */
package com.sap.smd.api.event;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.ReplicateInputStream;
import com.sap.engine.services.rmi_p4.ReplicateOutputStream;
import com.sap.engine.services.rmi_p4.StubImpl;

public class ISMDListener_Stub extends StubImpl implements ISMDListener {

	private static final String[] operations = new String[]{
		"receiveEvent(com.sap.smd.api.event.ISMDEvent)"
	};

	public String[] p4_getOperations() {
		return operations;
	}

	public void receiveEvent(ISMDEvent anEvent) {
		Object replicateState = null ;
		if (this.isLocal) {
			if (this.p4remote == null) {
				// A missing delegate means the target object is gone, and since the interface
				// allows only unchecked exceptions it is raised as a P4RuntimeException.
				throw (P4RuntimeException)this.broker.getException(1,"p4_0020",null);
			}
			java.rmi.Remote __remote;
			try {
				__remote = this.p4remote.delegate();
			} catch (java.rmi.NoSuchObjectException nsoex) {
				throw (P4RuntimeException)this.broker.getException(1,"p4_0020",nsoex);
			}
			try {
				// The state returned here is what the finally block puts back, so the caller's
				// context is restored whatever happens in the call.
				replicateState = this.broker.applyExecContextState(__remote);
				ISMDListener __cstub = (ISMDListener)__remote;
				ReplicateOutputStream __rstreams1 = p4_getReplicateOutput();
				ReplicateInputStream __rstreami1 = p4_getReplicateInput(__rstreams1);
				__cstub.receiveEvent((ISMDEvent)this.broker.narrow(p4_replicateWithStreams(__rstreami1, __rstreams1, anEvent), eventClass == null ? (eventClass = class$("com.sap.smd.api.event.ISMDEvent")) : eventClass));
			} catch (java.lang.ClassCastException ccex) {
				// The delegate cannot be cast to this interface, so the event and its parameter
				// type go through replication and the method is found and invoked by name.
				ReplicateOutputStream __rstreams2 = p4_getReplicateOutput();
				ReplicateInputStream __rstreami2 = p4_getReplicateInput(__rstreams2);
				Object p4_obj_args[] = new Object[] {p4_replicateWithStreams(__rstreami2, __rstreams2, anEvent)};
				Class p4_cls_argt[] = new Class[] {(Class)p4_replicateWithStreams(__rstreami2, __rstreams2, eventClass == null ? (eventClass = class$("com.sap.smd.api.event.ISMDEvent")) : eventClass)};
				try {
					p4_invokeReflect(__remote, "receiveEvent", p4_obj_args, p4_cls_argt);
				} catch (java.lang.NoSuchMethodException nsmex) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0022",nsmex); 
				} catch (java.lang.IllegalAccessException iaex) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0024",iaex); 
				} catch (java.lang.reflect.InvocationTargetException itex) {
					Throwable tex = (Throwable)p4_replicate(itex.getTargetException());
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0026",tex);
				}
			} catch (java.lang.RuntimeException rex) {
				this.broker.log("P4 Call exception: Exception in execute <receiveEvent>" ,this.broker.debug);
				this.broker.log(rex,this.broker.debug);
				throw rex;
			} finally {
				this.broker.setExecContextState(replicateState);
			}

			return;
		}
			Call __call = null;
			try {
				// Index 0 is the position of receiveEvent in the operations table.
				__call = p4_newCall(0);
				__call.getOutputStream().writeObject(anEvent);
				p4_invoke(__call);
				// The result stream is fetched only to complete the call, because the method
				// returns nothing.
				__call.getResultStream();
			} catch (Exception __exc) {
				if ((runtimeExceptionClass == null ? (runtimeExceptionClass = ISMDListener_Stub.class$("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(__exc.getClass())) {
					throw (java.lang.RuntimeException)__exc;
				}
				throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0011",__exc);
			} finally {
				if (__call != null) {
					p4_done(__call);
					__call.releaseInputStream();
				}
			}
	}
	static Class eventClass;
	static Class runtimeExceptionClass;


	static Class class$(String className) {
		try {
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
