// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.asset.metadata.interfaces;

import com.artesia.asset.AssetIdentifier;
import com.artesia.entity.TeamsIdentifier;
import com.artesia.metadata.MetadataCollection;
import com.artesia.security.SecuritySession;

public interface AssetMetadataService {

    /**
     * @return one collection for each asset, in the order of assetIds
     */
    MetadataCollection[] retrieveMetadataForAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] fieldIds,
            Object options, SecuritySession session);
}
