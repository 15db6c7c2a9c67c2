package com.obdelio.guiutil;

import com.obdelio.util.Log;
import com.obdelio.util.ThrowableUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * A modal dialog which &quot;monitors&quot; a thread and is used to display
 * a progress bar and/or messages while a thread runs.
 */
public class ThreadMonitorDialog extends JDialog
    implements ActionListener
{
    /**
     * Anchor.
     */
    protected Component dialogAnchor;

    /**
     * Message output area.
     */
    protected JTextComponent messages;

    /**
     * Task progress.
     */
    protected JProgressBar progressBar;

    /**
     * Task cancel button.
     */
    protected JButton cancelButton;

    /**
     * Name of the log used to record all the messages displayed in the
     * message output area. May be null.
     */
    protected String messageLog;

    /**
     * Maximum duration in milliseconds granted to the monitored thread after
     * the user has clicked on the Cancel button. Once elapsed, the thread is
     * stopped. Initialized by DEFAULT_CANCEL_MAX_DURATION.
     */
    protected int cancelMaxDuration;

    /**
     * The thread whose progression is monitored.
     */
    protected Thread monitoredThread;

    /**
     * Monitoring timer. Periodically checks whether the monitored thread
     * is finished.
     */
    protected Timer monitorTimer;

    /**
     * Was the cancel button clicked?
     */
    protected boolean canceled;

    /**
     * The date at which the cancel button was clicked.
     */
    protected long cancelDate;

    /**
     * Default maximum duration granted to a thread after it has been canceled.
     */
    protected static final int DEFAULT_CANCEL_MAX_DURATION = 10000;

    /**
     * Constructor.
     */
    public ThreadMonitorDialog(Dialog owner, String title, String message,
        int rows, int columns, boolean showProgressBar)
    {
        super(owner, title, true);

        initialize(owner, message, rows, columns, showProgressBar);
    }

    /**
     * Constructor.
     */
    public ThreadMonitorDialog(Component anchor, String title, String message,
        int rows, int columns, boolean showProgressBar)
    {
        super(AWTUtil.getFrame(anchor), title, true);

        initialize(anchor, message, rows, columns, showProgressBar);
    }

    protected void initialize(Component anchor, String message,
        int rows, int columns, boolean showProgressBar)
    {
        messageLog = null;
        cancelMaxDuration = DEFAULT_CANCEL_MAX_DURATION;

        dialogAnchor = AWTUtil.getDialogAnchor(anchor);

        // Closing the window must not hide it while the thread runs; the close box only requests
        // cancellation, and the dialog goes away only once monitor() sees the thread finished.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancel();
                }
            });

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new GridBagLayout());
        // Escape is routed to actionPerformed; its source is the content pane, not the timer, so
        // it cancels.
        contentPane.registerKeyboardAction(this, 
            "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.WEST;

        // Wait icon + message.
        // ----------------------------------------------------------------

        JLabel icon = new JLabel(
            new ImageIcon(ThreadMonitorDialog.class.getResource("wait.png")));
        gbc.gridx = 0;
        gbc.gridy = 0;
        contentPane.add(icon, gbc);

        MultiLineJLabel label = new MultiLineJLabel(message);
        gbc.gridx++;
        gbc.insets.right = 5;
        contentPane.add(label, gbc);

        // ----------------------------------------------------------------
        // Message area.
        // ----------------------------------------------------------------

        JComponent messagesComp = null;
        // Both dimensions must be positive to get a message area; otherwise a 250 by 10
        // placeholder fills the stretchable row and keeps a minimum width.
        if (rows > 0 && columns > 0) {
            messages = createMessages(rows, columns);
            messagesComp = createMessagesScroller(messages, rows, columns);
        } else {
            messages = null;
            messagesComp = new JPanel();
            messagesComp.setPreferredSize(new Dimension(250, 10));
        }

        // ----------------------------------------------------------------
        // ProgressBar + Cancel buttons.
        // ----------------------------------------------------------------

        // A panel hosting a progress bar and a cancel button.
        JPanel buttonPane = new JPanel(new GridBagLayout());

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        contentPane.add(messagesComp, gbc);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        contentPane.add(buttonPane, gbc);

        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.anchor = GridBagConstraints.EAST;

        // Without a progress bar the Cancel button takes column 0, anchored to the east.
        if (showProgressBar) {
            progressBar = new JProgressBar(0, 100);
            gbc2.fill = GridBagConstraints.HORIZONTAL;
            gbc2.weightx = 1.0;
            gbc2.anchor = GridBagConstraints.WEST;
            buttonPane.add(progressBar, gbc2);

            gbc2.gridx++;
            gbc2.fill = GridBagConstraints.NONE;
            gbc2.weightx = 0.0;
            gbc2.insets.left = 5;
        }

        cancelButton = new JButton();
        DialogUtil.setCancelText(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        buttonPane.add(cancelButton, gbc2);

        // ----------------------------------------------------------------

        pack();
        setResizable(true);
    }

    protected JTextComponent createMessages(int rows, int columns) {
        JTextArea area = new JTextArea(rows, columns);

        Font font = area.getFont();
        area.setFont(new Font(font.getFamily(), Font.PLAIN,
                Math.max(10, font.getSize()-2)));
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);

        return area;
    }

    protected JScrollPane createMessagesScroller(JTextComponent comp,
                                                 int rows, int columns)
    {
        return new JScrollPane(comp);
    }

    public void setMessageLog(String messageLog) {
        this.messageLog = messageLog;
    }

    public String getMessageLog() {
        return messageLog;
    }

    public void setCancelMaxDuration(int cancelMaxDuration) {
        this.cancelMaxDuration = cancelMaxDuration;
    }

    public int getCancelMaxDuration() {
        return cancelMaxDuration;
    }

    public boolean startThread(Thread thread) {
        return doAttachthread(thread, true);
    }

    public boolean attachThread(Thread thread) {
        return doAttachthread(thread, false);
    }

    /**
     * @return true if the task was not canceled by the user; false otherwise.
     */
    protected boolean doAttachthread(Thread monitoredThread,
                                     boolean doStart)
    {
        this.monitoredThread = monitoredThread;

        // Polls every 250 ms; coalescing merges ticks that pile up while the event thread is busy.
        monitorTimer = new Timer(250, this);
        monitorTimer.setRepeats(true);
        monitorTimer.setCoalesce(true);

        canceled = false;
        // Only read once canceled is true, so -1 is never used in a duration.
        cancelDate = -1L; // Nominal value.

        doClearMessages();
        if (progressBar != null) {
            progressBar.setValue(0);
        }

        cancelButton.setEnabled(true);

        // Packed and placed again on each attach since the text was cleared and the anchor may
        // have moved.
        pack();
        setLocationRelativeTo(dialogAnchor);

        // The thread starts before the timer, and both before setVisible, because the modal
        // setVisible call does not return until the dialog is hidden; timer ticks are still
        // handled on the event dispatch thread meanwhile.
        if (doStart) {
            // Now really start the thread.
            this.monitoredThread.start();
        }
        // Now really start the timer.
        monitorTimer.start();

        // Modal dialog: blocks here until the dialog is hidden.
        setVisible(true);

        monitorTimer.stop();
        monitorTimer = null;
        this.monitoredThread = null;

        // True whenever cancel was never requested during this run, even if the thread would have
        // ended normally after a request.
        return !canceled;
    }

    /**
     * Invoked by the monitor timer and by the cancel button.
     */
    public void actionPerformed(ActionEvent event) {
        // Every source other than the timer, the Cancel button or the Escape binding, is treated
        // as a cancel request.
        if (event.getSource() == monitorTimer) {
            monitor();
        } else {
            cancel();
        }
    }

    //------------------------------------------------------------------------
    // Task termination (cancel or succesful completion)
    //------------------------------------------------------------------------

    /**
     * Invoked by the monitorTimer timer to see if the monitored thread is
     * finished. If yes, closes this dialog. If the thread has been canceled
     * and is still running after cancelMaxDuration, stops it.
     */
    protected void monitor() {
        boolean finished = true;

        // A null thread counts as finished, so the next tick closes the dialog.
        if (monitoredThread != null) {
            if (monitoredThread.isAlive()) {
                finished = false;
            } else {
                finished = true;
            }
        }

        if (!finished) {
            int cancelDuration = cancelMaxDuration;
            // A cancelMaxDuration of zero or less means a canceled thread is never force-stopped;
            // the dialog waits for it to end on its own.
            if (canceled && (cancelDuration > 0)) {
                long duration = System.currentTimeMillis() - cancelDate;
                // With the default 10000 ms, a thread still alive 10 s after cancel is stopped on
                // the first tick at or past that mark, so up to about 250 ms later.
                if (duration >= cancelDuration) {
                    /**
                     * The thread has not died by itself between the moment
                     * where the cancel button was clicked and the
                     * cancelMaxDuration.
                     */
                    monitoredThread.stop();
                }
            }
            
            return;
        }

        // A tick that arrives after the dialog was hidden does nothing, so the cancel message is
        // not logged twice and dispose is not repeated.
        if (isShowing()) {
            if (canceled) {
                // Appended before hiding so that the message log, if set, records the
                // cancellation.
                doAppendMessage(Msg.msg("TMD.taskCanceledByUser"));
            }

            setVisible(false);
            dispose();
        }
    }

    /**
     * Marks the task as canceled, disables the cancel button and reports it
     * in the message output area.
     */
    protected void cancel() {
        // Close box, Escape and the Cancel button all end up here; the enabled check makes repeat
        // requests do nothing, so cancelDate keeps the time of the first request.
        if (cancelButton.isEnabled()) {
            cancelButton.setEnabled(false);

            canceled = true;
            cancelDate = System.currentTimeMillis();

            String waitCancel = "";
            int duration = cancelMaxDuration;

            if (duration > 0) {
                // Integer division: 10000 ms shows as 10, 1500 as 1, and anything under 1000 as 0.
                waitCancel = " " + Msg.msg("TMD.waitCancelAtMost",
                                           duration/1000);
            }

            doAppendMessage(Msg.msg("TMD.tryingToCancelTask", waitCancel));
        }
    }

    /**
     * Was the cancel button clicked?
     */
    public boolean isCanceled() {
        return canceled;
    }

    //------------------------------------------------------------------------
    // Thread safe API
    //------------------------------------------------------------------------

    /**
     * Set the value of the progress bar (if any).
     *
     * @param part a value between 0 and count (inclusive).
     * @param count measure of the task.
     */
    public void setProgress(final int part, final int count) {
        invokeAndWait(new Runnable() {
                public void run() {
                    doSetProgress(part, count);
                }
            });
    }

    /**
     * Clear the message output area (if any) and output the specified message.
     */
    public void setMessage(final String message) {
        invokeAndWait(new Runnable() {
                public void run() {
                    doSetMessage(message);
                }
            });
    }

    /**
     * Append the specified message followed by a newline to the message
     * output area.
     */
    public void appendMessage(final String message) {
        invokeAndWait(new Runnable() {
                public void run() {
                    doAppendMessage(message);
                }
            });
    }

    public void animateLastLine(final String message, final boolean newLine) {
        invokeAndWait(new Runnable() {
                public void run() {
                    doAnimateLastLine(message, newLine);
                }
            });
    }

    protected static final void invokeAndWait(Runnable run) {
        try {
            // SwingUtilities.invokeAndWait throws when called from the event dispatch thread, so
            // the update runs directly there.
            if (SwingUtilities.isEventDispatchThread()) {
                run.run();
            } else {
                SwingUtilities.invokeAndWait(run);
            }
        } catch (Exception e) {
            Throwable cause = e;
            if (e instanceof InvocationTargetException) {
                cause = ((InvocationTargetException) e).getCause();
            }

            System.err.println("internal error in ThreadMonitorDialog:");
            System.err.println(ThrowableUtil.detailedReason(cause));
        }
    }

    //------------------------------------------------------------------------
    // Really update the GUI.
    //------------------------------------------------------------------------

    /** Update the progress bar state. */
    protected void doSetProgress(final int part, final int count) {
        if (progressBar == null)
            return;

        // Truncates: part 3 of count 8 gives 37. Setting only on change avoids needless repaints.
        int value = (count == 0)? 0 : (part * 100) / count;
        if (progressBar.getValue() != value) {
            progressBar.setValue(value);
        }
    }

    /** Clear the message output area, if any ;-) */
    protected void doClearMessages() {
        JTextArea messages = getMessageArea();
        if (messages == null)
            return;

        messages.setText("");
    }

    protected JTextArea getMessageArea() {
        // If createMessages is overridden to return another kind of text component, every message
        // operation becomes a no-op.
        if (messages == null || !(messages instanceof JTextArea))
            return null;

        return (JTextArea) messages;
    }

    /** Clear the message output area and output the specified message. */
    protected void doSetMessage(String message) {
        JTextArea messages = getMessageArea();
        if (messages == null)
            return;
        
        messages.setText(message + "\n");
        // Keeps the view scrolled to the top of the new text.
        messages.setCaretPosition(0);

        if (messageLog != null) {
            Log.getLog(messageLog).info(message);
        }
    }

    /**
     * Output the specified message followed by a newline in the message
     * output area.
     */
    protected void doAppendMessage(String message) {
        JTextArea messages = getMessageArea();
        if (messages == null)
            return;

        messages.append(message + "\n");

        if (messageLog != null) {
            Log.getLog(messageLog).info(message);
        }
    }

    /**
     * With newLine true the text is appended without a line break, starting a line that later
     * calls with false replace; for text "a\nb", replacing gives "a\n" followed by the new
     * message.
     */
    protected void doAnimateLastLine(String message, boolean newLine) {
        JTextArea messages = getMessageArea();
        if (messages == null)
            return;

        if (newLine) {
            messages.append(message);
        } else {
            int n = messages.getLineCount();
            if (n <= 0)
                return;

            int lineIndex = n - 1;
            int lineStart = 0;
            int lineEnd = 0;

            try {
                lineStart = messages.getLineStartOffset(lineIndex);
                lineEnd = messages.getLineEndOffset(lineIndex);

            } catch (BadLocationException e) {
                e.printStackTrace();
                return;
            }

            messages.replaceRange(message, lineStart, lineEnd);
        }
    }
}
