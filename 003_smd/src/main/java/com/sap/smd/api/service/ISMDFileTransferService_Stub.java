/*
 * Client-side P4 stub that forwards the four ISMDFileTransferService operations either to an in-VM
 * delegate or over a P4 call. Each method first checks isLocal: if set, it saves the broker's
 * execution context state, calls the delegate directly or by reflection, passes values through the
 * replicate and narrow helpers, and restores the state in finally. Otherwise it opens a call by
 * operation index, writes the arguments, invokes, reads the result and releases the call in
 * finally. Four lazily filled static Class fields are shared across methods, and checked failures
 * other than RemoteException are rethrown as P4RuntimeException.
 */
package com.sap.smd.api.service;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.ReplicateInputStream;
import com.sap.engine.services.rmi_p4.ReplicateOutputStream;
import com.sap.engine.services.rmi_p4.StubImpl;
import com.sap.smd.api.io.IRemoteFile;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Fields isLocal, p4remote and broker and all p4_ helpers come from StubImpl; each public method
 * repeats the same local/remote template, so a change to error handling has to be made in all
 * four.
 */
public class ISMDFileTransferService_Stub
  extends StubImpl
  implements ISMDFileTransferService
{
  // Operation signatures; the index is the call number passed to p4_newCall
  private static final String[] operations = {
    "getFile(java.lang.String,java.lang.String)", 
    "sendFile(java.lang.String,com.sap.smd.api.io.IRemoteFile,boolean)", 
    "sendFile(java.lang.String,com.sap.smd.api.io.IRemoteFile)", 
    "deleteFile(java.lang.String,java.lang.String)" };
  
  /**
   * Class objects resolved on first use through the inline null-check-then-assign idiom and then
   * reused by every method; a failed lookup surfaces as NoClassDefFoundError from classForName.
   */
  static Class remoteFileClass = null;
  static Class stringClass = null;
  static Class runtimeExceptionClass = null;
  static Class fileClass = null;
  
  /**
   * Returns the static array itself; its order is the contract for p4_newCall indexes, where the
   * three-argument sendFile is index 1 and the two-argument one index 2, the reverse of their
   * order in the interface.
   */
  public String[] p4_getOperations()
  {
    return operations;
  }
  




  /**
   * The local path returns the delegate's result after replicate and narrow to IRemoteFile; the
   * remote path uses call number 0 and writes key then filePath.
   */
  public IRemoteFile getFile(String key, String filePath)
    throws RemoteException
  {
    // Holds the value returned by applyExecContextState so the finally block can hand it back to
    // setExecContextState.
    Object execContextState = null;
    if (this.isLocal) {
      // Same VM: call the delegate directly instead of going over the wire
      if (this.p4remote == null) throw new NoSuchObjectException("");
      Remote delegate = this.p4remote.delegate();
      try
      {
        // Applied before the delegate call; whatever it returns is restored in finally, whether
        // the call returns or throws.
        execContextState = this.broker.applyExecContextState(delegate);
        ISMDFileTransferService service = 
          (ISMDFileTransferService)delegate;
        // The delegate's result goes through p4_replicate and then broker.narrow to the
        // IRemoteFile class, loaded once into remoteFileClass.
        return (IRemoteFile)this.broker.narrow(p4_replicate(service.getFile(key, filePath)), 
          remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass);
      }
      catch (ClassCastException cce)
      {
        // Delegate was loaded by another class loader: fall back to reflection
        Object[] args = { key, filePath };
        // Both parameter types are String, so the same cached class fills both slots; a signature
        // mismatch surfaces as NoSuchMethodException, mapped to p4_0022 below.
        Class[] argTypes = { 
          stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, 
          stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass };
        try
        {
          Object result = this.broker.narrow(p4_replicate(p4_invokeReflect(delegate, "getFile", args, argTypes)), 
            remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass);
          return (IRemoteFile)result;
        }
        catch (NoSuchMethodException e)
        {
          throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e));
        }
        catch (IllegalAccessException e)
        {
          throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e));
        }
        catch (InvocationTargetException e)
        {
          // The delegate's own exception is unwrapped and replicated; a RemoteException is
          // rethrown as is, any other throwable is wrapped with code p4_0026.
          Throwable target = (Throwable)p4_replicate(e.getTargetException());
          if ((target instanceof RemoteException)) throw ((RemoteException)target);
          throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", target));
        }
      }
      catch (RuntimeException e)
      {
        // Exceptions thrown inside the ClassCastException handler never reach this or the next
        // handler, since sibling catch clauses do not catch each other's throws; only failures
        // from the direct call path are logged here.
        this.broker.log("P4 Call exception: Exception in execute <" + "getFile" + ">", this.broker.debug);
        this.broker.log(e, this.broker.debug);
        throw e;
      }
      catch (RemoteException e)
      {
        this.broker.log("P4 Call exception: Exception in execute <" + "getFile" + ">", this.broker.debug);
        this.broker.log(e, this.broker.debug);
        // Unlike runtime exceptions, a RemoteException is passed through p4_replicate before being
        // rethrown.
        throw ((RemoteException)p4_replicate(e));
      }
      finally
      {
        // Runs for every exit from the local branch, including the reflective fallback and its
        // exceptions.
        this.broker.setExecContextState(execContextState);
      }
    }
    // Reached only when isLocal is false, since every local path returns or throws.
    Call call = null;
    try
    {
      // Index 0 selects getFile(String,String) in operations; the arguments are then written in
      // parameter order.
      call = p4_newCall(0);
      P4ObjectOutput output = call.getOutputStream();
      output.writeObject(key);
      output.writeObject(filePath);
      // Sends the call; the result is read from the same call object only after this returns.
      p4_invoke(call);
      Object result = call.getResultStream().readObject();
      try
      {
        // A direct cast is tried first and a null result passes it; if the cast fails,
        // broker.narrow is asked to convert the object instead.
        return (IRemoteFile)result;
      }
      catch (ClassCastException ignored) {}
      return (IRemoteFile)this.broker.narrow(result, 
              remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass);

    }
    catch (RemoteException e)
    {
      // A RemoteException from writing, invoking or reading goes to the caller unchanged.
      throw e;
    }
    catch (Exception e) {
      // Same test as instanceof RuntimeException: unchecked exceptions are rethrown unchanged,
      // checked ones are wrapped with code p4_0011.
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
        throw ((RuntimeException)e);
      throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e));
    }
    finally
    {
      // call is null only if p4_newCall itself threw; otherwise p4_done runs before the input
      // stream is released, on success and failure alike.
      if (call != null) {
        p4_done(call);
        call.releaseInputStream();
      }
    }
  }
  





  /**
   * Same template as getFile with call number 1; the flag is sent with writeBoolean as a
   * primitive, not as an object.
   */
  public File sendFile(String key, IRemoteFile fileObject, boolean executable)
    throws RemoteException
  {
    Object execContextState = null;
    if (this.isLocal) {
      if (this.p4remote == null) throw new NoSuchObjectException("");
      Remote delegate = this.p4remote.delegate();
      try
      {
        execContextState = this.broker.applyExecContextState(delegate);
        ISMDFileTransferService service = 
          (ISMDFileTransferService)delegate;
        // A fresh output/input pair is created per call and used to pass fileObject through
        // p4_replicateWithStreams before it is narrowed to IRemoteFile for the delegate.
        ReplicateOutputStream replicateOutput = p4_getReplicateOutput();
        ReplicateInputStream replicateInput = 
          p4_getReplicateInput(replicateOutput);
        // Both directions are handled: the argument is replicated and narrowed to IRemoteFile, the
        // returned value is replicated and narrowed to File.
        return (File)this.broker.narrow(
          p4_replicate(service.sendFile(key, (IRemoteFile)this.broker.narrow(
          p4_replicateWithStreams(replicateInput, replicateOutput, 
          fileObject), 
          remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass), 
          executable)), 
          
          fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass);
      }
      catch (ClassCastException cce)
      {
        // A new stream pair is created because the one from the try block is out of scope in this
        // handler.
        ReplicateOutputStream replicateOutput = 
          p4_getReplicateOutput();
        ReplicateInputStream replicateInput = 
          p4_getReplicateInput(replicateOutput);
        // executable is boxed as Boolean for the reflective argument array, while its parameter
        // type below is the primitive boolean.class.
        Object[] args = { key, 
          p4_replicateWithStreams(replicateInput, replicateOutput, fileObject), new Boolean(executable) };
        // The IRemoteFile Class object is itself passed through p4_replicateWithStreams with the
        // same stream pair before it serves as the second parameter type.
        Class[] argTypes = { 
          stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, 
          (Class)p4_replicateWithStreams(replicateInput, 
          replicateOutput, remoteFileClass == null ? 
          (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass), 
          boolean.class };
        try
        {
          Object result = this.broker.narrow(p4_replicate(p4_invokeReflect(delegate, "sendFile", args, argTypes)), 
            fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass);
          return (File)result;
        }
        catch (NoSuchMethodException e)
        {
          throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e));
        }
        catch (IllegalAccessException e)
        {
          throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e));
        }
        catch (InvocationTargetException e)
        {
          // Same unwrapping as in getFile: RemoteException passes through, anything else becomes
          // p4_0026.
          Throwable target = (Throwable)p4_replicate(e.getTargetException());
          if ((target instanceof RemoteException)) throw ((RemoteException)target);
          throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", target));
        }
      }
      catch (RuntimeException e)
      {
        this.broker.log("P4 Call exception: Exception in execute <" + "sendFile" + ">", this.broker.debug);
        this.broker.log(e, this.broker.debug);
        throw e;
      }
      catch (RemoteException e)
      {
        this.broker.log("P4 Call exception: Exception in execute <" + "sendFile" + ">", this.broker.debug);
        this.broker.log(e, this.broker.debug);
        throw ((RemoteException)p4_replicate(e));
      }
      finally
      {
        this.broker.setExecContextState(execContextState);
      }
    }
    Call call = null;
    try {
      // Index 1 is the three-argument overload in operations; writing order is key, fileObject,
      // then executable.
      call = p4_newCall(1);
      P4ObjectOutput output = call.getOutputStream();
      output.writeObject(key);
      output.writeObject(fileObject);
      output.writeBoolean(executable);
      p4_invoke(call);
      Object result = call.getResultStream().readObject();
      try
      {
        // A null result casts and returns directly; a non-File object goes to broker.narrow.
        return (File)result;
      }
      catch (ClassCastException ignored) {}
      return (File)this.broker.narrow(result, 
              fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass);

    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e) {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
        throw ((RuntimeException)e);
      throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e));
    }
    finally
    {
      if (call != null) {
        p4_done(call);
        call.releaseInputStream();
      }
    }
  }
  


  /**
   * Same as the three-argument form minus the flag, but dispatched as call number 2; the two
   * overloads must keep distinct indexes that match operations.
   */
  public File sendFile(String key, IRemoteFile fileObject)
    throws RemoteException
  {
    Object execContextState = null;
    if (this.isLocal) {
      if (this.p4remote == null) throw new NoSuchObjectException("");
      Remote delegate = this.p4remote.delegate();
      try
      {
        execContextState = this.broker.applyExecContextState(delegate);
        ISMDFileTransferService service = 
          (ISMDFileTransferService)delegate;
        ReplicateOutputStream replicateOutput = p4_getReplicateOutput();
        ReplicateInputStream replicateInput = 
          p4_getReplicateInput(replicateOutput);
        return (File)this.broker.narrow(
          p4_replicate(service.sendFile(key, (IRemoteFile)this.broker.narrow(
          p4_replicateWithStreams(replicateInput, replicateOutput, 
          fileObject), 
          remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass))), 
          
          fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass);
      }
      catch (ClassCastException cce)
      {
        ReplicateOutputStream replicateOutput = 
          p4_getReplicateOutput();
        ReplicateInputStream replicateInput = 
          p4_getReplicateInput(replicateOutput);
        Object[] args = { key, 
          p4_replicateWithStreams(replicateInput, replicateOutput, fileObject) };
        // Only two parameter types, so the reflective lookup targets the two-parameter sendFile
        // overload.
        Class[] argTypes = { 
          stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, 
          (Class)p4_replicateWithStreams(replicateInput, 
          replicateOutput, remoteFileClass == null ? 
          (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass) };
        try
        {
          Object result = this.broker.narrow(
            p4_replicate(p4_invokeReflect(delegate, "sendFile", args, argTypes)), 
            fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass);
          return (File)result;
        }
        catch (NoSuchMethodException e)
        {
          throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e));
        }
        catch (IllegalAccessException e)
        {
          throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e));
        }
        catch (InvocationTargetException e)
        {
          Throwable target = (Throwable)p4_replicate(e.getTargetException());
          if ((target instanceof RemoteException)) throw ((RemoteException)target);
          throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", target));
        }
      }
      catch (RuntimeException e)
      {
        this.broker.log("P4 Call exception: Exception in execute <" + "sendFile" + ">", this.broker.debug);
        this.broker.log(e, this.broker.debug);
        throw e;
      }
      catch (RemoteException e)
      {
        this.broker.log("P4 Call exception: Exception in execute <" + "sendFile" + ">", this.broker.debug);
        this.broker.log(e, this.broker.debug);
        throw ((RemoteException)p4_replicate(e));
      }
      finally
      {
        this.broker.setExecContextState(execContextState);
      }
    }
    Call call = null;
    try {
      // Index 2 maps to the two-argument signature; index 1 would name the three-argument
      // operation.
      call = p4_newCall(2);
      P4ObjectOutput output = call.getOutputStream();
      output.writeObject(key);
      output.writeObject(fileObject);
      p4_invoke(call);
      Object result = call.getResultStream().readObject();
      try
      {
        return (File)result;
      }
      catch (ClassCastException ignored) {}
      return (File)this.broker.narrow(result, 
              fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass);

    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e) {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
        throw ((RuntimeException)e);
      throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e));
    }
    finally
    {
      if (call != null) {
        p4_done(call);
        call.releaseInputStream();
      }
    }
  }
  




  /**
   * The result is a primitive, so no path narrows or replicates it: the local call returns the
   * delegate's boolean, reflection unboxes a Boolean, and the remote call uses readBoolean.
   */
  public boolean deleteFile(String key, String filePath)
    throws RemoteException
  {
    Object execContextState = null;
    if (this.isLocal) {
      if (this.p4remote == null) throw new NoSuchObjectException("");
      Remote delegate = this.p4remote.delegate();
      try
      {
        execContextState = this.broker.applyExecContextState(delegate);
        return ((ISMDFileTransferService)delegate).deleteFile(key, filePath);
      }
      catch (ClassCastException cce)
      {
        Object[] args = { key, filePath };
        Class[] argTypes = { 
          stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, 
          stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass };
        try
        {
          // Reflection returns the primitive result boxed, which is unboxed for the caller.
          Boolean result = (Boolean)p4_invokeReflect(delegate, "deleteFile", args, argTypes);
          return result.booleanValue();
        }
        catch (NoSuchMethodException e)
        {
          throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e));
        }
        catch (IllegalAccessException e)
        {
          throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e));
        }
        catch (InvocationTargetException e)
        {
          Throwable target = (Throwable)p4_replicate(e.getTargetException());
          if ((target instanceof RemoteException)) throw ((RemoteException)target);
          throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", target));
        }
      }
      catch (RuntimeException e)
      {
        this.broker.log("P4 Call exception: Exception in execute <" + "deleteFile" + ">", this.broker.debug);
        this.broker.log(e, this.broker.debug);
        throw e;
      }
      catch (RemoteException e)
      {
        this.broker.log("P4 Call exception: Exception in execute <" + "deleteFile" + ">", this.broker.debug);
        this.broker.log(e, this.broker.debug);
        throw ((RemoteException)p4_replicate(e));
      }
      finally
      {
        this.broker.setExecContextState(execContextState);
      }
    }
    Call call = null;
    try {
      // Index 3 is deleteFile(String,String); the reply is read as a primitive, so no cast or
      // narrow step follows.
      call = p4_newCall(3);
      P4ObjectOutput output = call.getOutputStream();
      output.writeObject(key);
      output.writeObject(filePath);
      p4_invoke(call);
      boolean result = call.getResultStream().readBoolean();
      return result;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e) {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass()))
        throw ((RuntimeException)e);
      throw ((P4RuntimeException)(P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e));
    }
    finally
    {
      if (call != null) {
        p4_done(call);
        call.releaseInputStream();
      }
    }
  }
  
  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the same
   * message, so the inline cache expressions need no try blocks.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
