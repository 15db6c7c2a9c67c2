/*
 * Builds a dialog whose content pane stacks a subclass-supplied form above a row of buttons, with
 * the layout chosen by a bit-mask of style flags. The int-style constructors and subclasses call
 * initialize, which fetches the form through createForm, adds the buttons and packs the window.
 * Buttons, the Escape key and the window's close box all send a command string that
 * actionPerformed turns, by reflection, into a call to the public no-argument method of that name:
 * ok, cancel or close. The nested DialogImpl shows an arbitrary form modally and reports whether
 * OK was pressed.
 */
package com.obdelio.guiutil;

import com.obdelio.util.ThrowableUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public abstract class DialogBase extends JDialog
				 implements ActionListener {

    /**
     * Bit flags that are combined with '|' into the style argument and tested one by one in
     * initialize.
     */
    protected static final int STYLE_MODAL = 0x0001;
    protected static final int STYLE_RESIZABLE = 0x0002;
    protected static final int STYLE_FORM_MARGINS = 0x0004;
    protected static final int STYLE_BUTTONS_VGAP = 0x0008;
    protected static final int STYLE_OK_CANCEL_BUTTONS = 0x0010;
    protected static final int STYLE_CLOSE_BUTTON = 0x0020;
    protected static final int STYLE_HELP_BUTTON = 0x0040;
    protected static final int STYLE_BUTTONS_AT_RIGHT = 0x0080;

    protected Component dialogAnchor;
    protected JButton[] dialogButtons;
    protected JButton helpButton;

    protected DialogBase(Dialog dialog, String title, int style)
    {
	// Only the modal bit is used before the JDialog exists; the other bits are read afterwards by
	// initialize.
	this(dialog, title, (style & STYLE_MODAL) != 0);
	initialize(dialog, style);
    }

    protected DialogBase(Component owner, String title, int style)
    {
	this(owner, title, (style & STYLE_MODAL) != 0);
	initialize(owner, style);
    }

    protected DialogBase(Dialog dialog, String title, boolean modal)
    {
	super(dialog, title, modal);
    }

    protected DialogBase(Component owner, String title, boolean modal)
    {
	super(AWTUtil.getFrame(owner), title, modal);
    }

    protected void initialize(Component owner, final int style)
    {
	// Kept so that callers can centre the dialog on this component with setLocationRelativeTo.
	dialogAnchor = AWTUtil.getDialogAnchor(owner);

	// Closing the window is left to the listener below, so the close box runs the same close() or
	// cancel() method as the buttons.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent ev) {
		    if( (style & STYLE_CLOSE_BUTTON) != 0 ) {
			close();
		    } else {
			cancel();
		    }
		}
	    });

	JPanel content = (JPanel) getContentPane();
	content.setLayout(new GridBagLayout());

	// Escape goes through actionPerformed like a button, so it calls close() or cancel() on the
	// subclass.
	content.registerKeyboardAction(this,
		(style & STYLE_CLOSE_BUTTON) != 0 ? "close" : "cancel",
		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	GridBagConstraints gbc = new GridBagConstraints();

	if( (style & STYLE_FORM_MARGINS) != 0 ) {
	    gbc.insets.top = 5;
	    gbc.insets.bottom = 5;
	    gbc.insets.left = 5;
	    gbc.insets.right = 5;
	}

	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.anchor = GridBagConstraints.CENTER;

	gbc.gridx = 0;
	gbc.gridy = 0;
	// The form sits in row 0 and takes all extra space when the dialog is resized.
	content.add(createForm(), gbc);

	// A close-style dialog needs only the Close button; otherwise the array holds OK and Cancel,
	// for example STYLE_OK_CANCEL_BUTTONS with STYLE_HELP_BUTTON gives 2 buttons in 3 grid cells.
	int nButtons = (style & STYLE_CLOSE_BUTTON) != 0 ? 1 : 2;
	dialogButtons = new JButton[nButtons];

	int nCells = nButtons;
	if( (style & STYLE_HELP_BUTTON) != 0 ) {
	    ++nCells;
	}

	// Buttons packed against the right edge get a tighter 5-pixel gap instead of 10.
	int hgap = (style & STYLE_BUTTONS_AT_RIGHT) != 0 ? 5 : 10;

	JPanel buttons = new JPanel(new GridLayout(1, nCells, hgap, 0));

	if( (style & STYLE_BUTTONS_VGAP) != 0 ) {
	    gbc.insets.top = 15;
	} else {
	    gbc.insets.top = 0;
	}
	gbc.insets.bottom = 5;
	gbc.insets.left = 5;
	gbc.insets.right = 5;
	if( (style & STYLE_BUTTONS_AT_RIGHT) != 0 ) {
	    gbc.anchor = GridBagConstraints.EAST;
	}
	// Unlike the form, the button row keeps its preferred size and never stretches.
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0.0;
	gbc.weighty = 0.0;

	// Row 1, directly below the form.
	gbc.gridy += 1;
	content.add(buttons, gbc);

	int i = 0;

	if( (style & STYLE_OK_CANCEL_BUTTONS) != 0 ) {
	    dialogButtons[i] = new JButton();
	    DialogUtil.setOKText(dialogButtons[i]);
	    dialogButtons[i].setActionCommand("ok");
	    dialogButtons[i].addActionListener(this);
	    buttons.add(dialogButtons[i]);

	    ++i;
	}

	if( (style & STYLE_HELP_BUTTON) != 0 ) {
	    helpButton = new JButton();
	    DialogUtil.setHelpText(helpButton);
	    buttons.add(helpButton);

	    // Passing null makes setHelpId derive the default ID from the runtime class.
	    setHelpId(null); // Sets button's help ID.
	}

	// The last slot is always filled: Cancel after OK, or Close when there are no OK/Cancel
	// buttons.
	dialogButtons[i] = new JButton();
	if( (style & STYLE_OK_CANCEL_BUTTONS) != 0 ) {
	    DialogUtil.setCancelText(dialogButtons[i]);
	    dialogButtons[i].setActionCommand("cancel");
	} else {
	    DialogUtil.setCloseText(dialogButtons[i]);
	    dialogButtons[i].setActionCommand("close");
	}
	dialogButtons[i].addActionListener(this);
	buttons.add(dialogButtons[i]);

	pack();
	// Set after pack so the packed size becomes the starting size whether or not the user may
	// resize.
	setResizable((style & STYLE_RESIZABLE) != 0);
    }

    public void setHelpId(String helpId)
    {
	if( helpButton != null ) {
	    if( helpId == null ) {
		// Default help ID is the class name, nested classes
		// separated by '.' rather than '$'.
		helpId = getClass().getName();
		if( helpId.indexOf('$') >= 0 ) {
		    // For example, the nested dialog class here would give
		    // com.obdelio.guiutil.DialogBase.DialogImpl.
		    helpId = helpId.replace('$', '.');
		}
	    }

	    DialogUtil.setHelpButton(helpButton, helpId);
	}
    }

    protected abstract Component createForm();

    public void actionPerformed(ActionEvent ev)
    {
	String cmd = ev.getActionCommand();
	if( cmd != null && cmd.length() > 0 ) {
	    try {
		// Only public methods with no parameters are found, so a command such as "ok" maps to
		// ok(); a command with no such method ends up in the catch below.
		getClass().getMethod(cmd, NO_PARAMETER_TYPES).
		    invoke(this, NO_ARGUMENTS);
	    } catch(Exception e) {
		Throwable cause = e;
		if( e instanceof InvocationTargetException ) {
		    // Unwraps the exception thrown inside the invoked method so the message shows the real
		    // cause.
		    cause = ((InvocationTargetException) e).getCause();
		}

		System.err.println("Dialog box " + getClass().getName() +
				   ": cannot invoke command '" +
				   cmd + "':");
		System.err.println("Caught " +
				   ThrowableUtil.detailedReason(cause));
	    }
	}
    }

    private static final Class[] NO_PARAMETER_TYPES = new Class[0];
    private static final Object[] NO_ARGUMENTS = new Object[0];

    /**
     * Called when the OK button fires; subclasses that use OK/Cancel buttons override this, as
     * well as cancel().
     */
    public void ok()
    {
	throw new RuntimeException("ok() must be implemented by subclass");
    }

    public void cancel()
    {
	throw new RuntimeException("cancel() must be implemented by subclass");
    }

    public void close()
    {
	throw new RuntimeException("close() must be implemented by subclass");
    }

