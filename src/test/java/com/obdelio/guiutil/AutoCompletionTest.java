/*
 * Drives AutoCompletion on a real JTextField. Matches come from SimpleChoices or MinimalChoices
 * and are read back from a JList through shown(). Keys go to the focused field through
 * dispatchEvent. The assertions cover prefix matching, appending the matches' common start, and
 * completing a single match when Enter is pressed.
 */
package com.obdelio.guiutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.AWTKeyStroke;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.Test;

public class AutoCompletionTest {
    /**
     * Copies the list model into an array, so that assertArrayEquals can compare the shown matches
     * in order.
     */
    private static Object[] shown(JList list) {
        ListModel model = list.getModel();
        Object[] items = new Object[model.getSize()];
        for (int i = 0; i < items.length; ++i) {
            items[i] = model.getElementAt(i);
        }
        return items;
    }

    /** Key events reach a field that has the focus in a shown window. */
    private static JTextField focusedField() throws Exception {
        JTextField field = new JTextField(20);
        JFrame frame = new JFrame();
        frame.add(field);
        frame.pack();
        frame.setVisible(true);
        field.requestFocus();
        // Polls up to 100 times every 20 ms, about 2 seconds, and returns the field whether or not
        // it got the focus.
        for (int i = 0; i < 100 && !field.hasFocus(); ++i) {
            Thread.sleep(20);
        }
        return field;
    }

    @Test
    public void listsTheItemsStartingWithTheEntryAndAppendsTheirCommonPart() throws Exception {
        JTextField field = focusedField();
        JList list = new JList();
        AutoCompletion completion = new AutoCompletion(field);
        completion.setList(list);
        completion.setChoices(new AutoCompletion.SimpleChoices(
            new Object[] { "apple", "apricot", "banana", "application" }));
        completion.setAppendKeyStrokes(
            new AWTKeyStroke[] { AWTKeyStroke.getAWTKeyStroke(' ') });

        // Only the three items starting with "ap" are listed, in the order of the choices; banana
        // is left out.
        completion.setEntry("ap");
        assertArrayEquals(new Object[] { "apple", "apricot", "application" }, shown(list));

        field.setText("app");
        // The space is an append keystroke, so it is not typed. Instead it extends "app" to
        // "appl", the longest start shared by apple and application, and those two become the only
        // items listed.
        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0L, 0,
                                         KeyEvent.VK_UNDEFINED, ' '));
        assertEquals("appl", field.getText());
        assertArrayEquals(new Object[] { "apple", "application" }, shown(list));

        // Setting the text directly, without setEntry, still refreshes the list. With no match,
        // append() leaves the text as it is.
        field.setText("x");
        assertEquals(0, shown(list).length);
        completion.append();
        assertEquals("x", field.getText());
    }

    @Test
    public void enterAppendsOnlyWhenAppendOnAccept() throws Exception {
        JTextField field = focusedField();
        AutoCompletion completion = new AutoCompletion(field);
        completion.setChoices(new AutoCompletion.SimpleChoices(
            new Object[] { "banana", "cherry" }));
        // The one-element array lets the listener lambda record the text, since a lambda cannot
        // assign a local variable.
        final String[] accepted = new String[1];
        field.addActionListener(e -> accepted[0] = field.getText());

        field.setText("ba");
        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0L, 0,
                                         KeyEvent.VK_ENTER, '\n'));
        assertEquals("ba", accepted[0]);

        completion.setAppendOnAccept(true);
        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0L, 0,
                                         KeyEvent.VK_ENTER, '\n'));
        assertEquals("banana", accepted[0]);
    }

    @Test
    public void minimalChoicesCutAfterTheNextSeparatorWithoutDuplicates() {
        AutoCompletion.Choices choices = new AutoCompletion.MinimalChoices(
            new Object[] { "java.lang.String", "java.lang.Object", "java.util.List", "javax" });

        // From "" each item is cut just after its next '.', so the three java. names collapse into
        // one "java.", and "javax", which has no '.', stays whole. After "java.lang.S" no '.'
        // follows, so the full name comes back.
        assertArrayEquals(new Object[] { "java.", "javax" }, choices.getMatches(""));
        assertArrayEquals(new Object[] { "java.lang.", "java.util." },
                          choices.getMatches("java."));
        assertArrayEquals(new Object[] { "java.lang.String" },
                          choices.getMatches("java.lang.S"));
    }
}
