/*
 * Modal dialog that shows a list of items beside an icon and returns the one the user accepts.
 * Construction builds the list, then runs the DialogBase initialization with OK and Cancel
 * buttons; createForm supplies the panel holding the icon and the scrolled list. chooseItem fills
 * the list, shows the dialog and returns the result field once setVisible returns. ok stores the
 * selected item there, and cancel clears it.
 */
package com.obdelio.guiutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * Class for choosing one of a list of items.
 */
public class ItemChooserDialog extends DialogBase implements MouseListener
{
    protected JList list;
    protected JScrollPane listScroller;
    /**
     * When true, a single click on the list accepts the item; otherwise a double click is needed.
     */
    protected boolean singleClick;
    /**
     * Set by ok and cleared by cancel and at the start of chooseItem; chooseItem returns this
     * value.
     */
    protected Object result;

    public ItemChooserDialog( Dialog owner, String title, int visibleRowCount,
                              int prototypeCellLength)
    {
        super(owner, title, true);

        initialize(owner, visibleRowCount, prototypeCellLength);
    }

    public ItemChooserDialog( Component context, String title,
                              int visibleRowCount, int prototypeCellLength)
    {
        super(context, title, true);

        initialize(context, visibleRowCount, prototypeCellLength);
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
     * Builds the list before the DialogBase initialization, so list is already non-null when
     * createForm wraps it in a scroll pane.
     */
    protected void initialize( Component context, int visibleRowCount, 
                               int prototypeCellLength)
    {
        list = new JList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A prototype string of prototypeCellLength x characters fixes the cell size. For example,
        // 20 gives twenty x's, and the list is sized as if every item were that string. A zero or
        // negative length leaves sizing to the items themselves.
        if (prototypeCellLength > 0) {
            StringBuilder buf = new StringBuilder();
            int len = prototypeCellLength;
            while (len > 0) {
                buf.append('x');
                -- len;
            }
            list.setPrototypeCellValue(buf.toString());
        }
        if (visibleRowCount > 0) {
            list.setVisibleRowCount(visibleRowCount);
        }
        list.addMouseListener(this);

        super.initialize(context, STYLE_OK_CANCEL_BUTTONS | STYLE_FORM_MARGINS |
                         STYLE_BUTTONS_VGAP | STYLE_RESIZABLE);
    }

    /* MouseListener (list). */

    public void mouseClicked(MouseEvent e)
    {
        // Reacts only to the click whose count is 1 or 2, depending on singleClick. ok itself does
        // nothing when no item is selected.
        if (e.getClickCount() == (singleClick ? 1 : 2)) {
            ok();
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

    /* DialogBase. */

    protected Component createForm()
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        JLabel iconLabel = new JLabel(getIcon());
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        panel.add(iconLabel, BorderLayout.WEST);

        listScroller = new JScrollPane(list);
        panel.add(listScroller, BorderLayout.CENTER);

        return panel;
    }

    protected Icon getIcon()
    {
        // Loaded once from item.png beside this class and shared by every dialog through the
        // static field.
        if (defaultIcon == null) {
            defaultIcon = new ImageIcon(
                ItemChooserDialog.class.getResource("item.png"));
        }
        return defaultIcon;
    }
    private static ImageIcon defaultIcon = null;

    public void ok()
    {
        // With an empty list or no selection, ok returns early and the dialog stays open.
        if (list.getModel().getSize() == 0) {
            return;
        }            

        Object object = list.getSelectedValue();
        if (object == null) {
            return;
        }

        result = object;

	// Hiding the dialog lets the setVisible(true) call in chooseItem return, after which
	// chooseItem hands back result.
	setVisible(false);
	dispose();
    }

    public void cancel()
    {
        result = null;

	setVisible(false);
	dispose();
    }

    public Object chooseItem(Object[] items)
    {
        // Preselects the first item.
        return chooseItem(items, 0);
    }

    public Object chooseItem(Object[] items, int selectedIndex)
    {
        list.setListData(items);
        list.setSelectedIndex(selectedIndex);
        // Scrolls so the preselected item is visible when the dialog opens.
        list.ensureIndexIsVisible(selectedIndex);

	// dialogButtons and dialogAnchor come from DialogBase. Entry 0 is the OK button, so Enter
	// accepts the selection.
	getRootPane().setDefaultButton(dialogButtons[0/*ok*/]);

        pack();

        setLocationRelativeTo(dialogAnchor);

	list.requestFocus();

	// Cleared before showing, so a value from an earlier call cannot be returned by this one.
	result = null;
	setVisible(true);

	return result;
    }
}
