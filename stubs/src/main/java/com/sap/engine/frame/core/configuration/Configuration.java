// Stand-in for the engine's configuration node: a folder whose sub-folders are sub-configurations, whose files are file entries, with an optional property sheet.
package com.sap.engine.frame.core.configuration;

import com.sap.engine.frame.core.configuration.addons.PropertySheet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A configuration reached through a {@link ConfigurationHandler}: the one it opened, or one below
 * it. Changes need the opened one to be open for writing ({@link NoWriteAccessException}
 * otherwise); all of them belong to the handler's transaction. After {@link #close()} of the
 * opened configuration, it and every configuration reached from it are unusable.
 */
public class Configuration {

    /** Type of {@link #createSubConfiguration(String, int)}: a plain configuration. */
    public static final int CONFIG_TYPE_NORMAL = 0;
    /** Type of {@link #createSubConfiguration(String, int)}: a configuration with a property sheet. */
    public static final int CONFIG_TYPE_PROPERTYSHEET = 1;

    private final ConfigurationHandler mm_handler;
    private final ConfigurationHandler.Open mm_open;
    private final String mm_path;
    private final boolean mm_opened;
    private boolean mm_closed;

    Configuration(ConfigurationHandler handler, ConfigurationHandler.Open open, String path, boolean opened) {
        mm_handler = handler;
        mm_open = open;
        mm_path = path;
        mm_opened = opened;
    }

    /** The full path, e.g. "apps/vendor/app" ("" for the tree's top). */
    public String getPath() {
        return mm_path;
    }

    /** The last segment of the path. */
    public String getName() {
        return mm_path.substring(mm_path.lastIndexOf('/') + 1);
    }

    /** Whether changes may be made through this configuration. */
    public boolean isWritable() {
        return mm_open.write;
    }

    // ---- sub-configurations ------------------------------------------------------------------

    /**
     * @param path a name or a relative path "a/b/c"
     * @throws NameNotFoundException when it does not exist
     */
    public Configuration getSubConfiguration(String path) throws ConfigurationException {
        String p = subPath(path);
        if (!folder(p).isDirectory()) {
            throw new NameNotFoundException("Configuration '" + p + "' does not exist");
        }
        return new Configuration(mm_handler, mm_open, p, false);
    }

    /** @param path a name or a relative path "a/b/c" */
    public boolean existsSubConfiguration(String path) throws ConfigurationException {
        return folder(subPath(path)).isDirectory();
    }

    /** Creates a plain sub-configuration. */
    public Configuration createSubConfiguration(String name) throws ConfigurationException {
        return createSubConfiguration(name, CONFIG_TYPE_NORMAL);
    }

    /**
     * @param name a name, or a relative path whose missing parents are created too
     * @param type {@link #CONFIG_TYPE_NORMAL} or {@link #CONFIG_TYPE_PROPERTYSHEET} (with an empty sheet)
     * @throws NameAlreadyExistsException when it exists, or a file entry of that name does
     */
    public Configuration createSubConfiguration(String name, int type) throws ConfigurationException {
        String p = subPath(name);
        checkWrite();
        if (folder(p).exists()) {
            throw new NameAlreadyExistsException("Configuration '" + p + "' already exists");
        }
        String done = mm_path;
        for (String s : p.substring(mm_path.length()).split("/")) {
            if (s.length() == 0) {
                continue;
            }
            done = ConfigurationHandlerFactory.child(done, s);
            if (!folder(done).isDirectory()) {
                if (folder(done).exists()) {
                    throw new NameAlreadyExistsException("A file entry '" + done + "' is in the way");
                }
                mm_handler.createFolder(done);
            }
        }
        if (type == CONFIG_TYPE_PROPERTYSHEET) {
            mm_handler.writeFile(new File(folder(p), ConfigurationHandlerFactory.SHEET_FILE), p,
                    new ByteArrayInputStream(new byte[0]));
        }
        return new Configuration(mm_handler, mm_open, p, false);
    }

    /** The names of the direct sub-configurations, sorted. */
    public String[] getAllSubConfigurationNames() throws ConfigurationException {
        return list(true);
    }

    /** Deletes this configuration with everything below it. */
    public void deleteConfiguration() throws ConfigurationException {
        checkWrite();
        if (mm_path.length() == 0) {
            throw new ConfigurationException("The top of the configuration tree cannot be deleted");
        }
        mm_handler.delete(folder(mm_path), mm_path);
    }

    // ---- property sheet ----------------------------------------------------------------------

    /**
     * The property sheet of a configuration created with {@link #CONFIG_TYPE_PROPERTYSHEET}.
     *
     * @throws ConfigurationException when this configuration has none
     */
    public PropertySheet getPropertySheetInterface() throws ConfigurationException {
        final File sheet = new File(folder(mm_path), ConfigurationHandlerFactory.SHEET_FILE);
        if (!sheet.isFile()) {
            throw new ConfigurationException("Configuration '" + mm_path + "' has no property sheet");
        }
        return new PropertySheet(new PropertySheet.Store() {
            public Properties load() throws ConfigurationException {
                checkUsable();
                Properties p = new Properties();
                try {
                    p.load(new ByteArrayInputStream(read(sheet, mm_path)));
                } catch (IOException e) {
                    throw new ConfigurationException("Cannot read the property sheet of '" + mm_path + "'", e);
                }
                return p;
            }

            public void save(Properties p) throws ConfigurationException {
                checkWrite();
                try {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    p.store(b, "property sheet of configuration " + mm_path);
                    mm_handler.writeFile(sheet, mm_path, new ByteArrayInputStream(b.toByteArray()));
                } catch (IOException e) {
                    throw new ConfigurationException("Cannot write the property sheet of '" + mm_path + "'", e);
                }
            }
        });
    }

