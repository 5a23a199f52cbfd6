// Stand-in for the engine's start: hosts one service on this machine, with its naming and P4 on loopback, and plays the engine's shell and deploy tool on standard input.
package com.sap.engine.boot;

import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.EngineContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.engine.interfaces.security.userstore.context.UserInfo;
import com.sap.engine.services.jndi.NamingServer;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.TraceFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Settings (system properties): {@code engine.p4.port} (default 50004; 0 takes a free port),
 * {@code engine.data} (the data folder, default {@code engine-data}), {@code engine.service} (the
 * service's frame class, default {@code com.sap.smd.SMDServerFrame}). The service's properties are
 * read from {@code <data>/service.properties} when it exists. The working directory is the
 * engine's: the service's temporary folder is {@code temp/smdserver} there.
 */
public class EngineLauncher {

    /** The archive's entry whose properties are the application's global properties. */
    public static final String APPLICATION_PROPERTIES = "META-INF/application.properties";

    /** The vendor of an application named without one. */
    public static final String DEFAULT_VENDOR = "sap.com";

    private final EngineContext mm_context;
    private final NamingServer mm_naming;
    private final ApplicationServiceFrame mm_frame;

    /** Starts naming and P4, creates the engine's context and starts the service in it. */
    public EngineLauncher(File data, int port, String frameClass) throws Exception {
        new File("temp", "smdserver").mkdirs();
        Properties serviceProperties = new Properties();
        File props = new File(data, "service.properties");
        if (props.isFile()) {
            InputStream in = new FileInputStream(props);
            try {
                serviceProperties.load(in);
            } finally {
                in.close();
            }
        }
        mm_context = new EngineContext(data, serviceProperties);
        Location.getLocation("").addLog(new FileLog(new File(data, "log/server.trc").getPath(), "UTF-8",
                10000000, 5, new TraceFormatter("%d [%t] %s %l %m")));
        final EngineContext ctx = mm_context;
        mm_naming = new NamingServer(port, Integer.parseInt(System.getProperty(EngineContext.NODE_ID_PROPERTY)),
                new NamingServer.UserCheck() {
                    public boolean check(String user, String password) {
                        return ctx.getSecurityContext().login(user, password) != null;
                    }

                    public String userOf(X509Certificate certificate) {
                        UserInfo user = ctx.getSecurityContext().getUserStoreContext().getActiveUserStore()
                                .getUserContext().getUserInfo(certificate);
                        return user == null ? null : user.getName();
                    }
                });
        for (Iterator it = mm_context.getNamingBindings().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            mm_naming.bind((String) e.getKey(), e.getValue(), true);
        }
        mm_frame = (ApplicationServiceFrame) Class.forName(frameClass).newInstance();
        mm_frame.start(mm_context);
        mm_context.serverStarted();
    }

    public EngineContext getContext() {
        return mm_context;
    }

    public int getPort() {
        return mm_naming.getPort();
    }

    /**
     * Runs one line as the engine's shell does; false when no command has that name. A line
     * {@code deploy <archive-file> [<app-name>]} is the engine's deploy tool instead (see deploy).
     */
    public boolean execute(String line, PrintStream out) {
        String[] args = line.trim().split("\\s+");
        if (args[0].equals("deploy")) {
            if (args.length < 2 || args.length > 3) {
                out.println("Usage: deploy <archive-file> [<app-name>]");
                return true;
            }
            try {
                out.println("Deployed " + deploy(new File(args[1]), args.length > 2 ? args[2] : null) + ".");
            } catch (Exception e) {
                out.println("Deploy failed: " + e);
            }
            return true;
        }
        return mm_context.executeShellLine(line, System.in, out);
    }

    /**
     * Deploys an archive as the engine's deployment does: writes the application's configuration
     * {@code apps/<vendor>/<app>/servlet_jsp} into the configuration manager (the properties of
     * the archive's entry {@value #APPLICATION_PROPERTIES} as default values of its property
     * sheet, the archive as a file entry), then deploys and starts it (deploy events).
     *
     * @param appName "[vendor/]name" (vendor default {@value #DEFAULT_VENDOR}); null: the archive's
     *        name without its version (from its first '_') and extension
     * @return the component's name "vendor/name"
     */
    public String deploy(File archive, String appName) throws Exception {
        String fileName = archive.getName();
        if (appName == null) {
            appName = fileName.replaceFirst("(_.*)?\\.[^.]*$", "");
        }
        String component = appName.indexOf('/') < 0 ? DEFAULT_VENDOR + "/" + appName : appName;
        Properties properties = new Properties();
        ZipFile zip = new ZipFile(archive);
        try {
            ZipEntry entry = zip.getEntry(APPLICATION_PROPERTIES);
            if (entry != null) {
                InputStream in = zip.getInputStream(entry);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
        ConfigurationHandler handler = mm_context.getCoreContext().getConfigurationHandlerFactory().getConfigurationHandler();
        Configuration app;
        try {
            app = handler.openConfiguration("apps/" + component, ConfigurationHandler.WRITE_ACCESS);
        } catch (NameNotFoundException e) {
            app = handler.createRootConfiguration("apps/" + component);
        }
        try {
            Configuration cfg = app.existsSubConfiguration("servlet_jsp") ? app.getSubConfiguration("servlet_jsp")
                    : app.createSubConfiguration("servlet_jsp", Configuration.CONFIG_TYPE_PROPERTYSHEET);
            PropertySheet sheet = cfg.getPropertySheetInterface();
            for (String name : properties.stringPropertyNames()) {
                try {
                    sheet.getPropertyEntry(name).setDefault(properties.getProperty(name));
                } catch (NameNotFoundException e) {
                    sheet.createPropertyEntry(name, properties.getProperty(name), null);
                }
            }
            InputStream in = new FileInputStream(archive);
            try {
                if (cfg.existsFile(fileName)) {
                    cfg.updateFileAsStream(fileName, in);
                } else {
                    cfg.addFileAsStream(fileName, in);
                }
            } finally {
                in.close();
            }
            handler.commit();
        } finally {
            app.close();
        }
        mm_context.getDeployService().deployApplication(component, new String[0], archive);
        return component;
    }

    /** Stops the service, then the engine. */
    public void stop() throws Exception {
        mm_frame.stop();
        mm_context.close();
        mm_naming.close();
    }

    public static void main(String[] args) throws Exception {
        EngineLauncher engine = new EngineLauncher(new File(System.getProperty("engine.data", "engine-data")),
                Integer.parseInt(System.getProperty("engine.p4.port", "50004")),
                System.getProperty("engine.service", "com.sap.smd.SMDServerFrame"));
        System.out.println("Engine started, P4 port " + engine.getPort() + ". Type shell commands, 'deploy <archive-file> [<app-name>]' to deploy, 'exit' to stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("exit"); line = in.readLine()) {
            if (line.trim().length() > 0 && !engine.execute(line, System.out)) {
                System.out.println("Unknown command: " + line.trim());
            }
            System.out.flush();
        }
        engine.stop();
        System.out.println("Engine stopped.");
        System.exit(0);
    }
}
