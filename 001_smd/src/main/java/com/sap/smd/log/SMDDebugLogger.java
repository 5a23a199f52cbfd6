/*
 * A lazily built singleton writes messages through java.util.logging to rotating text files under
 * ./temp/smdserver. The constructor sets up the logger, a FileHandler and a custom line format. If
 * any step fails, the instance stays disabled, so every level method silently drops its message.
 * The public level methods check isInitOk and pass their message to one private log method: info
 * maps to INFO, debug to FINEST, warning to WARNING and error to SEVERE. close releases the file
 * and clears the singleton, so the next getInstance builds a fresh one.
 */
package com.sap.smd.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class SMDDebugLogger {

	private Logger mm_logger = null;
	private FileHandler mm_handler = null;
	private boolean mm_initOK = false;
	/**
	 * Set only when the constructor fails and never reset, so a failed instance stays silent until
	 * close clears the singleton.
	 */
	private boolean fatalInit = false;
	
	private static SMDDebugLogger instance = null;
	public static final String DEBUG_KEY = "debug.log.enabled";

	private static class CustomFormatter extends Formatter {
		Date dat;
		private static final String format = "dd.MM.yy {HH:mm:ss.SSS}";
		private SimpleDateFormat formatter;
		private Object[] args;
		private String lineSeparator;

		public CustomFormatter() {
			super();
			dat = new Date();
			args = new Object[1];
			// Fixed "\n" on every platform, not the system line separator.
			lineSeparator =  "\n";
		}

		/**
		 * Format the given LogRecord.
		 *
		 * @param record the log record to be formatted.
		 * @return a formatted log record
		 */
		public synchronized String format(LogRecord record) {
            StringBuffer sb = new StringBuffer(256);
            dat.setTime(record.getMillis());
            args[0] = dat;
            // Created once on first use and reused for every later record.
            if(formatter == null)
            {
            	formatter = new SimpleDateFormat(format, Locale.US);
            }
            sb.append(formatter.format(dat));
			sb.append(" ");
			sb.append(Thread.currentThread().getName());
			sb.append('\t');
			// Can be null for error(Throwable, Object), so only the level header is written before
			// the trace.
			String message = formatMessage(record);
			sb.append(record.getLevel().getName());
			sb.append(":\t");
			if (message != null)
				sb.append(message);
			sb.append(lineSeparator);
			if (record.getThrown() != null) {
				try {
					StringWriter sw = 
						new StringWriter();
					PrintWriter pw = 
						new PrintWriter(sw);
					record.getThrown().printStackTrace(pw);
					pw.close();
					sb.append(sw.toString());
				} catch (Exception ex) {
				}
			}
			return sb.toString();
		}
	}
	
	private SMDDebugLogger(){
		mm_logger = Logger.getLogger(SMDDebugLogger.class.getName());
		try
		{
			// Turns off parent handlers, so records go only to the file and not also to the root
			// console handler.
			initLogger();
			// we gave the file name: debuglog.%g.txt, log files will look like debuglog.0.txt, debuglog.1.txt, ...
			mm_handler = new FileHandler("./temp/smdserver/debuglog.%g.txt", 10000000, 20, true);
			mm_logger.addHandler(mm_handler);
			// ALL is needed so FINEST records from debug reach the handler.
			mm_logger.setLevel(Level.ALL);
			mm_handler.setFormatter(new CustomFormatter());
			mm_initOK = true;
		}
		catch (Exception e) {
			fatalInit = true;
			System.err.println("Exception occured when initializing SMDDebugLogger : "+e.toString());
			mm_initOK =false;
		}
	}
	
	private void initLogger(){
		mm_logger.setUseParentHandlers(false);
	}
	
	/**
	 * This method closes this logger properly.
	 * Closes the underlying file handler.
	 */
	public synchronized void close(){
		// Clearing mm_initOK makes callers that still hold this instance drop their messages
		// instead of writing to a closed handler.
		if (mm_handler != null)
			mm_handler.close();
		mm_initOK = false;
		if (instance == this)
			instance = null;
	}
	
	/**
	 * Synchronized on the class, so concurrent first calls build only one instance and open the
	 * files only once.
	 */
	public static synchronized SMDDebugLogger getInstance(){
		if(instance == null){
			instance = new SMDDebugLogger();
		}
		return instance;
	}
	
	public void info(String msg, Object source){
		if(isInitOk())
			log(Level.INFO, msg, null, source);
	}
	
	/**
	 * @return Returns the initOK.
	 */
	private boolean isInitOk() {
		return mm_initOK && !fatalInit;
	}
	
	public void debug(String msg, Object source){
		if(isInitOk())
			log(Level.FINEST, msg, null, source);
	}
	
	public void warning(String msg, Object source){
		if(isInitOk())
			log(Level.WARNING, msg, null, source);
	}
	
	public void error(String msg, Object source){
		if(isInitOk())
			log(Level.SEVERE, msg, null, source);
	}
	
	public void error(String msg, Throwable e, Object source){
		if(isInitOk())
			log(Level.SEVERE, msg, e, source);
	}
	public void error(Throwable e, Object source){
		if(isInitOk())
			log(Level.SEVERE, null, e, source);
	}
	
	/**
	 * The source argument is ignored, so callers may pass null.
	 */
	private void log(Level level, String msg, Throwable e, Object source){
		mm_logger.log(level, msg, e);
	}

	/**
	 * Calls close so the file handler is released even if close was never called.
	 */
	protected void finalize() throws Throwable {
		close();
		if (instance == this)
			instance = null;
		mm_handler = null;
		mm_logger = null;
		super.finalize();
	}
	
	public void debug(String msg, Throwable e, Object source){
		if(isInitOk())
			log(Level.FINEST, msg, e, source);
	}

}
