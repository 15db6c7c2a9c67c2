package com.obdelio.guiutil;

/**
 * Shows status messages in the status window of the application, or on the
 * standard output when there is none.
 */
public final class ShowStatus
{
    private ShowStatus()
    {
    }

    /**
     * A window which has a place for status messages.
     */
    public interface StatusWindow
    {
        void showStatus(String message);
    }

    private static StatusWindow statusWindow;

    public static void setStatusWindow(StatusWindow window)
    {
        statusWindow = window;
    }

    public static void showStatus(String message)
    {
        if (statusWindow != null) {
            statusWindow.showStatus(message);
        } else if (message != null && message.length() > 0) {
            System.out.println(message);
        }
    }
}
