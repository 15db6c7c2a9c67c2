package com.obdelio.guiutil;

import com.obdelio.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal message boxes: error, warning, information and question.
 */
public final class Alert
{
    private Alert()
    {
    }

    public static void showError(Component parent, String message)
    {
        show(parent, message, Msg.msg("error"), JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(Component parent, String message)
    {
        show(parent, message, Msg.msg("warning"), JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfo(Component parent, String message)
    {
        show(parent, message, Msg.msg("info"),
             JOptionPane.INFORMATION_MESSAGE);
    }

    private static void show(Component parent, Object message, String title,
                             int type)
    {
        if (message instanceof String) {
            message = wrappedLabel((String) message);
        }
        JOptionPane.showMessageDialog(AWTUtil.getDialogAnchor(parent),
                                      message, title, type);
    }

    /** The text in lines of at most 60 characters, so that the box fits on the screen. */
    private static MultiLineJLabel wrappedLabel(String text)
    {
        return new MultiLineJLabel(
            StringUtil.join('\n', StringUtil.wordWrap(text, 60)));
    }

    /**
     * Shows an error: the title above the details, which are in a scrolled
     * text area of rows by columns.
     *
     * @param lineWrap whether long lines of details are wrapped
     */
    public static void showError(Component parent, String title,
                                 String details, boolean lineWrap,
                                 int rows, int columns)
    {
        show(parent, detailsPane(title, details, lineWrap, rows, columns),
             Msg.msg("error"), JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(Component parent, String title,
                                   String details, boolean lineWrap,
                                   int rows, int columns)
    {
        show(parent, detailsPane(title, details, lineWrap, rows, columns),
             Msg.msg("warning"), JOptionPane.WARNING_MESSAGE);
    }

    private static JPanel detailsPane(String title, String details,
                                      boolean lineWrap, int rows, int columns)
    {
        JTextArea area = new JTextArea(details, rows, columns);
        area.setEditable(false);
        area.setLineWrap(lineWrap);
        area.setCaretPosition(0);

        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.add(wrappedLabel(title), BorderLayout.NORTH);
        panel.add(new JScrollPane(area), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Asks a question.
     *
     * @return true if the user answered OK.
     */
    public static boolean approve(Component parent, String question)
    {
        return JOptionPane.showConfirmDialog(
            AWTUtil.getDialogAnchor(parent), wrappedLabel(question),
            Msg.msg("question"), JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
    }
}
