/*
 * Stand-in for Apple's com.apple.eawt.ApplicationListener (Mac OS only): told
 * of the About and Quit items of the application menu.
 */
package com.apple.eawt;

import java.util.EventListener;

public interface ApplicationListener extends EventListener {
    void handleAbout(ApplicationEvent event);

    void handleQuit(ApplicationEvent event);
}
