// Stand-in for the engine's user of a user store: its name and the certificates assigned to it (kept as a PEM file).
package com.sap.engine.interfaces.security.userstore.context;

import com.sap.engine.interfaces.security.userstore.UserStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;

public class UserInfo {

    private final UserStore mm_store;
    private final String mm_name;

    public UserInfo(UserStore store, String name) {
        mm_store = store;
        mm_name = name;
    }

    public String getName() {
        return mm_name;
    }

    /** Replaces the user's certificates (an empty array or null removes them). */
    public void setCertificates(X509Certificate[] certificates) throws SecurityException {
        // The certificates are kept in a PEM file that the store names for the user, rewritten
        // whole here and read back whole by getCertificates, whereas the engine's user store holds
        // them itself; a failure to write, read or encode surfaces as a SecurityException.
        File f = mm_store.getCertificateFile(mm_name);
        try {
            if (certificates == null || certificates.length == 0) {
                Files.deleteIfExists(f.toPath());
                return;
            }
            StringBuilder pem = new StringBuilder();
            for (X509Certificate c : certificates) {
                pem.append("-----BEGIN CERTIFICATE-----\n")
                        .append(Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(c.getEncoded()))
                        .append("\n-----END CERTIFICATE-----\n");
            }
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), pem.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new SecurityException("Cannot store the certificates of " + mm_name + ": " + e, e);
        } catch (CertificateException e) {
            throw new SecurityException("Cannot encode a certificate of " + mm_name + ": " + e, e);
        }
    }

    /** The user's certificates (none: an empty array). */
    public X509Certificate[] getCertificates() throws SecurityException {
        File f = mm_store.getCertificateFile(mm_name);
        if (!f.isFile()) {
            return new X509Certificate[0];
        }
        try {
            Collection<? extends Certificate> cs = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
            return cs.toArray(new X509Certificate[cs.size()]);
        } catch (IOException e) {
            throw new SecurityException("Cannot read the certificates of " + mm_name + ": " + e, e);
        } catch (CertificateException e) {
            throw new SecurityException("Cannot decode the certificates of " + mm_name + ": " + e, e);
        }
    }

    public String toString() {
        return mm_name;
    }
}
