package com.obdelio.guiutil;

import javax.swing.JLabel;

/**
 * A JLabel which shows each line of its text ('\n' separated) on a line of
 * its own.
 */
public class MultiLineJLabel extends JLabel
{
    public MultiLineJLabel(String text)
    {
        super();
        setText(text);
    }

    public void setText(String text)
    {
        super.setText(text == null ? null : DialogUtil.multiLineToHTML(text));
    }
}
