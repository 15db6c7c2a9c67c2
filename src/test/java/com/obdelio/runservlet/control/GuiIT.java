/*
 * Runs the control panel's App inside the test JVM on a ControlRun copy of the server, and checks
 * its main window, configuration wizard, status log, about box and help through Gui. The exit trap
 * is installed once for the class, so the panel's System.exit records a status instead of ending
 * the JVM. Each test gets a new server copy. After each test every window is disposed, a server
 * still running is stopped, and the system properties are restored. Console configuration through
 * ControlRun runs in a child process, while startApp runs the panel in this JVM with
 * java.class.path and user.home pointing at the copy.
 */
package com.obdelio.runservlet.control;

import static com.obdelio.runservlet.control.Gui.button;
import static com.obdelio.runservlet.control.Gui.click;
import static com.obdelio.runservlet.control.Gui.dialog;
import static com.obdelio.runservlet.control.Gui.find;
import static com.obdelio.runservlet.control.Gui.onEdt;
import static com.obdelio.runservlet.control.Gui.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdelio.guiutil.Clipboard;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.help.JHelp;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The control panel window and its configuration wizard, driven as a user
 * drives them, on a copy of the server directory.
 */
public class GuiIT {

    private ControlRun control;
    /**
     * Set by startApp. mainButton needs startApp to have run first.
     */
    private JFrame frame;

    @BeforeClass
    public static void trapExit() {
        Gui.trapExit();
    }

    @AfterClass
    public static void releaseExit() {
        Gui.releaseExit();
    }

    @Before
    public void copyServer() throws Exception {
        // A new copy per test, so files one test writes never reach another.
        control = new ControlRun();
    }

    @After
    public void closeAll() throws Exception {
        // Windows go first, then a server still running is stopped through its start.ini, and last
        // the properties changed by startApp are put back.
        Gui.disposeAll();
        control.stopServer();
        Gui.restoreProperties();
    }

    /** Runs the control panel of the server copy as java -jar bin/control.jar does. */
    private void startApp() throws Exception {
        System.setProperty("java.class.path", new File(control.serverDir, "bin/control.jar").getPath());
        System.setProperty("user.home", control.home.getPath());
        // Cleared so an exit recorded by an earlier run is not taken for this one.
        Gui.exitTrap.status = null;
        App app = new App();
        app.run(new String[0]);
        frame = app.getDialogParent();
        // startApp returns only once configure or stop is enabled.
        waitUntil("the server state", () -> mainButton("configure").isEnabled() ||
                  mainButton("stop").isEnabled());
    }

    /**
     * Buttons are matched by action command, so changes to their labels do not affect the tests.
     */
    private AbstractButton mainButton(String command) {
        return find(frame.getContentPane(), AbstractButton.class,
                    b -> command.equals(b.getActionCommand()));
    }

    private String iconOf(AbstractButton button) {
        // Throws ClassCastException if the icon is not an ImageIcon.
        return ((ImageIcon) button.getIcon()).getDescription();
    }

    @Test
    public void mainWindowFollowsTheServerStateAndCloses() throws Exception {
        // On the unconfigured copy, start and stop are both disabled. Close must then exit with
        // status 0. After a console configuration in a child process, a second startApp sees the
        // server configured.
        startApp();
        assertFalse(mainButton("stop").isEnabled());
        assertFalse(mainButton("start").isEnabled());
        assertTrue(iconOf(mainButton("configure")).endsWith("not_configured.png"));
        assertTrue(mainButton("configure").getToolTipText().contains("not configured"));
        click(mainButton("close"));
        // The click runs later on the event thread, so the test waits for the recorded status.
        waitUntil("exit", () -> Gui.exitTrap.status != null);
        assertEquals(0, (int) Gui.exitTrap.status);

        control.configureHttp(ControlRun.freePort(), "john", "secret", "user");
        startApp();
        assertTrue(mainButton("start").isEnabled());
        assertFalse(mainButton("stop").isEnabled());
        // The leading slash keeps "not_configured.png" from matching.
        assertTrue(iconOf(mainButton("configure")).endsWith("/configured.png"));
    }

