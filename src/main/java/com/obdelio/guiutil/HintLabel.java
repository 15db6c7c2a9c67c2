package com.obdelio.guiutil;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * A multi-line label giving a hint about the field above it: a smaller font
 * and a softer color.
 */
public class HintLabel extends MultiLineJLabel
{
    public HintLabel(String text)
    {
        super(text);

        Font font = getFont();
        setFont(new Font(font.getFamily(), Font.PLAIN,
                         Math.max(10, font.getSize()-1)));
        setForeground(UIManager.getColor("Label.disabledForeground"));
    }
}
