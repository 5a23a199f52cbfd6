// Stand-in for the engine's user store: users, passwords, roles and certificates kept in files of a folder.
package com.sap.engine.interfaces.security.userstore;

import com.sap.engine.interfaces.security.userstore.context.UserContext;
import com.sap.engine.interfaces.security.userstore.context.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The users of the engine, read from the folder's files whenever they changed:
 * <ul>
 * <li>{@value #USERS_FILE}: {@code user=password}, the password in clear or as
 * {@code {SHA-256}hex-of-the-UTF-8-bytes};</li>
 * <li>{@value #ROLES_FILE}: {@code role=user1,user2} for the roles of the service's own policy
 * configuration (e.g. {@code administrators}), {@code policy/role=...} for those of another one
 * (e.g. {@code service.naming/jndi_all_operations});</li>
 * <li>{@value #CERTIFICATES_FOLDER}/&lt;user&gt;.pem: the certificates assigned to a user.</li>
 * </ul>
 * Missing files are created empty, with a comment saying their format.
 */
public class UserStore {

    public static final String USERS_FILE = "users.properties";
    public static final String ROLES_FILE = "roles.properties";
    public static final String CERTIFICATES_FOLDER = "certificates";

    private final File mm_folder;
    private final Object[] mm_users = new Object[2]; // {lastModified, Properties}
    private final Object[] mm_roles = new Object[2];

    public UserStore(File folder) {
        mm_folder = folder;
        create(new File(folder, USERS_FILE), "user=password (clear, or {SHA-256}hex of the UTF-8 bytes)");
        create(new File(folder, ROLES_FILE), "role=user1,user2 (the service's roles, e.g. administrators);"
                + " policy/role=user1,... (roles of another policy configuration, e.g. service.naming/jndi_all_operations)");
    }

    public String getName() {
        return "files in " + mm_folder;
    }

    public UserContext getUserContext() {
        return new UserContext(this);
    }

    public boolean existsUser(String user) {
        return user != null && load(USERS_FILE, mm_users).getProperty(user) != null;
    }

    /** Whether the user exists and the password is his. */
    public boolean checkPassword(String user, String password) {
        String stored = user == null ? null : load(USERS_FILE, mm_users).getProperty(user);
        if (stored == null || password == null) {
            return false;
        }
        if (stored.startsWith("{SHA-256}")) {
            return MessageDigest.isEqual(stored.substring(9).toLowerCase().getBytes(StandardCharsets.US_ASCII),
                    sha256(password).getBytes(StandardCharsets.US_ASCII));
        }
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The users in a role, or null when the role is not defined.
     *
     * @param policy the policy configuration, "" for the service's own
     */
    public Set<String> getUsersInRole(String policy, String role) {
        String key = policy == null || policy.length() == 0 ? role : policy + "/" + role;
        String users = load(ROLES_FILE, mm_roles).getProperty(key);
        if (users == null) {
            return null;
        }
        Set<String> result = new LinkedHashSet<String>();
        for (String u : users.split(",")) {
            if (u.trim().length() > 0) {
                result.add(u.trim());
            }
        }
        return result;
    }

    /** The PEM file of a user's certificates. */
    public File getCertificateFile(String user) {
        return new File(new File(mm_folder, CERTIFICATES_FOLDER), user + ".pem");
    }

    /** The existing user one of whose certificates is this one, or null. */
    public String getUserOfCertificate(X509Certificate certificate) {
        File[] files = new File(mm_folder, CERTIFICATES_FOLDER).listFiles();
        for (int i = 0; certificate != null && files != null && i < files.length; i++) {
            String name = files[i].getName();
            String user = name.endsWith(".pem") ? name.substring(0, name.length() - 4) : null;
            if (user == null || !existsUser(user)) {
                continue;
            }
            try {
                for (X509Certificate c : new UserInfo(this, user).getCertificates()) {
                    if (c.equals(certificate)) {
                        return user;
                    }
                }
            } catch (SecurityException e) {
                System.err.println("[security] " + e.getMessage());
            }
        }
        return null;
    }

    private Properties load(String name, Object[] cache) {
        File f = new File(mm_folder, name);
        synchronized (cache) {
            String stamp = f.lastModified() + ":" + f.length();
            if (!stamp.equals(cache[0])) {
                Properties p = new Properties();
                try {
                    InputStream in = new FileInputStream(f);
                    try {
                        p.load(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    System.err.println("[security] cannot read " + f + ": " + e);
                }
                cache[0] = stamp;
                cache[1] = p;
            }
            return (Properties) cache[1];
        }
    }

    private static void create(File f, String format) {
        if (f.exists()) {
            return;
        }
        f.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(f);
            try {
                out.write(("# " + format + "\n").getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + f, e);
        }
    }

    static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
