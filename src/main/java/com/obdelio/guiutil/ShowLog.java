package com.obdelio.guiutil;

import com.obdelio.util.Log;

import java.awt.Component;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A dialog showing the last messages of a Log.
 */
public class ShowLog extends DialogBase
{
    private JTextArea text;

    protected ShowLog(Component owner, String logName, int maxMessages)
    {
        super(owner, Msg.msg("SL.title", logName), true);

        List<String> messages = Log.getLog(logName).getMessages();
        int first = Math.max(0, messages.size() - maxMessages);

        text = new JTextArea(20, 80);
        text.setEditable(false);
        for (String message : messages.subList(first, messages.size())) {
            text.append(message);
            text.append("\n");
        }

        initialize(owner, STYLE_CLOSE_BUTTON | STYLE_RESIZABLE |
                   STYLE_FORM_MARGINS | STYLE_BUTTONS_VGAP);
    }

    /**
     * Shows the last maxMessages messages of the log in a modal dialog.
     */
    public static void showLog(Component parent, String logName,
                               int maxMessages)
    {
        ShowLog dialog = new ShowLog(parent, logName, maxMessages);
        dialog.getRootPane().setDefaultButton(dialog.dialogButtons[0]);
        dialog.setLocationRelativeTo(dialog.dialogAnchor);
        dialog.setVisible(true);
    }

    protected Component createForm()
    {
        return new JScrollPane(text);
    }

    public void close()
    {
        setVisible(false);
        dispose();
    }
}
