/*
 * Writes a one-shot diagnostic dump of the P4 remote-object layer to a logging location, run as an
 * IRunner task. run fetches the broker's monitor and logs only when info tracing is enabled for
 * that location. It logs the monitor's host, port, client flags, connections and remote objects
 * with their interfaces and statistics, then the object manager's count and entries. No state is
 * kept between calls besides the location, and every line goes through log.
 */
package com.sap.smd.util;

import com.sap.engine.services.rmi_p4.Connection;
import com.sap.engine.services.rmi_p4.ObjectEntry;
import com.sap.engine.services.rmi_p4.ObjectManager;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.monitor.ConnectionObject;
import com.sap.engine.services.rmi_p4.monitor.MonitorObject;
import com.sap.engine.services.rmi_p4.monitor.P4MonitorInterface;
import com.sap.smd.server.exec.IRunner;
import com.sap.tc.logging.Location;

import java.lang.ref.WeakReference;

public class SMDP4ObjectsMonitor implements IRunner {

    /**
     * The severity setting of this location decides, through beInfo in run, whether any dump
     * output is produced at all.
     */
    private Location mm_log =
        Location.getLocation("com.sap.smd.agent.rmi_p4.monitor");

    /**
     * Writes the message to <code>mm_log</code>.
     * @param message message to be logged
     */
    private void log(String message) {
        // Every dump line goes out with the same fixed severity 300, so the whole dump shares one
        // level.
        mm_log.logT(300,message);
    }	

