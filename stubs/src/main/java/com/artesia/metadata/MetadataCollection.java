// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.metadata;

import com.artesia.entity.TeamsIdentifier;

/**
 * The metadata fields of one asset.
 */
public class MetadataCollection {

    private final MetadataField[] fields;

    public MetadataCollection(MetadataField... fields) {
        this.fields = fields;
    }

    /**
     * @return the field of that id, or null
     */
    public MetadataField findElementById(TeamsIdentifier id) {
        for (MetadataField field : fields) {
            if (field.getId().equals(id)) {
                return field;
            }
        }
        return null;
    }
}
