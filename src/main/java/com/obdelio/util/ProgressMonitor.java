package com.obdelio.util;

/**
 * Told of the progress of a task. The boolean methods return false when the
 * task should stop.
 */
public interface ProgressMonitor {
    void start();

    boolean stepCount(int count);

    boolean step(int step);

    boolean message(String message, Console.MessageType type);

    void stop();
}
