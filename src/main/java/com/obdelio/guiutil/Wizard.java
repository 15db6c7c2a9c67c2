package com.obdelio.guiutil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * A modal dialog showing one Screen at a time under a header, with Help, Back,
 * Next and Cancel buttons. One screen, the perform screen, is followed by
 * the screens shown while and after its task runs: pressing Next there runs
 * performTask off the event thread, then the last screen is shown with a
 * Close button.
 */
public abstract class Wizard extends JDialog implements ActionListener
{
    /**
     * How the wizard ended.
     */
    public enum Status
    {
        DONE, ABORTED, FAILED
    }

    /**
     * A form with its header title, header icon and help ID. A null title
     * or icon gives the wizard's default.
     */
    public static class Screen
    {
        protected final Component form;
        protected final String title;
        protected final Icon icon;
        protected String helpId;

        public Screen(Component form, String title, Icon icon)
        {
            this.form = form;
            this.title = title;
            this.icon = icon;
        }

        public void setHelpId(String helpId)
        {
            this.helpId = helpId;
        }
    }

    private final ArrayList<Screen> screens = new ArrayList<Screen>();
    /**
     * Indices of the screens left by Next, the last one on top.
     */
    private final ArrayList<Integer> visited = new ArrayList<Integer>();
    private int performScreen;
    private int current = -1;
    private boolean performing;
    private Status status = Status.ABORTED;

    private String defaultTitle = "";
    private Icon defaultIcon;

    protected JLabel headerLabel;
    protected JPanel cards;
    protected JButton helpButton;
    protected JButton backButton;
    protected JButton nextButton;
    protected JButton cancelButton;

    public Wizard(JFrame owner)
    {
        super(owner, true);
    }

    /**
     * Adds the screens, then lays out the dialog.
     *
     * @param screensAfterPerform the number of screens which follow the
     * perform screen, the last one included
     */
    protected void initialize(int screensAfterPerform)
    {
        addAllScreens();
        performScreen = screens.size() - 1 - screensAfterPerform;

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancel();
                }
            });

        JPanel content = (JPanel) getContentPane();
        content.setLayout(new BorderLayout());

        headerLabel = new JLabel();
        Font font = headerLabel.getFont();
        headerLabel.setFont(font.deriveFont(Font.BOLD, font.getSize() + 2f));
        headerLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        JPanel header = new JPanel(new BorderLayout());
        header.add(headerLabel, BorderLayout.CENTER);
        header.add(new JSeparator(), BorderLayout.SOUTH);
        content.add(header, BorderLayout.NORTH);

        cards = new JPanel(new CardLayout());
        cards.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for (int i = 0; i < screens.size(); ++i) {
            cards.add(screens.get(i).form, Integer.toString(i));
        }
        content.add(cards, BorderLayout.CENTER);

        helpButton = new JButton();
        DialogUtil.setHelpText(helpButton);
        backButton = createButton(Msg.msg("WIZ.back"), "back");
        nextButton = createButton(Msg.msg("WIZ.next"), "next");
        cancelButton = new JButton();
        DialogUtil.setCancelText(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        JPanel buttons = new JPanel(new GridLayout(1, 4, 5, 0));
        buttons.add(helpButton);
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(cancelButton);
        JPanel south = new JPanel(new BorderLayout());
        south.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        south.add(new JSeparator(), BorderLayout.NORTH);
        south.add(buttons, BorderLayout.EAST);
        content.add(south, BorderLayout.SOUTH);
    }

    private JButton createButton(String label, String command)
    {
        JButton button = new JButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(button, label);
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }

    /**
     * Adds every screen with addScreen, in the order they are shown.
     */
    protected abstract void addAllScreens();

    protected void addScreen(Screen screen)
    {
        screens.add(screen);
    }

    protected void setHeaderDefaultTitle(String title)
    {
        defaultTitle = title;
    }

    protected void setHeaderDefaultIcon(Icon icon)
    {
        defaultIcon = icon;
    }

    /**
     * Returns the screen which follows the current one when Next is
     * pressed; the current one to stay there.
     */
    protected int whichNextScreen(int current)
    {
        return current + 1;
    }

    /**
     * Called before a screen is shown; oldScreen is -1 for the first one.
     */
    protected void showingScreen(int oldScreen, int newScreen)
    {
    }

    /**
     * The text of the Next button on the perform screen.
     */
    protected String performButtonText()
    {
        return Msg.msg("WIZ.perform");
    }

    /**
     * The task run when Next is pressed on the perform screen, off the
     * event thread.
     */
    protected abstract Status performTask();

    /**
     * Asks the running task to stop; called when Cancel is pressed.
     */
    protected void abortTask()
    {
    }

    protected void closingWizard(Status status)
    {
    }

    /**
     * Shows the wizard and returns once it is closed.
     */
    public Status start()
    {
        status = Status.ABORTED;
        visited.clear();
        showScreen(0);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return status;
    }

    private void showScreen(int screen)
    {
        showingScreen(current, screen);
        current = screen;

        Screen s = screens.get(screen);
        ((CardLayout) cards.getLayout()).show(cards, Integer.toString(screen));
        headerLabel.setText(s.title != null ? s.title : defaultTitle);
        headerLabel.setIcon(s.icon != null ? s.icon : defaultIcon);
        DialogUtil.setHelpButton(helpButton, s.helpId);

        backButton.setEnabled(!visited.isEmpty() && screen <= performScreen);
        nextButton.setEnabled(screen <= performScreen);
        String next = (screen == performScreen) ? performButtonText() :
            Msg.msg("WIZ.next");
        nextButton.setText(DialogUtil.buttonLabel(next));
        DialogUtil.setMnemonic(nextButton, next);
        getRootPane().setDefaultButton(
            screen <= performScreen ? nextButton : cancelButton);
    }

    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        if ("next".equals(command)) {
            next();
        } else if ("back".equals(command)) {
            back();
        } else if ("cancel".equals(command)) {
            cancel();
        }
    }

    private void next()
    {
        if (current == performScreen) {
            perform();
            return;
        }

        int screen = whichNextScreen(current);
        if (screen != current) {
            visited.add(current);
            showScreen(screen);
        }
    }

    private void back()
    {
        if (!visited.isEmpty()) {
            showScreen(visited.remove(visited.size() - 1));
        }
    }

    private void perform()
    {
        performing = true;
        showScreen(current + 1);

        new Thread("Wizard task") {
            public void run() {
                final Status result = performTask();
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            performed(result);
                        }
                    });
            }
        }.start();
    }

    private void performed(Status result)
    {
        performing = false;
        status = result;
        showScreen(screens.size() - 1);
        headerLabel.setText(Msg.msg("WIZ." + result.name()));
        DialogUtil.setCloseText(cancelButton);
        cancelButton.setEnabled(true);
    }

    private void cancel()
    {
        if (performing) {
            cancelButton.setEnabled(false);
            abortTask();
            return;
        }

        closingWizard(status);
        setVisible(false);
        dispose();
    }
}
