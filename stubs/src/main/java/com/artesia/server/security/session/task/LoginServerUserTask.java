// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.server.security.session.task;

import com.artesia.security.SecuritySession;
import com.artesia.server.common.task.TaskRequest;
import com.artesia.server.common.task.TaskResult;

import standin.HostServices;

/**
 * Answers, as the host's authentication service does, with an internal server session.
 */
public class LoginServerUserTask {

    public TaskResult<SecuritySession> execute(TaskRequest request, SecuritySession session) {
        return new TaskResult<SecuritySession>(new HostServices().createInternalServerSession());
    }
}
