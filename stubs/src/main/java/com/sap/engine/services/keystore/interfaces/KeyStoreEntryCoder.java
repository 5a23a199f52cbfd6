// Stand-in for the engine keystore's coder: turns encoded entries into keystore entries and back.
package com.sap.engine.services.keystore.interfaces;

import java.io.InputStream;
import java.io.OutputStream;

public interface KeyStoreEntryCoder {

    /** Reads an encoded entry into a {@link KeyStoreSpiEntry}. */
    Object decode(InputStream in) throws Exception;

    /** Writes the entry's encoded form. */
    void encode(Object entry, OutputStream out) throws Exception;
}
