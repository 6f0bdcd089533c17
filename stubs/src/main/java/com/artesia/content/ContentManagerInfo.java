// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.content;

/**
 * A content manager of the host, by id and name.
 */
public class ContentManagerInfo {

    private final String id;
    private final String name;

    public ContentManagerInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
