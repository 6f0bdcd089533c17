// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.user.interfaces;

import com.artesia.security.SecuritySession;
import com.artesia.user.TeamsUser;
import com.artesia.user.UserIdentifier;

public interface UserService {

    /**
     * @return the users the host knows, leaving out the others
     */
    TeamsUser[] retrieveTeamsUsers(UserIdentifier[] userIds, SecuritySession session);
}
