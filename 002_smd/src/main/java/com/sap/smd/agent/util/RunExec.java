package com.sap.smd.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs an operating system command and collects its standard output and error.
 * A command line given as one String goes through the shell (/bin/sh -c, or cmd /c on Windows),
 * so quoted arguments keep their meaning; an argument array is run as it is.
 */
public class RunExec {

  private String mm_label;
  private String[] mm_command;
  private Process mm_process = null;
  private StreamReader mm_output = null;
  private StreamReader mm_error = null;

  /**
   * @param label a name of the command for messages
   * @param commandLine the command line
   */
  public RunExec(String label, String commandLine) {
    mm_label = label;
    if (File.separatorChar == '\\') {
      mm_command = new String[] {"cmd", "/c", commandLine};
    } else {
      mm_command = new String[] {"/bin/sh", "-c", commandLine};
    }
  }

  /**
   * @param label a name of the command for messages
   * @param command the program and its arguments
   */
  public RunExec(String label, String[] command) {
    mm_label = label;
    mm_command = command;
  }

  /**
   * Starts the command.
   *
   * @return 0 when the command has been started, -1 when it could not be started
   */
  public int exec() {
    try {
      mm_process = Runtime.getRuntime().exec(mm_command);
    } catch (IOException e) {
      mm_error = new StreamReader(null);
      mm_error.mm_failure = mm_label + ": " + e.toString();
      return -1;
    }
    try {
      mm_process.getOutputStream().close();
    } catch (IOException e) {
      // the command reads no input
    }
    mm_output = new StreamReader(mm_process.getInputStream());
    mm_error = new StreamReader(mm_process.getErrorStream());
    mm_output.start();
    mm_error.start();
    return 0;
  }

  /**
   * Waits until the started command ends and both its outputs are read.
   *
   * @return the exit code of the command, or -1 when it was not started
   */
  public int waitFor() throws InterruptedException {
    if (mm_process == null) {
      return -1;
    }
    int exitCode = mm_process.waitFor();
    mm_output.join();
    mm_error.join();
    return exitCode;
  }

  /**
   * Starts the command and waits until it ends.
   *
   * @return the exit code of the command
   * @throws IOException when the command cannot be started
   */
  public int execAndWaitFor() throws IOException, InterruptedException {
    if (exec() != 0) {
      throw new IOException(getError());
    }
    return waitFor();
  }

  /**
   * @return what the command wrote to its standard output, never null
   */
  public String getOutput() {
    return mm_output == null ? "" : mm_output.getText();
  }

  /**
   * @return what the command wrote to its standard error, or why it could not be started; never null
   */
  public String getError() {
    return mm_error == null ? "" : mm_error.getText();
  }

  /**
   * Reads one stream of the process to its end, so the process never blocks on a full pipe.
   */
  private static class StreamReader extends Thread {
    private InputStream mm_in;
    private ByteArrayOutputStream mm_content = new ByteArrayOutputStream();
    private String mm_failure = null;

    StreamReader(InputStream in) {
      mm_in = in;
      setDaemon(true);
    }

    public void run() {
      byte[] buffer = new byte[4096];
      try {
        int n;
        while ((n = mm_in.read(buffer)) != -1) {
          synchronized (mm_content) {
            mm_content.write(buffer, 0, n);
          }
        }
      } catch (IOException e) {
        // the process ended, keep what was read
      } finally {
        try {
          mm_in.close();
        } catch (IOException e) {
          // nothing to do
        }
      }
    }

    String getText() {
      if (mm_failure != null) {
        return mm_failure;
      }
      synchronized (mm_content) {
        return mm_content.toString();
      }
    }
  }
}
