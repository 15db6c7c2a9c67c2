package com.obdelio.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Describes a Throwable for the user (reason) or for a report (detailedReason).
 */
public final class ThrowableUtil {
    private ThrowableUtil() {}

    /**
     * Returns the message of the Throwable, or its class name when it has
     * no message.
     */
    public static final String reason(Throwable t) {
        String msg = t.getMessage();
        if (msg == null || msg.trim().length() == 0) {
            msg = t.getClass().getName();
        }
        return msg;
    }

    /**
     * Returns the class name, the message and the stack trace of the
     * Throwable, with those of its causes.
     */
    public static final String detailedReason(Throwable t) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        t.printStackTrace(writer);
        writer.flush();
        return out.toString();
    }
}
