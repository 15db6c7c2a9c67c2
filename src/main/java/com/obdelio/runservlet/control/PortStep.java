package com.obdelio.runservlet.control;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * @exclude
 */
public class PortStep extends ConfigureStep
{
    public static final String ID = "port";

    protected SpinnerNumberModel portSpinnerModel;
    protected JSpinner portSpinner;

    public PortStep(App app, Configuration configuration)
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

        JLabel portLabel = new JLabel(Msg.msg("serverPort"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        panel.add(portLabel, gbc);

        portSpinnerModel = new SpinnerNumberModel(65535, 2, 65535, 1); 
        portSpinner = new JSpinner(portSpinnerModel);
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets.top = 2;
        panel.add(portSpinner, gbc);

        JButton stdPortButton = new JButton(Msg.msg("serverPort.useStandard"));
        gbc.gridx++;
        gbc.insets.left = 5;
        panel.add(stdPortButton, gbc);
        stdPortButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                portSpinner.setValue(Integer.valueOf(configuration.isSecureServer ?
                    Configuration.STANDARD_HTTPS_PORT : Configuration.STANDARD_HTTP_PORT));
            }
        });

        HintLabel hint = new HintLabel(Msg.msg("requiresOpenTCPPort"));
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.insets.left = 0;
        panel.add(hint, gbc);

        return panel;
    }

    @Override
    public void fillForm()
    {
        portSpinner.setValue(configuration.getServerPort());
    }

    @Override
    public String nextStep()
    {
        int port = portSpinnerModel.getNumber().intValue();
        String validPort = checkAnswer(Integer.toString(port), new PortChecker());
        if (validPort == null)
        {
            portSpinner.requestFocus();
            return ID;
        }

        if (SystemUtil.IS_WINDOWS == false && port < 1024)
        {
            String message = Msg.msg("confirmUseOfPrivilegedPort", port);
            if (!Alert.approve(dialogParent, message))
            {
                portSpinner.requestFocus();
                return ID;
            }
        }

        if (configuration.isSecureServer)
            configuration.secureServerPort = port;
        else
            configuration.serverPort = port;

        if (SystemUtil.IS_WINDOWS)
        {
            return "firewall";
        }
        else
        {
            return followingStepId("firewall");
        }
    }

    //----------------------------------------------------------------------
    // Console UI
    //----------------------------------------------------------------------

    @Override
    public String promptUser()
    {
        int port = configuration.getServerPort();
 
        String oldValue = Integer.toString(port);
        String newValue = ConsoleDialog.ask(Msg.msg("serverPort"),
            oldValue, new PortChecker());
        if (newValue == null)
            return null;

        port = Integer.parseInt(newValue);

        if (SystemUtil.IS_WINDOWS == false)
        {
            if (port < 1024)
            {
                String question = Msg.msg("confirmUseOfPrivilegedPort", newValue);
                Boolean answer = ConsoleDialog.okCancel(question, Boolean.FALSE);
                if (answer != Boolean.TRUE)
                    return null;
            }

            ConsoleDialog.show(Msg.msg("requiresOpenTCPPort2", newValue));
        }

        if (configuration.isSecureServer)
            configuration.secureServerPort = port;
        else
            configuration.serverPort = port;

        if (SystemUtil.IS_WINDOWS)
        {
            return "firewall";
        }
        else
        {
            return followingStepId("firewall");
        }
    }

    protected static final class PortChecker
    implements ConsoleDialog.AnswerChecker
    {
        public String checkAnswer(String answer) throws IllegalArgumentException
        {
            answer = answer.trim();

            int port = -1;
            try
            {
                port = Integer.parseInt(answer);
            }
            catch (NumberFormatException ex)
            {/* Ignored. */}

            if (port < 2 || port > 65535)
                throw new IllegalArgumentException(Msg.msg("invalidPort", answer));

            if (NetHelper.isTCPPortInUse(port))
                throw new IllegalArgumentException(Msg.msg("portInUse", port));

            return answer;
        }
    }

    //----------------------------------------------------------------------
    // Doing It
    //----------------------------------------------------------------------

    @Override
    public String doIt(boolean describeOnly) throws Exception
    {
        String message = Msg.msg("configuringServer");
        if (describeOnly)
            return message;

        final int serverPort = configuration.getServerPort();

        int stopPort = -1;

        {
            // Look for a free stop port near the server port, above 1023.
            int base = Math.max(serverPort, 1024);
            int min = Math.max(base - 100, 1024);
            int max = Math.min(base + 100, 65535);
            for (int offset = 1; offset <= 100; ++offset)
            {
                int p = base - offset;
                if (p >= min && !NetHelper.isTCPPortInUse(p))
                {
                    stopPort = p;
                    break;
                }

                p = base + offset;
                if (p <= max && !NetHelper.isTCPPortInUse(p))
                {
                    stopPort = p;
                    break;
                }
            }

            if (stopPort <= 0)
            {
                throw new RuntimeException(Msg.msg("dontFindFreeShutdownPort",
                            min, max));
            }
        }

        final File serverDir = app.getServerDir();

        final File keyStore = FileHelper.newFile(serverDir, "etc", "keystore");
        if (keyStore.exists())
            FileUtil.deleteFileOrDir(keyStore);

        if (configuration.isSecureServer &&
            configuration.isSelfSignedCert)
        {
            char[] keyStorePassword = "changeit".toCharArray();

            CertHelper.storeSelfSignedCert(
                configuration.selfSignerCN,
                configuration.selfSignerOU,
                configuration.selfSignerO,
                configuration.selfSignerL,
                configuration.selfSignerST,
                configuration.selfSignerC,
                "jetty", keyStorePassword, keyStore, keyStorePassword);
        }

        // Secure server ?
        if (configuration.isSecureServer)
        {
            String keystore;
            String keystoreType;
            String keyStorePassword;

            if (configuration.isSelfSignedCert)
            {
                keystore = "<Property name=\"jetty.home\" default=\".\"/>/etc/keystore";
                keystoreType = "JKS";
                keyStorePassword = "changeit";
            }
            else
            {
                keystore = XMLText.escapeXML(configuration.keyStoreFile.getPath());
                keystoreType = XMLText.escapeXML(configuration.keyStoreType);
                keyStorePassword = XMLText.escapeXML(configuration.keyStorePassword);
            }

            EditText.editTextFile(FileHelper.newFile(serverDir, "etc", "jetty2s.xml"), "UTF-8",
                "<Set name=\"port\">", "</Set>",
                Integer.toString(serverPort),
                "<Set name=\"keystore\">", "</Set>", keystore,
                "<Set name=\"keystoreType\">", "</Set>", keystoreType,
                "<Set name=\"password\">", "</Set>", keyStorePassword,
                "<Set name=\"keyPassword\">", "</Set>", keyStorePassword);
        }
        else
        {
            EditText.editTextFile(FileHelper.newFile(serverDir, "etc", "jetty2.xml"), "UTF-8",
                "<Set name=\"port\">", "</Set>",
                Integer.toString(serverPort));
        }

        File startIniFile = new File(serverDir, "start.ini");
        StringBuilder sb = new StringBuilder();
        sb.append("### DO NOT EDIT THIS FILE BY HAND! ###\n");
        sb.append("STOP.PORT=");
        sb.append(stopPort);
        sb.append('\n');
        sb.append("STOP.KEY=");
        sb.append(CertHelper.generatePassword());
        sb.append('\n');
        sb.append("OPTIONS=Server\n");
        sb.append("etc/jetty1.xml\n");
        if (configuration.isSecureServer)
        {
            sb.append("etc/jetty2s.xml\n");
        }
        else
        {
            sb.append("etc/jetty2.xml\n");
        }
        sb.append("etc/jetty3.xml\n");
        FileUtil.saveString(sb.toString(), startIniFile);

        return message;
    }
}
