// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.security.session.interfaces;

import com.artesia.security.SecuritySession;

public interface AuthenticationService {

    SecuritySession createInternalServerSession();
}
