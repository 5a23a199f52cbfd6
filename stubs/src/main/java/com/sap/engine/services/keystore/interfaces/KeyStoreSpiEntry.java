// Stand-in for the engine keystore's entry: a certificate, with its private key for a key entry.
package com.sap.engine.services.keystore.interfaces;

import java.io.Serializable;
import java.security.Key;
import java.security.cert.Certificate;

public class KeyStoreSpiEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Certificate mm_certificate;
    private final Key mm_key;
    private final Certificate[] mm_chain;

    /** A trusted certificate entry. */
    public KeyStoreSpiEntry(Certificate certificate) {
        this(certificate, null, null);
    }

    /** A key entry: the key with its certificate chain (the first being the key's certificate). */
    public KeyStoreSpiEntry(Certificate certificate, Key key, Certificate[] chain) {
        mm_certificate = certificate;
        mm_key = key;
        mm_chain = chain == null ? null : chain.clone();
    }

    public Certificate getCertificate() {
        return mm_certificate;
    }

    /** The private key, or null for a certificate entry. */
    public Key getKey() {
        return mm_key;
    }

    public Certificate[] getCertificateChain() {
        return mm_chain == null ? new Certificate[] {mm_certificate} : mm_chain.clone();
    }
}
