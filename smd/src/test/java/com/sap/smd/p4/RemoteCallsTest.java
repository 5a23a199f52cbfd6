/*
 * Runs remote calls between this JVM and a child JVM. Class setup starts a naming server here that
 * accepts a single user and password pair, writes seeded random bytes to a file, and launches
 * P4Child in export mode, which binds objects under p4test and prints READY. Every test that looks
 * up a p4test name depends on that setup having finished and on the child still running; the gzip
 * test builds its RemoteFile locally. The static naming server and child process are shared by all
 * tests and are shut down once after the last one.
 */
package com.sap.smd.p4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.services.jndi.NamingServer;
import com.sap.smd.api.IManagingConnectionManipulator;
import com.sap.smd.api.io.IRemoteFile;
import com.sap.smd.api.io.IRemoteFile_Stub;
import com.sap.smd.api.io.RemoteGZipInputStream;
import com.sap.smd.api.io.RemoteInputStream;
import com.sap.smd.api.io.server.RemoteFile;
import com.sap.smd.server.util.SecStoreUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two JVMs: this one hosts the engine's naming; the child (P4Child) logs in and binds a RemoteFile
 * and the agent's ManagingConnectionManipulator. Calls go through the project's stubs and skeletons.
 */
public class RemoteCallsTest {

  /**
   * One folder for the whole class: it holds data.bin and the child's log, is passed to
   * P4Child.agentFolder, and is the child's working directory.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static NamingServer naming;
  private static Process child;
  /**
   * Expected file content, written to data.bin in setup and compared byte for byte after the
   * remote read; with a 70000-byte buffer, 450000 bytes need at least 7 reads (6 full ones plus
   * 30000) before end of stream.
   */
  private static byte[] content = new byte[450000];

  @BeforeClass
  public static void startChild() throws Exception {
    // The UserCheck grants a login only when both user and password match the fixed pair; the port
    // the server reports through getPort is what the child is given.
    naming = new NamingServer(0, new NamingServer.UserCheck() {
      public boolean check(String user, String password) {
        return "smdagent".equals(user) && "agentpw".equals(password);
      }
    });
    // A fixed seed makes the content identical on every run.
    new Random(7).nextBytes(content);
    File data = tmp.newFile("data.bin");
    Files.write(data.toPath(), content);
    File out = tmp.newFile("child.out");
    P4Child.agentFolder(tmp.getRoot());
    // Same java binary and class path as this JVM, with mode, naming port and data file path as
    // arguments; stderr is merged into child.out, so READY and any stack trace land in the one
    // file polled below.
    child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), P4Child.class.getName(), "export", String.valueOf(naming.getPort()),
        data.getPath()).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
    // Polls child.out every 100 ms for up to 30 seconds; each round fails setup, with the whole
    // log as message, once the child has exited or the deadline has passed.
    long end = System.currentTimeMillis() + 30000;
    while (!new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("READY")) {
      assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8"), child.isAlive() && System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  @AfterClass
  public static void stopChild() throws Exception {
    if (child != null) {
      // The child's standard input is closed first and it gets 10 seconds to end; after that it is
      // killed.
      child.getOutputStream().close();
      if (!child.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
        child.destroyForcibly();
      }
    }
    naming.close();
  }

  @Test
  public void fileOfTheOtherJvmIsReadAndAReadAfterCloseFailsThere() throws Exception {
    // The instanceof check shows the lookup returned the project's stub, so getName and the reads
    // below cross into the child.
    IRemoteFile file = (IRemoteFile) new InitialContext().lookup("p4test/file");
    assertTrue(file instanceof IRemoteFile_Stub);
    assertEquals("data.bin", file.getName());
    // RemoteInputStream pulls the file through the stub; the loop appends each chunk until read
    // returns -1.
    InputStream in = new RemoteInputStream(file);
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    byte[] buffer = new byte[70000];
    for (int n; (n = in.read(buffer)) != -1;) {
      read.write(buffer, 0, n);
    }
    assertArrayEquals(content, read.toByteArray());
    in.close();

    // the stream in the other JVM is closed: its RemoteException comes back
    try {
      file.bulkRead();
      fail("read after close");
    } catch (RemoteException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to read data from: data.bin"));
      // The RemoteException's detail carries the IOException raised in the child, and its message
      // starts with the file name.
      assertTrue(e.detail instanceof IOException);
    }
  }

  @Test
  public void fileSentAsArgumentIsReadBackFromTheOtherJvm() throws Exception {
    // The connection object is bound by the child; the settings name the P4_DISP protocol,
    // localhost and a port value containing letters, which is what the agent's check should
    // reject.
    IManagingConnectionManipulator connection = (IManagingConnectionManipulator) new InitialContext().lookup("p4test/connection");
    Properties settings = new Properties();
    settings.setProperty(IManagingConnectionManipulator.PROP_PROTOCOL, String.valueOf(IManagingConnectionManipulator.P4_DISP));
    settings.setProperty(IManagingConnectionManipulator.PROP_HOSTNAME, "localhost");
    settings.setProperty(IManagingConnectionManipulator.PROP_HOSTPORT, "5OOO4");
    // createSecureStore writes the settings to a file; a local RemoteFile over a stream on that
    // file is passed as the call argument, so the child reads it back through this JVM.
    File store = SecStoreUtils.createSecureStore(settings);
    FileInputStream local = new FileInputStream(store);

    // the agent side reads the secure store file back through this JVM's RemoteFile and checks it
    assertEquals(Arrays.asList(new String[] {"Invalid port '5OOO4'."}),
        connection.checkNewConfig(new RemoteFile(local, store.getName())));
    try {
      // The local stream must already be closed: the child's close on the passed RemoteFile
      // reaches this JVM's FileInputStream.
      local.read();
      fail("the other JVM closes the file it has read");
    } catch (IOException expected) {
    }
    store.delete();
  }

  @Test
  public void gzipArchiveOfARemoteFileIsReadLineByLine() throws Exception {
    // Two ASCII lines are gzipped in memory and wrapped in a local RemoteFile named log.gz;
    // getInputReader decompresses them, and the third readLine returns null at end of data.
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    GZIPOutputStream gzip = new GZIPOutputStream(zipped);
    gzip.write("first line\nsecond line\n".getBytes("US-ASCII"));
    gzip.close();
    BufferedReader in = RemoteGZipInputStream.getInputReader(new RemoteFile(new ByteArrayInputStream(zipped.toByteArray()), "log.gz"));
    assertEquals("first line", in.readLine());
    assertEquals("second line", in.readLine());
    assertNull(in.readLine());
  }
}
