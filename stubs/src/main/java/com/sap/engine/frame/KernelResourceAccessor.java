// Stand-in for the engine kernel's accessor of message texts (keys without a bundle read as themselves).
package com.sap.engine.frame;

import com.sap.localization.ResourceAccessor;

public class KernelResourceAccessor extends ResourceAccessor {

    private static final KernelResourceAccessor INSTANCE = new KernelResourceAccessor();

    private KernelResourceAccessor() {
        super("com.sap.engine.frame.KernelResourceBundle");
    }

    public static KernelResourceAccessor getInstance() {
        return INSTANCE;
    }
}
