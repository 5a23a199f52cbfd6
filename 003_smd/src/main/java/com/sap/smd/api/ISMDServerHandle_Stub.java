/*
 * Acts as a client-side proxy for the ISMDServerHandle remote interface on the P4 remote-call
 * layer, covering agent registration, candidate registration, unregistration, ping, authorization
 * checks and parking or unparking an agent. Every interface method branches on the inherited
 * isLocal flag. In-process calls go straight to the delegate object after interface-typed
 * arguments are replicated, with a reflection fallback. Remote calls write their arguments into a
 * numbered Call and then open its result stream. The operation number passed to p4_newCall must
 * match the method's position in the operations table, and parameter classes are looked up once
 * through loadClass and kept in static fields shared by all instances.
 */
package com.sap.smd.api;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.ReplicateInputStream;
import com.sap.engine.services.rmi_p4.ReplicateOutputStream;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Uses the inherited isLocal, p4remote and broker members; every method here reads them and none
 * assigns them.
 */
public class ISMDServerHandle_Stub extends StubImpl implements ISMDServerHandle {
	
	/**
	 * Signature table returned by p4_getOperations; a method's position here is the number it
	 * passes to p4_newCall, so ping(String,String) sits at index 5 and sends p4_newCall(5).
	 * Inserting or reordering entries without updating those numbers would route calls to the
	 * wrong server method.
	 */
	private static final String operations[] = {
		"registerAgent(com.sap.smd.api.ISMDAgentHandle)",
		"registerCandidate(com.sap.smd.api.ISMDAgentHandle,java.lang.String)",
		"unRegisterAgent(com.sap.smd.api.ISMDAgentHandle)",
		"unRegisterAgent(java.lang.String,java.lang.String)",
		"ping()",
		"ping(java.lang.String,java.lang.String)",
		"checkAuthorization()",
		"parkAgent(com.sap.smd.api.ISMDAgentHandle,com.sap.smd.api.AgentHandleInfo,com.sap.smd.api.RegistrationFailureReason)",
		"unparkAgent(com.sap.smd.api.ISMDAgentHandle)"
	};

	/**
	 * Lazily filled caches for loadClass results, each tested for null at the point of use; being
	 * static, the first call on any instance fills them for all instances.
	 */
	static Class agentHandleClass;
	/**
	 * Serves only the remote-path check that decides whether a caught exception is rethrown
	 * unchanged or wrapped.
	 */
	static Class runtimeExceptionClass;
	static Class stringClass;
	static Class agentHandleInfoClass;
	static Class registrationFailureReasonClass;


	/**
	 * Returns the shared array itself, so a caller that writes into it changes the table for every
	 * instance.
	 */
	public String[] p4_getOperations() {
		return operations;
	}


	/**
	 * Sends agent registration to the server; AccessDeniedException, ServerBusyException and
	 * RemoteException reach the caller with their own type on both paths, while other checked
	 * failures become P4RuntimeException.
	 */
	public void registerAgent(ISMDAgentHandle handle)throws com.sap.smd.api.AccessDeniedException, com.sap.smd.ServerBusyException, RemoteException {
		// Holds the execution context state from before the local call so the finally block can
		// put it back even when the call throws.
		Object old_thread_context = null;

		// isLocal chooses between calling an object in this process and sending a P4 Call to
		// another process.
		if (isLocal) {
			// Without a delegate, a NoSuchObjectException (a RemoteException) is thrown before any
			// context is switched, so the finally block below is never entered.
			if (p4remote == null) {
				throw new NoSuchObjectException("");
			}

			// delegate() can throw NoSuchObjectException, as checkAuthorization's handling shows;
			// because it runs outside the try, such a failure is neither logged nor followed by a
			// context restore.
			Remote p4_remote = p4remote.delegate();

			try {
				// Switches the thread to the delegate's execution context and returns the previous
				// one, which the finally block restores.
				old_thread_context = broker.applyExecContextState(p4_remote);

				// The cast sits inside the try so that a delegate not implementing this
				// ISMDServerHandle type reaches the reflective fallback instead of failing the
				// call.
				ISMDServerHandle p4_server = (ISMDServerHandle)p4_remote;
				// The stream pair is created per call and passed with each argument to
				// p4_replicateWithStreams, so every argument of this call goes through the same
				// streams.
				ReplicateOutputStream p4_output_replicate = p4_getReplicateOutput();
				ReplicateInputStream p4_input_replicate = p4_getReplicateInput(p4_output_replicate);
				// The handle is replicated, then narrowed by the broker against the
				// ISMDAgentHandle class and cast back to that interface; any ClassCastException
				// raised in this try, from the delegate cast or the narrowing cast, sends control
				// to the reflective path.
				p4_server.registerAgent(((com.sap.smd.api.ISMDAgentHandle)broker.narrow(p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, handle),(agentHandleClass == null) ? (agentHandleClass = loadClass("com.sap.smd.api.ISMDAgentHandle")) : agentHandleClass )) );
			} catch (ClassCastException cce) {
				// Reflective fallback: it builds a fresh stream pair and finds the method on the
				// delegate by name and parameter classes instead of calling it through the
				// interface.
				ReplicateOutputStream p4_output_replicate = p4_getReplicateOutput();
				ReplicateInputStream p4_input_replicate = p4_getReplicateInput(p4_output_replicate);
				Object p4arg[] = new Object[1];
				Class p4classes[] = new Class[1];

				p4arg[0] = p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, handle);
				// The parameter class is replicated through the same streams as the argument, so
				// the lookup on the delegate uses the class produced by replication rather than
				// this proxy's own reference to it.
				p4classes[0] = (Class)p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, (agentHandleClass == null) ? (agentHandleClass = loadClass("com.sap.smd.api.ISMDAgentHandle")) : agentHandleClass );

