// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.entity;

/**
 * An identifier of the host's, equal to another of the same class with the same value.
 */
public class TeamsIdentifier {

    private final String id;

    public TeamsIdentifier(String id) {
        this.id = id;
    }

    public String asString() {
        return id;
    }

    public TeamsIdentifier[] asTeamsIdArray() {
        return new TeamsIdentifier[] { this };
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && id.equals(((TeamsIdentifier) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
