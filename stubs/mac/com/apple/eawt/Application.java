/*
 * Stand-in for Apple's com.apple.eawt.Application, which only Mac OS has. A
 * small window stands for the application menu: its About and Quit items call
 * the registered ApplicationListeners, as the menu does on a Mac.
 */
package com.apple.eawt;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;

public class Application {
    private final List<ApplicationListener> listeners = new ArrayList<ApplicationListener>();
    private final JButton preferences = new JButton("Preferences...");

    public Application() {
        JFrame menu = new JFrame("Application Menu");
        menu.setLayout(new GridLayout(0, 1));

        JButton about = new JButton("About");
        about.addActionListener(e -> {
            for (ApplicationListener listener : listeners) {
                listener.handleAbout(new ApplicationEvent(this));
            }
        });
        JButton quit = new JButton("Quit");
        quit.addActionListener(e -> {
            for (ApplicationListener listener : listeners) {
                listener.handleQuit(new ApplicationEvent(this));
            }
        });

        menu.add(about);
        menu.add(preferences);
        menu.add(quit);
        menu.pack();
        menu.setVisible(true);
    }

    public void addApplicationListener(ApplicationListener listener) {
        listeners.add(listener);
    }

    public void setEnabledPreferencesMenu(boolean enabled) {
        preferences.setEnabled(enabled);
    }
}
