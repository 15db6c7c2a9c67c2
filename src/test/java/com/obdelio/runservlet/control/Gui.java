/*
 * Helpers that drive Swing windows shown in the test JVM. waitUntil evaluates its conditions on
 * the event dispatch thread, and onEdt carries results and exceptions back to the caller.
 * Components are found by a recursive search of showing components by type and predicate, dialogs
 * and frames are found by title, and buttons are clicked asynchronously. trapExit installs an
 * ExitTrap so System.exit records its status and throws, and saves the system properties that
 * restoreProperties later puts back.
 */
package com.obdelio.runservlet.control;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.security.Permission;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Finds and clicks the components of the windows shown, as a user does.
 */
final class Gui {
    /**
     * Static helpers only.
     */
    private Gui() {}

    /**
     * Polls 600 times with 50 ms sleeps, about 30 seconds. Exceptions thrown by the condition
     * propagate out through onEdt.
     */
    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600; ++i) {
            if (onEdt(() -> condition.getAsBoolean())) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * invokeAndWait blocks until the callable has run. An exception it throws, runtime ones
     * included, is carried out and rethrown on the calling thread. invokeAndWait cannot be called
     * from the event dispatch thread itself.
     */
    static <T> T onEdt(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Clicks later on the event thread, since a click may open a modal dialog. */
    static void click(AbstractButton button) throws Exception {
        // A button that is hidden or disabled would ignore doClick, so the click waits until the
        // button is showing and enabled.
        waitUntil("enabled " + button.getText(), () -> button.isShowing() && button.isEnabled());
        SwingUtilities.invokeLater(() -> button.doClick());
        // Gives the click's listeners time to run before the next step. Later steps that depend on
        // the result still wait with waitUntil.
        Thread.sleep(200);
    }

    /**
     * Depth-first search in component order that returns the first showing match, or null. Hidden
     * containers are still entered, but their children are not showing, so they never match.
     */
    @SuppressWarnings("unchecked")
    static <T> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && c.isShowing() && test.test((T) c)) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Exact text match, such as "Next >".
     */
    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Waits for a shown window of that type having this title. */
    private static <W extends Window> W window(Class<W> type, String title) throws Exception {
        AtomicReference<W> found = new AtomicReference<W>();
        waitUntil(title, () -> {
            for (Window w : Window.getWindows()) {
                // isInstance is checked first. With the two callers here, a window that is not a
                // JDialog is then a JFrame.
                if (type.isInstance(w) && w.isShowing() && title.equals(
                        w instanceof JDialog ? ((JDialog) w).getTitle() : ((JFrame) w).getTitle())) {
                    found.set(type.cast(w));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    static JDialog dialog(String title) throws Exception {
        return window(JDialog.class, title);
    }

    static JFrame frame(String title) throws Exception {
        return window(JFrame.class, title);
    }

    /** Waits for a shown window holding a component of that type. */
    static <T> T inAnyWindow(Class<T> type) throws Exception {
        AtomicReference<T> found = new AtomicReference<T>();
        waitUntil("a " + type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                T c = w.isShowing() ? find(w, type, x -> true) : null;
                if (c != null) {
                    found.set(c);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /**
     * Disposes every window the JVM knows, hidden ones too, on the event thread.
     */
    static void disposeAll() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    static final ExitTrap exitTrap = new ExitTrap();
    private static final Properties saved = new Properties();

    /** Traps System.exit, and saves the system properties that the tests change. */
    @SuppressWarnings("removal")
    static void trapExit() {
        // putAll adds to what is already saved without clearing it.
        saved.putAll(System.getProperties());
        // From here on, System.exit anywhere in this JVM throws instead of ending it.
        System.setSecurityManager(exitTrap);
    }

    @SuppressWarnings("removal")
    static void releaseExit() {
        System.setSecurityManager(null);
    }

    static void restoreProperties() {
        // Installs a clone, so later setProperty calls do not change the saved copy.
        System.setProperties((Properties) saved.clone());
    }

    /** Turns System.exit into an exception which records the status. */
    static final class ExitTrap extends SecurityManager {
        /**
         * Written on whichever thread calls System.exit and read by the test thread, hence
         * volatile. Tests reset it to null before each run.
         */
        volatile Integer status;

        public void checkExit(int status) {
            // The status is stored before the throw, so it stays visible even though the exit is
            // refused.
            this.status = status;
            throw new SecurityException("exit " + status);
        }

        /**
         * Allows every other permission, so only exit is affected.
         */
        public void checkPermission(Permission perm) {
        }
    }
}
