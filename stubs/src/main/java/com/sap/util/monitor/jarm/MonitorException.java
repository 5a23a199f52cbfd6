// Stand-in for the request monitor's configuration exception.
package com.sap.util.monitor.jarm;

public class MonitorException extends Exception {

    private static final long serialVersionUID = 1L;

    public MonitorException(String message) {
        super(message);
    }
}
