package com.sap.smd.p4;

import com.sap.smd.agent.AgentHandle;
import com.sap.smd.agent.connection.ManagingConnectionManipulator;
import com.sap.smd.api.AccessDeniedException;
import com.sap.smd.api.AgentHandleInfo;
import com.sap.smd.api.ISMDServerHandle;
import com.sap.smd.api.RegistrationFailureReason;
import com.sap.smd.api.io.server.RemoteFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * The other JVM of the P4 tests; it logs in at the engine naming of localhost:PORT. Prints its
 * steps; ends when its standard input ends.
 * <ul>
 * <li>{@code export PORT FILE}: binds, as p4test/file and p4test/connection, a RemoteFile over FILE
 * and the agent's ManagingConnectionManipulator, then serves calls.</li>
 * <li>{@code server PORT}: as smdagent, checks its authorization at smdserver and parks an agent
 * AgentHandle (made without a running agent: its context can't answer status calls); after an
 * input line unparks it; then, as guest, checks the authorization again.</li>
 * </ul>
 */
public class P4Child {

  private static Context login(String port, String user, String password) throws Exception {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");
    env.put(Context.PROVIDER_URL, "localhost:" + port);
    env.put(Context.SECURITY_PRINCIPAL, user);
    env.put(Context.SECURITY_CREDENTIALS, password);
    return new InitialContext(env);
  }

  /** The log configuration the agent's code reads from its working directory. */
  static void agentFolder(File dir) throws Exception {
    File conf = new File(dir, "configuration");
    conf.mkdirs();
    Files.write(new File(conf, "log-configuration.xml").toPath(),
        "<log-configuration><formatters/><destinations/><controllers/></log-configuration>".getBytes("UTF-8"));
  }

  private static void say(String line) {
    System.out.println(line);
    System.out.flush();
  }

  public static void main(String[] args) throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    if ("export".equals(args[0])) {
      Context ctx = login(args[1], "smdagent", "agentpw").createSubcontext("p4test");
      File file = new File(args[2]);
      ctx.bind("file", new RemoteFile(new FileInputStream(file), file.getName()));
      ctx.bind("connection", new ManagingConnectionManipulator());
      say("READY");
    } else {
      ISMDServerHandle server = (ISMDServerHandle) login(args[1], "smdagent", "agentpw").lookup("smdserver");
      server.checkAuthorization();
      say("AUTHORIZED " + server.getClass().getName());
      AgentHandle handle = new AgentHandle(null, null);
      AgentHandleInfo info = new AgentHandleInfo(handle, handle.getCanonicalHostName(), handle.getHostName(),
          handle.getHostAddress(), handle.getId(), AgentHandleInfo.NO_SERVERID_SUPPORT);
      server.parkAgent(handle, info, new RegistrationFailureReason(System.currentTimeMillis(), "smdagent", false,
          (byte) 0, "parked by the test", null));
      say("PARKED " + handle.getId());
      in.readLine();
      server.unparkAgent(handle);
      say("UNPARKED");
      server = (ISMDServerHandle) login(args[1], "guest", "guestpw").lookup("smdserver");
      try {
        server.checkAuthorization();
        say("AUTHORIZED guest");
      } catch (AccessDeniedException e) {
        say("DENIED " + e.getMessage());
      }
    }
    while (in.read() != -1) {
    }
    System.exit(0);
  }
}
