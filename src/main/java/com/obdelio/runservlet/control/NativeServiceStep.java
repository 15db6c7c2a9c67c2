/*
 * Configuration step that decides whether the server runs as a Windows service, using either a GUI
 * checkbox or a console yes/no prompt. Both front ends store the answer in
 * configuration.isNativeService and return the id of the following step. doIt first builds a
 * message that describes the action. On a real run it removes any installed service, then, if a
 * service is wanted, rewrites bin/jsl.ini with the product names, working directory and log paths
 * and installs the service again. A service counts as installed when the output of sc query
 * contains the product short name.
 */
package com.obdelio.runservlet.control;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.util.FileUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * @exclude
 */
public class NativeServiceStep extends ConfigureStep
{
    /**
     * Passed to the superclass as this step's id.
     */
    public static final String ID = "nativeService";

    /**
     * Created only in createForm, so fillForm and nextStep need createForm to have run first.
     */
    private JCheckBox runAsNativeServiceToggle;

    public NativeServiceStep(App app, Configuration configuration)
    {
        super(app, ID, configuration);
    }

    //----------------------------------------------------------------------
    // Form UI
    //----------------------------------------------------------------------

    @Override
    public Component createForm()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;

        runAsNativeServiceToggle = new JCheckBox(Msg.msg("runAsNativeService"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        panel.add(runAsNativeServiceToggle, gbc);

        HintLabel hint = new HintLabel(Msg.msg("nativeServiceRequiresAdminPrivileges",
                app.getProduct().getProductName()));
        gbc.gridy++;
        gbc.insets.top = 2;
        panel.add(hint, gbc);

        return panel;
    }

    @Override
    public void fillForm()
    {
        runAsNativeServiceToggle.setSelected(configuration.isNativeService);
    }

    @Override
    public String nextStep()
    {
        // The checkbox value is stored without any validation, so the GUI step always moves on.
        configuration.isNativeService = runAsNativeServiceToggle.isSelected();
        return followingStepId();
    }

    //----------------------------------------------------------------------
    // Console UI
    //----------------------------------------------------------------------

    @Override
    public String promptUser()
    {
        Boolean oldValue = configuration.isNativeService ? Boolean.TRUE : Boolean.FALSE;
        Boolean newValue = ConsoleDialog.yesNo(Msg.msg("runAsNativeService"), oldValue);
        // A null answer from yesNo is treated as a cancel: null is returned and the configuration
        // is left unchanged.
        if (newValue == null)
            return null;
        
        configuration.isNativeService = newValue.booleanValue();
        return followingStepId();
    }

    //----------------------------------------------------------------------
    // Doing It
    //----------------------------------------------------------------------

    @Override
    public String doIt(boolean describeOnly) throws Exception
    {
        final String productShortName = app.getProduct().getProductShortName();

        // The message stays null when no service is wanted and none is installed, so describe mode
        // then returns null.
        String message = null;
        if (configuration.isNativeService)
        {
            message = Msg.msg("installingNativeService");
        }
        else
        {
            // Even describe mode runs sc query, because whether an uninstall happens depends on
            // the live system.
            boolean isServiceInstalled = isServiceInstalled(productShortName);
            if (isServiceInstalled)
                message = Msg.msg("uninstallingNativeService");
        }

        if (describeOnly)
            return message;

        final String productName = app.getProduct().getProductName();

        final File serverDir = app.getServerDir();

        // jsl.ini must exist for both uninstall and install, so a missing file fails with the
        // missingComponent message before anything changes.
        File jslIniFile = FileHelper.newFile(serverDir, "bin", "jsl.ini");
        if (!jslIniFile.isFile())
        {
            throw new FileNotFoundException(Msg.msg("missingComponent",
                        jslIniFile, productName));
        }

        // Any existing service is removed first, both when switching the service off and before a
        // reinstall, so the install always starts with no service present.
        if (isServiceInstalled(productShortName))
        {
            ShellExec.doExecuteCommand(jslCommand(false, jslIniFile),
                null, null, null);

            app.showStatus(Msg.msg("nativeServiceUninstalled", productShortName));
        }

        if (configuration.isNativeService)
        {
            File serverLogDir = getServerLogDir();

            File stdoutLogFile = new File(serverLogDir, "jsl_out.log");
            File stderrLogFile = new File(serverLogDir, "jsl_err.log");

            // Each key is followed by null and its new value. The service is named after the
            // product short name, runs in the server directory and writes to jsl_out.log and
            // jsl_err.log in the server log directory.
            EditText.editTextFile(jslIniFile,
                null, "appname=", null, productShortName,
                "servicename=", null, productShortName,
                "displayname=", null, productName,
                "servicedescription=", null, app.getProduct().getProductNameWithVersion(),
                "wrkdir=", null, serverDir.getPath(),
                "stdout=", null, stdoutLogFile.getPath(),
                "stderr=", null, stderrLogFile.getPath());

            // Installs using the freshly edited jsl.ini.
            ShellExec.doExecuteCommand(jslCommand(true, jslIniFile),
                null, null, null);

            app.showStatus(Msg.msg("nativeServiceInstalled", productShortName));
        }

        return message;
    }
    
    //----------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------

    protected static final boolean isServiceInstalled(String productShortName)
    throws Exception
    {
        // "state= all" lists stopped services as well as running ones; index 0 of the result is
        // taken as the command's output text.
        String output = ShellExec.doExecuteCommand(
            "sc query type= service state= all", null, null, null)[0];
        // A plain substring test, so any service listing that contains the short name anywhere
        // counts as installed.
        return output.indexOf(productShortName) >= 0;
    }

    /**
     * Takes the text that EditText.findText finds between <Arg type="String"> and </Arg> in
     * etc/jetty1.xml as a log file path and returns its parent directory. If that directory does
     * not exist, it falls back to serverDir/logs.
     */
    protected File getServerLogDir() throws IOException
    {
        final File serverDir = app.getServerDir();
        final File etcJetty1XMLFile = FileHelper.newFile(serverDir, "etc", "jetty1.xml");
        if (!etcJetty1XMLFile.isFile())
        {
            throw new FileNotFoundException(Msg.msg("missingComponent",
                        etcJetty1XMLFile, app.getProduct().getProductName()));
        }

        String etcJetty1XMLText = FileUtil.loadString(etcJetty1XMLFile, "UTF-8");
        String logPath = EditText.findText(etcJetty1XMLText,
            "<Arg type=\"String\">", "</Arg>", null);
        if (logPath != null)
        {
            File logDir = new File(logPath).getParentFile();
            // getParentFile is null for a bare file name such as "server.log", and the directory
            // must already exist to be used.
            if (logDir != null && logDir.isDirectory())
                return logDir;
        }

        return new File(serverDir, "logs");
    }

    /**
     * Builds a command such as "<serviceExe>" -install "<jsl.ini>", with both paths quoted so that
     * spaces inside them survive the shell.
     */
    protected String jslCommand(boolean isInstall, final File jslIniFile)
    throws FileNotFoundException
    {
        final File serviceExe;
        try
        {
            serviceExe = FileHelper.findServiceExe(app.getServerDir());
        }
        catch (FileNotFoundException ex)
        {
            // Rewraps the lookup failure so that its message names the missing component and the
            // product.
            throw new FileNotFoundException(Msg.msg("missingComponent",
                        ex.getMessage(), app.getProduct().getProductName()));
        }

        StringBuilder sh = new StringBuilder();
        sh.append('"');
        sh.append(serviceExe.getPath());
        if (isInstall)
            sh.append("\" -install \"");
        else
            sh.append("\" -remove \"");
        sh.append(jslIniFile.getPath());
        sh.append('"');

        return sh.toString();
    }
}
