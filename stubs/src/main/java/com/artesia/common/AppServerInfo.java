// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.common;

public class AppServerInfo {

    /**
     * @return true when the system property host.tomee is true: the host then serves its
     *         services, and its tasks otherwise
     */
    public static boolean isTomeeServer() {
        return Boolean.getBoolean("host.tomee");
    }
}