    @Test
    public void configuresThroughTheWizard() throws Exception {
        startApp();
        int port = ControlRun.freePort();
        click(mainButton("configure"));
        JDialog wizard = dialog("Configure");

        // The wizard opens with HTTP selected and DIGEST preselected on the authentication page.
        // Back must keep the port typed in the spinner.
        assertTrue(find(wizard, JRadioButton.class, b -> b.getText().equals("HTTP")).isSelected());
        click(button(wizard, "Next >"));
        JSpinner spinner = find(wizard, JSpinner.class, s -> true);
        onEdt(() -> { spinner.setValue(port); return null; });
        click(button(wizard, "Next >"));
        assertTrue(find(wizard, JRadioButton.class, b -> b.getText().startsWith("DIGEST")).isSelected());
        click(button(wizard, "< Back"));
        assertEquals(Integer.valueOf(port), spinner.getValue());
        click(button(wizard, "Next >"));
        // Switches from the DIGEST default to BASIC, which web.xml must show afterwards.
        click(find(wizard, JRadioButton.class, b -> b.getText().startsWith("BASIC")));
        click(button(wizard, "Next >"));

        RoleCombo roles = find(wizard, RoleCombo.class, r -> true);
        onEdt(() -> {
            // JPasswordField extends JTextField, so the user name field is the first showing
            // JTextField that is not a password field.
            find(wizard, JTextField.class, f -> !(f instanceof JPasswordField)).setText("ann");
            find(wizard, JPasswordField.class, f -> true).setText("pass1");
            roles.setRoles(new String[] { "administrator" });
            return null;
        });
        click(button(wizard, "Next >"));
        JEditorPane summary = find(wizard, JEditorPane.class, e -> true);
        assertTrue(summary.getText().contains(Integer.toString(port)));

        click(button(wizard, "Configure"));
        // The Close button only exists on the final screen, so its appearance shows that
        // configuring has finished.
        waitUntil("the final screen", () -> button(wizard, "Close") != null);
        assertTrue(find(wizard, JTextArea.class, a -> true).getText().contains("The server is configured."));
        click(button(wizard, "Close"));
        waitUntil("the wizard closed", () -> !wizard.isShowing());

        // Each answer must reach its file: the port in etc/jetty2.xml, BASIC in web.xml, and
        // "ann=pass1,administrator" in etc/users.properties.
        assertTrue(control.file("etc/jetty2.xml").contains("<Set name=\"port\">" + port + "</Set>"));
        assertTrue(control.file("webapps/root/WEB-INF/web.xml").contains("<auth-method>BASIC</auth-method>"));
        assertTrue(control.file("etc/users.properties").contains("ann=pass1,administrator"));
        assertTrue(mainButton("start").isEnabled());
        assertTrue(iconOf(mainButton("configure")).endsWith("/configured.png"));
    }

