// Stand-in for the file system secure store: key/value pairs in the file its callers name, kept unencrypted as a properties file.
package com.sap.security.core.server.secstorefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * A store is one file in java.util.Properties format; values read back are the values stored.
 * Only unencrypted stores exist here, so the key file is never needed. Every call reads the file
 * and every change rewrites it, so several processes using one store see each other's changes.
 */
public class SecStoreFS {

    private File mm_storeFile;
    private boolean mm_open;

    public SecStoreFS() {
    }

    /** Names the store file and the key file (null or empty: none; unencrypted stores need none). */
    public void setFilenames(String storeFile, String keyFile) {
        if (storeFile == null || storeFile.length() == 0) {
            throw new IllegalArgumentException("No secure store file name given");
        }
        mm_storeFile = new File(storeFile);
        mm_open = false;
    }

    /** A key dialog is needed only for encrypted stores, which this store never writes. */
    public boolean isKeyDialogRequiredForThisInstance() {
        return false;
    }

    /** Opens the store file named by setFilenames; it must exist. */
    public synchronized void openExistingStore() throws IOException {
        File f = file();
        if (!f.isFile()) {
            throw new FileNotFoundException("Secure store not found: " + f.getAbsolutePath());
        }
        load();
        mm_open = true;
    }

    /** Creates a new, empty, unencrypted store in the file named by setFilenames and opens it. */
    public synchronized void createStoreWithoutEncryption() throws IOException {
        File f = file();
        if (f.exists()) {
            throw new IOException("Secure store already exists: " + f.getAbsolutePath());
        }
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + dir.getAbsolutePath());
        }
        store(new Properties());
        mm_open = true;
    }

    /** Adds a pair; the key must not be in the store yet. */
    public synchronized void insertPair(String key, String value) throws IOException {
        checkPair(key, value);
        Properties p = openedLoad();
        if (p.containsKey(key)) {
            throw new IOException("Key already in secure store: " + key);
        }
        p.setProperty(key, value);
        store(p);
    }

    /** Replaces the value of a key that is in the store. */
    public synchronized void updatePair(String key, String value) throws NotFoundException, IOException {
        checkPair(key, value);
        Properties p = openedLoad();
        if (!p.containsKey(key)) {
            throw new NotFoundException("Key not found in secure store: " + key);
        }
        p.setProperty(key, value);
        store(p);
    }

    /** Removes a key that is in the store. */
    public synchronized void deletePair(String key) throws NotFoundException, IOException {
        Properties p = openedLoad();
        if (key == null || p.remove(key) == null) {
            throw new NotFoundException("Key not found in secure store: " + key);
        }
        store(p);
    }

    /** The value stored for the key. */
    public synchronized String getStringValue(String key) throws NotFoundException, IOException {
        Properties p = openedLoad();
        String value = key == null ? null : p.getProperty(key);
        if (value == null) {
            throw new NotFoundException("Key not found in secure store: " + key);
        }
        return value;
    }

    private File file() {
        if (mm_storeFile == null) {
            throw new IllegalStateException("setFilenames was not called");
        }
        return mm_storeFile;
    }

    private Properties openedLoad() throws IOException {
        if (!mm_open) {
            throw new IllegalStateException("Secure store is not open: " + file().getAbsolutePath());
        }
        return load();
    }

    private static void checkPair(String key, String value) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Empty secure store key");
        }
        if (value == null) {
            throw new IllegalArgumentException("Null value for secure store key " + key);
        }
    }

    private Properties load() throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file());
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    private void store(Properties p) throws IOException {
        File f = file().getAbsoluteFile();
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        tmp.delete();
        tmp.createNewFile();
        // readable by the owner only
        tmp.setReadable(false, false);
        tmp.setReadable(true, true);
        tmp.setWritable(false, false);
        tmp.setWritable(true, true);
        OutputStream out = new FileOutputStream(tmp);
        try {
            p.store(out, "secure store (unencrypted)");
        } finally {
            out.close();
        }
        try {
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
    }

    /**
     * Command line: {@code create -f FILE -k KEYFILE -noenc} creates an empty unencrypted store.
     * Exit code 0 on success, 1 on a usage or I/O error, 2 when encryption is asked for.
     */
    public static void main(String[] args) {
        String command = null;
        String file = null;
        boolean noenc = false;
        for (int i = 0; i < args.length; i++) {
            String a = unquote(args[i]);
            if ("-f".equals(a) && i + 1 < args.length) {
                file = unquote(args[++i]);
            } else if ("-k".equals(a) && i + 1 < args.length) {
                i++; // key file: not used by unencrypted stores
            } else if ("-noenc".equals(a)) {
                noenc = true;
            } else if (command == null && !a.startsWith("-")) {
                command = a;
            } else {
                usage("Unknown argument: " + a);
                return;
            }
        }
        if (!"create".equals(command) || file == null || file.length() == 0) {
            usage(command == null ? "No command given" : "Missing -f FILE or unknown command " + command);
            return;
        }
        if (!noenc) {
            System.err.println("Encrypted secure stores are not supported; use -noenc");
            System.exit(2);
            return;
        }
        try {
            SecStoreFS store = new SecStoreFS();
            store.setFilenames(file, null);
            store.createStoreWithoutEncryption();
            System.out.println("Secure store created: " + new File(file).getAbsolutePath());
            System.exit(0);
        } catch (Exception e) {
            System.err.println("Cannot create secure store " + file + ": " + e.getMessage());
            System.exit(1);
        }
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: SecStoreFS create -f FILE -k KEYFILE -noenc");
        System.exit(1);
    }
}