				try {
					// Runs the method named registerAgent on the delegate; a missing method and an
					// inaccessible one are each turned into a P4RuntimeException under their own
					// message key.
					p4_invokeReflect(p4_remote, "registerAgent", p4arg, p4classes);
				} catch (NoSuchMethodException nsme) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
				} catch (IllegalAccessException iae) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", iae);
				} catch (InvocationTargetException ite) {
					// The exception thrown by the delegate method is replicated first, then
					// rethrown unchanged when it is one of the three declared types; anything
					// else, including an unchecked exception, is wrapped in a P4RuntimeException.
					Throwable thr = (Throwable)p4_replicate(ite.getTargetException());

					if (thr instanceof com.sap.smd.api.AccessDeniedException) throw (com.sap.smd.api.AccessDeniedException)thr;
					if (thr instanceof com.sap.smd.ServerBusyException) throw (com.sap.smd.ServerBusyException)thr;
					if (thr instanceof RemoteException) throw (RemoteException)thr;
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", thr);
				}

			} catch (RuntimeException rt) {
				// Java catch clauses do not catch what a sibling clause throws, so exceptions
				// raised inside the ClassCastException handler skip this logging; only failures of
				// the direct call are logged at debug level and rethrown.
				broker.log("P4 Call exception: Exception in execute <registerAgent>", P4ObjectBroker.debug);
				broker.log(rt, P4ObjectBroker.debug);
				throw rt;
			} catch (com.sap.smd.api.AccessDeniedException e) {
				broker.log("P4 Call exception: Exception in execute <registerAgent>", P4ObjectBroker.debug);
				broker.log(e, P4ObjectBroker.debug);
				// Checked exceptions from the direct call pass through p4_replicate before being
				// rethrown, matching the replication the reflective path applies to its target
				// exception.
				throw (com.sap.smd.api.AccessDeniedException)p4_replicate(e);
			} catch (com.sap.smd.ServerBusyException e) {
				broker.log("P4 Call exception: Exception in execute <registerAgent>", P4ObjectBroker.debug);
				broker.log(e, P4ObjectBroker.debug);
				throw (com.sap.smd.ServerBusyException)p4_replicate(e);
			} catch (RemoteException e) {
				broker.log("P4 Call exception: Exception in execute <registerAgent>", P4ObjectBroker.debug);
				broker.log(e, P4ObjectBroker.debug);
				throw (RemoteException)p4_replicate(e);
			} finally {
				// Restores the caller's execution context on every exit from the try, normal or
				// exceptional.
				broker.setExecContextState(old_thread_context);
			}
		} else {
			// Remote path: a Call is created, its arguments are written in parameter order, it is
			// invoked, and its result stream is opened.
			Call p4call=null;
			
			try {
				// Index 0 selects operations[0], registerAgent(com.sap.smd.api.ISMDAgentHandle).
				p4call = p4_newCall(0);
				P4ObjectOutput p4out = p4call.getOutputStream();
				// The handle goes to the Call's output stream as an object; no narrowing happens
				// on this path.
				p4out.writeObject(handle);
				p4_invoke(p4call);

				// The method is void, so the result stream is opened but nothing is read from it.
				p4call.getResultStream();
			} catch (com.sap.smd.api.AccessDeniedException e) {
				throw e;
			} catch (com.sap.smd.ServerBusyException e) {
				throw e;
			} catch (RemoteException e) {
				throw e;
			} catch (Exception e) {
				// Amounts to an instanceof RuntimeException test: unchecked exceptions pass
				// through unchanged, while any checked exception not declared by this method is
				// wrapped in a P4RuntimeException.
				if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
					throw (RuntimeException)e;

				throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
			} finally {
				// p4call is still null when p4_newCall itself fails, leaving nothing to finish;
				// otherwise the call is completed and its input stream released on every exit.
				if (p4call != null) {
					p4_done(p4call);
					p4call.releaseInputStream();
				}
			}
		}
	}


	/**
	 * Registers a candidate path for an agent handle, following the same flow as registerAgent;
	 * AccessDeniedException and RemoteException are the declared checked failures.
	 */
	public void registerCandidate(ISMDAgentHandle handle, java.lang.String candidatepath)throws com.sap.smd.api.AccessDeniedException, RemoteException {
		Object old_thread_context = null;

		if (isLocal) {
			if (p4remote == null) {
				throw new NoSuchObjectException("");
			}

			Remote p4_remote = p4remote.delegate();

			try {
				old_thread_context = broker.applyExecContextState(p4_remote);

				ISMDServerHandle p4_server = (ISMDServerHandle)p4_remote;
				ReplicateOutputStream p4_output_replicate = p4_getReplicateOutput();
				ReplicateInputStream p4_input_replicate = p4_getReplicateInput(p4_output_replicate);
				// Only the handle is replicated and narrowed; candidatepath is handed over as the
				// same String reference.
				p4_server.registerCandidate(((com.sap.smd.api.ISMDAgentHandle)broker.narrow(p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, handle),(agentHandleClass == null) ? (agentHandleClass = loadClass("com.sap.smd.api.ISMDAgentHandle")) : agentHandleClass )),(String)candidatepath );
			} catch (ClassCastException cce) {
				ReplicateOutputStream p4_output_replicate = p4_getReplicateOutput();
				ReplicateInputStream p4_input_replicate = p4_getReplicateInput(p4_output_replicate);
				Object p4arg[] = new Object[2];
				Class p4classes[] = new Class[2];

				p4arg[0] = p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, handle);
				p4arg[1] = candidatepath;
				p4classes[0] = (Class)p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, (agentHandleClass == null) ? (agentHandleClass = loadClass("com.sap.smd.api.ISMDAgentHandle")) : agentHandleClass );
				// Unlike the ISMDAgentHandle class at index 0, the String class is not replicated
				// and comes straight from the cache.
				p4classes[1] = (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass;

				try {
					p4_invokeReflect(p4_remote, "registerCandidate", p4arg, p4classes);
				} catch (NoSuchMethodException nsme) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
				} catch (IllegalAccessException iae) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", iae);
				} catch (InvocationTargetException ite) {
					Throwable thr = (Throwable)p4_replicate(ite.getTargetException());

					// Only AccessDeniedException and RemoteException are rethrown unchanged here;
					// any other type from the delegate goes to the wrapper below.
					if (thr instanceof com.sap.smd.api.AccessDeniedException) throw (com.sap.smd.api.AccessDeniedException)thr;
					if (thr instanceof RemoteException) throw (RemoteException)thr;
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", thr);
				}

			} catch (RuntimeException rt) {
				broker.log("P4 Call exception: Exception in execute <registerCandidate>", P4ObjectBroker.debug);
				broker.log(rt, P4ObjectBroker.debug);
				throw rt;
			} catch (com.sap.smd.api.AccessDeniedException e) {
				broker.log("P4 Call exception: Exception in execute <registerCandidate>", P4ObjectBroker.debug);
				broker.log(e, P4ObjectBroker.debug);
				throw (com.sap.smd.api.AccessDeniedException)p4_replicate(e);
			} catch (RemoteException e) {
				broker.log("P4 Call exception: Exception in execute <registerCandidate>", P4ObjectBroker.debug);
				broker.log(e, P4ObjectBroker.debug);
				throw (RemoteException)p4_replicate(e);
			} finally {
				broker.setExecContextState(old_thread_context);
			}
		} else {
			Call p4call=null;
			
			try {
				// Index 1 is registerCandidate; the handle is written before the candidate path,
				// matching the signature in operations[1].
				p4call = p4_newCall(1);
				P4ObjectOutput p4out = p4call.getOutputStream();
				p4out.writeObject(handle);
				p4out.writeObject(candidatepath);
				p4_invoke(p4call);

				p4call.getResultStream();
			} catch (com.sap.smd.api.AccessDeniedException e) {
				throw e;
			} catch (RemoteException e) {
				throw e;
			} catch (Exception e) {
				if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
					throw (RuntimeException)e;

				throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
			} finally {
				if (p4call != null) {
					p4_done(p4call);
					p4call.releaseInputStream();
				}
			}
		}
	}


	/**
	 * Unregisters by handle; with RemoteException the only declared checked failure, every other
	 * checked failure from the delegate or the wire ends as an unchecked exception.
	 */
	public void unRegisterAgent(ISMDAgentHandle handle)throws RemoteException {
		Object old_thread_context = null;

		if (isLocal) {
			if (p4remote == null) {
				throw new NoSuchObjectException("");
			}

			Remote p4_remote = p4remote.delegate();

			try {
				old_thread_context = broker.applyExecContextState(p4_remote);

				ISMDServerHandle p4_server = (ISMDServerHandle)p4_remote;
				ReplicateOutputStream p4_output_replicate = p4_getReplicateOutput();
				ReplicateInputStream p4_input_replicate = p4_getReplicateInput(p4_output_replicate);
				p4_server.unRegisterAgent(((com.sap.smd.api.ISMDAgentHandle)broker.narrow(p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, handle),(agentHandleClass == null) ? (agentHandleClass = loadClass("com.sap.smd.api.ISMDAgentHandle")) : agentHandleClass )) );
			} catch (ClassCastException cce) {
				ReplicateOutputStream p4_output_replicate = p4_getReplicateOutput();
				ReplicateInputStream p4_input_replicate = p4_getReplicateInput(p4_output_replicate);
				Object p4arg[] = new Object[1];
				Class p4classes[] = new Class[1];

				p4arg[0] = p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, handle);
				p4classes[0] = (Class)p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, (agentHandleClass == null) ? (agentHandleClass = loadClass("com.sap.smd.api.ISMDAgentHandle")) : agentHandleClass );

				try {
					p4_invokeReflect(p4_remote, "unRegisterAgent", p4arg, p4classes);
				} catch (NoSuchMethodException nsme) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
				} catch (IllegalAccessException iae) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", iae);
				} catch (InvocationTargetException ite) {
					Throwable thr = (Throwable)p4_replicate(ite.getTargetException());

					if (thr instanceof RemoteException) throw (RemoteException)thr;
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", thr);
				}

			} catch (RuntimeException rt) {
				broker.log("P4 Call exception: Exception in execute <unRegisterAgent>", P4ObjectBroker.debug);
				broker.log(rt, P4ObjectBroker.debug);
				throw rt;
			} catch (RemoteException e) {
				broker.log("P4 Call exception: Exception in execute <unRegisterAgent>", P4ObjectBroker.debug);
				broker.log(e, P4ObjectBroker.debug);
				throw (RemoteException)p4_replicate(e);
			} finally {
				broker.setExecContextState(old_thread_context);
			}
		} else {
			Call p4call=null;
			
			try {
				// Index 2 is the handle overload of unRegisterAgent and the String overload uses
				// 3, so the number alone tells the two overloads apart on the wire.
				p4call = p4_newCall(2);
				P4ObjectOutput p4out = p4call.getOutputStream();
				p4out.writeObject(handle);
				p4_invoke(p4call);

				p4call.getResultStream();
			} catch (RemoteException e) {
				throw e;
			} catch (Exception e) {
				if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
					throw (RuntimeException)e;

				throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
			} finally {
				if (p4call != null) {
					p4_done(p4call);
					p4call.releaseInputStream();
				}
			}
		}
	}


	/**
	 * Unregisters by provider and agent name; with no interface-typed arguments, the local path
	 * needs no replication streams.
	 */
	public void unRegisterAgent(java.lang.String providername, java.lang.String agentname)throws RemoteException {
		Object old_thread_context = null;

		if (isLocal) {
			if (p4remote == null) {
				throw new NoSuchObjectException("");
			}

			Remote p4_remote = p4remote.delegate();

			try {
				old_thread_context = broker.applyExecContextState(p4_remote);

				((ISMDServerHandle)p4_remote).unRegisterAgent((String)providername,(String)agentname );
			} catch (ClassCastException cce) {
				// In the fallback, both parameter classes are String, so the lookup finds
				// unRegisterAgent(String,String) and not the handle overload.
				Object p4arg[] = new Object[2];
				Class p4classes[] = new Class[2];

				p4arg[0] = providername;
				p4arg[1] = agentname;
				p4classes[0] = (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass;
				// This second lookup always finds the cache already filled by the line above.
				p4classes[1] = (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass;

				try {
					p4_invokeReflect(p4_remote, "unRegisterAgent", p4arg, p4classes);
				} catch (NoSuchMethodException nsme) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
				} catch (IllegalAccessException iae) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", iae);
				} catch (InvocationTargetException ite) {
					Throwable thr = (Throwable)p4_replicate(ite.getTargetException());

					if (thr instanceof RemoteException) throw (RemoteException)thr;
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", thr);
				}

			} catch (RuntimeException rt) {
				broker.log("P4 Call exception: Exception in execute <unRegisterAgent>", P4ObjectBroker.debug);
				broker.log(rt, P4ObjectBroker.debug);
				throw rt;
			} catch (RemoteException e) {
				broker.log("P4 Call exception: Exception in execute <unRegisterAgent>", P4ObjectBroker.debug);
				broker.log(e, P4ObjectBroker.debug);
				throw (RemoteException)p4_replicate(e);
			} finally {
				broker.setExecContextState(old_thread_context);
			}
		} else {
			Call p4call=null;
			
			try {
				// Index 3 is unRegisterAgent(java.lang.String,java.lang.String); the provider name
				// is written before the agent name.
				p4call = p4_newCall(3);
				P4ObjectOutput p4out = p4call.getOutputStream();
				p4out.writeObject(providername);
				p4out.writeObject(agentname);
				p4_invoke(p4call);

				p4call.getResultStream();
			} catch (RemoteException e) {
				throw e;
			} catch (Exception e) {
				if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
					throw (RuntimeException)e;

				throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
			} finally {
				if (p4call != null) {
					p4_done(p4call);
					p4call.releaseInputStream();
				}
			}
		}
	}


	/**
	 * Takes no arguments, so neither path replicates or writes anything.
	 */
	public void ping()throws RemoteException {
		Object old_thread_context = null;

		if (isLocal) {
			if (p4remote == null) {
				throw new NoSuchObjectException("");
			}

			Remote p4_remote = p4remote.delegate();

			try {
				old_thread_context = broker.applyExecContextState(p4_remote);

				((ISMDServerHandle)p4_remote).ping();
			} catch (ClassCastException cce) {
				// Empty argument and class arrays make the reflective lookup match the no-argument
				// ping instead of ping(String,String).
				Object p4arg[] = new Object[0];
				Class p4classes[] = new Class[0];

				try {
					p4_invokeReflect(p4_remote, "ping", p4arg, p4classes);
				} catch (NoSuchMethodException nsme) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
				} catch (IllegalAccessException iae) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", iae);
				} catch (InvocationTargetException ite) {
					Throwable thr = (Throwable)p4_replicate(ite.getTargetException());

					if (thr instanceof RemoteException) throw (RemoteException)thr;
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", thr);
				}

			} catch (RuntimeException rt) {
				broker.log("P4 Call exception: Exception in execute <ping>", P4ObjectBroker.debug);
				broker.log(rt, P4ObjectBroker.debug);
				throw rt;
			} catch (RemoteException e) {
				broker.log("P4 Call exception: Exception in execute <ping>", P4ObjectBroker.debug);
				broker.log(e, P4ObjectBroker.debug);
				throw (RemoteException)p4_replicate(e);
			} finally {
				broker.setExecContextState(old_thread_context);
			}
		} else {
			Call p4call=null;
			
			try {
				p4call = p4_newCall(4);
				// Index 4 is ping(); the output stream is obtained but nothing is written to it.
				p4call.getOutputStream();
				p4_invoke(p4call);

				p4call.getResultStream();
			} catch (RemoteException e) {
				throw e;
			} catch (Exception e) {
				if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
					throw (RuntimeException)e;

				throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
			} finally {
				if (p4call != null) {
					p4_done(p4call);
					p4call.releaseInputStream();
				}
			}
		}
	}


	/**
	 * Passes both names to the delegate without replication, like the String overload of
	 * unRegisterAgent.
	 */
	public void ping(java.lang.String provider, java.lang.String agent)throws RemoteException {
		Object old_thread_context = null;

		if (isLocal) {
			if (p4remote == null) {
				throw new NoSuchObjectException("");
			}

			Remote p4_remote = p4remote.delegate();

			try {
				old_thread_context = broker.applyExecContextState(p4_remote);

				((ISMDServerHandle)p4_remote).ping((String)provider,(String)agent );
			} catch (ClassCastException cce) {
				Object p4arg[] = new Object[2];
				Class p4classes[] = new Class[2];

				p4arg[0] = provider;
				p4arg[1] = agent;
				p4classes[0] = (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass;
				p4classes[1] = (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass;

				try {
					p4_invokeReflect(p4_remote, "ping", p4arg, p4classes);
				} catch (NoSuchMethodException nsme) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
				} catch (IllegalAccessException iae) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", iae);
				} catch (InvocationTargetException ite) {
					Throwable thr = (Throwable)p4_replicate(ite.getTargetException());

					if (thr instanceof RemoteException) throw (RemoteException)thr;
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", thr);
				}

			} catch (RuntimeException rt) {
				broker.log("P4 Call exception: Exception in execute <ping>", P4ObjectBroker.debug);
				broker.log(rt, P4ObjectBroker.debug);
				throw rt;
			} catch (RemoteException e) {
				broker.log("P4 Call exception: Exception in execute <ping>", P4ObjectBroker.debug);
				broker.log(e, P4ObjectBroker.debug);
				throw (RemoteException)p4_replicate(e);
			} finally {
				broker.setExecContextState(old_thread_context);
			}
		} else {
			Call p4call=null;
			
			try {
				// Index 5 is ping(java.lang.String,java.lang.String); provider is written before
				// agent.
				p4call = p4_newCall(5);
				P4ObjectOutput p4out = p4call.getOutputStream();
				p4out.writeObject(provider);
				p4out.writeObject(agent);
				p4_invoke(p4call);

				p4call.getResultStream();
			} catch (RemoteException e) {
				throw e;
			} catch (Exception e) {
				if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
					throw (RuntimeException)e;

				throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
			} finally {
				if (p4call != null) {
					p4_done(p4call);
					p4call.releaseInputStream();
				}
			}
		}
	}


	/**
	 * Declares only AccessDeniedException, not RemoteException, so failures that other methods
	 * report as NoSuchObjectException are turned into unchecked P4RuntimeException here.
	 */
	public void checkAuthorization()throws com.sap.smd.api.AccessDeniedException {
		Object old_thread_context = null;

		if (isLocal) {
			if (p4remote == null) {
				// With no delegate, a P4RuntimeException without a cause is thrown in place of the
				// NoSuchObjectException used elsewhere, which this method's throws clause would
				// not allow.
				throw (P4RuntimeException)broker.getException(1, "p4_0020", null);
			}

			Remote p4_remote;

			try {
				// Unlike the other methods, delegate() is wrapped here because its
				// NoSuchObjectException is checked and not declared; the catch converts it under
				// the same message key as the null case.
				p4_remote = p4remote.delegate();
				
			} catch (NoSuchObjectException noe) {
				throw (P4RuntimeException)broker.getException(1, "p4_0020", noe);
			}

			try {
				old_thread_context = broker.applyExecContextState(p4_remote);

				((ISMDServerHandle)p4_remote).checkAuthorization();
			} catch (ClassCastException cce) {
				Object p4arg[] = new Object[0];
				Class p4classes[] = new Class[0];

				try {
					p4_invokeReflect(p4_remote, "checkAuthorization", p4arg, p4classes);
				} catch (NoSuchMethodException nsme) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
				} catch (IllegalAccessException iae) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", iae);
				} catch (InvocationTargetException ite) {
					Throwable thr = (Throwable)p4_replicate(ite.getTargetException());

					// RemoteException is not rethrown unchanged here; a delegate failure of that
					// type ends in the P4RuntimeException wrapper.
					if (thr instanceof com.sap.smd.api.AccessDeniedException) throw (com.sap.smd.api.AccessDeniedException)thr;
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", thr);
				}

			} catch (RuntimeException rt) {
				broker.log("P4 Call exception: Exception in execute <checkAuthorization>", P4ObjectBroker.debug);
				broker.log(rt, P4ObjectBroker.debug);
				throw rt;
			} catch (com.sap.smd.api.AccessDeniedException e) {
				broker.log("P4 Call exception: Exception in execute <checkAuthorization>", P4ObjectBroker.debug);
				broker.log(e, P4ObjectBroker.debug);
				throw (com.sap.smd.api.AccessDeniedException)p4_replicate(e);
			} finally {
				broker.setExecContextState(old_thread_context);
			}
		} else {
			Call p4call=null;
			
			try {
				// Index 6 is checkAuthorization(); with no parameters nothing is written.
				p4call = p4_newCall(6);
				p4call.getOutputStream();
				p4_invoke(p4call);

				p4call.getResultStream();
			} catch (com.sap.smd.api.AccessDeniedException e) {
				// A RemoteException from the call has no clause of its own here, so it reaches the
				// generic handler and, being checked, is wrapped in a P4RuntimeException.
				throw e;
			} catch (Exception e) {
				if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
					throw (RuntimeException)e;

				throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
			} finally {
				if (p4call != null) {
					p4_done(p4call);
					p4call.releaseInputStream();
				}
			}
		}
	}


	/**
	 * Sends a park request with a handle, its info and a failure reason; on the local path all
	 * three arguments are replicated and narrowed, each against its own cached class.
	 */
	public void parkAgent(ISMDAgentHandle handle, AgentHandleInfo info, RegistrationFailureReason reason)throws RemoteException {
		Object old_thread_context = null;

		if (isLocal) {
			if (p4remote == null) {
				throw new NoSuchObjectException("");
			}

			Remote p4_remote = p4remote.delegate();

			try {
				old_thread_context = broker.applyExecContextState(p4_remote);

				ISMDServerHandle p4_server = (ISMDServerHandle)p4_remote;
				ReplicateOutputStream p4_output_replicate = p4_getReplicateOutput();
				ReplicateInputStream p4_input_replicate = p4_getReplicateInput(p4_output_replicate);
				// The three arguments share one stream pair and are replicated in parameter order:
				// handle, info, then reason.
				p4_server.parkAgent(((com.sap.smd.api.ISMDAgentHandle)broker.narrow(p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, handle),(agentHandleClass == null) ? (agentHandleClass = loadClass("com.sap.smd.api.ISMDAgentHandle")) : agentHandleClass )),((com.sap.smd.api.AgentHandleInfo)broker.narrow(p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, info),(agentHandleInfoClass == null) ? (agentHandleInfoClass = loadClass("com.sap.smd.api.AgentHandleInfo")) : agentHandleInfoClass )),((com.sap.smd.api.RegistrationFailureReason)broker.narrow(p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, reason),(registrationFailureReasonClass == null) ? (registrationFailureReasonClass = loadClass("com.sap.smd.api.RegistrationFailureReason")) : registrationFailureReasonClass )) );
			} catch (ClassCastException cce) {
				ReplicateOutputStream p4_output_replicate = p4_getReplicateOutput();
				ReplicateInputStream p4_input_replicate = p4_getReplicateInput(p4_output_replicate);
				Object p4arg[] = new Object[3];
				Class p4classes[] = new Class[3];

				p4arg[0] = p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, handle);
				p4arg[1] = p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, info);
				p4arg[2] = p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, reason);
				// Each parameter class is replicated through the same streams as the arguments
				// before the reflective lookup.
				p4classes[0] = (Class)p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, (agentHandleClass == null) ? (agentHandleClass = loadClass("com.sap.smd.api.ISMDAgentHandle")) : agentHandleClass );
				p4classes[1] = (Class)p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, (agentHandleInfoClass == null) ? (agentHandleInfoClass = loadClass("com.sap.smd.api.AgentHandleInfo")) : agentHandleInfoClass );
				p4classes[2] = (Class)p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, (registrationFailureReasonClass == null) ? (registrationFailureReasonClass = loadClass("com.sap.smd.api.RegistrationFailureReason")) : registrationFailureReasonClass );

				try {
					p4_invokeReflect(p4_remote, "parkAgent", p4arg, p4classes);
				} catch (NoSuchMethodException nsme) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
				} catch (IllegalAccessException iae) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", iae);
				} catch (InvocationTargetException ite) {
					Throwable thr = (Throwable)p4_replicate(ite.getTargetException());

					if (thr instanceof RemoteException) throw (RemoteException)thr;
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", thr);
				}

			} catch (RuntimeException rt) {
				broker.log("P4 Call exception: Exception in execute <parkAgent>", P4ObjectBroker.debug);
				broker.log(rt, P4ObjectBroker.debug);
				throw rt;
			} catch (RemoteException e) {
				broker.log("P4 Call exception: Exception in execute <parkAgent>", P4ObjectBroker.debug);
				broker.log(e, P4ObjectBroker.debug);
				throw (RemoteException)p4_replicate(e);
			} finally {
				broker.setExecContextState(old_thread_context);
			}
		} else {
			Call p4call=null;
			
			try {
				// Index 7 is parkAgent; the three objects are written in the order listed in
				// operations[7].
				p4call = p4_newCall(7);
				P4ObjectOutput p4out = p4call.getOutputStream();
				p4out.writeObject(handle);
				p4out.writeObject(info);
				p4out.writeObject(reason);
				p4_invoke(p4call);

				p4call.getResultStream();
			} catch (RemoteException e) {
				throw e;
			} catch (Exception e) {
				if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
					throw (RuntimeException)e;

				throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
			} finally {
				if (p4call != null) {
					p4_done(p4call);
					p4call.releaseInputStream();
				}
			}
		}
	}


	/**
	 * Sends the unpark request for a handle; the flow matches registerAgent, with RemoteException
	 * as the only declared checked failure.
	 */
	public void unparkAgent(ISMDAgentHandle handle)throws RemoteException {
		Object old_thread_context = null;

		if (isLocal) {
			if (p4remote == null) {
				throw new NoSuchObjectException("");
			}

			Remote p4_remote = p4remote.delegate();

			try {
				old_thread_context = broker.applyExecContextState(p4_remote);

				ISMDServerHandle p4_server = (ISMDServerHandle)p4_remote;
				ReplicateOutputStream p4_output_replicate = p4_getReplicateOutput();
				ReplicateInputStream p4_input_replicate = p4_getReplicateInput(p4_output_replicate);
				p4_server.unparkAgent(((com.sap.smd.api.ISMDAgentHandle)broker.narrow(p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, handle),(agentHandleClass == null) ? (agentHandleClass = loadClass("com.sap.smd.api.ISMDAgentHandle")) : agentHandleClass )) );
			} catch (ClassCastException cce) {
				ReplicateOutputStream p4_output_replicate = p4_getReplicateOutput();
				ReplicateInputStream p4_input_replicate = p4_getReplicateInput(p4_output_replicate);
				Object p4arg[] = new Object[1];
				Class p4classes[] = new Class[1];

				p4arg[0] = p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, handle);
				p4classes[0] = (Class)p4_replicateWithStreams(p4_input_replicate, p4_output_replicate, (agentHandleClass == null) ? (agentHandleClass = loadClass("com.sap.smd.api.ISMDAgentHandle")) : agentHandleClass );

				try {
					p4_invokeReflect(p4_remote, "unparkAgent", p4arg, p4classes);
				} catch (NoSuchMethodException nsme) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
				} catch (IllegalAccessException iae) {
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", iae);
				} catch (InvocationTargetException ite) {
					Throwable thr = (Throwable)p4_replicate(ite.getTargetException());

					if (thr instanceof RemoteException) throw (RemoteException)thr;
					throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", thr);
				}

			} catch (RuntimeException rt) {
				broker.log("P4 Call exception: Exception in execute <unparkAgent>", P4ObjectBroker.debug);
				broker.log(rt, P4ObjectBroker.debug);
				throw rt;
			} catch (RemoteException e) {
				broker.log("P4 Call exception: Exception in execute <unparkAgent>", P4ObjectBroker.debug);
				broker.log(e, P4ObjectBroker.debug);
				throw (RemoteException)p4_replicate(e);
			} finally {
				broker.setExecContextState(old_thread_context);
			}
		} else {
			Call p4call=null;
			
			try {
				// Index 8 is unparkAgent, the last entry of operations.
				p4call = p4_newCall(8);
				P4ObjectOutput p4out = p4call.getOutputStream();
				p4out.writeObject(handle);
				p4_invoke(p4call);

				p4call.getResultStream();
			} catch (RemoteException e) {
				throw e;
			} catch (Exception e) {
				if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
					throw (RuntimeException)e;

				throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
			} finally {
				if (p4call != null) {
					p4_done(p4call);
					p4call.releaseInputStream();
				}
			}
		}
	}


	/**
	 * Resolves a class by name with Class.forName, which uses this class's defining loader, and
	 * turns a missing class into a NoClassDefFoundError carrying the original message, so callers
	 * need no checked-exception handling.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

}
