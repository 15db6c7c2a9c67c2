package com.obdelio.guiutil;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.help.HelpBroker;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Helpers for labels, buttons, fields and help in dialogs. In a label, an
 * '&amp;' marks the mnemonic letter which follows it: "&amp;Start".
 */
public final class DialogUtil
{
    private DialogUtil()
    {
    }

    // Labels and mnemonics ----------------------------------------------

    /**
     * Returns the label without its mnemonic mark: "&amp;Start" gives
     * "Start".
     */
    public static String buttonLabel(String label)
    {
        int i = mnemonicIndex(label);
        return (i < 0) ? label : label.substring(0, i) + label.substring(i+1);
    }

    private static int mnemonicIndex(String label)
    {
        int i = label.indexOf('&');
        return (i < 0 || i == label.length()-1) ? -1 : i;
    }

    public static void setMnemonic(AbstractButton button, String label)
    {
        int i = mnemonicIndex(label);
        if (i >= 0) {
            button.setMnemonic(Character.toUpperCase(label.charAt(i+1)));
            button.setDisplayedMnemonicIndex(i);
        }
    }

    public static void setDisplayedMnemonic(JLabel jlabel, String label)
    {
        int i = mnemonicIndex(label);
        if (i >= 0) {
            jlabel.setDisplayedMnemonic(Character.toUpperCase(label.charAt(i+1)));
            jlabel.setDisplayedMnemonicIndex(i);
        }
    }

    private static void setText(AbstractButton button, String label)
    {
        button.setText(buttonLabel(label));
        setMnemonic(button, label);
    }

    public static void setOKText(AbstractButton button)
    {
        setText(button, Msg.msg("ok"));
    }

    public static void setCancelText(AbstractButton button)
    {
        setText(button, Msg.msg("cancel"));
    }

    public static void setCloseText(AbstractButton button)
    {
        setText(button, Msg.msg("close"));
    }

    public static void setHelpText(AbstractButton button)
    {
        setText(button, Msg.msg("help"));
    }

    /**
     * Makes a button showing only an icon as small as its icon.
     */
    public static void setIconic(AbstractButton button)
    {
        button.setMargin(new Insets(1, 1, 1, 1));
    }

    /**
     * Converts text to HTML where each '\n' starts a new line.
     */
    public static String multiLineToHTML(String text)
    {
        StringBuilder buf = new StringBuilder("<html>");
        String[] lines = StringUtil.split(text, '\n');
        for (int i = 0; i < lines.length; ++i) {
            if (i > 0) {
                buf.append("<br>");
            }
            XMLText.escapeXML(lines[i], buf);
        }
        buf.append("</html>");
        return buf.toString();
    }

    // Fields, menus and dialogs -----------------------------------------

    /**
     * Tells the user that the value of the field is wrong: beeps and gives
     * the focus to the field, its text selected.
     */
    public static void badField(JComponent field)
    {
        Toolkit.getDefaultToolkit().beep();
        if (field instanceof JTextComponent) {
            ((JTextComponent) field).selectAll();
        }
        field.requestFocus();
    }

    /**
     * Shows a popup menu below the component which invokes it.
     */
    public static void showMenu(JPopupMenu menu, Component invoker)
    {
        menu.show(invoker, 0, invoker.getHeight());
    }

    /**
     * Makes the dialog block its owner window only, not the other windows.
     */
    public static void setDocumentModal(Dialog dialog)
    {
        dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
    }

    // Help --------------------------------------------------------------

    private static HelpBroker helpBroker;

    /**
     * Sets the help broker opened by the help buttons.
     */
    public static void setHelpBroker(HelpBroker broker)
    {
        helpBroker = broker;
    }

    private static final String HELP_ID = "DialogUtil.helpId";

    /**
     * Makes the button open the help at the topic having this ID. It may be
     * called again to change the topic. Without a help broker, the button is
     * disabled.
     */
    public static void setHelpButton(final AbstractButton button, String helpId)
    {
        if (button.getClientProperty(HELP_ID) == null) {
            button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (helpBroker != null) {
                            helpBroker.setCurrentID(
                                (String) button.getClientProperty(HELP_ID));
                            helpBroker.setDisplayed(true);
                        }
                    }
                });
        }
        button.putClientProperty(HELP_ID, helpId);
        button.setEnabled(helpBroker != null);
    }
}
