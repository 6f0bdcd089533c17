// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.asset;

import java.util.HashMap;

/**
 * One object for each asset, such as its metadata.
 */
public class AssetIdMap extends HashMap<AssetIdentifier, Object> {

    public Object getAssociatedObjectForAssetId(AssetIdentifier assetId) {
        return get(assetId);
    }
}
