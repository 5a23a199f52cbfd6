// Stand-in for the user management's entry point: users, groups and roles kept in ume.properties in the folder the system property ume.data.dir names.
package com.sap.security.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The file {@code <ume.data.dir>/ume.properties} is read on every call:
 * <pre>
 * role.Administrator=any description       (a role exists when it is declared)
 * user.alice.password=secret
 * user.alice.roles=Administrator           (comma-separated role names)
 * user.alice.groups=admins                 (comma-separated group names)
 * group.admins.roles=SAP_JAVA_NWADMIN_CENTRAL
 * </pre>
 * A role's unique id is {@code role:<name>}. A request is logged in when the web container
 * authenticated it (getRemoteUser) or when it carries basic credentials matching a user's
 * password.
 */
public class UMFactory {

    public static final String DATA_DIR_PROPERTY = "ume.data.dir";
    public static final String FILE_NAME = "ume.properties";
    private static final String ROLE_ID_PREFIX = "role:";

    private UMFactory() {
    }

    public static IAuthenticator getAuthenticator() {
        return new Authenticator();
    }

    public static IRoleFactory getRoleFactory() {
        return new RoleFactory();
    }

    static Properties load() throws UMException {
        String dir = System.getProperty(DATA_DIR_PROPERTY);
        if (dir == null || dir.length() == 0) {
            throw new UMException("No user store: system property " + DATA_DIR_PROPERTY + " is not set");
        }
        File f = new File(dir, FILE_NAME);
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new UMException("Cannot read user store " + f.getAbsolutePath(), e);
        }
        return p;
    }

    static boolean contains(String commaList, String item) {
        if (commaList == null) {
            return false;
        }
        String[] parts = commaList.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().equals(item)) {
                return true;
            }
        }
        return false;
    }

    private static class RoleFactory implements IRoleFactory {
        public IRole getRoleByUniqueName(String uniqueName) throws UMException {
            Properties p = load();
            if (uniqueName == null || p.getProperty("role." + uniqueName) == null) {
                return null;
            }
            final String id = ROLE_ID_PREFIX + uniqueName;
            return new IRole() {
                public String getUniqueID() {
                    return id;
                }

                public String toString() {
                    return id;
                }
            };
        }
    }

    private static class User implements IUser {
        private final String mm_name;

        User(String name) {
            mm_name = name;
        }

        public String getName() {
            return mm_name;
        }

        public boolean isMemberOfRole(String roleUniqueId, boolean recursive) {
            if (roleUniqueId == null || !roleUniqueId.startsWith(ROLE_ID_PREFIX)) {
                return false;
            }
            String role = roleUniqueId.substring(ROLE_ID_PREFIX.length());
            Properties p;
            try {
                p = load();
            } catch (UMException e) {
                return false;
            }
            if (p.getProperty("role." + role) == null) {
                return false;
            }
            if (contains(p.getProperty("user." + mm_name + ".roles"), role)) {
                return true;
            }
            if (recursive) {
                String groups = p.getProperty("user." + mm_name + ".groups");
                if (groups != null) {
                    String[] g = groups.split(",");
                    for (int i = 0; i < g.length; i++) {
                        if (contains(p.getProperty("group." + g[i].trim() + ".roles"), role)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public String toString() {
            return mm_name;
        }
    }

    private static class Authenticator implements IAuthenticator {
        public IUser getLoggedInUser(HttpServletRequest request, HttpServletResponse response) {
            if (request == null) {
                return null;
            }
            if (request.getRemoteUser() != null) {
                return new User(request.getRemoteUser());
            }
            String header = request.getHeader("Authorization");
            if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            String decoded;
            try {
                decoded = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()),
                        Charset.forName("UTF-8"));
            } catch (IllegalArgumentException e) {
                return null;
            }
            int colon = decoded.indexOf(':');
            if (colon < 0) {
                return null;
            }
            String name = decoded.substring(0, colon);
            String password = decoded.substring(colon + 1);
            try {
                String stored = load().getProperty("user." + name + ".password");
                return stored != null && stored.equals(password) ? new User(name) : null;
            } catch (UMException e) {
                return null;
            }
        }

        public IUser forceLoggedInUser(HttpServletRequest request, HttpServletResponse response) {
            IUser user = getLoggedInUser(request, response);
            if (user == null && response != null && !response.isCommitted()) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"engine\"");
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return user;
        }
    }
}
