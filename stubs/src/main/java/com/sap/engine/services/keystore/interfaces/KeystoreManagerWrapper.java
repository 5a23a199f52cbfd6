// Stand-in for the engine's keystore service interface (bound in naming as "keystore"): entries by view and alias.
package com.sap.engine.services.keystore.interfaces;

import java.security.KeyStoreException;

public interface KeystoreManagerWrapper {

    /**
     * @param view e.g. "TrustedCAs"
     * @throws KeyStoreException when the view has no entry of that alias
     */
    KeyStoreSpiEntry readEntry(String view, String alias) throws KeyStoreException;

    /** Writes (or replaces) an entry, creating the view when missing. */
    void writeEntry(String view, String alias, KeyStoreSpiEntry entry) throws KeyStoreException;

    void deleteEntry(String view, String alias) throws KeyStoreException;

    /** The aliases of a view (none when the view does not exist). */
    String[] getAliases(String view) throws KeyStoreException;
}
