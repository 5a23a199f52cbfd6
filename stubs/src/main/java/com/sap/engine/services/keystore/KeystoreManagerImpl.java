// Stand-in for the engine's keystore service: each view a Java keystore file in a folder.
package com.sap.engine.services.keystore;

import com.sap.engine.services.keystore.interfaces.KeyStoreSpiEntry;
import com.sap.engine.services.keystore.interfaces.KeystoreManagerWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.List;

/** View V is the JKS file V.jks in the folder, all with the same store password. */
public class KeystoreManagerImpl implements KeystoreManagerWrapper {

    private final File mm_folder;
    private final char[] mm_password;

    public KeystoreManagerImpl(File folder, char[] password) {
        mm_folder = folder;
        mm_password = password.clone();
    }

    /** The file of a view. */
    public File getFile(String view) {
        return new File(mm_folder, view + ".jks");
    }

    public synchronized KeyStoreSpiEntry readEntry(String view, String alias) throws KeyStoreException {
        KeyStore ks = load(view);
        try {
            if (ks.isKeyEntry(alias)) {
                return new KeyStoreSpiEntry(ks.getCertificate(alias), ks.getKey(alias, mm_password), ks.getCertificateChain(alias));
            }
        } catch (Exception e) {
            throw new KeyStoreException("Cannot read key entry " + alias + " of view " + view + ": " + e, e);
        }
        if (!ks.containsAlias(alias)) {
            throw new KeyStoreException("View " + view + " has no entry " + alias);
        }
        return new KeyStoreSpiEntry(ks.getCertificate(alias));
    }

    public synchronized void writeEntry(String view, String alias, KeyStoreSpiEntry entry) throws KeyStoreException {
        KeyStore ks = load(view);
        if (entry.getKey() instanceof PrivateKey) {
            ks.setKeyEntry(alias, entry.getKey(), mm_password, entry.getCertificateChain());
        } else {
            if (ks.containsAlias(alias)) {
                ks.deleteEntry(alias);
            }
            ks.setCertificateEntry(alias, entry.getCertificate());
        }
        store(view, ks);
    }

    public synchronized void deleteEntry(String view, String alias) throws KeyStoreException {
        KeyStore ks = load(view);
        if (!ks.containsAlias(alias)) {
            throw new KeyStoreException("View " + view + " has no entry " + alias);
        }
        ks.deleteEntry(alias);
        store(view, ks);
    }

    public synchronized String[] getAliases(String view) throws KeyStoreException {
        List<String> aliases = Collections.list(load(view).aliases());
        Collections.sort(aliases);
        return aliases.toArray(new String[aliases.size()]);
    }

    private KeyStore load(String view) throws KeyStoreException {
        if (view == null || view.length() == 0 || view.indexOf('/') >= 0 || view.indexOf(File.separatorChar) >= 0 || view.startsWith(".")) {
            throw new KeyStoreException("Invalid view name '" + view + "'");
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        File f = getFile(view);
        try {
            if (f.isFile()) {
                InputStream in = new FileInputStream(f);
                try {
                    ks.load(in, mm_password);
                } finally {
                    in.close();
                }
            } else {
                ks.load(null, mm_password);
            }
        } catch (Exception e) {
            throw new KeyStoreException("Cannot read the keystore " + f + ": " + e, e);
        }
        return ks;
    }

    private void store(String view, KeyStore ks) throws KeyStoreException {
        File f = getFile(view);
        File tmp = new File(mm_folder, "." + view + ".jks.tmp");
        try {
            mm_folder.mkdirs();
            OutputStream out = new FileOutputStream(tmp);
            try {
                ks.store(out, mm_password);
            } finally {
                out.close();
            }
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            tmp.delete();
            throw new KeyStoreException("Cannot write the keystore " + f + ": " + e, e);
        }
    }
}
