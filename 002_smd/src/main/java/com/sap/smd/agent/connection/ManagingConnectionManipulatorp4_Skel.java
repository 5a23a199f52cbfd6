/*
 * Receives remote P4 calls aimed at a ManagingConnectionManipulator and turns each one into a
 * local method call. The broker hands dispatch an operation number that selects one entry of
 * operations. dispatch reads that operation's arguments from the call's input stream, invokes the
 * matching method on the delegate, and writes any return value to the call's output stream. Around
 * every call the delegate's execution context is applied and afterwards restored. The three static
 * Class fields are filled on demand by classForName and reused whenever an argument must be
 * narrowed instead of cast.
 */
package com.sap.smd.agent.connection;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;
import com.sap.smd.api.io.IRemoteFile;

import java.rmi.Remote;
import java.rmi.server.Operation;
import java.util.ArrayList;
import java.util.Properties;

/**
 * delegate(), inherited from P4RemoteObject, supplies the object that receives every call. The
 * operation list is exposed through getOperations and the remote interface name through
 * getImplemntsObjects.
 */
public class ManagingConnectionManipulatorp4_Skel extends P4RemoteObject implements Skeleton, Remote {
    /**
     * Each skeleton instance holds its own broker, used to switch execution context around each
     * call and to narrow arguments whose plain cast fails.
     */
    public P4ObjectBroker broker = P4ObjectBroker.init();

    /**
     * An entry's position in this array is the opNum that dispatch receives, so each entry must
     * stay at the same index as its case label: index 0 is getPort and index 19 is the
     * two-argument saveNewConfig. Inserting or reordering an entry would shift every later call
     * onto the wrong method. The two saveNewConfig overloads are told apart only by their index:
     * 18 takes Properties and 19 does not.
     */
    private final static Operation[] operations = {
        new Operation("getPort()"),
        new Operation("getAgentSupportsEncryption()"),
        new Operation("checkHostName(java.lang.String)"),
        new Operation("getHost()"),
        new Operation("setAuthenticationType(java.lang.String)"),
        new Operation("resetAgentSecretKey()"),
        new Operation("getJ2EEUser()"),
        new Operation("hasSSLLibraries()"),
        new Operation("isSAPRouterConfigured()"),
        new Operation("getProtocolType()"),
        new Operation("testEncryption(java.lang.String)"),
        new Operation("saveSLDSettings(com.sap.smd.api.io.IRemoteFile,boolean)"),
        new Operation("checkNewConfig(com.sap.smd.api.io.IRemoteFile)"),
        new Operation("saveClientCertificate(com.sap.smd.api.io.IRemoteFile)"),
        new Operation("storeAgentSecretKey(com.sap.smd.api.io.IRemoteFile,java.lang.String)"),
        new Operation("updateclasspathForSSL()"),
        new Operation("getSLDSettings()"),
        new Operation("installSSLLibrary(com.sap.smd.api.io.IRemoteFile)"),
        new Operation("saveNewConfig(com.sap.smd.api.io.IRemoteFile,boolean,java.util.Properties)"),
        new Operation("saveNewConfig(com.sap.smd.api.io.IRemoteFile,boolean)"),
        new Operation("setEncryptionMode(boolean)"),
        new Operation("getSAPRoute()"),
        new Operation("getAuthenticationType()")        
    };

    /**
     * Returns the static array itself, not a copy, so every caller sees the same Operation objects
     * that define dispatch's numbering.
     */
    public Operation[] getOperations() { return operations; }

    /**
     * Names the one remote interface this skeleton serves, reported through getImplemntsObjects.
     */
    private static final String[] _implements = {
        "com.sap.smd.api.IManagingConnectionManipulator"
    };

    /**
     * Also returns the shared static array rather than a copy.
     */
    public String[] getImplemntsObjects() { return _implements; }

