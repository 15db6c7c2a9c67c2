/*
 * Stand-in for Apple's com.apple.eawt.ApplicationEvent (Mac OS only): an item
 * of the application menu, which the listener marks as handled or not.
 */
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
    private boolean handled;

    public ApplicationEvent(Object source) {
        super(source);
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
