/*
 * A configuration step, registered under the id certificate, that asks whether the server uses an
 * actual certificate or a self-signed one, either through a Swing form of two radio buttons or
 * through a console prompt. Both paths write the answer into the inherited configuration's
 * isSelfSignedCert and return the id of the next step. fillForm and nextStep use the toggles, so
 * createForm must run before them.
 */
package com.obdelio.runservlet.control;

import com.obdelio.guiutil.HintLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CertificateStep extends ConfigureStep
{
	public static final String ID = "certificate";
	protected JRadioButton actualCertToggle;
	protected JRadioButton selfSignedCertToggle;
	protected ButtonGroup serverCertificateGroup;

	public CertificateStep(App app, Configuration c)
	{
		super(app, ID, c);
	}

	@Override
	public Component createForm()
	{
		JPanel formPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;

		JLabel label = new JLabel(Msg.msg("serverCertificate"));
		gc.gridx = 0;
		gc.gridy = 0;
		formPanel.add(label, gc);

		// ---

		actualCertToggle = new JRadioButton(
			Msg.msg("serverCertificate.Actual"));

		gc.gridy++;
		// GridBagLayout copies the constraints on add, so this top inset of 2 applies to both
		// toggle rows, and the hint later gets 1.
		gc.insets.top = 2;
		formPanel.add(actualCertToggle, gc);

		selfSignedCertToggle = new JRadioButton(
			Msg.msg("serverCertificate.SelfSigned"));
		gc.gridy++;
		formPanel.add(selfSignedCertToggle, gc);

		serverCertificateGroup = new ButtonGroup();
		serverCertificateGroup.add(actualCertToggle);
		serverCertificateGroup.add(selfSignedCertToggle);

		HintLabel hint = new HintLabel(
			Msg.msg("serverCertificate.selfSignedWarning"));
		gc.gridy++;
		gc.insets.top = 1;
		formPanel.add(hint, gc);

		return formPanel;
	}

	@Override
	public void fillForm()
	{
		if (configuration.isSelfSignedCert) {
			selfSignedCertToggle.setSelected(true);
		} else {
			actualCertToggle.setSelected(true);
		}
	}

	@Override
	public String nextStep()
	{
		// Writes the choice back to the configuration as well as naming the next step.
		if (selfSignedCertToggle.isSelected()) {
			configuration.isSelfSignedCert = true;
			return "selfSignedCert";
		} else {
			configuration.isSelfSignedCert = false;
			return "actualCert";
		}
	}

	@Override
	public String promptUser()
	{
		String name = 
			(configuration.isSelfSignedCert ? "SelfSigned" : "Actual");

		String choice = ConsoleDialog.pick(
			Msg.msg("serverCertificate"), name, 
			Msg.msg("serverCertificate.Actual"), "Actual",
			Msg.msg("serverCertificate.SelfSigned"), "SelfSigned");
		// A null pick leaves the configuration unchanged and returns null.
		if (choice == null) {
			return null;
		}

		// Any choice other than SelfSigned counts as an actual certificate.
		configuration.isSelfSignedCert = "SelfSigned".equals(choice);

		if (configuration.isSelfSignedCert) {
			return "selfSignedCert";
		} else {
			return "actualCert";
		}
	}
}
