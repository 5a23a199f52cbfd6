// Stand-in for the engine's JMX naming helper: ObjectNames of per-node MBeans, the node taken from the system property cluster.node.id when not given.
package com.sap.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Names have the form {@code engine:name=<name>,type=<type>,node=<nodeId>[,<key properties>]}.
 * A null node id means this node: the value of the system property {@value #NODE_ID_PROPERTY}
 * (the engine stand-in sets it to its cluster id), "0" when unset. So the name an MBean registers
 * under with a null node id is the name another caller builds with this node's cluster id.
 */
public class ObjectNameFactory {

    public static final String DOMAIN = "engine";
    public static final String NODE_ID_PROPERTY = "cluster.node.id";

    private ObjectNameFactory() {
    }

    /**
     * @param name the MBean's name
     * @param type its type, e.g. its interface name
     * @param nodeId the cluster node's id, null for this node
     * @param keyProperties further key properties ("k=v,k2=v2"), or null
     */
    public static ObjectName getNameForServerChildPerNode(String name, String type, String nodeId, String keyProperties)
            throws MalformedObjectNameException {
        if (name == null || type == null) {
            throw new MalformedObjectNameException("Name and type are required");
        }
        String node = nodeId != null ? nodeId : System.getProperty(NODE_ID_PROPERTY, "0");
        StringBuffer sb = new StringBuffer(DOMAIN).append(':');
        sb.append("name=").append(value(name));
        sb.append(",type=").append(value(type));
        sb.append(",node=").append(value(node));
        if (keyProperties != null && keyProperties.length() > 0) {
            sb.append(',').append(keyProperties);
        }
        return new ObjectName(sb.toString());
    }

    private static String value(String v) {
        for (int i = 0; i < v.length(); i++) {
            if (",=:\"*?\n".indexOf(v.charAt(i)) >= 0) {
                return ObjectName.quote(v);
            }
        }
        return v;
    }
}
