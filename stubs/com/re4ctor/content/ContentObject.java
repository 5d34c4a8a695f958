/* Stand-in for the Reactor framework's content object: the screen's properties, given when made. */
package com.re4ctor.content;

import java.util.Map;

public class ContentObject {
    private Map<String, String> properties;

    public ContentObject(Map<String, String> properties) {
        this.properties = properties;
    }

    /* Reads "true" or "false"; an absent property gives defaultValue. */
    public boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = properties.get(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
