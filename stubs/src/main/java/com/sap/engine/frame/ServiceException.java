// Stand-in for the engine's exception of a service that cannot start.
package com.sap.engine.frame;

import com.sap.localization.LocalizableTextFormatter;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(LocalizableTextFormatter message, Throwable cause) {
        super(message == null ? null : message.format(), cause);
    }
}