    //Prints:
    //1) State of the P4Monitor.
    //2) State of P4Object Manager.
    public void run() throws Throwable {
        // The monitor is fetched before the beInfo check, so the broker is consulted even when
        // nothing gets logged.
        P4MonitorInterface monitor = P4ObjectBroker.getBroker().getMonitor();

        // All dumping sits inside this guard; with info tracing off, run returns without walking
        // connections or objects.
        if (mm_log.beInfo()) {
            log("--STEP 1------- P4 Monitor Dumps -----------------");
            //Properties of P4Monitor.
            log("ORBHost: " + monitor.getORBHost());
            log("ORBPort: " + monitor.getORBPort());
            // The two client flags from isClient and isClient2 are logged side by side under the
            // labels v1 and v2.
            log("Client v1: " + monitor.isClient());
            log("Client v2: " + monitor.isClient2());

            //Infomation about the client-server connections.
            log("List connections: ");
            ConnectionObject[] connections = monitor.listConnections();
            // Each connection yields six lines prefixed with its array index, so the lines of one
            // connection can be grouped by that index.
            for (int l_i = 0; l_i < connections.length; l_i++) {
                ConnectionObject l_connectionObject = connections[l_i];
                log("connection[" + l_i + "] connection id  : " +
                    l_connectionObject.getConId());
                log("connection[" + l_i + "] dispatcher id  : " +
                    l_connectionObject.getDispId());
                log("connection[" + l_i + "] host\t\t\t  : " +
                    l_connectionObject.getHost());
                log("connection[" + l_i + "] port\t\t\t  : " +
                    l_connectionObject.getPort());
                log("connection[" + l_i + "] type\t\t\t  : " +
                    l_connectionObject.getType());
                log("connection[" + l_i + "] is alive\t\t  : " +
                    l_connectionObject.isAlive());
            }

            //Informaiton about the remote objects.
            log("Remote Objets: ");
            MonitorObject[] robjs = monitor.listRemoteObjects();
            for (int l_i = 0; l_i < robjs.length; l_i++) {
                MonitorObject l_monitorObject = robjs[l_i];

                log("-<>-");
                log("Remote Object[" + l_i + "] info : " + l_monitorObject.toString());
                log("Remote Object[" + l_i + "] remote : " + l_monitorObject.getRemote());
                log("Remote Object[" + l_i + "] number : " + l_monitorObject.getNumber());
                log("Remote Object[" + l_i + "] Links : " + l_monitorObject.getLinks());

                String[] interfaces = l_monitorObject.getInterfaces();
                for (int l_i2 = 0; l_i2 < interfaces.length; l_i2++) {
                    String interface_name = interfaces[l_i2];
                    log("Remote Object[" + l_i + "] interface[" + l_i2 + "] : " + interface_name);
                }

                // Statistics entries are mixed: Connection instances get their liveness, profile
                // and socket state dumped, while any other entry is logged through its string
                // form.
                Object[] stats = l_monitorObject.getStats();
                for (int l_i2 = 0; l_i2 < stats.length; l_i2++) {
                    Object l_object = stats[l_i2];

                    if (l_object instanceof Connection) {
                        Connection con = (Connection)l_object;
                        log("Remote Object[" + l_i + "] connection[" + l_i2 + "] isAlive " +
                            "\t\t\t  : " + con.isAlive());
                        log("Remote Object[" + l_i + "] connection[" + l_i2 + "] isClosed " +
                            "\t\t\t  : " + con.isClosed());
                        log("Remote Object[" + l_i + "] connection[" + l_i2 + "] getConnectionProfile : " +
                            con.getConnectionProfile());
                        // The socket field is read directly; its connected, closed and timeout
                        // values are logged next to the connection's own flags.
                        log("Remote Object[" + l_i + "] connection[" + l_i2 + "] socket" +
                            "\t  \t\t\t  : " + con.socket.toString());
                        log("Remote Object[" + l_i + "] connection[" + l_i2 + "] socket.isConnected" +
                            "\t  : " + con.socket.isConnected());
                        log("Remote Object[" + l_i + "] connection[" + l_i2 + "] socket.isClosed " +
                            "\t  : " + con.socket.isClosed());
                        log("Remote Object[" + l_i + "] connection[" + l_i2 + "] socket.getSoTimeout" +
                            "  : " + con.socket.getSoTimeout());
                    } else {
                        log("Remote Object[" + l_i + "] stats[" + l_i2 + "] : " + l_object);
                    }
                }
            }

            log("---STEP2 --- P4 Objects Manager Dumps -----------------");

            // The second step reads the broker's objManager field directly and does not depend on
            // the monitor used above.
            ObjectManager objMgr = P4ObjectBroker.getBroker().objManager;
            
            log("Number of Objects : " + objMgr.getObjectCount());

            // Entries are indexed separately from step one, so Object[i] here need not match
            // Remote Object[i] above.
            ObjectEntry[] entires = objMgr.getEntries();
            for (int l_i = 0; l_i < entires.length; l_i++) {
                ObjectEntry l_objectEntry = entires[l_i];
                log("-<>-");
                log("Object[" + l_i + "] Is Valid : " + l_objectEntry.isValid());
                log("Object[" + l_i + "] Links : " + l_objectEntry.links);
                log("Object[" + l_i + "] stats : " + l_objectEntry.connectionStatistics.toString());

                // Three cases: a null reference logs null, a WeakReference is dereferenced, and
                // any other reference is logged by its string form.
                if (l_objectEntry.reference == null)
                    log("Object[" + l_i + "] Reference: null");
                else
                    if (l_objectEntry.reference instanceof WeakReference) {
                        // The referent is cast to P4RemoteObject; if it has been collected, get
                        // returns null and the entry gets no reference line at all.
                        P4RemoteObject p4obj = (P4RemoteObject)((WeakReference)l_objectEntry.reference).get();
                        if (p4obj != null) {
                            log("Object[" + l_i + "] P4 Remote Info : " + p4obj.info);
                            log("Object[" + l_i + "] P4 Remote Object : " + p4obj.getDelegate().toString());
                            // The delegate's class loader is logged to show which loader supplied
                            // the implementation behind the remote object.
                            log("Object[" + l_i + "] P4 Remote Object Classloader : " + p4obj.getDelegate().getClass().getClassLoader());
                        }
                    } else
                        log("Object[" + l_i + "] Reference: " + l_objectEntry.reference);
            }

            log("--------------------------------------------");

        }
    }
}
