// Stand-in for the base class of the vendor's checked exceptions, whose message may be a localizable text.
package com.sap.exception;

import com.sap.localization.LocalizableTextFormatter;

public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final LocalizableTextFormatter mm_text;

    public BaseException(String message) {
        super(message);
        mm_text = null;
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
        mm_text = null;
    }

    public BaseException(LocalizableTextFormatter text) {
        super(text == null ? null : text.format());
        mm_text = text;
    }

    public BaseException(LocalizableTextFormatter text, Throwable cause) {
        super(text == null ? null : text.format(), cause);
        mm_text = text;
    }

    /** The localizable text, or null when the exception was made from a plain message. */
    public LocalizableTextFormatter getLocalizableMessage() {
        return mm_text;
    }
}
