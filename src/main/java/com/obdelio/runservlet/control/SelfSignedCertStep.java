/*
 * A configuration step that gathers the six distinguished-name parts of a self-signed server
 * certificate (CN, OU, O, L, ST, C), either in a Swing form or through console prompts. The order
 * of labelKeys fixes the field indexes that fillForm and nextStep use, from 0 for CN to 5 for C.
 * Each answer goes through a nested checker: HostChecker for CN, DNChecker for OU to ST, and
 * CountryChecker for C. The configuration is written only after all six answers pass, and both
 * paths then move on to the "port" step.
 */
package com.obdelio.runservlet.control;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SelfSignedCertStep extends ConfigureStep {
	public static final String ID = "selfSignedCert";

	protected JTextField selfSignerFields[];

	public SelfSignedCertStep(App app, Configuration configuration) {
		super(app, ID, configuration);
	}

	public Component createForm() {
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints grid = new GridBagConstraints();
		grid.anchor = GridBagConstraints.WEST;

		JLabel selfSignedLabel = new JLabel(
			Msg.msg("serverCertificate.SelfSigned"));
		// The heading label keeps its font family and style but is drawn two points larger than
		// the default.
		Font font = selfSignedLabel.getFont();
		selfSignedLabel.setFont(new Font(
			font.getFamily(), font.getStyle(), font.getSize() + 2));

		grid.gridx = 0;
		grid.gridy = 0;
		grid.gridwidth = 2;
		panel.add(selfSignedLabel, grid);

		// The order of these keys must match the indexes used in fillForm, nextStep and
		// promptUser.
		final String labelKeys[] = new String[] {
			"selfSignerCN",
			"selfSignerOU", "selfSignerO", "selfSignerL",
			"selfSignerST", "selfSignerC"
		};

		selfSignerFields = new JTextField[labelKeys.length];

		grid.gridwidth = 1;

		for (int i = 0, last = labelKeys.length - 1; i <= last; ++i) {
			JLabel label = new JLabel(Msg.msg(labelKeys[i]));

			grid.gridx = 0;
			++grid.gridy;
			grid.insets.left = 0;
			// The first row gets a 16-pixel top inset to separate it from the heading; later rows
			// get 2 pixels.
			grid.insets.top = (i == 0 ? 16 : 2);
			panel.add(label, grid);

			// The last field holds a two-letter country code, so it is only 4 columns wide; the
			// others are 20.
			JTextField field = new JTextField(i == last ? 4 : 20);
			selfSignerFields[i] = field;

			++grid.gridx;
			grid.insets.left = 2;
			panel.add(field, grid);
		}

		HintLabel hint = new HintLabel(Msg.msg("selfSignerCNHint"));

		grid.gridx = 0;
		++grid.gridy;
		grid.gridwidth = 2;
		grid.insets.top = 2;
		grid.insets.left = 0;
		panel.add(hint, grid);

		return panel;
	}

	public void fillForm() {
		String CN = configuration.selfSignerCN;
		// When no CN has been stored yet, the local host name is proposed instead.
		if (CN == null) {
			CN = NetHelper.getLocalHostName();
		}

		selfSignerFields[0].setText(CN);
		selfSignerFields[1].setText(configuration.selfSignerOU);
		selfSignerFields[2].setText(configuration.selfSignerO);
		selfSignerFields[3].setText(configuration.selfSignerL);
		selfSignerFields[4].setText(configuration.selfSignerST);
		selfSignerFields[5].setText(configuration.selfSignerC);
	}

	public String nextStep() {
		// A null result means the checker rejected the text.
		String CN = checkAnswer(selfSignerFields[0].getText(),
			new HostChecker());
		if (CN == null) {
			DialogUtil.badField(selfSignerFields[0]);
			// Returning this step's own ID keeps the user on this form with the bad field marked,
			// and nothing is saved.
			return ID;
		}

		String OU = checkAnswer(selfSignerFields[1].getText(),
			new DNChecker(true)); 
		if (OU == null) {
			DialogUtil.badField(selfSignerFields[1]);
			return ID;
		}

		String O = checkAnswer(selfSignerFields[2].getText(),
			new DNChecker(true)); 
		if (O == null) {
			DialogUtil.badField(selfSignerFields[2]);
			return ID;
		}

		String L = checkAnswer(selfSignerFields[3].getText(),
			new DNChecker(true)); 
		if (L == null) {
			DialogUtil.badField(selfSignerFields[3]);
			return ID;
		}

		String ST = checkAnswer(selfSignerFields[4].getText(),
			new DNChecker(true)); 
		if (ST == null) {
			DialogUtil.badField(selfSignerFields[4]);
			return ID;
		}

		String C = checkAnswer(selfSignerFields[5].getText(),
			new CountryChecker()); 
		if (C == null) {
			DialogUtil.badField(selfSignerFields[5]);
			return ID;
		}

		// These fields are assigned only after all six checks have passed, so a rejection never
		// leaves the configuration partly updated.
		configuration.selfSignerCN = CN;
		configuration.selfSignerOU = OU;
		configuration.selfSignerO = O;
		configuration.selfSignerL = L;
		configuration.selfSignerST = ST;
		configuration.selfSignerC = C;

		return "port";
	}

	public String promptUser() {
		String CN = configuration.selfSignerCN;
		if (CN == null) {
			CN = NetHelper.getLocalHostName();
		}

		// Each prompt offers the stored value as its default, and a null answer aborts the whole
		// step without saving any of the earlier answers.
		CN = ConsoleDialog.ask(Msg.msg("selfSignerCN"), CN,
			new HostChecker());
		if (CN == null) {
			return null;
		}

		String OU = ConsoleDialog.ask(
			Msg.msg("selfSignerOU"), configuration.selfSignerOU,
			new DNChecker(true));
		if (OU == null) {
			return null;
		}

		String O = ConsoleDialog.ask(
			Msg.msg("selfSignerO"), configuration.selfSignerO,
			new DNChecker(true));
		if (O == null) {
			return null;
		}

		String L = ConsoleDialog.ask(
			Msg.msg("selfSignerL"), configuration.selfSignerL,
			new DNChecker(true));
		if (L == null) {
			return null;
		}

		String ST = ConsoleDialog.ask(
			Msg.msg("selfSignerST"), configuration.selfSignerST,
			new DNChecker(true));
		if (ST == null) {
			return null;
		}

		String C = ConsoleDialog.ask(
			Msg.msg("selfSignerC"), configuration.selfSignerC,
			new CountryChecker());
		if (C == null) {
			return null;
		}

		configuration.selfSignerCN = CN;
		configuration.selfSignerOU = OU;
		configuration.selfSignerO = O;
		configuration.selfSignerL = L;
		configuration.selfSignerST = ST;
		configuration.selfSignerC = C;

		return "port";
	}

	// -------------------------------------------------------------------

	protected static final class HostChecker implements ConsoleDialog.AnswerChecker
	{
		/**
		 * Trims the answer, rejects it if empty, and requires InetAddress.getByName to resolve it.
		 * A literal IP address is accepted without a lookup, while a host name may wait on name
		 * resolution. The trimmed text is returned.
		 */
		public String checkAnswer(String answer)
			throws IllegalArgumentException
		{
			answer = answer.trim();
			if (answer.length() == 0) {
				throw new IllegalArgumentException(Msg.msg("fieldCannotBeEmpty"));
			}

			try {
				InetAddress.getByName(answer);
			} catch (UnknownHostException ex) {
				throw new IllegalArgumentException(
					Msg.msg("unknowHost", answer));
			}

			return answer;
		}
	}

	protected static final class DNChecker implements ConsoleDialog.AnswerChecker
	{
		/**
		 * Every use in this class passes true, so OU, O, L and ST may be left empty.
		 */
		private boolean allowEmpty;

		public DNChecker(boolean allowEmpty) {
			this.allowEmpty = allowEmpty;
		}

		public String checkAnswer(String answer)
			throws IllegalArgumentException
		{
			// The normalized value, not the raw answer, is what gets checked and returned.
			String value = XMLText.collapseWhiteSpace(answer);

			if ((!allowEmpty) && value.length() == 0) {
				throw new IllegalArgumentException(Msg.msg("fieldCannotBeEmpty"));
			}

			// Each character must be printable ASCII from 0x20 to 0x7E; for example 'é' (0xE9) or
			// a tab (0x09) raises the nonASCIIField error.
			for (int i = 0, last = value.length(); i < last; ++i) {
				char ch = value.charAt(i);
				if (ch < 0x20 || ch > 0x7E) {
					throw new IllegalArgumentException(Msg.msg("nonASCIIField"));
				}
			}

			return value;
		}
	}

	protected static final class CountryChecker implements ConsoleDialog.AnswerChecker
	{
		/**
		 * Fetched lazily on the first non-empty answer and then reused for later calls on the same
		 * checker.
		 */
		private String countries[];

		public String checkAnswer(String answer)
			throws IllegalArgumentException
		{
			// An empty answer is returned unchanged, so the country is optional. Any other answer
			// must match one of Java's two-letter ISO country codes, ignoring case; the error
			// message lists all valid codes.
			if (answer.length() > 0) {
				if (countries == null) {
					countries = Locale.getISOCountries();
				}

				if (!StringList.containsIgnoreCase(countries, answer)) {
					throw new IllegalArgumentException(Msg.msg(
						"invalidCountryCode", StringUtil.join(", ", countries)));
				}

				// Locale.ROOT keeps the upper-casing independent of the default locale, so "fr"
				// always becomes "FR".
				answer = answer.toUpperCase(Locale.ROOT);
			}

			return answer;
		}
	}
}
