// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.metadata;

import com.artesia.entity.TeamsIdentifier;

public class MetadataField {

    private final TeamsIdentifier id;
    private final MetadataValue value;

    public MetadataField(TeamsIdentifier id, MetadataValue value) {
        this.id = id;
        this.value = value;
    }

    public TeamsIdentifier getId() {
        return id;
    }

    public MetadataValue getValue() {
        return value;
    }
}
