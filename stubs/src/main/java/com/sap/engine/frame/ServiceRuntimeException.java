// Stand-in for the engine's unchecked exception of a service failing at run time or at stop.
package com.sap.engine.frame;

import com.sap.localization.LocalizableTextFormatter;

public class ServiceRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceRuntimeException(String message) {
        super(message);
    }

    public ServiceRuntimeException(Throwable cause) {
        super(cause);
    }

    public ServiceRuntimeException(LocalizableTextFormatter message, Throwable cause) {
        super(message == null ? null : message.format(), cause);
    }
}
