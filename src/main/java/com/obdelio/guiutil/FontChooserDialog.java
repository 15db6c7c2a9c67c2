/*
 * Shows a FontChooserPane in a modal, resizable dialog with OK and Cancel buttons and returns the
 * font picked. The int style given to the constructors goes to the pane, while initialize passes a
 * fixed style of its own to DialogBase. chooseFont preselects a font, shows the dialog and returns
 * the font when OK is pressed, or null otherwise.
 */
package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;

public class FontChooserDialog extends DialogBase
{
    private FontChooserPane fontChooserPane;
    private Font result;

    public FontChooserDialog(Dialog frame)
    {
	// SHOW_ALL_FONTS is passed on as the FontChooserPane style, not used as a DialogBase style.
	this(frame, Msg.msg("FCD.title"), FontChooserPane.SHOW_ALL_FONTS);
    }

    public FontChooserDialog(Component owner)
    {
	this(owner, Msg.msg("FCD.title"), FontChooserPane.SHOW_ALL_FONTS);
    }

    public FontChooserDialog(Dialog frame, String title, int style)
    {
	// The boolean constructor is used so that the overriding initialize below runs only once, with
	// the pane style.
	super(frame, title, true);
	initialize(frame, style);
    }

    public FontChooserDialog(Component owner, String title, int style)
    {
	super(owner, title, true);
	initialize(owner, style);
    }

    protected void initialize(Component owner, int style)
    {
	// The style passed here is the style of the FontChooserPane.
	fontChooserPane = new FontChooserPane(style);

	// The pane is created before the base initialize runs, because that calls createForm, which
	// returns it.
	super.initialize(owner,
			 STYLE_OK_CANCEL_BUTTONS | STYLE_BUTTONS_VGAP |
			 STYLE_RESIZABLE);
    }

    protected Component createForm()
    {
	return fontChooserPane;
    }

    public void ok()
    {
	result = fontChooserPane.getSelectedFont();
	setVisible(false); dispose();
    }

    public void cancel()
    {
	result = null;
	setVisible(false); dispose();
    }

    /**
     * Returns null when the user cancels, presses Escape or closes the window, since without the
     * close-button style all three call cancel().
     */
    public Font chooseFont(Font selectedFont)
    {
	if( selectedFont == null ) {
	    // A logical font available on all Java runtimes.
	    selectedFont = new Font("SansSerif", Font.PLAIN, 12);
	}

	fontChooserPane.setSelectedFont(selectedFont);

	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();
	setLocationRelativeTo(dialogAnchor);

	fontChooserPane.focusForm();

	result = null;
	// Blocks here until ok() or cancel() hides the dialog and sets result.
	setVisible(true);

	return result;
    }
}
