package com.sap.smd.server.util;

import com.sap.security.core.server.secstorefs.SecStoreFS;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Secure store helpers shared by the server, the agent and the setup tools.
 */
public class SecStoreUtils {

    /**
     * Opens the secure store kept in the given file, or creates it without encryption when the
     * file does not exist yet.
     * 
     * @param file the store file
     * @param keyFile the key file, null for an unencrypted store
     * @return the opened store
     * @throws IOException if the store cannot be opened or created
     */
    public static SecStoreFS getSecureStore(String file, String keyFile) throws IOException {
        SecStoreFS store = new SecStoreFS();
        store.setFilenames(file, keyFile);
        if (new File(file).exists()) {
            store.openExistingStore();
        } else {
            store.createStoreWithoutEncryption();
        }
        return store;
    }

    /**
     * Writes the given properties (all names the properties enumerate, defaults included) into a
     * new temporary secure store file. The caller deletes the file once it has been sent.
     * 
     * @param properties the pairs to store
     * @return the temporary store file
     * @throws IOException if the store cannot be written; the file is then already deleted
     */
    public static File createSecureStore(Properties properties) throws IOException {
        File file = File.createTempFile("secstore", ".properties");
        // the store must not exist before it is created
        file.delete();
        boolean written = false;
        try {
            SecStoreFS store = getSecureStore(file.getAbsolutePath(), null);
            Enumeration names = properties.propertyNames();
            while (names.hasMoreElements()) {
                String key = (String) names.nextElement();
                store.insertPair(key, properties.getProperty(key));
            }
            written = true;
            return file;
        } finally {
            if (!written) {
                file.delete();
            }
        }
    }
}
