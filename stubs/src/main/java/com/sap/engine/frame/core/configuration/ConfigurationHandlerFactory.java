// Stand-in for the engine's configuration manager factory: one configuration tree kept as folders and files under a folder.
package com.sap.engine.frame.core.configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The configuration database: a configuration is a folder under the tree's folder (its path,
 * e.g. "apps/vendor/app", is the folder's relative path), a file entry is a file in it, and its
 * property sheet is the properties file {@value #SHEET_FILE} in it.
 * <p>
 * Each {@link ConfigurationHandler} is one transaction: its changes go to disk at once, each with
 * an undo record (a moved-away backup under the sibling folder "&lt;tree&gt;.tx"), so that
 * {@code rollback()} restores the state of the last commit and {@code commit()} drops the backups
 * and then has the change listeners told (on a delivery thread of the factory, in commit order). Opening a configuration for writing locks its path (and so
 * its sub-tree and its parents) against write opens of other handlers until it is closed; such an
 * open waits up to {@value #LOCK_WAIT_MILLIS} ms for the lock, then fails with
 * {@link ConfigurationLockedException} (at once when the holder is the calling thread, which would
 * otherwise wait for itself). Reading opens take no lock and see what is on disk, including
 * changes not yet committed by others.
 */
public class ConfigurationHandlerFactory {

    /** The name of the file holding a configuration's property sheet; no file entry may have it. */
    public static final String SHEET_FILE = ".propertysheet";

    /** How long a write open waits for another handler's lock on an overlapping path. */
    public static final long LOCK_WAIT_MILLIS = 30000L;

    private final File mm_root;
    private final File mm_txRoot;
    private final List<Object[]> mm_locks = new ArrayList<Object[]>(); // {handler, path, thread}
    private final List<Object[]> mm_listeners = new CopyOnWriteArrayList<Object[]>(); // {listener, path}
    private int mm_handlerCount;
    private final ExecutorService mm_delivery = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Engine-ConfigurationChangeDelivery");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * @param folder the folder of the configuration tree; created when missing. Backups of
     *               unfinished transactions left by an earlier process are deleted.
     */
    public ConfigurationHandlerFactory(File folder) {
        mm_root = folder.getAbsoluteFile();
        mm_txRoot = new File(mm_root.getParentFile(), mm_root.getName() + ".tx");
        if (!mm_root.isDirectory() && !mm_root.mkdirs()) {
            throw new IllegalStateException("Cannot create the configuration folder " + mm_root);
        }
        try {
            deleteTree(mm_txRoot);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot clean the transaction folder " + mm_txRoot, e);
        }
    }

    /** A new handler: a transaction of its own, with no configuration open. */
    public ConfigurationHandler getConfigurationHandler() {
        int id;
        synchronized (this) {
            id = ++mm_handlerCount;
        }
        return new ConfigurationHandler(this, new File(mm_txRoot, "handler" + id));
    }

    /** The folder of the configuration tree. */
    public File getFolder() {
        return mm_root;
    }

    // ---- paths -------------------------------------------------------------------------------

    /** "a//b/" and "/a/b" give "a/b"; "" is the tree's top. Segments "." and ".." are refused. */
    static String normalize(String path) throws ConfigurationException {
        if (path == null) {
            throw new ConfigurationException("The configuration path is null");
        }
        StringBuilder b = new StringBuilder();
        for (String s : path.split("/")) {
            if (s.length() == 0) {
                continue;
            }
            checkName(s);
            if (b.length() > 0) {
                b.append('/');
            }
            b.append(s);
        }
        return b.toString();
    }

    static void checkName(String name) throws ConfigurationException {
        if (name == null || name.length() == 0 || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
                || name.indexOf('\0') >= 0 || name.equals(SHEET_FILE)) {
            throw new ConfigurationException("Invalid configuration or file name: '" + name + "'");
        }
    }

    static String child(String path, String name) {
        return path.length() == 0 ? name : path + "/" + name;
    }

    File folder(String path) {
        return path.length() == 0 ? mm_root : new File(mm_root, path.replace('/', File.separatorChar));
    }

    private static boolean overlaps(String a, String b) {
        return a.length() == 0 || b.length() == 0 || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    // ---- write locks -------------------------------------------------------------------------

    synchronized void lock(ConfigurationHandler handler, String path) throws ConfigurationLockedException {
        long deadline = System.currentTimeMillis() + LOCK_WAIT_MILLIS;
        while (true) {
            Object[] conflict = null;
            for (Object[] l : mm_locks) {
                if (l[0] != handler && overlaps((String) l[1], path)) {
                    conflict = l;
                    break;
                }
            }
            if (conflict == null) {
                mm_locks.add(new Object[] {handler, path, Thread.currentThread()});
                return;
            }
            long left = deadline - System.currentTimeMillis();
            if (conflict[2] == Thread.currentThread() || left <= 0) {
                throw new ConfigurationLockedException("Configuration '" + path + "' is locked: '" + conflict[1]
                        + "' is open for writing by another handler (thread " + ((Thread) conflict[2]).getName() + ")");
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ConfigurationLockedException("Interrupted while waiting for the lock of '" + path + "'");
            }
        }
    }

    synchronized void unlock(ConfigurationHandler handler, String path) {
        for (int i = 0; i < mm_locks.size(); i++) {
            Object[] l = mm_locks.get(i);
            if (l[0] == handler && l[1].equals(path)) {
                mm_locks.remove(i);
                notifyAll();
                return;
            }
        }
    }

    // ---- change listeners --------------------------------------------------------------------

    void addListener(ConfigurationChangedListener listener, String path) throws ConfigurationException {
        if (listener == null) {
            throw new ConfigurationException("The listener is null");
        }
        mm_listeners.add(new Object[] {listener, normalize(path)});
    }

    void removeListener(ConfigurationChangedListener listener, String path) throws ConfigurationException {
        String p = normalize(path);
        for (Object[] r : mm_listeners) {
            if (r[0] == listener && r[1].equals(p)) {
                mm_listeners.remove(r);
                return;
            }
        }
    }

    /**
     * Tells each registration whose path is at, above or (by deletion) under a changed path; on
     * the factory's delivery thread, in commit order, so that a listener may use the configuration
     * manager freely (the committing handler may still hold its locks).
     */
    void fire(final List<ChangeEvent> changes) {
        if (changes.isEmpty() || mm_listeners.isEmpty()) {
            return;
        }
        final List<Object[]> registrations = new ArrayList<Object[]>(mm_listeners);
        mm_delivery.execute(new Runnable() {
            public void run() {
                deliver(registrations, changes);
            }
        });
    }

    private static void deliver(List<Object[]> registrations, List<ChangeEvent> changes) {
        for (Object[] r : registrations) {
            String path = (String) r[1];
            List<ChangeEvent> hits = new ArrayList<ChangeEvent>();
            for (ChangeEvent c : changes) {
                String changed = c.getPath();
                if (changed.equals(path) || path.length() == 0 || changed.startsWith(path + "/")
                        || (c.getAction() == ChangeEvent.ACTION_DELETED && path.startsWith(changed + "/"))) {
                    hits.add(c);
                }
            }
            if (hits.isEmpty()) {
                continue;
            }
            // One change at the path, or the deletion of a parent, keeps its action; else "modified".
            ChangeEvent first = hits.get(0);
            int action = hits.size() == 1 && (first.getPath().equals(path) || first.getAction() == ChangeEvent.ACTION_DELETED)
                    ? first.getAction() : ChangeEvent.ACTION_MODIFIED;
            try {
                ((ConfigurationChangedListener) r[0]).configurationChanged(
                        new ChangeEvent(path, action, hits.toArray(new ChangeEvent[hits.size()])));
            } catch (RuntimeException e) {
                System.err.println("[configuration] listener for '" + path + "' failed: " + e);
                e.printStackTrace();
            }
        }
    }

    // ---- files -------------------------------------------------------------------------------

    static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        if (f.exists() && !f.delete()) {
            throw new IOException("Cannot delete " + f);
        }
    }
}
