// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.server.user.task;

import com.artesia.security.SecuritySession;
import com.artesia.server.common.task.TaskRequest;
import com.artesia.server.common.task.TaskResult;
import com.artesia.user.TeamsUser;
import com.artesia.user.UserIdentifier;

import standin.HostServices;

/**
 * Answers, as the host's user service does, with the users it knows.
 */
public class RetrieveTeamsUsersTask {

    private final UserIdentifier[] userIds;

    public RetrieveTeamsUsersTask(UserIdentifier[] userIds) {
        this.userIds = userIds;
    }

    public TaskResult<TeamsUser[]> execute(TaskRequest request, SecuritySession session) {
        return new TaskResult<TeamsUser[]>(new HostServices().retrieveTeamsUsers(userIds, session));
    }
}
