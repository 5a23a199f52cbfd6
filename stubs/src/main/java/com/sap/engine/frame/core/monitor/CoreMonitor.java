// Stand-in for the engine's core monitor: the runtime mode of the engine and the action it is running.
package com.sap.engine.frame.core.monitor;

public class CoreMonitor {

    public static final byte RUNTIME_MODE_NORMAL = 1;
    public static final byte RUNTIME_MODE_SAFE = 2;

    public static final byte RUNTIME_ACTION_NONE = 0;
    public static final byte RUNTIME_ACTION_STARTING = 1;
    public static final byte RUNTIME_ACTION_STOPPING = 2;

    private volatile byte mm_mode = RUNTIME_MODE_NORMAL;
    private volatile byte mm_action = RUNTIME_ACTION_STARTING;

    public byte getRuntimeMode() {
        return mm_mode;
    }

    public byte getRuntimeAction() {
        return mm_action;
    }

    public void setRuntimeMode(byte mode) {
        mm_mode = mode;
    }

    public void setRuntimeAction(byte action) {
        mm_action = action;
    }
}
