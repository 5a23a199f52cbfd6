// Stand-in for the engine's configuration handler: one transaction over the configuration tree (open, commit, rollback, close, change listeners).
package com.sap.engine.frame.core.configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A transaction over the tree of its {@link ConfigurationHandlerFactory}. Changes made through
 * the configurations it opened are written at once and kept until {@link #commit()}, undone by
 * {@link #rollback()}, and undone too when the handler's last configuration open for writing is
 * closed without a commit. Configurations stay usable after a commit until they are closed.
 */
public class ConfigurationHandler {

    /** Access mode of {@link #openConfiguration}: reading only. */
    public static final int READ_ACCESS = 0;
    /** Access mode of {@link #openConfiguration}: reading and writing (any value other than READ_ACCESS). */
    public static final int WRITE_ACCESS = 1;

    /** An opened configuration: its path, its mode and whether it is closed. */
    static final class Open {
        final String path;
        final boolean write;
        boolean closed;

        Open(String path, boolean write) {
            this.path = path;
            this.write = write;
        }
    }

    /** An undo record: restore target from backup (null: target did not exist). */
    private static final class Undo {
        final File target;
        final File backup;

        Undo(File target, File backup) {
            this.target = target;
            this.backup = backup;
        }
    }

    private final ConfigurationHandlerFactory mm_factory;
    private final File mm_txFolder;
    private final List<Open> mm_opens = new ArrayList<Open>();
    private final List<Undo> mm_undo = new ArrayList<Undo>();
    private final List<ChangeEvent> mm_changes = new ArrayList<ChangeEvent>();
    private int mm_backupCount;

    ConfigurationHandler(ConfigurationHandlerFactory factory, File txFolder) {
        mm_factory = factory;
        mm_txFolder = txFolder;
    }

    /**
     * Opens an existing configuration.
     *
     * @param path   e.g. "apps/vendor/app"; leading and doubled slashes are ignored
     * @param access {@link #READ_ACCESS} (0), or {@link #WRITE_ACCESS} which locks the path
     * @throws NameNotFoundException        when it does not exist
     * @throws ConfigurationLockedException when another handler keeps an overlapping path open for writing
     */
    public Configuration openConfiguration(String path, int access) throws ConfigurationException {
        String p = ConfigurationHandlerFactory.normalize(path);
        boolean write = access != READ_ACCESS;
        if (!mm_factory.folder(p).isDirectory()) {
            throw new NameNotFoundException("Configuration '" + p + "' does not exist");
        }
        if (write) {
            mm_factory.lock(this, p);
            if (!mm_factory.folder(p).isDirectory()) { // deleted while waiting for the lock
                mm_factory.unlock(this, p);
                throw new NameNotFoundException("Configuration '" + p + "' does not exist");
            }
        }
        return opened(p, write);
    }

    /**
     * Creates a configuration, with its missing parents, and returns it open for writing.
     *
     * @throws NameAlreadyExistsException when it exists
     */
    public Configuration createRootConfiguration(String path) throws ConfigurationException {
        String p = ConfigurationHandlerFactory.normalize(path);
        if (p.length() == 0) {
            throw new NameAlreadyExistsException("The top of the configuration tree always exists");
        }
        mm_factory.lock(this, p);
        try {
            synchronized (this) {
                if (mm_factory.folder(p).exists()) {
                    throw new NameAlreadyExistsException("Configuration '" + p + "' already exists");
                }
                String done = "";
                for (String s : p.split("/")) {
                    done = ConfigurationHandlerFactory.child(done, s);
                    if (!mm_factory.folder(done).isDirectory()) {
                        createFolder(done);
                    }
                }
            }
        } catch (ConfigurationException e) {
            mm_factory.unlock(this, p);
            throw e;
        }
        return opened(p, true);
    }

    private synchronized Configuration opened(String path, boolean write) {
        Open open = new Open(path, write);
        mm_opens.add(open);
        return new Configuration(this, open, path, true);
    }

    /** Makes this handler's changes final; the change listeners are then told (asynchronously, in commit order). */
    public void commit() throws ConfigurationException {
        List<ChangeEvent> changes;
        synchronized (this) {
            changes = new ArrayList<ChangeEvent>(mm_changes);
            mm_changes.clear();
            mm_undo.clear();
            try {
                ConfigurationHandlerFactory.deleteTree(mm_txFolder);
            } catch (IOException e) {
                throw new ConfigurationException("Cannot drop the backups of the committed transaction", e);
            }
        }
        mm_factory.fire(changes);
    }

    /** Undoes this handler's changes since its last commit. */
    public synchronized void rollback() throws ConfigurationException {
        IOException failure = null;
        for (int i = mm_undo.size() - 1; i >= 0; i--) {
            Undo u = mm_undo.get(i);
            try {
                ConfigurationHandlerFactory.deleteTree(u.target);
                if (u.backup != null) {
                    Files.move(u.backup.toPath(), u.target.toPath());
                }
            } catch (IOException e) {
                failure = e;
            }
        }
        mm_undo.clear();
        mm_changes.clear();
        try {
            ConfigurationHandlerFactory.deleteTree(mm_txFolder);
        } catch (IOException e) {
            failure = e;
        }
        if (failure != null) {
            throw new ConfigurationException("Rollback incomplete", failure);
        }
    }

    /** Closes every configuration this handler opened (uncommitted changes are rolled back). */
    public void closeAllConfigurations() throws ConfigurationException {
        List<Open> opens;
        synchronized (this) {
            opens = new ArrayList<Open>(mm_opens);
        }
        for (Open o : opens) {
            close(o);
        }
    }

    /** Registers a listener for committed changes at, under or (by deletion) above path. */
    public void addConfigurationChangedListener(ConfigurationChangedListener listener, String path)
            throws ConfigurationException {
        mm_factory.addListener(listener, path);
    }

    public void removeConfigurationChangedListener(ConfigurationChangedListener listener, String path)
            throws ConfigurationException {
        mm_factory.removeListener(listener, path);
    }

    // ---- used by Configuration ---------------------------------------------------------------

    ConfigurationHandlerFactory factory() {
        return mm_factory;
    }

    void close(Open open) throws ConfigurationException {
        boolean rollback;
        synchronized (this) {
            if (open.closed) {
                return;
            }
            open.closed = true;
            mm_opens.remove(open);
            rollback = !mm_undo.isEmpty();
            for (Open o : mm_opens) {
                rollback &= !o.write;
            }
        }
        try {
            if (rollback) {
                rollback();
            }
        } finally {
            if (open.write) {
                mm_factory.unlock(this, open.path);
            }
        }
    }

    synchronized void createFolder(String path) throws ConfigurationException {
        File dir = mm_factory.folder(path);
        if (!dir.mkdir()) {
            throw new ConfigurationException("Cannot create the folder of configuration '" + path + "'");
        }
        mm_undo.add(new Undo(dir, null));
        mm_changes.add(new ChangeEvent(path, ChangeEvent.ACTION_CREATED, null));
    }

    /** Writes a file (replacing any), reported as a change of changePath. */
    synchronized void writeFile(File file, String changePath, InputStream content) throws ConfigurationException {
        File fresh = backupFile();
        try {
            OutputStream out = new FileOutputStream(fresh);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = content.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
            boolean existed = file.exists();
            moveAway(file);
            Files.move(fresh.toPath(), file.toPath());
            mm_changes.add(new ChangeEvent(changePath, existed ? ChangeEvent.ACTION_MODIFIED : ChangeEvent.ACTION_CREATED, null));
        } catch (IOException e) {
            fresh.delete();
            throw new ConfigurationException("Cannot write '" + changePath + "'", e);
        }
    }

    /** Deletes a file or a configuration's folder, reported as a deletion of changePath. */
    synchronized void delete(File target, String changePath) throws ConfigurationException {
        try {
            moveAway(target);
        } catch (IOException e) {
            throw new ConfigurationException("Cannot delete '" + changePath + "'", e);
        }
        mm_changes.add(new ChangeEvent(changePath, ChangeEvent.ACTION_DELETED, null));
    }

    /** Moves target (when it exists) into the backups, with an undo record that puts it back. */
    private void moveAway(File target) throws IOException, ConfigurationException {
        File backup = null;
        if (target.exists()) {
            backup = backupFile();
            Files.move(target.toPath(), backup.toPath());
        }
        mm_undo.add(new Undo(target, backup));
    }

    private File backupFile() throws ConfigurationException {
        if (!mm_txFolder.isDirectory() && !mm_txFolder.mkdirs()) {
            throw new ConfigurationException("Cannot create the transaction folder " + mm_txFolder);
        }
        return new File(mm_txFolder, "b" + (++mm_backupCount));
    }
}