    /**
     * obj is not used, because the target is always delegate(). cc supplies both the argument
     * stream and the reply stream for this one call. An opNum outside 0 to 22 matches no case, so
     * nothing is read, invoked or written; only the context switch and its restore take place.
     */
    public void dispatch(Remote obj, Dispatch cc, int opNum) throws Exception {
        Object origExecContext  = null;
        try {
        	// The returned value is the context that was active before. Holding it lets the
        	// finally block put it back even when the cast, a read or the invoked method throws.
        	origExecContext = broker.applyExecContextState(this.delegate());
        // The cast sits inside the try, so a delegate of another type raises ClassCastException
        // after the context is applied, and the finally block still restores it.
        ManagingConnectionManipulator object = (ManagingConnectionManipulator) delegate();
        // One input stream serves all reads of a case, so arguments must be taken in the same
        // order the client wrote them.
        P4ObjectInput _in = cc.getInputStream();
        switch (opNum) {
        case 0 : {
            try {
                // Every case has the same shape. It reads the arguments, calls the delegate, then
                // writes the result with the writer that matches its type and flushes so the reply
                // is sent. The catch in each case rethrows the exception unchanged, so a failure
                // reaches the caller of dispatch exactly as the delegate threw it.
                int result = object.getPort( );
                P4ObjectOutput _out = cc.getOutputStream();
                _out.writeInt( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 1 : {
            try {
                boolean result = object.getAgentSupportsEncryption( );
                P4ObjectOutput _out = cc.getOutputStream();
                _out.writeBoolean( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 2 : {
            try {
                // Object arguments arrive through readObject and must be turned into the declared
                // parameter type before the call.
                Object param0 = _in.readObject();
                String hostname;
                try {
                    // The plain cast is tried first. Only when it fails with ClassCastException is
                    // the object handed to broker.narrow together with the target class.
                    hostname = (String) param0;
                } catch (java.lang.ClassCastException ex) {
                    // The String class is looked up the first time it is needed, stored in
                    // stringClass, and then reused by later narrows in any case.
                    hostname = (String) broker.narrow(param0, (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")));
                }
                boolean result = object.checkHostName( hostname );
                P4ObjectOutput _out = cc.getOutputStream();
                _out.writeBoolean( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 3 : {
            try {
                String result = object.getHost( );
                P4ObjectOutput _out = cc.getOutputStream();
                // A String result goes out through writeObject, as any reference type does, while
                // int and boolean results use writeInt and writeBoolean.
                _out.writeObject( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 4 : {
            try {
                Object param0 = _in.readObject();
                String authenticationType;
                try {
                    authenticationType = (String) param0;
                } catch (java.lang.ClassCastException ex) {
                    authenticationType = (String) broker.narrow(param0, (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")));
                }
                object.setAuthenticationType( authenticationType );
                // Void methods obtain the output stream but write and flush nothing, so the reply
                // carries no value.
                P4ObjectOutput _out = cc.getOutputStream();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 5 : {
            try {
                object.resetAgentSecretKey( );
                P4ObjectOutput _out = cc.getOutputStream();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 6 : {
            try {
                String result = object.getJ2EEUser( );
                P4ObjectOutput _out = cc.getOutputStream();
                _out.writeObject( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 7 : {
            try {
                boolean result = object.hasSSLLibraries( );
                P4ObjectOutput _out = cc.getOutputStream();
                _out.writeBoolean( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 8 : {
            try {
                boolean result = object.isSAPRouterConfigured( );
                P4ObjectOutput _out = cc.getOutputStream();
                _out.writeBoolean( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 9 : {
            try {
                int result = object.getProtocolType( );
                P4ObjectOutput _out = cc.getOutputStream();
                _out.writeInt( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 10 : {
            try {
                Object param0 = _in.readObject();
                String algorithm;
                try {
                    algorithm = (String) param0;
                } catch (java.lang.ClassCastException ex) {
                    algorithm = (String) broker.narrow(param0, (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")));
                }
                boolean result = object.testEncryption( algorithm );
                P4ObjectOutput _out = cc.getOutputStream();
                _out.writeBoolean( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 11 : {
            try {
                Object param0 = _in.readObject();
                IRemoteFile file;
                try {
                    file = (IRemoteFile) param0;
                } catch (java.lang.ClassCastException ex) {
                    // IRemoteFile arguments follow the same cast-then-narrow pattern, caching the
                    // looked-up class in remoteFileClass.
                    file = (IRemoteFile) broker.narrow(param0, (remoteFileClass != null) ? remoteFileClass : (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")));
                }
                // A primitive argument is read with readBoolean rather than readObject. This read
                // must come after the file so that it matches the order in which the arguments
                // were written.
                boolean enableSSL = _in.readBoolean();
                object.saveSLDSettings( file, enableSSL );
                P4ObjectOutput _out = cc.getOutputStream();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 12 : {
            try {
                Object param0 = _in.readObject();
                IRemoteFile clientcert;
                try {
                    clientcert = (IRemoteFile) param0;
                } catch (java.lang.ClassCastException ex) {
                    clientcert = (IRemoteFile) broker.narrow(param0, (remoteFileClass != null) ? remoteFileClass : (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")));
                }
                // The list returned by checkNewConfig is written as a single object with
                // writeObject, like the String and Properties results.
                ArrayList result = object.checkNewConfig( clientcert );
                P4ObjectOutput _out = cc.getOutputStream();
                _out.writeObject( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 13 : {
            try {
                Object param0 = _in.readObject();
                IRemoteFile file;
                try {
                    file = (IRemoteFile) param0;
                } catch (java.lang.ClassCastException ex) {
                    file = (IRemoteFile) broker.narrow(param0, (remoteFileClass != null) ? remoteFileClass : (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")));
                }
                object.saveClientCertificate( file );
                P4ObjectOutput _out = cc.getOutputStream();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 14 : {
            try {
                Object param0 = _in.readObject();
                IRemoteFile file;
                try {
                    file = (IRemoteFile) param0;
                } catch (java.lang.ClassCastException ex) {
                    file = (IRemoteFile) broker.narrow(param0, (remoteFileClass != null) ? remoteFileClass : (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")));
                }
                // The second argument is read only after the first has been resolved, which keeps
                // stream order. Each argument goes through its own cast-then-narrow fallback.
                Object param1 = _in.readObject();
                String secretKeyPass;
                try {
                    secretKeyPass = (String) param1;
                } catch (java.lang.ClassCastException ex) {
                    secretKeyPass = (String) broker.narrow(param1, (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")));
                }
                object.storeAgentSecretKey( file, secretKeyPass );
                P4ObjectOutput _out = cc.getOutputStream();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 15 : {
            try {
                object.updateclasspathForSSL( );
                P4ObjectOutput _out = cc.getOutputStream();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 16 : {
            try {
                Properties result = object.getSLDSettings( );
                P4ObjectOutput _out = cc.getOutputStream();
                _out.writeObject( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 17 : {
            try {
                Object param0 = _in.readObject();
                IRemoteFile library;
                try {
                    library = (IRemoteFile) param0;
                } catch (java.lang.ClassCastException ex) {
                    library = (IRemoteFile) broker.narrow(param0, (remoteFileClass != null) ? remoteFileClass : (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")));
                }
                object.installSSLLibrary( library );
                P4ObjectOutput _out = cc.getOutputStream();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 18 : {
            try {
                Object param0 = _in.readObject();
                IRemoteFile conAdapterFile;
                try {
                    conAdapterFile = (IRemoteFile) param0;
                } catch (java.lang.ClassCastException ex) {
                    conAdapterFile = (IRemoteFile) broker.narrow(param0, (remoteFileClass != null) ? remoteFileClass : (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")));
                }
                // The reads here go object, boolean, object, in the order of this overload's
                // parameters. Reading the Properties before the boolean would misalign the stream.
                boolean certHasChanged = _in.readBoolean();
                Object param2 = _in.readObject();
                Properties properties;
                try {
                    properties = (Properties) param2;
                } catch (java.lang.ClassCastException ex) {
                    properties = (Properties) broker.narrow(param2, (propertiesClass != null) ? propertiesClass : (propertiesClass = classForName("java.util.Properties")));
                }
                object.saveNewConfig( conAdapterFile, certHasChanged, properties );
                P4ObjectOutput _out = cc.getOutputStream();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 19 : {
            try {
                Object param0 = _in.readObject();
                IRemoteFile conAdapterFile;
                try {
                    conAdapterFile = (IRemoteFile) param0;
                } catch (java.lang.ClassCastException ex) {
                    conAdapterFile = (IRemoteFile) broker.narrow(param0, (remoteFileClass != null) ? remoteFileClass : (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")));
                }
                boolean enableSSL = _in.readBoolean();
                object.saveNewConfig( conAdapterFile, enableSSL );
                P4ObjectOutput _out = cc.getOutputStream();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 20 : {
            try {
                // This is the only case whose single argument is primitive, so there is no cast or
                // narrow step.
                boolean encryptOK = _in.readBoolean();
                object.setEncryptionMode( encryptOK );
                P4ObjectOutput _out = cc.getOutputStream();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 21 : {
            try {
                String result = object.getSAPRoute( );
                P4ObjectOutput _out = cc.getOutputStream();
                _out.writeObject( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        case 22 : {
            try {
                String result = object.getAuthenticationType( );
                P4ObjectOutput _out = cc.getOutputStream();
                _out.writeObject( result );
                _out.flush();
            } catch (Exception e) {
                throw e;
            }
            break;
        }
        }
        } finally {          
        	// Runs on every path out of the try, including an unknown opNum and any exception, and
        	// restores the context saved at entry.
        	broker.setExecContextState(origExecContext);
        }      

    }

    /**
     * Cached Class for String. It starts null and is set the first time a String cast fails in
     * cases 2, 4, 10 or 14.
     */
    static Class stringClass;


    /**
     * Cached Class for IRemoteFile, used by cases 11 to 14 and 17 to 19.
     */
    static Class remoteFileClass;


    /**
     * Cached Class for Properties, used only by case 18.
     */
    static Class propertiesClass;


    /**
     * Loads a class by name with Class.forName and turns ClassNotFoundException into
     * NoClassDefFoundError, an unchecked error, so callers need not declare it. The error is not
     * an Exception, so the per-case catch blocks do not intercept it, but it still passes through
     * the finally that restores the context.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // Only the message of the original exception is carried over into the error.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
