// Stand-in for the engine configuration manager's property entry: name, default and custom value, secure flag, description.
package com.sap.engine.frame.core.configuration.addons;

import com.sap.engine.frame.core.configuration.ConfigurationException;

/**
 * One entry of a {@link PropertySheet}, as read; the setters write through to the sheet (and so
 * into its configuration handler's transaction). Values are text.
 */
public class PropertyEntry {

    private final PropertySheet mm_sheet;
    private final String mm_name;
    private String mm_default;
    private String mm_custom;
    private boolean mm_secure;
    private final String mm_description;

    PropertyEntry(PropertySheet sheet, String name, String defaultValue, String custom, boolean secure, String description) {
        mm_sheet = sheet;
        mm_name = name;
        mm_default = defaultValue;
        mm_custom = custom;
        mm_secure = secure;
        mm_description = description;
    }

    public String getName() {
        return mm_name;
    }

    /** The custom value where one is set, else the default value (null when neither is). */
    public Object getValue() {
        return mm_custom != null ? mm_custom : mm_default;
    }

    /** The default value, a String, or null when none is set. */
    public Object getDefault() {
        return mm_default;
    }

    /** The custom value, a String, or null when none is set. */
    public Object getCustom() {
        return mm_custom;
    }

    public String getDescription() {
        return mm_description;
    }

    public boolean isSecure() {
        return mm_secure;
    }

    /** Sets the custom value (null removes it, so the default applies again). */
    public void setValue(Object value) throws ConfigurationException {
        String v = value == null ? null : value.toString();
        mm_sheet.update(mm_name, PropertySheet.CUSTOM, v);
        mm_custom = v;
    }

    public void setDefault(Object value) throws ConfigurationException {
        String v = value == null ? null : value.toString();
        mm_sheet.update(mm_name, PropertySheet.DEFAULT, v);
        mm_default = v;
    }

    public void setSecure(boolean secure) throws ConfigurationException {
        mm_sheet.update(mm_name, PropertySheet.SECURE, secure ? "true" : null);
        mm_secure = secure;
    }

    public String toString() {
        return mm_name + "=" + (mm_secure ? "***" : String.valueOf(getValue()));
    }
}
