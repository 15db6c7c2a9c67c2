/*
 * Configuration step that asks whether to open the server's TCP port in the Windows firewall and,
 * if so, runs a netsh command to add the rule. On the GUI path createForm builds the label and
 * radio buttons, fillForm puts the configured port into the question and preselects a button from
 * configuration.configureFirewall, and nextStep writes the choice back. promptUser does the same
 * through a console pick. doIt acts only on Windows with the flag set, and in pretend mode it
 * returns its description without running anything.
 */
package com.obdelio.runservlet.control;

import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.SystemUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class FirewallStep
    extends ConfigureStep
{
    public static final String ID = "firewall";

    protected MultiLineJLabel configFirewallQuestion;
    protected JRadioButton[] configFirewallToggles;
    protected ButtonGroup configFirewallGroup;

    public
    FirewallStep(App app, Configuration configuration)
    {
        super(app, FirewallStep.ID, configuration);
    }
    
    public Component
    createForm()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints constr = new GridBagConstraints();
        constr.anchor = GridBagConstraints.WEST;

        // ------

        configFirewallQuestion = new MultiLineJLabel(
            Msg.msg("openTCPPort", 65535));

        // fillForm resets this label's text using the configured port.
        constr.gridx = 0;
        constr.gridy = 0;
        
        panel.add(configFirewallQuestion, constr);

        // ------

        constr.insets.top = 2;

        configFirewallGroup = new ButtonGroup();

        // Only the first choice means yes; all five "no" choices map to configureFirewall being
        // false, and fillForm preselects the first of them when the flag is false.
        String[] modes = {
            "openTCPPort.yes",
            "openTCPPort.no1",
            "openTCPPort.no2",
            "openTCPPort.no3",
            "openTCPPort.no4",
            "openTCPPort.no5"
        };
        configFirewallToggles = new JRadioButton[modes.length];

        for(int i = 0; i < modes.length; ++i) {
            configFirewallToggles[i] = new JRadioButton(
                Msg.msg(modes[i]));

            // Incrementing gridy before each add puts every button on its own row under the
            // question, which sits at row 0.
            ++constr.gridy;
            panel.add(configFirewallToggles[i], constr);

            configFirewallGroup.add(configFirewallToggles[i]);
        }

        // ------

        return panel;
    }
    
    public void
    fillForm()
    {
        configFirewallQuestion.setText(
            Msg.msg("openTCPPort", configuration.getServerPort()));

        if(configuration.configureFirewall)
            configFirewallToggles[0].setSelected(true);
        else
            configFirewallToggles[1].setSelected(true);
    }
    
    public String
    nextStep()
    {
        // Any selection other than the first toggle, including no selection, records false.
        configuration.configureFirewall = configFirewallToggles[0].isSelected();

        return followingStepId();
    }
    
    public String
    promptUser()
    {	    
        String port = Integer.toString(configuration.getServerPort());

        String answer = ConsoleDialog.pick(
            Msg.msg("requiresOpenTCPPort2", port) + "\n" +
            Msg.msg("openTCPPort", port), null,

            Msg.msg("openTCPPort.yes"), "yes",

            Msg.msg("openTCPPort.no1"), "no1",
            Msg.msg("openTCPPort.no2"), "no2",
            Msg.msg("openTCPPort.no3"), "no3",
            Msg.msg("openTCPPort.no4"), "no4",
            Msg.msg("openTCPPort.no5"), "no5"
        );

        // A null answer returns null instead of a step id, and configureFirewall is left as it
        // was.
        if(answer == null)
            return null;

        // ------

        configuration.configureFirewall =
	    ("yes".equals(answer));

        return followingStepId();
    }
    
    public String
    doIt(boolean pretend)
    throws Exception
    {
	if(SystemUtil.IS_WINDOWS && configuration.configureFirewall) {

            String msg = Msg.msg("configuringFirewall");

	    if(pretend)
		return msg;

            // ------

            int port = configuration.getServerPort();
            StringBuilder cmd = new StringBuilder();

            // getWindowsVersion returns -1 when os.version can't be read, so an unknown version
            // takes the older netsh firewall syntax; an os.version of "6.1" gives 6.1, which takes
            // the advfirewall branch.
            if(FileHelper.getWindowsVersion() >= FileHelper.WINDOWS_VISTA) {
                // Windows Vista and later

                cmd.append("netsh advfirewall firewall add rule");
                cmd.append(" name=");
                // For port 8080 the name becomes "TCP port 8080 for " plus the product name,
                // wrapped in double quotes so that netsh reads it as one argument.
                appendRuleName(port, cmd);
                cmd.append(" dir=in action=allow protocol=TCP localport=");
                cmd.append(Integer.toString(port));
                cmd.append(" enable=yes remoteip=any");
            } else {
                // Windows XP and earlier

                cmd.append("netsh firewall add portopening TCP ");
                cmd.append(Integer.toString(port));
                cmd.append(' ');
                appendRuleName(port, cmd);
                cmd.append(" ENABLE ALL");
            }

            ShellExec.doExecuteCommand(cmd.toString(), null, null, null);

            app.showStatus(Msg.msg("openedTCPPort", port));

            return msg;
        }

        return null;
    }

    protected void
    appendRuleName(int port, StringBuilder buf)
    {
        buf.append("\"TCP port ");
        buf.append(Integer.toString(port));
        buf.append(" for ");
        buf.append(app.getProduct().getProductName());
        buf.append('"');
    }
}
