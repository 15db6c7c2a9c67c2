package com.obdelio.guiutil;

import com.obdelio.util.Log;

import java.awt.Component;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A dialog showing the last messages of a Log.
 */
public final class ShowLog
{
    private ShowLog()
    {
    }

    /**
     * Shows the last maxMessages messages of the log in a modal dialog.
     */
    public static void showLog(Component parent, String logName,
                               int maxMessages)
    {
        List<String> messages = Log.getLog(logName).getMessages();
        int first = Math.max(0, messages.size() - maxMessages);

        JTextArea text = new JTextArea(20, 80);
        text.setEditable(false);
        for (String message : messages.subList(first, messages.size())) {
            text.append(message);
            text.append("\n");
        }

        DialogBase.showDialog(parent, Msg.msg("SL.title", logName),
                              DialogBase.STYLE_CLOSE_BUTTON |
                              DialogBase.STYLE_RESIZABLE |
                              DialogBase.STYLE_FORM_MARGINS |
                              DialogBase.STYLE_BUTTONS_VGAP,
                              new JScrollPane(text), null);
    }
}
