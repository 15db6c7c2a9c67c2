/*
 * Configures the server through a chain of ConfigureStep objects, shown either as a Swing wizard
 * or as console prompts. init reads the saved Configuration and the web application's web.xml into
 * the App. exec then copies that Configuration, builds the steps with ConfirmStep last and lets
 * the user walk through them. On confirmation configure dry-runs every step, performs the ones
 * that report work and saves control.properties. All steps edit the one copy, and the App takes it
 * over only when the whole run succeeds.
 */
package com.obdelio.runservlet.control;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.Wizard;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Log;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Configure extends Command {
    public Configure(App app) {
        super(app);
    }

    /**
     * Must run before exec, because exec copies the App's Configuration and getConfigureSteps
     * reads the descriptor that are stored here.
     */
    public void init() {
        loadConfiguration();
        loadWebAppDescriptor();
    }

    /**
     * Tries the server's own file first and falls back to the copy in the preferences directory.
     * serverConfigured ends up true only when the server copy loaded; if neither file loads, the
     * App gets the Configuration just as createConfiguration built it.
     */
    protected void loadConfiguration() {
        Configuration config = createConfiguration();
        boolean serverConfigured = false;

        // Same path that configure writes to, serverDir/etc/control.properties.
        File f = FileHelper.newFile(app.getServerDir(),
              new String [] {"etc", "control.properties"});
        
        if (f.isFile()) {
            try {
                config.load(f);
                // Set only after load returns, so a server file that exists but fails to load
                // counts as unconfigured and sends control to the fallback.
                serverConfigured = true;
            } catch (Exception ignored) {
            }
        }
        
        if (!serverConfigured) {
            // Problems loading control.properties are silently ignored.
            f = new File(app.getPreferencesDir(), "control.properties");
            if (f.isFile()) {
                try {
                    config.load(f);
                } catch (Exception ignored) {
                }
            }
        }

        app.setConfiguration(config);
        app.setServerConfigured(serverConfigured);
    }

    /**
     * Factory hook through which a subclass can supply its own Configuration; loadConfiguration
     * loads into whatever it returns.
     */
    protected Configuration createConfiguration() {
        return new Configuration();
    }

    /**
     * Any failure, such as a missing context file or web.xml, leaves the descriptor unstored and
     * is reported to the user rather than thrown.
     */
    protected void loadWebAppDescriptor() {
        try {
            File f = findWebAppDescriptor();

            WebAppDescriptor descriptor = createWebAppDescriptor();
            descriptor.load(f, "UTF-8");

            app.setWebAppDescriptor(descriptor);
        } catch (Exception e) {
            String reason;
            // Runtime exceptions get the detailed reason and other exceptions the short one; every
            // failure report in this class uses the same split.
            if (e instanceof RuntimeException) {
                reason = ThrowableUtil.detailedReason(e);
            }
            else {
                reason = ThrowableUtil.reason(e);
            }
            
            app.reportError(Msg.msg("missingOrCorruptedWebAppDescriptor",
                                    reason));
        }
    }

    // Locates web.xml using the war path found in the Jetty context file.
    protected File findWebAppDescriptor() throws IOException {
        // The war path is read from this context file, so it must exist first.
        File contextFile = FileHelper.newFile(app.getServerDir(),
            new String [] {"contexts", "context.xml"});
        
        if (!contextFile.isFile()) {
            throw new IOException(Msg.msg(
                "missingComponent", contextFile,
                app.getProduct().getProductName()));
        }

        String content = FileUtil.loadString(contextFile, "UTF-8");
        // Example: if the text after this prologue is webapps/root, the descriptor looked for is
        // serverDir/webapps/root/WEB-INF/web.xml, with backslashes as separators on Windows.
        String prologue = "<Set name=\"war\"><SystemProperty name=\"jetty.home\" default=\".\"/>/";
        String epilogue = "</Set>";

        String relPath = EditText.findText(content, prologue, epilogue, null);
        if (relPath != null) {
            // Trimmed and XML-unescaped, so an entity such as &amp; inside the path becomes a
            // literal character.
            relPath = XMLText.unescapeXML(relPath.trim());

            if (File.separatorChar != '/') {
                relPath = relPath.replace('/', File.separatorChar);
            }

            // A blank path counts as no path, so the corrupted-setting error is raised instead of
            // looking for WEB-INF directly under the server directory.
            if (relPath.length() == 0) {
                relPath = null;
            }
        }

        if (relPath == null) {
            // The message shows the expected setting, with the word path in place of the value.
            throw new IOException(Msg.msg("corruptedComponent",
                prologue + "path" + epilogue, contextFile));
        }

        File f = FileHelper.newFile(app.getServerDir(),
            new String [] {relPath, "WEB-INF", "web.xml"});
        
        // Only an existing regular file is accepted as web.xml.
        if (!f.isFile()) {
            throw new IOException(Msg.msg(
                "missingComponent", f,
                app.getProduct().getProductName()));
        }
        
        return f;
    }

    /**
     * Factory hook for the descriptor type that loadWebAppDescriptor fills.
     */
    protected WebAppDescriptor createWebAppDescriptor() {
        return new WebAppDescriptor();
    }
    
    //--------------------------------------------------------------------------

    public boolean exec(String [] args) {
        // Works on a copy so that cancelling or failing leaves the App's Configuration unchanged.
        Configuration config = app.getConfiguration().copy();

        ArrayList<ConfigureStep> list = new ArrayList<ConfigureStep>();
        getConfigureSteps(config, list);
        // ConfirmStep has to be last: its nextStep is "", and promptUser runs configure once this
        // step has been answered.
        list.add(new ConfirmStep(app, config));

        ConfigureStep[] steps = list.toArray(new ConfigureStep [list.size()]);
        // Each step gets the whole array so that followingId and indexOf can resolve step ids to
        // positions.
        for (ConfigureStep step : steps) {
            step.setConfigureSteps(steps);
        }

        JFrame owner = app.getDialogParent();
        boolean done;
        // Without a dialog parent there is no GUI, so the steps are walked on the console.
        if (owner == null) {
            done = promptUser(config, steps);
        } else {
            // The wizard runs configure itself when its task is performed, so only DONE counts as
            // success; ABORTED and FAILED leave the App untouched.
            done = new ConfigureWizard(
                owner, config, steps).start() == Wizard.Status.DONE;
        }
        
        // Only now does the edited copy replace the App's Configuration.
        if (done) {
            app.setConfiguration(config);
            app.setServerConfigured(true);
            app.showStatus(Msg.msg("serverConfigured"));
        }

        return done;
    }

    /**
     * Adds the steps in their default order, though a step's nextStep may jump ahead by id. If the
     * descriptor has no supported authentication scheme, the scheme and users are cleared instead
     * of adding steps; users are also cleared when etc/users.properties is missing. A null
     * descriptor leaves both fields as loaded.
     */
    protected void getConfigureSteps(Configuration config, List<ConfigureStep> list) {
        list.add(new ProtocolStep(app, config));
        list.add(new CertificateStep(app, config));
        list.add(new ActualCertStep(app, config));
        list.add(new SelfSignedCertStep(app, config));
        list.add(new PortStep(app, config));
        list.add(new FirewallStep(app, config));

        WebAppDescriptor descriptor = app.getWebAppDescriptor();
        if (descriptor != null) {
            if (!descriptor.hasSupportedAuthenticationScheme()) {
                config.authenticationScheme = "";
                config.users = new User[0];
            }
            else {
                list.add(new AuthSchemeStep(app, config));

                File usersFile = FileHelper.newFile(app.getServerDir(),
                    new String [] {"etc", "users.properties"});

                if (!usersFile.isFile()) {
                    config.users = new User[0];
                }
                else {
                    list.add(new AddUsersStep(app, config));
                }
            }
        }

        if (SystemUtil.IS_WINDOWS) {
            list.add(new NativeServiceStep(app, config));
        }
    }

    //--------------------------------------------------------------------------
    
    protected
    class ConfigureWizard extends Wizard {
        public final Configuration configuration;
        public final ConfigureStep[] configureSteps;

        protected JLabel progressLabel;
        protected JProgressBar progressBar;
        protected JTextArea finalText;

        /**
         * Set by abortTask and checked by every monitor callback, each of which returns false once
         * it is set, and again after configure returns.
         */
        protected boolean abortTask;

        public ConfigureWizard(JFrame owner,
              Configuration configuration, ConfigureStep[] configureSteps) {
            super(owner);

            setTitle(DialogUtil.buttonLabel(Msg.msg("configure")));
            DialogUtil.setDocumentModal(this);

            this.configuration = configuration;
            this.configureSteps = configureSteps;

            initialize(2);
        }

        /**
         * Screen i is configureSteps[i]; after the steps come the progress screen at index
         * configureSteps.length and the final text screen one index later.
         */
        protected void addAllScreens() {
            setHeaderDefaultTitle(getTitle());
            setHeaderDefaultIcon(new ImageIcon(
                ConfigureWizard.class.getResource("configure_wizard.png")));

            for (ConfigureStep step : configureSteps) {
                Screen screen = new Screen(step.createForm(), null, null);
                screen.setHelpId(step.id);
                addScreen(screen);

                // Steps use the wizard as parent for their own alerts, as checkAnswer does.
                step.setDialogParent(this);
            }

            Screen screen = new Screen(configureForm(), null, null);
            screen.setHelpId("configure");
            addScreen(screen);

            // Holds the outcome that performTask writes: success, cancellation or the error.
            finalText = new JTextArea(15, 50);
            finalText.setEditable(false);
            finalText.setBackground(getBackground());
            finalText.setFont(getFont());

            screen = new Screen(new JScrollPane(finalText), null, null);
            screen.setHelpId("finalScreen");
            addScreen(screen);
        }

        private JPanel configureForm() {
            JPanel form = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.anchor = GridBagConstraints.WEST;

            progressLabel = new JLabel();

            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            form.add(progressLabel, c);

            progressBar = new JProgressBar(0, 100);
            Dimension d = progressBar.getPreferredSize();
            // Width of fifty 'x' characters in the label font; the preferred height is kept.
            d.width = 50 * progressLabel.getFontMetrics(progressLabel.getFont()
                ).charWidth('x');
            progressBar.setPreferredSize(d);
            
            c.gridy++;
            c.fill = GridBagConstraints.NONE;
            c.insets.top = 5;
            form.add(progressBar, c);

            return form;
        }

        /**
         * From a step screen the next screen is the index of the id its nextStep returns; the
         * progress and final screens just advance by one.
         */
        protected int whichNextScreen(int current) {
            if (current < configureSteps.length) {
                ConfigureStep step = configureSteps[current];
                return ConfigureStep.indexOf(configureSteps, step.nextStep());
            } else {
                return current + 1;
            }
        }

        /**
         * Refills on every visit, not just the first, so changes that other steps made to the
         * shared Configuration show up.
         */
        protected void showingScreen(int oldScreen, int newScreen) {
            // newScreen is the index of the screen being shown. Only step screens have a form.
            if (newScreen < configureSteps.length) {
                configureSteps[newScreen].fillForm();
            }
        }

        protected String performButtonText() {
            return getTitle();
        }
    
        /**
         * Runs configure with a monitor that passes step counts, step numbers and messages to the
         * progress screen. Each callback posts its Swing change with invokeLater, so the widgets
         * are changed on the event dispatch thread. The final text and the returned status come
         * from abortTask, or from the exception that configure throws.
         */
        protected Wizard.Status performTask() {
            try {
                configure(configuration, configureSteps, new ProgressMonitor() {
                    public void start() {
                    }
                    public boolean stepCount(final int count) {
                        SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // Replaces the initial maximum of 100 with the number of steps
                                    // that will really run.
                                    progressBar.setMaximum(count);
                                }
                            });
                        return !abortTask;
                    }
                    public boolean step(final int i) {
                        SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // i is zero-based, so after the last of 3 steps the value is
                                    // 3, equal to the maximum.
                                    progressBar.setValue(1 + i);
                                }
                            });
                        return !abortTask;
                    }
                    public boolean message(final String message,
                                           Console.MessageType type) {
                        SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    progressLabel.setText(message);
                                }
                            });
                        return !abortTask;
                    }
                    public void stop() {
                    }
                });

                // Reached only when configure returned normally; abortTask picks between the
                // cancelled message and the configured one.
                if (abortTask) {
                    finalText.setText(Msg.msg("commandCanceledByUser"));
                    finalText.setCaretPosition(0);

                    return Wizard.Status.ABORTED;
                } else {
                    finalText.setText(Msg.msg("serverConfigured"));
                    finalText.setCaretPosition(0);

                    return Wizard.Status.DONE;
                }
            } catch (Exception e) {
                String reason;
                if (e instanceof RuntimeException) {
                    reason = ThrowableUtil.detailedReason(e);
                }
                else {
                    reason = ThrowableUtil.reason(e);
                }
                String message = Msg.msg("cannotConfigureServer", reason);
                
                // The failure is logged as well as shown in red on the final screen.
                Log.getLog(app.getLogName()).error(message);
                finalText.setForeground(Color.red.darker());
                finalText.setText(Msg.msg("error") + ":\n" + message);
                finalText.setCaretPosition(0);

                return Wizard.Status.FAILED;
            }
        }

        protected void abortTask() {
            abortTask = true;
        }

        protected void closingWizard(Wizard.Status status) {
        }
    }

    //--------------------------------------------------------------------------

    protected
    boolean promptUser(Configuration config, final ConfigureStep[] steps) {
        // Console walk that starts at the first step and follows the id each promptUser returns. A
        // null from any step quits with false. Once the confirm step has been answered, configure
        // runs and its outcome is the result. An unknown id makes ConfigureStep.get throw
        // IllegalArgumentException.
        ConfigureStep step = steps[0]; 
        
        while (true) {
            String stepId = step.promptUser();
            if (stepId == null) {
                return false;
            }

            if (ConfirmStep.ID.equals(step.id)) {
                // Like a wizard.
                try {
                    configure(config, steps, new ProgressMonitor() {
                            public void start() {
                            }
                            public boolean stepCount(int count) {
                                return true;
                            }
                            public boolean step(int i) {
                                return true;
                            }
                            public boolean message(String message,
                                                   Console.MessageType type) {
                                // On the console only messages are shown; counts and step numbers
                                // are ignored.
                                ConsoleDialog.show(message);
                                return true;
                            }
                            public void stop() {
                            }
                        });
                    
                    return true;
                } catch (Exception e) {
                    String reason;
                    if (e instanceof RuntimeException) {
                        reason = ThrowableUtil.detailedReason(e);
                    }
                    else {
                        reason = ThrowableUtil.reason(e);
                    }
                    app.reportError(Msg.msg("cannotConfigureServer", reason));
                    return false;
                }
            }
            else {
                step = ConfigureStep.get(steps, stepId);
            }
        }
    }

    /**
     * Saves only after doConfigure succeeds. A failure writing the server's etc copy propagates
     * and fails the run, while the preferences copy is written on a best-effort basis with its
     * IOException ignored.
     */
    protected
    void configure(Configuration config, ConfigureStep[] steps,
          ProgressMonitor monitor) throws Exception {
        doConfigure(config, steps, monitor);

        String appName = app.getProduct().getProductNameWithVersion();

        File f = FileHelper.newFile(app.getServerDir(),
            new String [] {"etc", "control.properties"});
        config.save(appName, f);
        
        f = new File(app.getPreferencesDir(), "control.properties");
        try {
            config.save(appName, f);
        } catch (IOException ignored) {
        }
    }

    // Dry run of every step first, collecting the messages, then the steps
    // having a message are performed for real.
    protected
    void doConfigure(Configuration config, ConfigureStep[] steps,
          ProgressMonitor monitor) throws Exception {
        // Raw list alternating message and step: index 2k holds a message and 2k+1 its step, so
        // count/2 is the number of steps to perform.
        ArrayList messages = new ArrayList();
        for (ConfigureStep step : steps) {
            // Dry run; a null message means the step has nothing to do, and it is never called
            // with false.
            String message = step.doIt(true);
            if (message != null) {
                messages.add(message);
                messages.add(step);
            }
        }

        // Pause so that each progress message can be seen.
        int sleepTime = 250; // msec
        int count = messages.size();
        
        monitor.start();
        // Example: 3 steps with messages give 6 entries, so stepCount(3) is reported, then i=0,2,4
        // call step(0), step(1) and step(2).
        monitor.stepCount(count / 2);
        
        try {
            for (int i = 0; i < count; i += 2) {
                String message = (String) messages.get(i);
                ConfigureStep step = (ConfigureStep) messages.get(i + 1);

                monitor.message(message, Console.MessageType.INFO);
                monitor.step(i / 2);
                // Each real step starts 250 ms after its message is shown; 3 steps plus the final
                // pause take at least one second.
                sleep(sleepTime);
            
                step.doIt(false);
            }
        } finally {
            // stop runs even when a step throws, and the exception still reaches configure.
            monitor.stop();
        }

        sleep(sleepTime);
    }

    /**
     * An interruption only ends the pause early.
     */
    protected final static void sleep(long msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException ignored) {
        }
    }
}
