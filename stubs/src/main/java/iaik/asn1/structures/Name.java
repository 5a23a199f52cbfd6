// Stand-in for the crypto toolkit's X.500 distinguished name, built RDN by RDN.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/** RDNs keep the order they are added in (most significant first, e.g. C, O, OU, CN). */
public class Name implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ObjectID> mm_types = new ArrayList<ObjectID>();
    private final List<String> mm_values = new ArrayList<String>();

    public Name() {
    }

    public void addRDN(ObjectID type, String value) {
        if (type == null || value == null) {
            throw new IllegalArgumentException("RDN type and value must not be null");
        }
        mm_types.add(type);
        mm_values.add(value);
    }

    /** This name as a BouncyCastle X500Name. */
    public X500Name toX500Name() {
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        for (int i = 0; i < mm_types.size(); i++) {
            b.addRDN(new ASN1ObjectIdentifier(mm_types.get(i).getID()), mm_values.get(i));
        }
        return b.build();
    }

    /** The RFC 2253 form: least significant RDN first, e.g. CN=a,OU=b,O=c,C=DE. */
    public String getName() {
        StringBuffer sb = new StringBuffer();
        for (int i = mm_types.size() - 1; i >= 0; i--) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(mm_types.get(i).getShortName()).append('=').append(escape(mm_values.get(i)));
        }
        return sb.toString();
    }

    private static String escape(String v) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (",+\"\\<>;=".indexOf(c) >= 0 || (i == 0 && (c == '#' || c == ' ')) || (i == v.length() - 1 && c == ' ')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        return o instanceof Name && ((Name) o).toX500Name().equals(toX500Name());
    }

    public int hashCode() {
        return toX500Name().hashCode();
    }

    public String toString() {
        return getName();
    }
}
