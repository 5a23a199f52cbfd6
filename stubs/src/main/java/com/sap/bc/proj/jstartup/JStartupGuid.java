// Stand-in for the start framework's globally unique id.
package com.sap.bc.proj.jstartup;

import java.io.Serializable;
import java.util.UUID;

/** A 128-bit unique id; toString gives 32 upper-case hex digits. */
public class JStartupGuid implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long mm_high;
    private final long mm_low;

    JStartupGuid(UUID uuid) {
        mm_high = uuid.getMostSignificantBits();
        mm_low = uuid.getLeastSignificantBits();
    }

    public String toString() {
        return String.format("%016X%016X", Long.valueOf(mm_high), Long.valueOf(mm_low));
    }

    public boolean equals(Object o) {
        if (!(o instanceof JStartupGuid)) {
            return false;
        }
        JStartupGuid other = (JStartupGuid) o;
        return other.mm_high == mm_high && other.mm_low == mm_low;
    }

    public int hashCode() {
        return (int) (mm_high ^ (mm_high >>> 32) ^ mm_low ^ (mm_low >>> 32));
    }
}