    // ---- file entries ------------------------------------------------------------------------

    public boolean existsFile(String name) throws ConfigurationException {
        return file(name).isFile();
    }

    /**
     * The content of a file entry, read at once.
     *
     * @throws NameNotFoundException when there is no such file
     */
    public InputStream getFile(String name) throws ConfigurationException {
        File f = file(name);
        if (!f.isFile()) {
            throw new NameNotFoundException("File '" + name + "' does not exist in configuration '" + mm_path + "'");
        }
        return new ByteArrayInputStream(read(f, mm_path + "/" + name));
    }

    /** The names of the file entries, sorted. */
    public String[] getAllFileEntryNames() throws ConfigurationException {
        return list(false);
    }

    /**
     * Adds a file entry with the stream's content (the stream is read to its end, not closed).
     *
     * @throws NameAlreadyExistsException when the file, or a sub-configuration of that name, exists
     */
    public void addFileAsStream(String name, InputStream content) throws ConfigurationException {
        File f = file(name);
        checkWrite();
        if (f.exists()) {
            throw new NameAlreadyExistsException("File '" + name + "' already exists in configuration '" + mm_path + "'");
        }
        mm_handler.writeFile(f, ConfigurationHandlerFactory.child(mm_path, name), content);
    }

    /**
     * Replaces the content of a file entry.
     *
     * @throws NameNotFoundException when there is no such file
     */
    public void updateFileAsStream(String name, InputStream content) throws ConfigurationException {
        File f = file(name);
        checkWrite();
        if (!f.isFile()) {
            throw new NameNotFoundException("File '" + name + "' does not exist in configuration '" + mm_path + "'");
        }
        mm_handler.writeFile(f, ConfigurationHandlerFactory.child(mm_path, name), content);
    }

    /** @throws NameNotFoundException when there is no such file */
    public void deleteFile(String name) throws ConfigurationException {
        File f = file(name);
        checkWrite();
        if (!f.isFile()) {
            throw new NameNotFoundException("File '" + name + "' does not exist in configuration '" + mm_path + "'");
        }
        mm_handler.delete(f, ConfigurationHandlerFactory.child(mm_path, name));
    }

    // ---- closing -----------------------------------------------------------------------------

    /**
     * Closes this configuration. Closing the one the handler opened also releases its lock, and
     * rolls back the handler's uncommitted changes when no other write open of the handler remains.
     */
    public void close() throws ConfigurationException {
        mm_closed = true;
        if (mm_opened) {
            mm_handler.close(mm_open);
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    private void checkUsable() throws ConfigurationException {
        if (mm_closed || mm_open.closed) {
            throw new ConfigurationException("Configuration '" + mm_path + "' is closed");
        }
        if (!folder(mm_path).isDirectory()) {
            throw new NameNotFoundException("Configuration '" + mm_path + "' does not exist any more");
        }
    }

    private void checkWrite() throws ConfigurationException {
        checkUsable();
        if (!mm_open.write) {
            throw new NoWriteAccessException("Configuration '" + mm_open.path + "' is open for reading only");
        }
    }

    private String subPath(String path) throws ConfigurationException {
        checkUsable();
        String rel = ConfigurationHandlerFactory.normalize(path);
        if (rel.length() == 0) {
            throw new ConfigurationException("Empty sub-configuration name");
        }
        return ConfigurationHandlerFactory.child(mm_path, rel);
    }

    private File file(String name) throws ConfigurationException {
        checkUsable();
        ConfigurationHandlerFactory.checkName(name);
        return new File(folder(mm_path), name);
    }

    private File folder(String path) {
        return mm_handler.factory().folder(path);
    }

    private String[] list(boolean folders) throws ConfigurationException {
        checkUsable();
        File[] children = folder(mm_path).listFiles();
        List<String> names = new ArrayList<String>();
        if (children != null) {
            for (File c : children) {
                if (folders ? c.isDirectory() : c.isFile() && !c.getName().equals(ConfigurationHandlerFactory.SHEET_FILE)) {
                    names.add(c.getName());
                }
            }
        }
        String[] result = names.toArray(new String[names.size()]);
        Arrays.sort(result);
        return result;
    }

    private static byte[] read(File f, String what) throws ConfigurationException {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            if (!f.exists()) {
                throw new InconsistentReadException("'" + what + "' was removed while it was read", e);
            }
            throw new ConfigurationException("Cannot read '" + what + "'", e);
        }
    }

    public String toString() {
        return "Configuration[" + mm_path + (mm_open.write ? ", write" : ", read") + "]";
    }
}
