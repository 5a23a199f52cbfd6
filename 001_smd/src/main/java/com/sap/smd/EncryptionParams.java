package com.sap.smd;

import javax.crypto.SecretKey;

/**
 * Holds the secret key and the algorithm used for encryption.
 */
public class EncryptionParams {

    private SecretKey mm_secretKey = null;
    private String mm_algo = null;
    
    /**
     * Stores the given references as they are; neither argument is checked, so both may be null.
     */
    public EncryptionParams(SecretKey secretKey,String algo) {
        this.mm_secretKey = secretKey;
        this.mm_algo = algo;
    }

    public SecretKey getSecretKey() {
        return mm_secretKey;
    }

    public String getAlgo() {
        return mm_algo;
    }
}
