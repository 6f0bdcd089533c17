// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.asset;

import com.artesia.entity.TeamsIdentifier;

public class AssetIdentifier extends TeamsIdentifier {

    public AssetIdentifier(String id) {
        super(id);
    }

    public AssetIdentifier[] asAssetIdArray() {
        return new AssetIdentifier[] { this };
    }
}
