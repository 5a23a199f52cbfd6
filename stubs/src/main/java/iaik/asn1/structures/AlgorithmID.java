// Stand-in for the crypto toolkit's algorithm identifier (the signature algorithm the project uses).
package iaik.asn1.structures;

import java.io.Serializable;

public class AlgorithmID implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final AlgorithmID sha1WithRSAEncryption =
            new AlgorithmID("1.2.840.113549.1.1.5", "SHA1withRSA");

    private final String mm_oid;
    private final String mm_jcaName;

    private AlgorithmID(String oid, String jcaName) {
        mm_oid = oid;
        mm_jcaName = jcaName;
    }

    /** The algorithm's object identifier in dotted form. */
    public String getOID() {
        return mm_oid;
    }

    /** The algorithm's standard Java name, e.g. SHA1withRSA. */
    public String getJcaName() {
        return mm_jcaName;
    }

    public String toString() {
        return mm_jcaName;
    }
}
