/*
 * Runs a four-screen Wizard whose task blocks until it is aborted. It checks that a cancel during
 * the task calls abortTask(), that start() returns the task's FAILED status, and that
 * closingWizard() receives the same status. start() runs on the event thread and hands its result
 * back through a shared static array.
 */
package com.obdelio.guiutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WizardTest {
    /** Screens 0 and 1 (the perform screen), then the progress and final screens. */
    static class TestWizard extends Wizard {
        final List<String> calls = new ArrayList<String>();
        /**
         * Released by abortTask(). performTask() waits on it for up to 10 seconds and then reports
         * FAILED either way.
         */
        final CountDownLatch aborted = new CountDownLatch(1);

        TestWizard() {
            super(new JFrame());
            initialize(2);
        }

        protected void addAllScreens() {
            for (String name : new String[] { "a", "b", "progress", "final" }) {
                addScreen(new Screen(new JLabel(name), null, null));
            }
        }

        protected Status performTask() {
            try {
                aborted.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            return Status.FAILED;
        }

        protected void abortTask() {
            calls.add("abort");
            aborted.countDown();
        }

        protected void closingWizard(Status status) {
            calls.add("closing " + status);
        }
    }

    /**
     * Written by start() on the event thread and polled by waitFor(); it is reset to null before
     * each run.
     */
    private static final Wizard.Status[] status = new Wizard.Status[1];

    private static void start(final TestWizard wizard) throws Exception {
        status[0] = null;
        // invokeLater is used because start() does not return until the wizard closes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                status[0] = wizard.start();
            }
        });
        waitFor(wizard, -1);
    }

    private static void click(final JButton button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /** Waits until the wizard is shown (-1) or the start() returns (1). */
    private static void waitFor(TestWizard wizard, int what) throws Exception {
        // Up to 200 checks every 50 ms, about 10 seconds.
        for (int i = 0; i < 200; ++i) {
            if (what < 0 ? wizard.isShowing() : status[0] != null) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void cancelWhilePerformingAbortsTheTaskAndFailureIsReturned() throws Exception {
        TestWizard wizard = new TestWizard();
        start(wizard);
        // The first Next goes to screen 1, and the second starts the task there.
        click(wizard.nextButton);
        click(wizard.nextButton); // performs, then waits for abortTask
        click(wizard.cancelButton);
        assertTrue(wizard.aborted.await(5, TimeUnit.SECONDS));
        // Waits up to 5 seconds for Cancel to be enabled before the second press, which closes the
        // wizard.
        for (int i = 0; i < 100 && !wizard.cancelButton.isEnabled(); ++i) {
            Thread.sleep(50);
        }
        click(wizard.cancelButton);
        waitFor(wizard, 1);

        assertEquals(Wizard.Status.FAILED, status[0]);
        assertTrue(wizard.calls.contains("abort"));
        assertTrue(wizard.calls.contains("closing FAILED"));
    }
}
