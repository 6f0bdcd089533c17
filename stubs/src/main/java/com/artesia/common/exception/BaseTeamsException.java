// Stand-in for the host server's API, with only the members the queue processor calls (see README).
package com.artesia.common.exception;

public class BaseTeamsException extends Exception {

    public BaseTeamsException(String message, String debugMessage) {
        super(message);
    }
}
