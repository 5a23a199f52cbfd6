/*
 * Attaches a file log to SMDLogger's location, sets the effective severity to WARNING and writes
 * one info line, one error line and one exception. The file log is removed in a finally block. The
 * file's text then shows which lines passed the threshold.
 */
package com.sap.smd.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.TraceFormatter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SMDLoggerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void linesReachTheFileLogAtTheirSeverity() throws Exception {
		File file = new File(tmp.getRoot(), "server.trc");
		Location loc = SMDLogger.getLocation();
		// The format "%s %m" writes the severity before the message, which gives the "ERROR
		// written" checked below.
		FileLog log = new FileLog(file.getPath(), "UTF-8", 100000, 1, new TraceFormatter("%s %m"));
		loc.addLog(log);
		// At WARNING the info line falls below the threshold, and the error line and the exception
		// are written.
		loc.setEffectiveSeverity(Severity.WARNING);
		try {
			SMDLogger.info("not written");
			SMDLogger.error("written");
			SMDLogger.exception("failure", new IllegalStateException("cause"));
		} finally {
			// Removing the log keeps later output on this location out of the temporary file.
			loc.removeLog(log);
		}
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertFalse(text.contains("not written"));
		assertTrue(text.contains("ERROR written"));
		assertTrue(text.contains("IllegalStateException: cause"));
	}
}
