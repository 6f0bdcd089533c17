// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.security;

/**
 * A session on the host, under which its services and tasks run.
 */
public class SecuritySession {
}
