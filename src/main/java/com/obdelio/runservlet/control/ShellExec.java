/*
 * Runs operating-system commands through SystemUtil and reports failures to a log, the console or
 * a Swing alert. startCommand only launches a command. executeCommand waits for it to finish,
 * taking the console path when parent is null and otherwise a new instance's execute. Both waiting
 * paths can turn exit status 0 into a failure from the output: -2 when stderr matches
 * stderrPattern, -1 when stdout matches stdoutPattern. execute reads output on a background thread
 * and, if the command is still running after 250 ms, shows a modal wait dialog with Cancel. A
 * Swing Timer closes that dialog once the thread clears the shared volatile process field.
 */
package com.obdelio.runservlet.control;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.Log;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public final class ShellExec implements ActionListener
{
	/**
	 * With a private constructor, instances exist only as the per-call state object created in
	 * executeCommand.
	 */
	private ShellExec() {}

	public static boolean startCommand(
		String command, File workingDirectory, 
		String errorLogTag, Component parent)
	{
		try {
			// Launching does not wait for the command. Any exception is logged when a tag is
			// given, then shown on the console if there is no parent or in an alert otherwise, and
			// the method returns false.
			SystemUtil.shellStart(command, null, workingDirectory);

		} catch (Exception ex) {
			String msg = Msg.msg("cannotExecute", command, ThrowableUtil.reason(ex));
			if (errorLogTag != null) {
				Log.getLog(errorLogTag).error(msg);
			}

			if (parent == null) {
				ConsoleDialog.reportError(msg);
			} else {
				Alert.showError(parent, msg);
			}

			return false;
		}

		return true;
	}

	public static boolean executeCommand(
		String command, File workingDirectory,
		String stdoutPattern, String stderrPattern,
		String errorLogTag, Component parent)
	{
		if (parent == null) {
			return executeCommand(command, workingDirectory,
				stdoutPattern, stderrPattern, errorLogTag);
		} else {
			// A non-null result from execute, meaning the captured stdout, counts as success.
			return (new ShellExec().execute(
				command, workingDirectory, 
				stdoutPattern, stderrPattern,
				errorLogTag, parent) != null);
		}
	}

	public static boolean executeCommand(
		String command, File workingDirectory,
		String stdoutPattern, String stderrPattern,
		String errorLogTag)
	{
		try {
			// doExecuteCommand throws on any non-zero or pattern-induced status, so every failure
			// is reported through the catch block.
			String output[] = doExecuteCommand(command, workingDirectory,
				stdoutPattern, stderrPattern);

			// On success, stderr is reported as a warning before stdout is reported as
			// information.
			if (output[1] != null && output[1].length() > 0) {
				if (errorLogTag != null) {
					Log.getLog(errorLogTag).warning(output[1]);
				}
				ConsoleDialog.reportWarning(output[1]);
			}
			if (output[0] != null && output[0].length() > 0) {
				if (errorLogTag != null) {
					Log.getLog(errorLogTag).info(output[0]);
				}
				ConsoleDialog.reportInfo(output[0]);
			}

		} catch (Exception ex) {
			String msg = Msg.msg("cannotExecute", command, ThrowableUtil.reason(ex));
			if (errorLogTag != null) {
				Log.getLog(errorLogTag).error(msg);
			}
			ConsoleDialog.reportError(msg);

			return false;
		}

		return true;
	}

	/**
	 * Executes a command. If 'stdoutPattern' is not null, the execution is
	 * considered to have failed when stdout is not empty and either
	 * 'stdoutPattern' is an empty string or stdout contains it. The same
	 * applies to 'stderrPattern' and stderr.
	 *
	 * @param command an operating system command;
	 *
	 * @param workingDirectory optional, can be null;
	 *
	 * @return an array: "standard output", "standard error".
	 *
	 * @exception Exception if an error occurs.
	 */
	public static String[] doExecuteCommand(
		String command, File workingDirectory,
		String stdoutPattern, String stderrPattern)
		throws Exception
	{
		// shellExec fills output[0] with stdout and output[1] with stderr.
		String output[] = new String[2];
		int processStatus = SystemUtil.shellExec(
			command, null, workingDirectory, output);

		// The pattern checks run only while the status is still 0, so a real non-zero exit code is
		// never overwritten. stderr is checked first; for example, an empty stderrPattern with any
		// stderr text gives -2.
		if (processStatus == 0 && stderrPattern != null &&
			output[1] != null && output[1].length() > 0) {

			if (stderrPattern.length() == 0) {
				processStatus = -2;
			} else {
				if (output[1].indexOf(stderrPattern) >= 0) {
					processStatus = -2;
				}
			}
		}

		if (processStatus == 0 && stdoutPattern != null &&
			output[0] != null && output[0].length() > 0) {

			if (stdoutPattern.length() == 0) {
				processStatus = -1;
			} else {
				if (output[0].indexOf(stdoutPattern) >= 0) {
					processStatus = -1;
				}
			}
		}

		// The thrown message holds the status followed by stderr and then stdout, each section
		// preceded by a "---" line.
		if (processStatus != 0) {
			String msg = Msg.msg("executionFailed", processStatus);

			if (output[1] != null && output[1].length() > 0) {
				msg += ("\n---\n" + output[1]);
			}
			if (output[0] != null && output[0].length() > 0) {
				msg += ("\n---\n" + output[0]);
			}

			throw new RuntimeException(msg);
		}

		return output;
	}

	// -------------------------------------------------------------------
	//
	// -------------------------------------------------------------------

	private static final ImageIcon WAIT_ICON =
		new ImageIcon(ShellExec.class.getResource("wait.png"));

	/**
	 * Index 0 holds stdout and index 1 stderr. Both are written by the capture thread and read by
	 * execute once process is null or after the thread has joined.
	 */
	private String capture[] = new String[2];
	private volatile Process process; // used as a "signal" to the below thread
	/**
	 * Set by the capture thread, or forced to -1 or -2 by execute.
	 */
	private int processStatus;
	/**
	 * Non-null only while the wait dialog exists; actionPerformed clears it when it closes the
	 * dialog itself.
	 */
	private JDialog waitDialog;

	public String execute(
		String command, File workingDirectory,
		String stdoutPattern, String stderrPattern,
		String errorLogTag, Component parent)
	{
		// capture is used to capture stdout and stderr.
		process = createProcess(command, workingDirectory, errorLogTag, parent);
		if (process == null) {
			return null;
		}

		// The capture slots are reset before the thread starts so that output from an earlier call
		// cannot leak into this one.
		capture[0] = capture[1] = null;

		Thread thread = new Thread() {
			public void run() {
				try {
					// captureOutput blocks until the process ends, filling capture and returning
					// the exit status; an interruption is recorded as -1.
					processStatus = SystemUtil.captureOutput(process, capture);

				} catch (InterruptedException ex) {
					processStatus = -1;
				}

				// Clearing the volatile field after writing processStatus and capture means the
				// main thread sees those writes once it reads null here.
				process = null; // "signal" to the main thread
			}
		};
		thread.start();

		// If the process completes quickly (that is, before this sleep has
		// completed) we don't bother to display the (modal) wait dialog.

		try {
			Thread.sleep(250L);
		} catch (InterruptedException ex) {
			// Ignore.
		}

		// A non-null process here means the command is still running after the 250 ms sleep.
		if (process != null) {
			JPanel panel = new JPanel(new GridBagLayout());

			GridBagConstraints grid = new GridBagConstraints();
			grid.gridx = 0;
			grid.gridy = 0;

			// The message is word-wrapped at 60 columns so that a long command does not widen the
			// dialog.
			String s = StringUtil.join('\n',
				StringUtil.wordWrap(Msg.msg("executingCommand", command), 60));

			final MultiLineJLabel executingLabel = new MultiLineJLabel(s);
			grid.anchor = GridBagConstraints.WEST;
			panel.add(executingLabel, grid);

			++grid.gridy;

			final JProgressBar progress = new JProgressBar(0, 100);
			progress.setIndeterminate(true);
			Dimension d = new Dimension(200, 15);
			progress.setMinimumSize(d);
			progress.setPreferredSize(d);
			progress.setMaximumSize(d);

			grid.anchor = GridBagConstraints.CENTER;
			grid.insets.top = 5;
			panel.add(progress, grid);

			JOptionPane optionPane = new JOptionPane(
				panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
				WAIT_ICON, new Object[] { Msg.msg("cancel") });

			waitDialog = optionPane.createDialog(
				AWTUtil.getDialogAnchor(parent), Msg.msg("executeCommand"));

			// Every 250 ms the timer calls actionPerformed on the event thread; coalescing
			// collapses ticks that pile up into a single call.
			Timer timer = new Timer(250, this);
			timer.setRepeats(true);
			timer.setCoalesce(true);
			timer.start();

			// The dialog from JOptionPane.createDialog is modal, so this call blocks until the
			// dialog is hidden.
			waitDialog.setVisible(true);
			// The dialog's user has either pressed Cancel or the execution of
			// the command is complete.
			timer.stop();
			timer = null;
			progress.setIndeterminate(false);
			if (waitDialog != null) { // hidden, not disposed, by Cancel
				waitDialog.dispose();
			}
			waitDialog = null;

			Process runningProcess = process;
			if (runningProcess != null) { // process still running; i.e. Cancel button pressed
				// The process is destroyed and the thread joined before the results are reset, so
				// the thread cannot write capture or processStatus after they are discarded.
				runningProcess.destroy();
				try {
					thread.join();
				} catch (InterruptedException ex) {
					// Ignore.
				}
				process = null;
				processStatus = -1;
				capture[0] = capture[1] = null;

				ShowStatus.showStatus(Msg.msg("executionCanceled"));

				return null;
			}
		}

		// The same pattern rules as in doExecuteCommand, applied to the output captured by the
		// thread.
		if (processStatus == 0 && stderrPattern != null &&
			capture[1] != null && capture[1].length() > 0) {

			if (stderrPattern.length() == 0) {
				processStatus = -2;
			} else {
				if (capture[1].indexOf(stderrPattern) >= 0) {
					processStatus = -2;
				}
			}
		}

		if (processStatus == 0 && stdoutPattern != null &&
			capture[0] != null && capture[0].length() > 0) {

			if (stdoutPattern.length() == 0) {
				processStatus = -1;
			} else {
				if (capture[0].indexOf(stdoutPattern) >= 0) {
					processStatus = -1;
				}
			}
		}

		if (processStatus == 0) {
			if (capture[1] != null && capture[1].length() > 0) {
				// Command was successful but it printed error messages.
				String title = Msg.msg("errorMessages");
				if (errorLogTag != null) {
					Log.getLog(errorLogTag).warning(title + "\n" + capture[1]);
				}
				Alert.showWarning(parent, title, capture[1],
					false, 10 /* lines */, 60 /* columns */);
			}

			// Return the captured stdout.
			String out = capture[0];
			capture[0] = capture[1] = null;
			return out;

		} else {
			if ((capture[1] == null || capture[1].length() == 0) &&
				(capture[0] == null || capture[0].length() == 0)) {

				// Command failed and it didn't print any stdout nor stderr
				// output.
				String msg = Msg.msg("executionFailed", processStatus);
				if (errorLogTag != null) {
					Log.getLog(errorLogTag).error(msg);
				}
				Alert.showError(parent, msg);

			} else {
				String msg = Msg.msg("executionFailed", processStatus);

				// The details put stderr first and then stdout, each section after a "---" line.
				String extra = "";
				if (capture[1] != null && capture[1].length() > 0) {
					extra += ("\n---\n" + capture[1]);
				}
				if (capture[0] != null && capture[0].length() > 0) {
					extra += ("\n---\n" + capture[0]);
				}

				if (errorLogTag != null) {
					Log.getLog(errorLogTag).error(msg + "\n" + extra);
				}
				Alert.showError(parent, msg, extra,
					false, 10 /* lines */, 60 /* columns */);
			}

			// Clearing capture releases the output text before returning null for failure.
			capture[0] = capture[1] = null;
			return null;
		}
	}

	/**
	 * Works like startCommand, except that it always reports through an alert and returns the
	 * started Process, or null on failure.
	 */
	private Process createProcess(
		String command, File workingDirectory, 
		String errorLogTag, Component parent)
	{
		try {
			return SystemUtil.shellStart(
				command, null, workingDirectory);

		} catch (Exception ex) {
			String msg = Msg.msg("cannotExecute", command, ThrowableUtil.reason(ex));
			if (errorLogTag != null) {
				Log.getLog(errorLogTag).error(msg);
			}

			Alert.showError(parent, msg);

			return null;
		}
	}

	public void actionPerformed(ActionEvent event) {
		// Closes the dialog once the capture thread has cleared process. After Cancel the dialog
		// is already hidden, so isShowing is false and execute disposes of it instead; setting
		// waitDialog to null here keeps execute from disposing of it a second time.
		if (process == null && waitDialog.isShowing()) {
			waitDialog.setVisible(false);
			waitDialog.dispose();
			waitDialog = null;
		}
	}
}
