/*
 * Exercises the Windows and Mac paths using the sources under stubs/. For console runs,
 * ControlRun's launcher is replaced so java runs the source file stubs/StandInOs.java with
 * control.jar on the class path and an OS name and version. runStandIn instead compiles StandInOs,
 * plus any extra stub sources, and invokes its main in this JVM. Before each test, the stub
 * jsl32.exe is copied into the server copy and the state file named by WINDOWS_STUB_STATE is
 * deleted. Tests then read that file for the firewall and service commands. Exit trapping and the
 * cleanup after each test follow GuiIT.
 */
package com.obdelio.runservlet.control;

import static com.obdelio.runservlet.control.Gui.button;
import static com.obdelio.runservlet.control.Gui.click;
import static com.obdelio.runservlet.control.Gui.dialog;
import static com.obdelio.runservlet.control.Gui.find;
import static com.obdelio.runservlet.control.Gui.onEdt;
import static com.obdelio.runservlet.control.Gui.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Windows and Mac jobs, run with the stand-ins of stubs/: stubs/windows is
 * on the PATH and WINDOWS_STUB_STATE names their state file (see the pom), and
 * stubs/StandInOs.java starts the control panel as on the stand-in system.
 */
public class StandInsIT {
    /**
     * Read when the class loads. If the variable is unset, new File(null) throws and the class
     * cannot initialize.
     */
    private static final File state = new File(System.getenv("WINDOWS_STUB_STATE"));

