/*
 * Modal dialog that lets the user pick an item by typing into an auto-completing text field or by
 * clicking in a list below it. initialize builds Cancel and OK icon buttons, the field and the
 * list, and links field and list through an AutoCompletion object. selectItem sorts the items by
 * their string form, installs them as completion choices and shows the dialog. ok, Enter in the
 * field, or an accepting list click all end in done, which stores the chosen object in result and
 * closes the dialog. cancel, Escape or closing the window leave result null. Unless allowAny is
 * set, typed text must equal one item's string.
 */
package com.obdelio.guiutil;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class ItemSelectorDialog extends JDialog implements ActionListener, MouseListener
{
    /**
     * The dialog is centred on this component when shown; it is derived from the context passed at
     * construction.
     */
    protected Component dialogAnchor;

    protected JButton okButton;
    protected JTextField field;
    protected JList list;
    protected JScrollPane listScroller;
    protected AutoCompletion autoCompletion;

    /**
     * When true, one click on a list item accepts it. Otherwise one click only copies the item
     * into the field, and a double click accepts.
     */
    protected boolean singleClick;
    protected boolean pressSpaceToAppend;
    /**
     * Set by each selectItem call. When false, ok accepts only text that exactly matches an item's
     * string.
     */
    protected boolean allowAny;

    /**
     * Holds the accepted object, or null after cancel; selectItem returns it.
     */
    protected Object result;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    public ItemSelectorDialog( Dialog owner, String title, 
                               int listVisibleRows, int fieldCols)
    {
	super(owner, title, true);

        initialize(owner, listVisibleRows, fieldCols);
    }

    public ItemSelectorDialog( Component context, String title, 
                               int listVisibleRows, int fieldCols)
    {
	// This constructor uses the frame found from context as owner, while the anchor used for
	// positioning is worked out separately in initialize.
	super(AWTUtil.getFrame(context), title, true);

        initialize(context, listVisibleRows, fieldCols);
    }
    
    public void setSingleClick(boolean b)
    {
        singleClick = b;
    }

    public boolean isSingleClick()
    {
        return singleClick;
    }

    /**
     * Ctrl+Space is kept as an append key in both cases, and the plain space character is added
     * only when b is true. initialize calls this after creating autoCompletion, which it needs.
     */
    public void setPressSpaceToAppend(boolean b)
    {
	pressSpaceToAppend = b;

	AWTKeyStroke[] keys;
	if (b) {
	    keys = new AWTKeyStroke[] { 
		AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK),
		AWTKeyStroke.getAWTKeyStroke(' ')
	    };
	} else {
	    keys = new AWTKeyStroke[] { 
		AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK)
	    };
	}
	autoCompletion.setAppendKeyStrokes(keys);
    }

    public boolean getPressSpaceToAppend()
    {
	return pressSpaceToAppend;
    }

    protected void initialize( Component context, 
                               int listVisibleRows, int fieldCols)
    {
	dialogAnchor = AWTUtil.getDialogAnchor(context);

	// Actions ---------------------------------------------------------

	addWindowListener(new WindowAdapter() {
		// Closing the window goes through cancel, so result is cleared.
		public void windowClosing(WindowEvent e) {
		    cancel();
		}
	    });

	JPanel pane = (JPanel) getContentPane();

	pane.setLayout(new GridBagLayout());

	// Escape anywhere inside the dialog sends the cancel command to actionPerformed.
	pane.registerKeyboardAction
	    (this, "cancel",
	     KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	     JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	GridBagConstraints gbc = new GridBagConstraints();

	// Cancel
	JButton cancelButton = new JButton(
	    new ImageIcon( ItemSelectorDialog.class.getResource("cancel.png")));

        // The tooltip is the localized label followed by the shortcut key's text in brackets.
        StringBuilder buf = new StringBuilder(
            DialogUtil.buttonLabel(Msg.msg("cancel")));
        buf.append(" [");
        buf.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
        buf.append(']');
	cancelButton.setToolTipText(buf.toString());

	DialogUtil.setIconic(cancelButton);
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);
	
	gbc.gridx = 0; gbc.gridy = 0; gbc.insets.top = 5; gbc.insets.left = 5;
	pane.add(cancelButton, gbc);
	
	// OK
	okButton = new JButton(
            new ImageIcon( ItemSelectorDialog.class.getResource("ok.png")));

        buf = new StringBuilder(DialogUtil.buttonLabel(Msg.msg("ok")));
        buf.append(" [");
        buf.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
        buf.append(']');
	okButton.setToolTipText(buf.toString());

	DialogUtil.setIconic(okButton);
	okButton.setActionCommand("ok");
	okButton.addActionListener(this);

	gbc.gridx++; gbc.insets.left = 2;
	pane.add(okButton, gbc);

	// Text field
	if (fieldCols > 0) {
	    field = new JTextField(fieldCols);
	} else {
	    field = new JTextField();
	}
	// Enter in the field runs the same ok path as the OK button.
	field.setActionCommand("ok");
	field.addActionListener(this);

	gbc.gridx++; gbc.fill = GridBagConstraints.HORIZONTAL; 
	gbc.weightx = 1.0;
	gbc.insets.right = 5;

	pane.add(field, gbc);

	// List
	list = new JList<>();
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	if (listVisibleRows > 0) {
	    list.setVisibleRowCount(listVisibleRows);
	}
	list.addMouseListener(this);

	listScroller = new JScrollPane(list);
	
	gbc.gridx = 0; gbc.gridy++;
	gbc.gridwidth = 3; 
	gbc.fill = GridBagConstraints.BOTH; 
	gbc.weighty = 1.0;
	gbc.insets.top = 2; gbc.insets.left = 5; gbc.insets.bottom = 5;
	pane.add(listScroller, gbc);
	AWTUtil.setFocusable(listScroller, false);

        // Finishing
        
        autoCompletion = new AutoCompletion(field);
        autoCompletion.setList(list);
        // Installs the default append keys, Ctrl+Space only.
        setPressSpaceToAppend(false);

        pack();
	setResizable(true);
    }

    /* ActionListener. */

    public void actionPerformed(ActionEvent e)
    {
	String cmd = e.getActionCommand();

	if ("ok".equals(cmd)) {
	    ok();
	} else if ("cancel".equals(cmd)) {
	    cancel();
	}
    }

    /* MouseListener (list). */

    public void mouseClicked(MouseEvent e)
    {
	Object object = null;

	// locationToIndex gives -1 for an empty list; otherwise it gives the nearest row, so a click
	// below the last item can still pick that item.
	int index = list.locationToIndex(e.getPoint());
	if (index >= 0) {
	    ListModel model = list.getModel();
	    object = model.getElementAt(index);
	}

	if (object != null) {
	    // A single click either accepts or just copies the item's text into the field. The second
	    // click of a double click always accepts, and higher click counts are ignored.
	    switch (e.getClickCount()) {
	    case 1:
		if (singleClick) {
		    done(object);
		} else {
		    autoCompletion.setEntry(object.toString());
		}
		break;
	    case 2:
		done(object);
		break;
	    }
	}
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    /* Button(s). */

    public void ok()
    {
	// The cast holds because setItems always installs a ChoicesBase subclass.
	AutoCompletion.ChoicesBase choices = 
            (AutoCompletion.ChoicesBase) autoCompletion.getChoices();
	Object[] all = choices.getAll();
        String text = field.getText().trim();

	// Blank or whitespace-only input keeps the dialog open and reselects the field.
	if (text.length() == 0) {
	    field.selectAll();
	    field.requestFocus();
	    return;
	}

	Object object = null;

	/* Make sure that text is one of the choices. */
	if (!allowAny) {
	    // Makes an exact, case-sensitive comparison of the trimmed text against each choice's
	    // string. The first equal item is passed on as the object itself, not the text. No match
	    // leaves object null, which done treats as a rejection.
	    for (int i = 0; i < all.length; ++i) {
		if (all[i].toString().equals(text)) {
		    object = all[i];
		    break;
		}
	    }
	} else {
	    // With allowAny, checkedValue decides the result; by default it returns the trimmed text
	    // as a String.
	    object = checkedValue(all, text);
	}

	done(object);
    }

    /**
     * A null object keeps the dialog open with the field selected for correction; any other object
     * becomes result and closes the dialog.
     */
    protected void done(Object object)
    {
	if (object == null) {
	    field.selectAll();
	    field.requestFocus();
	    return;
	}

	result = object;

	setVisible(false);
	dispose();
    }
	
    /**
     * Subclasses can override this to convert or reject typed text. Returning null makes done keep
     * the dialog open.
     */
    protected Object checkedValue(Object[] all, String text)
    {
        /* By default, any typed text is accepted as is. */
        return text;
    }

    public void cancel()
    {
	result = null;

	setVisible(false);
	dispose();
    }

    // ---------------------------------------------------------------------
    // Selecting
    // ---------------------------------------------------------------------

    protected static final class CompareItemsByString implements Comparator<Object>
    {
        /**
         * Orders by toString using String.compareTo, so ordering is case-sensitive, with uppercase
         * letters before lowercase at the same position.
         */
        public int compare(Object o1, Object o2)
        {
            String s1 = o1.toString();
            String s2 = o2.toString();
            return s1.compareTo(s2);
	}
    }
    protected static final CompareItemsByString compareItemsByString =
        new CompareItemsByString();

    public Object selectItem( Object[] items, boolean allowAny, 
                              Object initialSelection)
    {
	this.allowAny = allowAny;

        // Sorting works on a clone, so the caller's array keeps its order. Arrays of zero or one
        // element are used as given.
        if (items.length > 1) {
            items = items.clone();
            Arrays.sort(items, compareItemsByString);
        }

	setItems(items, allowAny, initialSelection);

	return selectItem();
    }

    protected void setItems( Object[] items, boolean allowAny, 
                             Object initialSelection)
    {
        AutoCompletion.ChoicesBase choices;
        // The choice implementation follows a global AutoCompletion preference.
        if (AutoCompletion.getPreferMinimalChoices()) {
            choices = new AutoCompletion.MinimalChoices(items);
        } else {
            choices = new AutoCompletion.SimpleChoices(items);
        }
	autoCompletion.setChoices(choices);
        // Append-on-accept is turned on only when allowAny is false.
        autoCompletion.setAppendOnAccept(!allowAny);

        // A null initial selection starts with an empty field. Otherwise its toString is entered
        // and selected, so typing replaces it.
        if (initialSelection == null) {
            initialSelection = "";
        }
	autoCompletion.setEntry(initialSelection.toString());
	field.selectAll();
        autoCompletion.suggest();
    }

    protected Object selectItem()
    {
	// Enter anywhere in the dialog presses OK.
	getRootPane().setDefaultButton(okButton);

        pack();

        setLocationRelativeTo(dialogAnchor);

	field.requestFocus();

	// Cleared before showing, so an earlier call's value is never returned.
	result = null;
	setVisible(true);

	return result;
    }
}
