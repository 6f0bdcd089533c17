// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.entity;

/**
 * A numeric identifier, ordered by its number.
 */
public class TeamsNumberIdentifier extends TeamsIdentifier implements Comparable<TeamsNumberIdentifier> {

    public TeamsNumberIdentifier(Long id) {
        super(String.valueOf(id));
    }

    public long asLong() {
        return Long.parseLong(asString());
    }

    public int compareTo(TeamsNumberIdentifier other) {
        return Long.compare(asLong(), other.asLong());
    }
}