    private ControlRun control;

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
        control = new ControlRun();
        // COPY_ATTRIBUTES keeps the file's attributes, such as its permissions, in the copy.
        Files.copy(new File("stubs/windows/jsl32.exe").toPath(),
                   new File(control.serverDir, "bin/jsl32.exe").toPath(),
                   StandardCopyOption.COPY_ATTRIBUTES);
        // Removes commands recorded by an earlier test. A missing file is fine here.
        state.delete();
        control.launcher.clear();
        control.launcher.addAll(Arrays.asList(
            "-cp", new File(control.serverDir, "bin/control.jar").getPath(),
            "stubs/StandInOs.java", "Windows 7", "6.1"));
    }

    @After
    public void closeAll() throws Exception {
        Gui.disposeAll();
        control.stopServer();
        Gui.restoreProperties();
    }

    /**
     * Throws NoSuchFileException if nothing has written the state file.
     */
    private String state() throws Exception {
        return new String(Files.readAllBytes(state.toPath()));
    }

    private void configureOnWindows(int port) throws Exception {
        // Compared with configureHttp, this answers 1 at a "6 - No" prompt after the port and 1 at
        // a "2 - No [default]" prompt before Cancel. The fixed credentials ann and pass1 are what
        // later requests use.
        control.start("-c", "configure")
            .answer("2 - HTTPS (secure)", "1")
            .answer("Port of the server: [22080]", Integer.toString(port))
            .answer("6 - No", "1")
            .answer("DIGEST (the password is not sent) [default]", "")
            .answer("User name: []", "ann")
            .answer("Password: []", "pass1")
            .answer("Roles: []", "user")
            .answer("2 - No", "2")
            .answer("2 - No [default]", "1")
            .answer("2 - Cancel", "1");
        assertEquals(0, control.exitCode());
    }

    @Test
    public void configuresTheFirewallAndTheNativeServiceInTheConsole() throws Exception {
        int port = ControlRun.freePort();
        configureOnWindows(port);

        assertTrue(control.output().contains("TCP port " + port + " is open in the Windows firewall."));
        assertTrue(state().contains("firewall advfirewall firewall add rule name=TCP port " + port
                                    + " for Test Servlet dir=in action=allow protocol=TCP localport=" + port));
        // The service command names the copy's bin/jsl.ini, whose lines must point at the copy.
        assertTrue(state().contains("service TestServlet " + new File(control.serverDir, "bin/jsl.ini")));
        String ini = control.file("bin/jsl.ini");
        // The trailing newline makes the check cover the whole value, so a longer path beginning
        // with serverDir does not match.
        assertTrue(ini.contains("wrkdir=" + control.serverDir + "\n"));
        assertTrue(ini.contains("stdout=" + new File(control.serverDir, "logs/jsl_out.log") + "\n"));

        // Configuring again takes the saved answers, the service's included.
        control.start("-c", "configure")
            .answer("2 - HTTPS (secure)", "")
            .answer("Port of the server: [" + port + "]", "")
            .answer("6 - No", "1")
            .answer("DIGEST (the password is not sent) [default]", "")
            .answer("User name: [ann]", "")
            .answer("Password: [pass1]", "")
            .answer("Roles: [user]", "")
            .answer("2 - No", "2")
            .answer("1 - Yes [default]", "")
            .answer("2 - Cancel", "");
        assertEquals(0, control.exitCode());
        assertTrue(control.output().contains("The server is configured."));
    }

    @Test
    public void startsAndStopsAsANativeService() throws Exception {
        int port = ControlRun.freePort();
        configureOnWindows(port);

        // Starting must leave a "running TestServlet " line in the state file, and stopping must
        // remove it.
        assertEquals(0, control.run("-c", "start"));
        assertTrue(control.output().contains("The TestServlet service was started successfully."));
        ConsoleIT.waitForPort(port, true);
        assertTrue(state().contains("running TestServlet "));
        // The credentials set by configureOnWindows must get 200.
        assertEquals(200, ConsoleIT.get("http", port, "ann", "pass1", new StringBuilder()));

        assertEquals(0, control.run("-c", "stop"));
        assertTrue(control.output().contains("The TestServlet service was stopped successfully."));
        ConsoleIT.waitForPort(port, false);
        assertTrue(!state().contains("running TestServlet "));
    }

    /** Starts the control panel in this JVM through the stand-in launcher; returns its window. */
    private JFrame runStandIn(String osName, String osVersion, String... stubSources)
        throws Exception {
        File controlJar = new File(control.serverDir, "bin/control.jar");
        File classes = Files.createTempDirectory("stubs").toFile();
        // Five fixed javac arguments plus the extra sources. The Mac test passes three, for eight
        // in all. run returns 0 when compilation succeeds.
        String[] javac = new String[5 + stubSources.length];
        javac[0] = "-cp";
        javac[1] = controlJar.getPath();
        javac[2] = "-d";
        javac[3] = classes.getPath();
        javac[4] = "stubs/StandInOs.java";
        System.arraycopy(stubSources, 0, javac, 5, stubSources.length);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac));

        System.setProperty("java.class.path", controlJar.getPath());
        System.setProperty("user.home", control.home.getPath());
        Gui.exitTrap.status = null;
        // With the platform class loader as parent, application classes resolve from control.jar
        // and the compiled stubs rather than from the test class path. The exit trap still applies
        // because the security manager covers the whole JVM.
        URLClassLoader loader = new URLClassLoader(
            new URL[] { controlJar.toURI().toURL(), classes.toURI().toURL() },
            ClassLoader.getPlatformClassLoader());
        // The cast to Object passes the array as main's single argument instead of spreading it as
        // varargs.
        loader.loadClass("StandInOs").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { osName, osVersion });

        JFrame frame = Gui.frame("Test Servlet 1.1.0");
        // The frame here is found by title, so its Configure button is matched by text.
        waitUntil("the server state", () -> button(frame.getContentPane(), "Configure").isEnabled());
        return frame;
    }

    @Test
    public void wizardHasTheWindowsStepsAndTheWindowTheAdminHint() throws Exception {
        int port = ControlRun.freePort();
        // The wizard steps are: protocol, port, "Yes, open it" for the firewall, the default
        // authentication, the user row, and the Windows service check box.
        JFrame frame = runStandIn("Windows 7", "6.1");

        click(button(frame.getContentPane(), "Configure"));
        JDialog wizard = dialog("Configure");
        click(button(wizard, "Next >"));
        JSpinner spinner = find(wizard, JSpinner.class, s -> true);
        onEdt(() -> { spinner.setValue(port); return null; });
        click(button(wizard, "Next >"));
        click(find(wizard, JRadioButton.class, b -> b.getText().equals("Yes, open it")));
        click(button(wizard, "Next >"));
        click(button(wizard, "Next >"));
        onEdt(() -> {
            // The first row: user name, password and roles fields.
            find(wizard, JTextField.class, f -> f.getColumns() == 10).setText("ann");
            find(wizard, JPasswordField.class, f -> true).setText("pass1");
            find(wizard, JTextField.class, f -> f.getColumns() == 20).setText("user");
            return null;
        });
        click(button(wizard, "Next >"));
        click(find(wizard, JCheckBox.class, b -> b.getText().equals("Run the server as a Windows service")));
        click(button(wizard, "Next >"));
        click(button(wizard, "Configure"));
        waitUntil("the final screen", () -> button(wizard, "Close") != null);
        click(button(wizard, "Close"));

        // The firewall rule and the service command must reach the state file. The main window
        // then shows the administrator hint, which appears later, so the test waits for it.
        assertTrue(state().contains("firewall advfirewall firewall add rule name=TCP port " + port));
        assertTrue(state().contains("service TestServlet "));
        waitUntil("the admin hint", () -> find(frame.getContentPane(), JLabel.class,
            l -> String.valueOf(l.getText()).contains("as a Windows service requires administrator privileges")) != null);
        assertTrue(find(frame.getContentPane(), JLabel.class,
            l -> String.valueOf(l.getText()).contains("Run as administrator")) != null);
    }

    @Test
    public void macApplicationMenuShowsAboutAndQuits() throws Exception {
        // The three extra sources under stubs/mac are compiled with StandInOs. A frame titled
        // "Application Menu" then appears, whose About and Quit buttons the test clicks.
        runStandIn("Mac OS X", "10.6", "stubs/mac/com/apple/eawt/Application.java",
                   "stubs/mac/com/apple/eawt/ApplicationListener.java",
                   "stubs/mac/com/apple/eawt/ApplicationEvent.java");
        JFrame menu = Gui.frame("Application Menu");

        AbstractButton about = button(menu.getContentPane(), "About");
        click(about);
        JDialog box = dialog("About Test Servlet");
        click(button(box, "OK"));
        click(button(menu.getContentPane(), "Quit"));
        // Quit ends through System.exit, which the trap turns into status 0.
        waitUntil("exit", () -> Gui.exitTrap.status != null);
        assertEquals(0, (int) Gui.exitTrap.status);
    }
}
