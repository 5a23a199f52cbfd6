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

/**
 * Singleton implementation of a logger facility
 */
public class SMDDebugLogger {

    /** a java.util.Logger instance */
    private Logger mm_logger = null;

    /** a file handler used for the rotating logging of programm output */
    private FileHandler mm_handler = null;

    /** true if initialization was successful */
    private boolean mm_initOK = false;
    /** set to true if can't instantiate Logger*/
    private boolean fatalInit = false;

    private static SMDDebugLogger instance = null;

    /**
     * key for runtime debug trace
     * @value debug.log.enabled
     */
    public static final String DEBUG_KEY = "debug.log.enabled";
    
    private SMDDebugLogger() {

        // Logger.getLogger returns the same named logger for every instance, so handlers added
        // here attach to a shared logger.
        mm_logger = Logger.getLogger(SMDDebugLogger.class.getName());
        try {
            initLogger();
            // Rotating files debuglog.0.txt to debuglog.19.txt of up to 10,000,000 bytes each,
            // appended to on restart. If ./temp/smdserver is missing, the constructor throws and
            // all logging stays off for this instance.
            mm_handler = new FileHandler( "./temp/smdserver/debuglog.%g.txt", 10000000, 20, true);
            mm_logger.addHandler(mm_handler);
            // Level ALL lets the FINEST messages from debug reach the handler.
            mm_logger.setLevel(Level.ALL);
            mm_handler.setFormatter(new CustomFormatter());
            mm_initOK = true;
        } catch (Exception e) {
            // fatalInit is never reset, so a failed instance logs nothing. A later getInstance
            // returns the same instance until close clears it.
            fatalInit = true;
            System.err.println("Exception occured when initializing SMDDebugLogger : " + e.toString());
            // no more logging available
            mm_initOK = false;
        }

    }

    /**
     * Sets the parameters of the logger
     */
    private void initLogger(){
        // handler messages should be not logged to the parent logger
        mm_logger.setUseParentHandlers(false);
    }

    /**
     * Closes the instance.
     */
    public synchronized void close() {
        // After close, this instance drops all messages, and the next getInstance builds a new
        // logger with a new file handler.
        if (mm_handler != null) {
            mm_handler.close();
        }
        mm_initOK = false;
        synchronized (SMDDebugLogger.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Returns an instance of the log class. If no instance exists so far it is created.
     */
    public static synchronized SMDDebugLogger getInstance() {
        // Synchronized on the class so concurrent first calls create only one instance.
        if(instance == null) {
            instance = new SMDDebugLogger();
        }
        return instance;
    }


    /**
     * Logs a passed info message if logging is enabled
     * @param msg the message describing the information.
     * @param source the class from which the message originates
     */
    public void info(String msg, Object source) {
        if(isInitOk()){
            log(Level.INFO, msg, null, source);
        }
    }

    /**
     * Checks if:
     * 1) init was ok 
     * 2) we did not encounter a fatal error during the attempt to init this
     * @return true if logging is available
     */
    private boolean isInitOk() {
        return (mm_initOK && !fatalInit);
    }
    
    /**
     * Logs a passed debug message if logging is enabled
     * @param msg the message describing the debug info.
     * @param source the class from which the message originates
     */
    public void debug(String msg, Object source) {
        if(isInitOk()){
            log(Level.FINEST, msg, null, source);
        }
    }

    /**
     * Logs a passed warning message if logging is enabled
     * @param msg the message containing the warning
     * @param source the class from which the message originates
     */
    public void warning(String msg, Object source) {
        if(isInitOk()){
            log(Level.WARNING, msg, null, source);
        }
    }

    /**
     * Logs a passed error message if logging is enabled
     * @param msg the message describing the error
     * @param source the class from which the message originates
     */
    public void error(String msg, Object source) {
        if(isInitOk()){
            log(Level.SEVERE, msg, null, source);
        }
    }

    /**
     * Logs an occurred exception at severe level if logging is enabled
     * @param msg a message describing the occructance of the error
     * @param e the occurred exception
     * @param source the class from which the message originates
     */
    public void error(String msg, Throwable e, Object source) {
        if(isInitOk()){
            log(Level.SEVERE, msg, e, source);
        }
    }

    /**
     * Logs an occurred exception at severe level if logging is enabled
     * @param e the occurred exception
     * @param source the class from which the message originates
     */
    public void error(Throwable e, Object source) {
        if(isInitOk()){
            log(Level.SEVERE, null, e, source);
        }
    }

    /**
     * Internal method that encapsulates the appropriate log call
     * @param level the java.util.Level
     * @param msg the error string
     * @param e the exception that occured
     * @param source the class from which the message originates
     */
    private void log(Level level, String msg, Throwable e, Object source) {
        mm_logger.log(level, msg, e);
    }

    /**
     * Closes the instance in the finalize process
     */
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Debug call: logs a passed error message if logging is enabled
     * @param msg the message describing the error
     * @param e the exception that occured
     * @param source the class from which the message originates
     */
    public void debug(String msg, Throwable e, Object source) {
        if(isInitOk()){
            log(Level.FINEST, msg, e, source);
        }
        
    }

    /**
     * Custom Formatter used for the logging purposes of the program output.
     */
    public static class CustomFormatter extends Formatter {

        /**
         * The Date and SimpleDateFormat are reused across records, which is why format is
         * synchronized.
         */
        Date dat = new Date();
        private static final String format = "dd.MM HH:mm:ss.SSS";
        private SimpleDateFormat formatter;
        private Object args[] = new Object[1];
        private String lineSeparator = "\n";

        /**
         * @param base to be aligned	
         * @param max	maximum number of characters
         * @return Alignment string (left) for output
         */
        protected String align(String base, int max) {
        	// Pads with spaces up to max characters, e.g. "main" becomes 4 characters plus 36
        	// spaces for max 40. Longer strings are returned unchanged, not cut.
        	int size = base.length();
        	int diff = max - size;
        	if (diff > 0) {
        		String align = "";
        		for (int i = 0; i < diff; i++) {
        			align = align + " ";
        		}
        		return (base + align);
        	}
        	return base;
        }

        /**
         * Format the given log record and return the formatted string.
         * The resulting formatted String will contain minimal information
         * from the record.
         * @param record the log record to be formatted.
         * @return a formatted log record
         */
        public synchronized String format(LogRecord record) {
            StringBuffer sb = new StringBuffer(256);
            dat.setTime(record.getMillis());
            args[0] = dat;

            if(formatter == null) {
                // Locale.US and a pattern without a year give stamps like "05.03 14:07:09.123".
                formatter = new SimpleDateFormat(format, Locale.US);
            }

            sb.append( formatter.format(dat) );
            sb.append(' ');
            sb.append(align(Thread.currentThread().getName(), 40));
            
            sb.append('\t');
            sb.append('\t');
            String message = formatMessage(record);
            sb.append( record.getLevel().getName() );
            sb.append( ":\t" );
            if (message != null)
                sb.append(message);

            // The line ends in "\n" on every platform; a stack trace, if any, follows on the next
            // lines.
            sb.append(lineSeparator);
            if (record.getThrown() != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    record.getThrown().printStackTrace(pw);
                    pw.close();
                    sb.append(sw.toString());
                } catch (Exception ex) {
                }
            }

            return sb.toString();

        }

    } // class CustomFormatter

}
