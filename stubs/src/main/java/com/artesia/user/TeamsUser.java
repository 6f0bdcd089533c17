// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.user;

public class TeamsUser {

    private final UserIdentifier userId;
    private final String loginName;

    public TeamsUser(UserIdentifier userId, String loginName) {
        this.userId = userId;
        this.loginName = loginName;
    }

    public UserIdentifier getUserId() {
        return userId;
    }

    public String getLoginName() {
        return loginName;
    }
}
