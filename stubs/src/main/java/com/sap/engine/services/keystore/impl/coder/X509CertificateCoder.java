// Stand-in for the engine keystore's X.509 certificate coder: DER or PEM certificates to keystore entries and back.
package com.sap.engine.services.keystore.impl.coder;

import com.sap.engine.services.keystore.interfaces.KeyStoreEntryCoder;
import com.sap.engine.services.keystore.interfaces.KeyStoreSpiEntry;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;

public class X509CertificateCoder implements KeyStoreEntryCoder {

    /** @return a {@link KeyStoreSpiEntry} holding the certificate read (DER or PEM) */
    public Object decode(InputStream in) throws Exception {
        return new KeyStoreSpiEntry(CertificateFactory.getInstance("X.509").generateCertificate(in));
    }

    /** Writes the DER encoding of the entry's certificate. */
    public void encode(Object entry, OutputStream out) throws Exception {
        out.write(((KeyStoreSpiEntry) entry).getCertificate().getEncoded());
    }
}
