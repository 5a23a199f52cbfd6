// Stand-in for the crypto toolkit's ASN.1 object identifier (the name attribute types the project uses).
package iaik.asn1;

import java.io.Serializable;

public class ObjectID implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final ObjectID country = new ObjectID("2.5.4.6", "C");
    public static final ObjectID organization = new ObjectID("2.5.4.10", "O");
    public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11", "OU");
    public static final ObjectID commonName = new ObjectID("2.5.4.3", "CN");

    private final String mm_id;
    private final String mm_shortName;

    public ObjectID(String id) {
        this(id, id);
    }

    private ObjectID(String id, String shortName) {
        mm_id = id;
        mm_shortName = shortName;
    }

    /** The dotted form, e.g. 2.5.4.3. */
    public String getID() {
        return mm_id;
    }

    /** The short name (CN, O, ...), or the dotted form when there is none. */
    public String getShortName() {
        return mm_shortName;
    }

    public boolean equals(Object o) {
        return o instanceof ObjectID && ((ObjectID) o).mm_id.equals(mm_id);
    }

    public int hashCode() {
        return mm_id.hashCode();
    }

    public String toString() {
        return mm_shortName;
    }
}
