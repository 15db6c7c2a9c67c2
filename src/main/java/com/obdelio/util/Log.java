package com.obdelio.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A named log which keeps its messages in memory, so that they can be shown
 * later to the user.
 */
public final class Log {
    private static final HashMap<String, Log> logs = new HashMap<String, Log>();

    private final ArrayList<String> messages = new ArrayList<String>();

    private Log() {
    }

    /**
     * Returns the log having this name, created on first use.
     */
    public static final synchronized Log getLog(String name) {
        Log log = logs.get(name);
        if (log == null) {
            log = new Log();
            logs.put(name, log);
        }
        return log;
    }

    public void info(String message) {
        add("INFO", message);
    }

    public void warning(String message) {
        add("WARNING", message);
    }

    public void error(String message) {
        add("ERROR", message);
    }

    private synchronized void add(String level, String message) {
        messages.add(String.format("%tT %s: %s", new Date(), level, message));
    }

    /**
     * Returns a copy of the messages, the oldest first. Each one starts with
     * its time and level.
     */
    public synchronized List<String> getMessages() {
        return new ArrayList<String>(messages);
    }
}
