// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.metadata;

public class MetadataValue {

    private final String value;

    public MetadataValue(String value) {
        this.value = value;
    }

    /**
     * @return the value, or null where the field has none
     */
    public String getStringValue() {
        return value;
    }
}
