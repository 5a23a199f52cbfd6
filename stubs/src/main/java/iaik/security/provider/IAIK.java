// Stand-in for the crypto toolkit's security provider: registers BouncyCastle as a JCA provider.
package iaik.security.provider;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IAIK {

    private IAIK() {
    }

    /**
     * Adds the provider to the JDK's list, after the JDK's own providers so their defaults stay
     * in force. Adding it twice has no effect.
     */
    public static synchronized void addAsJDK14Provider() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
