/*
 * Gathers up to USER_MAX_COUNT username, password and role entries and writes them to
 * etc/users.properties under the server directory. In the form path, createForm builds a grid of
 * rows, fillForm fills it from the configuration or from the existing file, and nextStep validates
 * the rows into configuration.users. The console path, promptUser, asks for one user at a time and
 * loops until the user declines another or the limit is reached. Both paths collect users in a map
 * keyed by username. doIt later writes whatever is in configuration.users, or in a dry run only
 * describes the action.
 */
package com.obdelio.runservlet.control;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.StringUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AddUsersStep extends ConfigureStep {
    public static final String ID = "addUsers";

    /**
     * Sets the number of form rows and the most users the console loop will ask for.
     */
    protected static final int USER_MAX_COUNT = 5;

    /**
     * Read to pre-fill both dialogs when no users are configured yet, and written by doIt.
     */
    protected File usersFile;
    protected JTextField[] usernameFields;
    protected JPasswordField[] passwordFields;
    protected RoleCombo[] roleCombos;

    public AddUsersStep(App app, Configuration conf) {
        super(app, ID, conf);

        usersFile = FileHelper.newFile(
            app.getServerDir(), "etc", "users.properties");
    }

    public Component createForm() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;

        JLabel title = new JLabel(Msg.msg("addUsers"));
        Font font = title.getFont();
        title.setFont(new Font(font.getFamily(), font.getStyle(),
                               font.getSize()+2));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        panel.add(title, c);

        JLabel usernameLabel = new JLabel(Msg.msg("username"));
        c.gridy++;
        c.gridwidth = 1;
        c.insets.top = 16;
        c.insets.right = 4;
        panel.add(usernameLabel, c);

        JLabel passwordLabel = new JLabel(Msg.msg("password"));
        c.gridx++;
        panel.add(passwordLabel, c);

        JLabel roleListLabel = new JLabel(Msg.msg("roleList"));
        c.gridx++;
        panel.add(roleListLabel, c);

        usernameFields = new JTextField[USER_MAX_COUNT];
        passwordFields = new JPasswordField[USER_MAX_COUNT];
        roleCombos = new RoleCombo[USER_MAX_COUNT];

        // Each role combo offers the roles declared by the web application descriptor; with no
        // descriptor or no declared roles it gets an empty array instead of null.
        String[] roles = null;
        WebAppDescriptor d = app.getWebAppDescriptor();
        if (d != null) {
            roles = d.getRoles();
        }
        if (roles == null) {
            roles = new String[0];
        }

        for (int i = 0; i < USER_MAX_COUNT; ++i) {
            JTextField usernameField = new JTextField(10);
            usernameFields[i] = usernameField;

            c.gridx = 0;
            c.gridy++;
            c.insets.top = 4;
            c.insets.right = 4;
            // Only the last row gets a bottom inset, which puts space below the grid.
            if (i == USER_MAX_COUNT-1) {
                c.insets.bottom = 4;
            }
            panel.add(usernameField, c);

            JPasswordField passwordField = new JPasswordField(10);
            passwordFields[i] = passwordField;

            c.gridx++;
            panel.add(passwordField, c);

            RoleCombo roleCombo = new RoleCombo(roles, 20);
            roleCombos[i] = roleCombo;

            c.gridx++;
            panel.add(roleCombo, c);
        }

        return panel;
    }

    /**
     * Uses the configured users when there are any, otherwise the users already in the file. If
     * loading throws, users stays the empty configured array and every row is cleared.
     */
    public void fillForm() {
        int i;

        User[] users = configuration.users;
        if (users.length == 0) {
            // Pre-fill with existing users.
            try {
                users = User.loadAll(usersFile);
            } catch (Exception e) {
            }
        }

        // Users beyond the number of rows are not shown; with 7 saved users only the first 5 fill
        // rows 0 to 4.
        int n = Math.min(users.length, usernameFields.length);
        for (i = 0; i < n; ++i) {
            User user = users[i];
            usernameFields[i].setText(user.username);
            passwordFields[i].setText(user.password);
            roleCombos[i].setRoles(user.roles);
        }
        // Continues from the row after the last filled one and blanks the rest, so no values
        // linger from an earlier fill.
        for (; i < usernameFields.length; ++i) {
            usernameFields[i].setText("");
            passwordFields[i].setText("");
            roleCombos[i].setRoles(StringUtil.EMPTY_LIST);
        }
    }

    public String nextStep() {
        //
        // Validate inputs.
        //

        HashMap<String,User> userMap = new HashMap<String,User>();

        ConsoleDialog.AnswerChecker passwordChecker = 
            new ConsoleDialog.RegexpChecker("[^,]+", 3);
        // ',' is not allowed in passwords.

        ConsoleDialog.AnswerChecker rolesChecker = new RolesChecker();

        // Rows with a blank username are skipped, but for any other row a bad password or role
        // list stops the scan on that row and returns ID.
        for (int i = 0; i < usernameFields.length; ++i) {
            String username = usernameFields[i].getText().trim();

            if (username.length() == 0) {
                // User not specified. Skip.
                continue;
            }

            // The password is trimmed before it is checked, so surrounding spaces are dropped from
            // the saved value.
            String password = checkAnswer(
                new String(passwordFields[i].getPassword()).trim(),
                passwordChecker);
            if (password == null) {
                DialogUtil.badField(passwordFields[i]);
                return ID;
            }

            // The role combo's list is joined with spaces only so the shared RolesChecker, which
            // takes a single string, can validate it.
            String[] roles = roleCombos[i].getRoles();
            String answer = StringUtil.join(' ', roles);

            if (checkAnswer(answer, rolesChecker) == null) {
                roleCombos[i].requestFocus();
                return ID;
            }

            // Keyed by username, so a repeated name in a later row replaces the earlier row's
            // user.
            userMap.put(username, new User(username, password, roles));
        }

        // A form with every username blank is rejected.
        if (userMap.size() == 0) {
            Alert.showError(dialogParent, Msg.msg("addAtLeastOneUser"));
            DialogUtil.badField(usernameFields[0]);
            return ID;
        }

        //
        // Answers accepted. Save.
        //

        configuration.users = new User[userMap.size()];
        // The array follows HashMap iteration order, not the row order on screen.
        userMap.values().toArray(configuration.users);

        return followingStepId();
    }

    /**
     * Splits a role answer with StringUtil.split, rejects an empty list or any role containing a
     * comma, and returns the roles rejoined with single spaces.
     */
    protected static final class RolesChecker
        implements ConsoleDialog.AnswerChecker {
        public String checkAnswer(String answer) 
	    throws IllegalArgumentException 
	{
            String[] roles = StringUtil.split(answer);
            if (roles.length == 0) {
                throw new IllegalArgumentException(
                    Msg.msg("specifyAtLeastOneRole"));
            }

            for (String role : roles) {
                // ',' not allowed here.
                if (role.indexOf(',') >= 0) {
                    throw new IllegalArgumentException(
                        Msg.msg("roleContainsIllegalChars", role));
                }
            }

            return StringUtil.join(' ', roles);
        }
    }

    /**
     * Console counterpart of nextStep: user i is offered user i from the configuration or file as
     * its default, and any null answer abandons the step with null and saves nothing.
     */
    public String promptUser() {
        // Pre-fill with existing users.
        User[] users0 = configuration.users;
        if (users0.length == 0) {
            try {
                users0 = User.loadAll(usersFile);
            } catch (Exception e) {
            }
        }

        HashMap<String,User> userMap = new HashMap<String,User>();

        ConsoleDialog.AnswerChecker passwordChecker = 
            new ConsoleDialog.RegexpChecker("[^,]+", 3);
        // ',' is not allowed in passwords.

        ConsoleDialog.AnswerChecker rolesChecker = new RolesChecker();

        // The loop runs i from 0 to MAX, so at most USER_MAX_COUNT users are asked for.
        final int MAX = USER_MAX_COUNT-1;

	for (int i = 0; i <= MAX; ++i) {
            ConsoleDialog.show(Msg.msg("addUser"));

            String username0 = "";
            String password0 = "";
            String roles0 = "";
            if (i < users0.length) {
                username0 = users0[i].username;
                password0 = users0[i].password;
                roles0 = StringUtil.join(' ', users0[i].roles);
            }

            String username = ConsoleDialog.ask(
                Msg.msg("username")+":", username0,
                ConsoleDialog.NOT_EMPTY_CHECKER);
            if (username == null) { return null; }

            String password = ConsoleDialog.ask(
                Msg.msg("password")+":", password0, passwordChecker);
            if (password == null) { return null; }

            String roles = ConsoleDialog.ask(
                Msg.msg("roleList")+":", roles0, rolesChecker);
            if (roles == null) { return null; }

            // As in nextStep, entering the same username twice keeps only the later answers.
            userMap.put(username, 
                        new User(username, password, StringUtil.split(roles)));

            // No "add another" question follows the last allowed user; the loop simply ends. The
            // question defaults to yes, and any answer other than Boolean.TRUE ends the loop.
            if (i < MAX) {
                boolean another = 
                    ConsoleDialog.yesNo(
                        Msg.msg("addAnotherUser"), // question 
                        Boolean.TRUE)
                    == Boolean.TRUE;
                if (!another) {
                    break;
                }
            }
        }

        //
        // Answers accepted. Save.
        //

        configuration.users = new User[userMap.size()];
        userMap.values().toArray(configuration.users);

        return followingStepId();
    }

    /**
     * In both modes the description is built first from the number of configured users; a dry run
     * returns it without touching the file, otherwise all users are saved to usersFile before
     * returning it.
     */
    public String doIt(boolean dryRun) throws Exception {
        final String action = Msg.msg("addingUsers", configuration.users.length);

        if (dryRun) {
            return action;
        }

        User.saveAll(configuration.users, usersFile);
        return action;
    }
}
