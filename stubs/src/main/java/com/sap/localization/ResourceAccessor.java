// Stand-in for the localization library's accessor of a resource bundle of message texts.
package com.sap.localization;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Looks texts up in the named resource bundle; a missing bundle or key gives the key itself. */
public class ResourceAccessor {

    private final String mm_bundleName;

    public ResourceAccessor(String bundleName) {
        mm_bundleName = bundleName;
    }

    public String getMessageText(Locale locale, String key) {
        if (mm_bundleName == null || key == null) {
            return key;
        }
        try {
            ClassLoader loader = getClass().getClassLoader();
            if (loader == null) {
                loader = ClassLoader.getSystemClassLoader();
            }
            return ResourceBundle.getBundle(mm_bundleName, locale == null ? Locale.getDefault() : locale, loader)
                    .getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
