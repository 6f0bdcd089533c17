// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.common;

import com.artesia.entity.TeamsIdentifier;

public class MetadataFieldConstants {

    public static final TeamsIdentifier METADATA_FIELD_ID__MEDIAANALYSIS_SOURCE_LANGUAGE =
            new TeamsIdentifier("MEDIAANALYSIS.SOURCE_LANGUAGE");
}
