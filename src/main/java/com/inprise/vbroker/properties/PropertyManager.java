package com.inprise.vbroker.properties;

import java.util.Properties;

/**
 * Answers a setting from the ORB's properties, then from the system properties.
 */
public class PropertyManager {

    private final Properties _props;

    public PropertyManager(Properties props) {
        _props = props;
    }

    public String getString(String key, String defaultValue) {
        // An ORB value wins even when it is empty; the default applies only when neither source
        // has the key.
        String value = _props != null ? _props.getProperty(key) : null;
        return value != null ? value : System.getProperty(key, defaultValue);
    }
}
