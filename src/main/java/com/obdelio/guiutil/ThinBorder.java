package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A one pixel wide, raised or lowered, border drawn in shades of a color,
 * followed by an empty margin.
 */
public class ThinBorder extends AbstractBorder
{
    private final Color color;
    private final boolean raised;
    private final int hMargin;
    private final int vMargin;

    /**
     * @param hMargin empty space left and right, inside the border
     * @param vMargin empty space above and below, inside the border
     */
    public ThinBorder(Color color, boolean raised, int hMargin, int vMargin)
    {
        this.color = color;
        this.raised = raised;
        this.hMargin = hMargin;
        this.vMargin = vMargin;
    }

    public void paintBorder(Component c, Graphics g,
                            int x, int y, int width, int height)
    {
        Color light = color.brighter();
        Color dark = color.darker();

        g.setColor(raised ? light : dark);
        g.drawLine(x, y, x+width-1, y);
        g.drawLine(x, y, x, y+height-1);

        g.setColor(raised ? dark : light);
        g.drawLine(x, y+height-1, x+width-1, y+height-1);
        g.drawLine(x+width-1, y, x+width-1, y+height-1);
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        insets.left = insets.right = 1 + hMargin;
        insets.top = insets.bottom = 1 + vMargin;
        return insets;
    }
}
