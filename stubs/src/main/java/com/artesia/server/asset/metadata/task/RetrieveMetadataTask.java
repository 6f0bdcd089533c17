// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.server.asset.metadata.task;

import com.artesia.asset.AssetIdMap;
import com.artesia.asset.AssetIdentifier;
import com.artesia.entity.TeamsIdentifier;
import com.artesia.metadata.MetadataCollection;
import com.artesia.security.SecuritySession;
import com.artesia.server.common.task.TaskRequest;
import com.artesia.server.common.task.TaskResult;

import standin.HostServices;

/**
 * Answers, as the host's metadata service does, with each asset's metadata collection.
 */
public class RetrieveMetadataTask {

    private final AssetIdentifier[] assetIds;
    private final TeamsIdentifier[] fieldIds;
    private final Object options;

    public RetrieveMetadataTask(AssetIdentifier[] assetIds, TeamsIdentifier[] fieldIds, Object options) {
        this.assetIds = assetIds;
        this.fieldIds = fieldIds;
        this.options = options;
    }

    /**
     * The stand-in's metadata is in one language, so this changes nothing.
     */
    public void setLoadMultilingualMetadata(boolean loadMultilingualMetadata) {
    }

    public TaskResult<AssetIdMap> execute(TaskRequest request, SecuritySession session) {
        MetadataCollection[] collections = new HostServices().retrieveMetadataForAssets(assetIds, fieldIds, options, session);
        AssetIdMap metadata = new AssetIdMap();
        for (int i = 0; i < assetIds.length; i++) {
            metadata.put(assetIds[i], collections[i]);
        }
        return new TaskResult<AssetIdMap>(metadata);
    }
}
