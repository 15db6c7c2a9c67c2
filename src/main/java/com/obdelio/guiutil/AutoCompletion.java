package com.obdelio.guiutil;

import java.awt.AWTKeyStroke;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Completes what the user types in a text field. As the entry changes, the
 * list (if any) shows the choices which match it; the append keystrokes
 * append to the field the longest continuation common to all the matches.
 */
public class AutoCompletion
{
    /**
     * The possible completions of an entry.
     */
    public interface Choices
    {
        Object[] getMatches(String entry);
    }

    /**
     * Choices made from a list of items, matched by their text.
     */
    public static abstract class ChoicesBase implements Choices
    {
        protected final Object[] items;

        protected ChoicesBase(Object[] items)
        {
            this.items = items;
        }

        public Object[] getAll()
        {
            return items;
        }
    }

    /**
     * The items whose text starts with the entry.
     */
    public static class SimpleChoices extends ChoicesBase
    {
        public SimpleChoices(Object[] items)
        {
            super(items);
        }

        public Object[] getMatches(String entry)
        {
            ArrayList<Object> matches = new ArrayList<Object>();
            for (Object item : items) {
                if (item.toString().startsWith(entry)) {
                    matches.add(item);
                }
            }
            return matches.toArray();
        }
    }

    /**
     * The texts of the items which start with the entry, each cut after the
     * first separator (a character which is neither a letter nor a digit)
     * following the entry, without duplicates: with entry "java.",
     * "java.lang.String" and "java.lang.Object" both give "java.lang.".
     */
    public static class MinimalChoices extends ChoicesBase
    {
        public MinimalChoices(Object[] items)
        {
            super(items);
        }

        public Object[] getMatches(String entry)
        {
            LinkedHashSet<String> matches = new LinkedHashSet<String>();
            for (Object item : items) {
                String text = item.toString();
                if (text.startsWith(entry)) {
                    int i = entry.length();
                    while (i < text.length() &&
                           Character.isLetterOrDigit(text.charAt(i))) {
                        ++i;
                    }
                    matches.add(text.substring(0, Math.min(i+1, text.length())));
                }
            }
            return matches.toArray();
        }
    }

    private static boolean preferMinimalChoices = false;

    /**
     * Whether the dialogs of this package complete with MinimalChoices
     * rather than with SimpleChoices.
     */
    public static boolean getPreferMinimalChoices()
    {
        return preferMinimalChoices;
    }

    public static void setPreferMinimalChoices(boolean prefer)
    {
        preferMinimalChoices = prefer;
    }

    private final JTextField field;
    private JList list;
    private Choices choices;
    private AWTKeyStroke[] appendKeyStrokes = new AWTKeyStroke[0];
    private boolean appendOnAccept;

    public AutoCompletion(JTextField field)
    {
        this.field = field;

        field.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    suggest();
                }
                public void removeUpdate(DocumentEvent e) {
                    suggest();
                }
                public void changedUpdate(DocumentEvent e) {
                }
            });

        // Key listeners run before the key bindings of the field, so the
        // completion is appended before Enter fires the field's action.
        field.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (appendOnAccept && e.getKeyCode() == KeyEvent.VK_ENTER &&
                        e.getModifiersEx() == 0) {
                        append();
                    } else {
                        appendOn(e);
                    }
                }
                public void keyTyped(KeyEvent e) {
                    appendOn(e);
                }
            });
    }

    private void appendOn(KeyEvent e)
    {
        AWTKeyStroke stroke = AWTKeyStroke.getAWTKeyStrokeForEvent(e);
        for (AWTKeyStroke s : appendKeyStrokes) {
            if (s.equals(stroke)) {
                e.consume();
                append();
                return;
            }
        }
    }

    public void setList(JList list)
    {
        this.list = list;
    }

    public void setChoices(Choices choices)
    {
        this.choices = choices;
        suggest();
    }

    public Choices getChoices()
    {
        return choices;
    }

    public void setAppendKeyStrokes(AWTKeyStroke[] keyStrokes)
    {
        appendKeyStrokes = keyStrokes;
    }

    /**
     * Whether Enter, which accepts the entry, first appends the completion.
     */
    public void setAppendOnAccept(boolean append)
    {
        appendOnAccept = append;
    }

    /**
     * Replaces the entry, which updates the list.
     */
    public void setEntry(String entry)
    {
        field.setText(entry);
    }

    /**
     * Shows in the list the choices which match the entry.
     */
    public void suggest()
    {
        if (list != null && choices != null) {
            list.setListData(choices.getMatches(field.getText()));
        }
    }

    /**
     * Appends the longest continuation of the entry that all the matches
     * share.
     */
    public void append()
    {
        if (choices == null) {
            return;
        }
        String entry = field.getText();
        Object[] matches = choices.getMatches(entry);
        if (matches.length == 0) {
            return;
        }

        String common = matches[0].toString();
        for (Object match : matches) {
            String text = match.toString();
            int n = 0;
            while (n < common.length() && n < text.length() &&
                   common.charAt(n) == text.charAt(n)) {
                ++n;
            }
            common = common.substring(0, n);
        }

        if (common.length() > entry.length()) {
            setEntry(common);
        }
    }
}
