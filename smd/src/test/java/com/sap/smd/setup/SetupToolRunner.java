package com.sap.smd.setup;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a setup tool's main in a child JVM through the vendor-JVM launcher of stubs/ (the tools
 * exit, and read their files relative to the working directory), and reads files back.
 */
final class SetupToolRunner {

  static final String JAVA_HOME = System.getProperty("java.home");

  /** Exit code (as the shell sees it) and everything the tool printed. */
  static final class Result {
    final int exitCode;
    final String output;

    Result(int exitCode, String output) {
      this.exitCode = exitCode;
      this.output = output;
    }
  }

  private SetupToolRunner() {
  }

  static Result run(File workDir, Class<?> tool, String... args) throws Exception {
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    List<String> cmd = new ArrayList<String>(Arrays.asList(new File(JAVA_HOME, "bin/java").getPath(), "-cp", cp,
        "com.sap.jvm.Launcher", tool.getName()));
    cmd.addAll(Arrays.asList(args));
    File out = File.createTempFile("tool", ".out");
    try {
      Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).redirectOutput(out).start();
      assertTrue(tool.getSimpleName() + " ended in time", p.waitFor(120, TimeUnit.SECONDS));
      return new Result(p.exitValue(), read(out));
    } finally {
      out.delete();
    }
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
  }

  static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(Charset.defaultCharset()));
    return file;
  }

  /** An executable shell script. */
  static File script(File file, String body) throws IOException {
    write(file, "#!/bin/sh\n" + body + "\n").setExecutable(true);
    return file;
  }
}
