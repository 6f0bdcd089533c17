// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.content.interfaces;

import com.artesia.content.ContentManagerInfo;
import com.artesia.entity.TeamsIdentifier;
import com.artesia.security.SecuritySession;

public interface ContentService {

    /**
     * @return the content manager, or null where the host has none of that id
     */
    ContentManagerInfo retrieveContentManagerInfoById(TeamsIdentifier id, SecuritySession session);
}
