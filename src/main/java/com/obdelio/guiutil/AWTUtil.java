package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Finding the windows of components.
 */
public final class AWTUtil
{
    private AWTUtil()
    {
    }

    /**
     * Returns the window containing the component (the component itself if
     * it is a window), over which a dialog is to be centered; null if none.
     */
    public static Window getDialogAnchor(Component component)
    {
        if (component == null || component instanceof Window) {
            return (Window) component;
        }
        return SwingUtilities.getWindowAncestor(component);
    }

    /**
     * Returns the frame which owns, directly or through dialogs, the window
     * containing the component; null if none.
     */
    public static Frame getFrame(Component component)
    {
        Window window = getDialogAnchor(component);
        while (window != null && !(window instanceof Frame)) {
            window = window.getOwner();
        }
        return (Frame) window;
    }

    /**
     * Sets the focusable property of a component and of all its descendants.
     */
    public static void setFocusable(Component component, boolean focusable)
    {
        component.setFocusable(focusable);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setFocusable(child, focusable);
            }
        }
    }
}
