/*
 * Lets the user choose HTTP or HTTPS for the server, either through a Swing form or through a
 * console prompt. createForm must run before fillForm and nextStep, because those two read and set
 * the radio buttons it creates. nextStep and promptUser both store the choice in
 * configuration.isSecureServer and return the id of the following step: "certificate" for HTTPS,
 * "port" for HTTP.
 */
package com.obdelio.runservlet.control;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ProtocolStep extends ConfigureStep {
	public static final String ID = "protocol";

	protected JRadioButton httpToggle;
	protected JRadioButton httpsToggle;
	protected ButtonGroup serverProtocolGroup;

	public ProtocolStep(App app, Configuration configuration) {
		super(app, ID, configuration);
	}

	public Component createForm() {
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints grid = new GridBagConstraints();
		grid.anchor = GridBagConstraints.WEST;

		JLabel protocolLabel = new JLabel(Msg.msg("serverProtocol"));

		grid.gridx = 0;
		grid.gridy = 0;
		panel.add(protocolLabel, grid);

		httpToggle = new JRadioButton(Msg.msg("serverProtocol.HTTP"));
		++grid.gridy;
		grid.insets.top = 2;
		panel.add(httpToggle, grid);

		httpsToggle = new JRadioButton(Msg.msg("serverProtocol.HTTPS"));
		++grid.gridy;
		panel.add(httpsToggle, grid);

		// The group makes the two buttons mutually exclusive, so nextStep only needs to test
		// httpsToggle; anything else, including no selection at all, counts as HTTP.
		serverProtocolGroup = new ButtonGroup();
		serverProtocolGroup.add(httpToggle);
		serverProtocolGroup.add(httpsToggle);

		return panel;
	}

	public void fillForm() {
		// Exactly one button is selected from the stored flag, so the form never opens with
		// neither option chosen.
		if (configuration.isSecureServer) {
			httpsToggle.setSelected(true);
		} else {
			httpToggle.setSelected(true);
		}
	}

	public String nextStep() {
		if (httpsToggle.isSelected()) {
			configuration.isSecureServer = true;
			return "certificate";
		} else { // HTTP
			configuration.isSecureServer = false;
			return "port";
		}
	}

	public String promptUser() {
		// The current setting is offered as the default answer.
		String choice0 = (configuration.isSecureServer ? "HTTPS" : "HTTP");
		String choice = ConsoleDialog.pick(
			Msg.msg("serverProtocol"), choice0,
			Msg.msg("serverProtocol.HTTP"), "HTTP",
			Msg.msg("serverProtocol.HTTPS"), "HTTPS");

		// A null pick means the user abandoned the prompt; returning null passes that on and
		// leaves the configuration unchanged.
		if (choice == null) {
			return null;
		}

		if ("HTTPS".equals(choice)) {
			configuration.isSecureServer = true;
			return "certificate";
		} else {
			configuration.isSecureServer = false;
			return "port";
		}
	}
}
