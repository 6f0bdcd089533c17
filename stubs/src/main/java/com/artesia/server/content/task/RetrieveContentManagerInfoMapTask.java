// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.server.content.task;

import com.artesia.content.ContentManagerInfo;
import com.artesia.entity.TeamsIdentifier;
import com.artesia.security.SecuritySession;
import com.artesia.server.common.task.TaskRequest;
import com.artesia.server.common.task.TaskResult;

import java.util.HashMap;
import java.util.Map;

import standin.HostServices;

/**
 * Answers, as the host's content service does, with the content manager keyed by its id.
 */
public class RetrieveContentManagerInfoMapTask {

    private final TeamsIdentifier contentManagerId;

    public RetrieveContentManagerInfoMapTask(TeamsIdentifier contentManagerId) {
        this.contentManagerId = contentManagerId;
    }

    public TaskResult<Map<TeamsIdentifier, ContentManagerInfo>> execute(TaskRequest request, SecuritySession session) {
        Map<TeamsIdentifier, ContentManagerInfo> contentManagers = new HashMap<TeamsIdentifier, ContentManagerInfo>();
        contentManagers.put(contentManagerId, new HostServices().retrieveContentManagerInfoById(contentManagerId, session));
        return new TaskResult<Map<TeamsIdentifier, ContentManagerInfo>>(contentManagers);
    }
}
