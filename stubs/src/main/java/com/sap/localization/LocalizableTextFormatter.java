// Stand-in for the localization library's message text: a key looked up through a resource accessor, with MessageFormat arguments.
package com.sap.localization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

public class LocalizableTextFormatter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient ResourceAccessor mm_accessor;
    private final String mm_key;
    private final Object[] mm_args;
    private final String mm_text;

    public LocalizableTextFormatter(ResourceAccessor accessor, String key) {
        this(accessor, key, null);
    }

    public LocalizableTextFormatter(ResourceAccessor accessor, String key, Object[] args) {
        mm_accessor = accessor;
        mm_key = key;
        mm_args = args == null ? null : args.clone();
        mm_text = format(Locale.getDefault());
    }

    /** The text in the given locale (the key itself when the accessor has no text for it). */
    public String format(Locale locale) {
        if (mm_accessor == null) {
            return mm_text != null ? mm_text : apply(mm_key);
        }
        return apply(mm_accessor.getMessageText(locale, mm_key));
    }

    /** The text in the default locale. */
    public String format() {
        return format(Locale.getDefault());
    }

    private String apply(String pattern) {
        if (pattern == null || mm_args == null || mm_args.length == 0) {
            return pattern;
        }
        return MessageFormat.format(pattern, mm_args);
    }

    public String getKey() {
        return mm_key;
    }

    public String toString() {
        return format();
    }
}
