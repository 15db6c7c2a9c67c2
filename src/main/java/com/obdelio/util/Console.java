package com.obdelio.util;

/**
 * Messages given to the user of a console program.
 */
public final class Console {
    private Console() {}

    public enum MessageType {
        INFO
    }
}
