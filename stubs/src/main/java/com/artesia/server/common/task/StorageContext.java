// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.server.common.task;

import com.artesia.common.exception.BaseTeamsException;

/**
 * What a task request holds open on the host's storage. The stand-in holds nothing.
 */
public class StorageContext {

    public void close() throws BaseTeamsException {
    }
}
