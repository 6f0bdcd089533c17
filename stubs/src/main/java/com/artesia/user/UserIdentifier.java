// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.user;

import com.artesia.entity.TeamsIdentifier;

public class UserIdentifier extends TeamsIdentifier {

    public UserIdentifier(String id) {
        super(id);
    }
}