// ----------------------------------------------------------------------
// Wait Cursor
// ----------------------------------------------------------------------

    protected void initGlassPane()
    {
	// The glass pane covers the whole dialog; the empty listeners make it receive mouse and key
	// events instead of the components underneath while it is visible.
	Component glassPane = getGlassPane();
	glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	glassPane.addMouseListener(new MouseAdapter() {});
	glassPane.addMouseMotionListener(new MouseMotionAdapter() {});
	glassPane.addKeyListener(new KeyAdapter() {});
    }

    /**
     * Only has visible effect after initGlassPane has set the wait cursor and listeners.
     */
    public void waitCursor(boolean on)
    {
	Component glassPane = getGlassPane();
	if( on && !glassPane.isVisible() ) {
	    glassPane.setVisible(true);
	} else if( !on && glassPane.isVisible() ) {
	    glassPane.setVisible(false);
	}
    }

// ----------------------------------------------------------------------
// DialogImpl
// ----------------------------------------------------------------------

    public static boolean showDialog(Component owner, String title, int style,
				     Component form, Icon icon)
    {
	return new DialogImpl(owner, title, style, form, icon).showIt();
    }

    private static final class DialogImpl extends DialogBase
    {
	public DialogImpl(Component owner, String title, int style,
			  Component form, Icon icon)
	{
	    // The boolean constructor skips initialize, so form and icon can be stored first;
	    // initialize calls createForm, which reads them.
	    super(owner, title, true);

	    this.form = form;
	    this.icon = icon;

	    initialize(owner, style);
	}

	protected Component createForm()
	{
	    // With an icon, the form is wrapped in a two-column panel: the icon at top left and the
	    // form filling the rest.
	    if( icon == null ) {
		return form;
	    } else {
		JPanel f = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		JLabel w = new JLabel(icon);
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets.right = 5;
		f.add(w, gbc);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx++;
		gbc.insets.right = 0;
		f.add(form, gbc);

		return f;
	    }
	}

	public void ok()
	{
	    ok = true;
	    setVisible(false); dispose();
	}

	public void cancel()
	{
	    setVisible(false); dispose();
	}

	public void close()
	{
	    setVisible(false); dispose();
	}

	public boolean showIt()
	{
	    // The first button is OK when the style has OK/Cancel buttons, otherwise Close, so Enter
	    // triggers it.
	    getRootPane().setDefaultButton(dialogButtons[0]);
	    pack();
	    setLocationRelativeTo(dialogAnchor);
	    ok = false;
	    // The dialog is modal, so this blocks until ok(), cancel() or close() hides it; only ok()
	    // sets the flag to true.
	    setVisible(true);
	    return ok;
	}

	private Component form;
	private Icon icon;
	private boolean ok;
    }
}
