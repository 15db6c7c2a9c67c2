/*
 * Lays out a TabbedSplitPane with three tear-off tabs and drives it with mouse events sent
 * straight to the pane. A press on a tab header selects the tab. A release on its tear-off button
 * moves it to the far end.
 */
package com.obdelio.guiutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import org.junit.Test;

public class TabbedSplitPaneTest {
    /**
     * Component.dispatchEvent handles the event on the calling thread, so the pane's state can be
     * checked right after it returns.
     */
    private static void mouse(TabbedSplitPane pane, int id, int x, int y) {
        pane.dispatchEvent(new MouseEvent(pane, id, 0L, MouseEvent.BUTTON1_DOWN_MASK,
                                          x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void selectsAPressedTabAndMovesATornOffOne() {
        TabbedSplitPane pane = new TabbedSplitPane(Tab.Side.TOP);
        TearOffTab a = new TearOffTab("Alpha", null, new JLabel("a"), true);
        TearOffTab b = new TearOffTab("Beta", null, new JLabel("b"), true);
        TearOffTab c = new TearOffTab("Gamma", null, new JLabel("c"), false);
        pane.addTab(a);
        pane.addTab(b);
        pane.addTab(c);
        pane.setSize(400, 300);
        pane.doLayout();

        // a and b sit side by side from the left, and c ends at the right edge. a and c are
        // selected, and the unselected b stays hidden.
        assertTrue(a.isSelected() && c.isSelected() && !b.isSelected());
        assertTrue(a.x + a.width <= b.x);
        assertEquals(400, c.x + c.width);
        assertFalse(b.getComponent().isVisible());

        // A press on the header of b, off its tear-off, selects it.
        mouse(pane, MouseEvent.MOUSE_PRESSED, b.x + b.width / 2, b.y + 2);
        assertTrue(b.isSelected() && !a.isSelected());
        assertTrue(b.getComponent().isVisible());
        assertFalse(a.getComponent().isVisible());
        pane.doLayout();

        // A release on its tear-off moves it to the end.
        Rectangle tearOff = b.getButtons()[0];
        // Only a release is sent here. It moves b to the right end, where b replaces c as the
        // selected tab, and a becomes selected again.
        mouse(pane, MouseEvent.MOUSE_RELEASED, tearOff.x + tearOff.width / 2,
              tearOff.y + tearOff.height / 2);
        assertFalse(b.isAtStart());
        assertTrue(b.isSelected() && !c.isSelected() && a.isSelected());
        pane.doLayout();
        assertEquals(400, b.x + b.width);
        assertTrue(a.getComponent().getBounds().x < b.getComponent().getBounds().x);
    }
}
