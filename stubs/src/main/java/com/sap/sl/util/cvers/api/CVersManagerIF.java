// Stand-in for the component version store's reader.
package com.sap.sl.util.cvers.api;

import com.sap.sl.util.components.api.ComponentElementIF;

public interface CVersManagerIF {

    /** The installed version of the component, or null when it is not installed. */
    ComponentElementIF readCVers(String vendor, String name, String type, String subsystem) throws CVersAccessException;
}
