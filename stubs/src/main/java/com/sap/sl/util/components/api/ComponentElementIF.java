// Stand-in for the software logistics component description (one installed software component version).
package com.sap.sl.util.components.api;

public interface ComponentElementIF {

    String getRelease();

    String getServiceLevel();

    String getCounter();
}