    @Test
    public void startsShowsTheUrlWhichCopiesAndStops() throws Exception {
        int port = ControlRun.freePort();
        // Configured through the console first, so start is enabled when the panel opens.
        control.configureHttp(port, "john", "secret", "user");
        startApp();

        click(mainButton("start"));
        JDialog info = dialog("Information");
        JEditorPane editor = find(info, JEditorPane.class, e -> true);
        // Reads the document's plain text, because getText on an HTML pane returns the markup.
        String text = editor.getDocument().getText(0, editor.getDocument().getLength());
        String url = text.substring(text.indexOf("http://")).split("\\s")[0];
        assertTrue(url.endsWith(":" + port + "/TEST_SERVLET/TEST_SERVLET"));
        onEdt(() -> {
            // An ACTIVATED event with a null URL and the link text as description. The panel must
            // then put that text on the clipboard.
            editor.fireHyperlinkUpdate(new HyperlinkEvent(editor, HyperlinkEvent.EventType.ACTIVATED, null, url));
            return null;
        });
        assertEquals(url, onEdt(() -> Clipboard.get(frame)));
        click(button(info, "OK"));

        ConsoleIT.waitForPort(port, true);
        // Expects 200 from ConsoleIT.get with the credentials set by configureHttp.
        assertEquals(200, ConsoleIT.get("http", port, "john", "secret", new StringBuilder()));
        // While the server runs, stop is enabled and configure is disabled.
        assertTrue(mainButton("stop").isEnabled());
        assertFalse(mainButton("configure").isEnabled());

        click(mainButton("stop"));
        ConsoleIT.waitForPort(port, false);
        // The buttons update after the server has gone, so the test waits for start to be enabled.
        waitUntil("start enabled", () -> mainButton("start").isEnabled());
        assertFalse(mainButton("stop").isEnabled());
    }

    @Test
    public void showsTheStatusLogFromItsButtonAndThePopupTrigger() throws Exception {
        startApp();
        click(mainButton("showLog"));
        JDialog log = dialog("Log: Status Log");
        assertTrue(find(log, JTextArea.class, a -> true).getText().contains("Initializing the application..."));
        click(button(log, "Close"));
        waitUntil("log closed", () -> !log.isShowing());

        // The status line is found as the first showing JTextField in the frame that cannot be
        // edited.
        JTextField status = find(frame.getContentPane(), JTextField.class, f -> !f.isEditable());
        // A right-button press marked as a popup trigger, posted later so a modal log dialog
        // cannot block the test. The next step waits for that same dialog and closes it.
        SwingUtilities.invokeLater(() -> status.dispatchEvent(new MouseEvent(
            status, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON3_DOWN_MASK,
            5, 5, 1, true, MouseEvent.BUTTON3)));
        click(button(dialog("Log: Status Log"), "Close"));
    }

    @Test
    public void shiftClickOnShowLogShowsAbout() throws Exception {
        startApp();
        AbstractButton showLog = mainButton("showLog");
        onEdt(() -> {
            // The press and release are posted to the event queue and dispatched after this task,
            // so an about dialog that opens as a modal does not block onEdt.
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
                java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                    new MouseEvent(showLog, id, 0L,
                                   InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK,
                                   5, 5, 1, false, MouseEvent.BUTTON1));
            }
            return null;
        });
        JDialog about = dialog("About Test Servlet");
        // String.valueOf turns a null label text into "null" instead of throwing.
        assertTrue(find(about, javax.swing.JLabel.class,
                        l -> String.valueOf(l.getText()).contains("Test Servlet 1.1.0")) != null);
        click(button(about, "OK"));
    }

    @Test
    public void helpOpensAtTheTopicOfEachScreen() throws Exception {
        startApp();
        click(button(frame.getContentPane(), "Help"));
        // The help viewer is looked up in whichever window shows it. Its current topic id must
        // follow the screen: mainWindow, then protocol on the first wizard page, then port on the
        // next.
        JHelp help = Gui.inAnyWindow(JHelp.class);
        waitUntil("mainWindow topic", () -> "mainWindow".equals(help.getModel().getCurrentID().id));

        click(mainButton("configure"));
        JDialog wizard = dialog("Configure");
        click(button(wizard, "Help"));
        waitUntil("protocol topic", () -> "protocol".equals(help.getModel().getCurrentID().id));
        click(button(wizard, "Next >"));
        click(button(wizard, "Help"));
        waitUntil("port topic", () -> "port".equals(help.getModel().getCurrentID().id));
        click(button(wizard, "Cancel"));
        waitUntil("the wizard closed", () -> !wizard.isShowing());
        // Cancel leaves the copy unconfigured, so start stays disabled.
        assertFalse(mainButton("start").isEnabled());
    }
}
