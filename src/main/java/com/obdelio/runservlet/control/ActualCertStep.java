/*
 * Collects and checks the keystore file, keystore type, password and key alias for the server's
 * own certificate, in either a Swing form or a console dialog. The form path runs createForm once
 * to build the fields, fillForm to copy the current configuration into them, and nextStep to
 * validate them. The console path uses promptUser, which asks the same questions in the same
 * order. Both paths load the key with CertHelper before anything is written to the shared
 * configuration, so a rejected answer leaves the earlier values in place. On success both return
 * "port" as the next step.
 */
package com.obdelio.runservlet.control;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.ThrowableUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.Key;
import java.security.PrivateKey;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ActualCertStep extends ConfigureStep {
    /**
     * Returned by nextStep on any failed check, so the wizard stays on this step.
     */
    public static final String ID = "actualCert";

    protected JTextField keyStoreFileField;
    protected JTextField keyStoreTypeField;
    protected JPasswordField keyStorePasswordField1;
    protected JPasswordField keyStorePasswordField2;
    protected JTextField keyAliasField;

    public ActualCertStep(App app, Configuration conf) {
        super(app, ID, conf);
    }

    /**
     * Lays out a title row spanning three columns, then one row per setting, with a label in
     * column 0 and a field in column 1. Only the keystore-file row has a third column, the browse
     * button; createForm must run before fillForm or nextStep, which use the fields it assigns.
     */
    public Component createForm() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;

        JLabel title = new JLabel(Msg.msg("serverCertificate.Actual"));
        Font font = title.getFont();
        title.setFont(new Font(font.getFamily(), font.getStyle(),
                               font.getSize()+2));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        panel.add(title, c);

        MultiLineJLabel label = new MultiLineJLabel(Msg.msg("keyStoreFile"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        // The same constraints object is reused for every component, so insets carry over from one
        // add to the next; that is why each label row resets insets.left to 0 and each field sets
        // it back to 2.
        c.insets.top = 16;
        panel.add(label, c);

        keyStoreFileField = new JTextField(40);
        c.gridx++;
        c.insets.left = 2;
        panel.add(keyStoreFileField, c);

        JButton browse = new JButton(new ImageIcon(
                               Configure.class.getResource("browse.png")));
        DialogUtil.setIconic(browse);
        c.gridx++;
        panel.add(browse, c);

        label = new MultiLineJLabel(Msg.msg("keyStoreType"));
        c.gridx = 0;
        c.gridy++;
        // Only the first setting row gets the 16-pixel gap below the title; from here on rows are
        // 2 pixels apart.
        c.insets.top = 2;
        c.insets.left = 0;
        panel.add(label, c);

        keyStoreTypeField = new JTextField(10);
        c.gridx++;
        c.insets.left = 2;
        panel.add(keyStoreTypeField, c);

        label = new MultiLineJLabel(Msg.msg("keyStorePassword"));
        c.gridx = 0;
        c.gridy++;
        c.insets.left = 0;
        panel.add(label, c);

        keyStorePasswordField1 = new JPasswordField(20);
        c.gridx++;
        c.insets.left = 2;
        panel.add(keyStorePasswordField1, c);

        label = new MultiLineJLabel(Msg.msg("confirmPassword"));
        c.gridx = 0;
        c.gridy++;
        c.insets.left = 0;
        panel.add(label, c);

        keyStorePasswordField2 = new JPasswordField(20);
        c.gridx++;
        c.insets.left = 2;
        panel.add(keyStorePasswordField2, c);

        label = new MultiLineJLabel(Msg.msg("keyAlias"));
        c.gridx = 0;
        c.gridy++;
        c.insets.left = 0;
        panel.add(label, c);

        keyAliasField = new JTextField(20);
        c.gridx++;
        c.insets.left = 2;
        panel.add(keyAliasField, c);

        // The chooser opens at whatever path is typed (for example "conf/server.jks"), or with no
        // start file when the field is blank; a cancelled chooser returns null and leaves the
        // field unchanged.
        browse.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    File start = null;
                    String s = keyStoreFileField.getText().trim();
                    if (s.length() > 0) {
                        start = new File(s);
                    }

                    File file = ChooseFile.chooseOpenFile(
                                               dialogParent, start, null);
                    if (file != null) {
                        keyStoreFileField.setText(file.getPath());
                    }
                }
            });

        return panel;
    }

    /**
     * Every null setting is written as "" rather than skipped, so text left over from an earlier
     * visit to the form does not survive.
     */
    public void fillForm() {
        if (configuration.keyStoreFile != null) {
            keyStoreFileField.setText(configuration.keyStoreFile.getPath());
        } else {
            keyStoreFileField.setText("");
        }

        if (configuration.keyStoreType != null) {
            keyStoreTypeField.setText(configuration.keyStoreType);
        } else {
            keyStoreTypeField.setText("");
        }

        // Both password fields get the same stored value, so the match check in nextStep passes if
        // the user changes nothing.
        if (configuration.keyStorePassword != null) {
            keyStorePasswordField1.setText(configuration.keyStorePassword);
            keyStorePasswordField2.setText(configuration.keyStorePassword);
        } else {
            keyStorePasswordField1.setText("");
            keyStorePasswordField2.setText("");
        }

        if (configuration.keyAlias != null) {
            keyAliasField.setText(configuration.keyAlias);
        } else {
            keyAliasField.setText("");
        }
    }

    /**
     * Fields are checked top to bottom and the first bad one is highlighted, returning ID;
     * checkAnswer yields null when an answer fails its checker.
     */
    public String nextStep() {
        //
        // Validate inputs.
        //

        String s = checkAnswer(
            keyStoreFileField.getText().trim(),
            new ConsoleDialog.FileChecker(false, false)); 
        if (s == null) {
            DialogUtil.badField(keyStoreFileField);
            return ID;
        }

        File file = new File(s);

        String keyStoreType = checkAnswer(
            keyStoreTypeField.getText().trim(),
            ConsoleDialog.NOT_EMPTY_CHECKER);
        if (keyStoreType == null) {
            DialogUtil.badField(keyStoreTypeField);
            return ID;
        }

        // Unlike the text fields, the password is not trimmed, so leading or trailing spaces count
        // as part of it.
        String keyStorePassword = checkAnswer(
            new String(keyStorePasswordField1.getPassword()),
            ConsoleDialog.PASSWORD_CHECKER);
        if (keyStorePassword == null) {
            DialogUtil.badField(keyStorePasswordField1);
            return ID;
        }

        String keyStorePassword2 = 
            new String(keyStorePasswordField2.getPassword());

        // The confirmation is compared exactly with the first field and is never run through a
        // checker itself; for example "abc" against "abc " fails here.
        if (!keyStorePassword2.equals(keyStorePassword)) {
            Alert.showError(dialogParent, Msg.msg("passwordsDontMatch"));

            DialogUtil.badField(keyStorePasswordField2);
            return ID;
        }

        String keyAlias = checkAnswer(
            keyAliasField.getText().trim(), ConsoleDialog.NOT_EMPTY_CHECKER);
        if (keyAlias == null) {
            DialogUtil.badField(keyAliasField);
            return ID;
        }

        // The single password is passed twice, as both the keystore password and the key password.
        // A null key or a key that is not a PrivateKey is turned into an exception, so it reaches
        // the same error dialog as a load failure.
        try {
            char[] keyStorePasswordArray = keyStorePassword.toCharArray();
            Key key = CertHelper.loadKey(
                    file, keyStoreType, keyStorePasswordArray,
                    keyAlias, keyStorePasswordArray);
            if (key == null || !(key instanceof PrivateKey)) {
                throw new RuntimeException(
                    Msg.msg("privateKeyNotFound", keyAlias));
            }
        } catch (Exception e) {
            Alert.showError(
                dialogParent, 
                Msg.msg("cannotLoadKey", 
                        new Object[] { keyAlias, keyStoreType, file, 
                                       keyStorePassword,
                                       ThrowableUtil.reason(e) }));

            // Any load failure points back at the keystore file field, whichever input actually
            // caused it.
            DialogUtil.badField(keyStoreFileField);
            return ID;
        }

        //
        // Answers accepted. Save.
        //

        configuration.keyStoreFile = file;
        configuration.keyStoreType = keyStoreType;
        configuration.keyStorePassword = keyStorePassword;
        configuration.keyAlias = keyAlias;

        // Reached only when every check and the key load succeed; names the step that follows.
        return "port";
    }

    /**
     * Console version of nextStep: each question offers the stored value as its default, and a
     * null answer from ConsoleDialog.ask ends the step at once by returning null, without saving.
     */
    public String promptUser() {
        final boolean makeSure = false;

        String s = null;
        if (configuration.keyStoreFile != null) {
            s = configuration.keyStoreFile.getPath();
        }

        s = ConsoleDialog.ask(
            Msg.msg("keyStoreFile"), // question
            s, // default
            new ConsoleDialog.FileChecker(makeSure, false)); 
        // A null here and after each later question means the dialog was abandoned, not that the
        // answer was invalid.
        if (s == null) { return null; }

        File file = new File(s);

        String keyStoreType = ConsoleDialog.ask(
            Msg.msg("keyStoreType"), configuration.keyStoreType,
            ConsoleDialog.NOT_EMPTY_CHECKER);
        if (keyStoreType == null) { return null; }

        String keyStorePassword = ConsoleDialog.ask(
            Msg.msg("keyStorePassword"), configuration.keyStorePassword, 
            ConsoleDialog.PASSWORD_CHECKER);
        if (keyStorePassword == null) { return null; }

        String keyAlias = ConsoleDialog.ask(
            Msg.msg("keyAlias"), configuration.keyAlias,
            ConsoleDialog.NOT_EMPTY_CHECKER);
        if (keyAlias == null) { return null; }

        try {
            char[] keyStorePasswordArray = keyStorePassword.toCharArray();
            Key key = CertHelper.loadKey(
                    file, keyStoreType, keyStorePasswordArray,
                    keyAlias, keyStorePasswordArray);
            if (key == null || !(key instanceof PrivateKey)) {
                throw new RuntimeException(
                    Msg.msg("privateKeyNotFound", keyAlias));
            }
        } catch (Exception e) {
            // Unlike the form version, a key that cannot be loaded ends the step with null instead
            // of asking again.
            ConsoleDialog.reportError(
                Msg.msg("cannotLoadKey", 
                        new Object[] { keyAlias, keyStoreType, file, 
                                       keyStorePassword,
                                       ThrowableUtil.reason(e) }));

            return null;
        }

        //
        // Answers accepted. Save.
        //

        configuration.keyStoreFile = file;
        configuration.keyStoreType = keyStoreType;
        configuration.keyStorePassword = keyStorePassword;
        configuration.keyAlias = keyAlias;

        return "port";
    }
}
