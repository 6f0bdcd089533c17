// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.server.common.task;

public class TaskRequest {

    private final StorageContext storageContext = new StorageContext();

    public StorageContext getStorageContext() {
        return storageContext;
    }
}
