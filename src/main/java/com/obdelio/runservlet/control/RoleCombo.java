/*
 * A text field holding a space-separated list of role names, plus a button that pops up a menu of
 * possibleRoles; choosing a menu item adds that role to the field text. getRoles splits the field
 * text and setRoles joins an array with single spaces, so the field itself is the only store of
 * the current roles. The button and menu are built only when possibleRoles is non-empty; otherwise
 * menuButton and menu stay null.
 */
package com.obdelio.runservlet.control;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class RoleCombo extends JPanel
{
	public final String possibleRoles[];

	protected JTextField field;
	protected JButton menuButton;
	protected JPopupMenu menu;

	public RoleCombo(String possibleRoles[], int nCols)
	{
		super(new GridBagLayout());

		this.possibleRoles = possibleRoles;

		GridBagConstraints grid = new GridBagConstraints();
		grid.anchor = GridBagConstraints.WEST;

		field = new JTextField(nCols);
		grid.gridx = 0;
		grid.gridy = 0;
		add(field, grid);

		if (possibleRoles.length > 0) {
			menuButton = new JButton(new ImageIcon(
				RoleCombo.class.getResource("add_role.png")));
			DialogUtil.setIconic(menuButton);
			menuButton.setToolTipText(Msg.msg("addRoleTip"));

			++grid.gridx;
			// Vertical fill stretches the icon button to the height of the text field beside it.
			grid.fill = GridBagConstraints.VERTICAL;
			grid.insets.left = 1;
			add(menuButton, grid);

			menu = createMenu();
			menuButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					DialogUtil.showMenu(menu, menuButton);
				}
			});
		}
	}

	protected JPopupMenu createMenu()
	{
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				String item = event.getActionCommand();

				// The item is removed from the current roles before being appended, so picking a
				// role already listed moves it to the end rather than adding it again; for example
				// "admin user" plus "admin" gives "user admin".
				String roles[] = StringList.append(
					StringList.remove(getRoles(), item), item);

				field.setText(StringUtil.join(' ', roles));
			}
		};

		JPopupMenu menu = new JPopupMenu();

		int count = possibleRoles.length;
		for (int i = 0; i < count; ++i) {
			String role = possibleRoles[i];

			JMenuItem item = new JMenuItem(role);
			item.addActionListener(listener);
			// The action command carries the role name that the shared listener reads back.
			item.setActionCommand(role);

			menu.add(item);
		}

		return menu;
	}

	public void setRoles(String roles[])
	{
		// A null array is treated as an empty list, which clears the field.
		if (roles == null) {
			roles = StringUtil.EMPTY_LIST;
		}

		field.setText(StringUtil.join(' ', roles));
	}

	public String[] getRoles()
	{
		return StringUtil.split(field.getText());
	}
}
