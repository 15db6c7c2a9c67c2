/*
 * Holds the header state of one tab in a TabbedSplitPane and supplies shared painting and mouse
 * behavior for subclasses. That state is the wrapped component, whether the tab sits at the start,
 * whether it is selected, its side and its pixel bounds. Subclasses report their label, icon,
 * tooltip and intrinsic size and implement paint, which can call paintSimpleTab to draw the
 * filled, beveled header. Nothing in this class assigns pane, side or the bounds, yet painting and
 * mousePressed depend on them, so they must be filled in before the tab is painted or clicked. By
 * default a tab has no buttons, and a press selects it through its pane.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A Tab represents the state (header) of a tab contained into a
 * TabbedSplitPane. Please note that a tab is not a Swing component itself
 * but the <emphasis>state</emphasis> of the component contained into the
 * tab.
 *
 */
public abstract class Tab {
    protected Component component;
    protected boolean atStart;
    protected boolean selected;

    /**
     * Owning pane; mousePressed calls its selectTab, so a press while this is null throws
     * NullPointerException.
     */
    protected TabbedSplitPane pane;
    /**
     * Every painting switch reads this, and switching on a null enum throws NullPointerException,
     * so it must be set before painting.
     */
    protected Side side;
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    /**
     * Side of a TabbedSplitPane where the Tab may be displayed.
     */
    public enum Side {
        TOP, RIGHT, BOTTOM, LEFT;
    }

    protected Tab(Component component, boolean atStart) {
        this.component = component;
        this.atStart = atStart;
        this.selected = false;
    }

    public Component getComponent() {
        return component;
    }

    public boolean isAtStart() {
        return atStart;
    }

    public boolean isSelected() {
        return selected;
    }

    public TabbedSplitPane getPane() {
        return pane;
    }

    public Color getBackground() {
        return null;
    }

    public abstract String getLabel();

    public abstract Icon getIcon();

    // Return null if no tooltip.
    public abstract String getToolTip();

    public abstract Dimension getIntrinsicSize();

    public abstract void paint(Graphics g,
                               Color selectedTabColor,
                               Color highlightColor,
                               Color shadowColor,
                               Color darkShadowColor,
                               Color tabTextColor);

    /**
     * Draws the background and then a bevel on the three sides away from the pane. The background
     * is solid for the selected tab and a gradient otherwise, and it is drawn first so the outline
     * stays on top of the 2-pixel extension.
     */
    protected void paintSimpleTab(Graphics g,
                                  Color selectedTabColor,
                                  Color highlightColor,
                                  Color shadowColor,
                                  Color darkShadowColor,
                                  Color tabTextColor) {
        if (this.selected) {
            g.setColor(selectedTabColor);

            // Tab is painted a little bit bigger (by 2px) on the side
            // facing the TabbedSplitPane.

            switch (this.side) {
            // Example for RIGHT at x=100, y=0, width=20, height=60: the fill covers columns
            // 98..119 and rows 2..59, reaching 2 pixels past the left edge toward the pane and
            // stopping 2 pixels short of the top.
            case RIGHT:
                g.fillRect(this.x - 2, this.y + 2,
                           this.width + 2, this.height - 2);
                break;
            case LEFT:
                g.fillRect(this.x, this.y + 2,
                           this.width + 2, this.height - 2);
                break;
            case BOTTOM:
                g.fillRect(this.x + 2, this.y - 2,
                           this.width - 2, this.height + 2);
                break;
            default: // TOP
                g.fillRect(this.x + 2, this.y,
                           this.width - 2, this.height + 2);
                break;
            }
        } else {
            // The gradient runs across the tab's thickness, perpendicular to the pane edge. For
            // TOP with y=0 and height=20 it goes from selectedTabColor at row 5 to darkShadowColor
            // at row 15; being acyclic, rows outside that band keep the end colors.
            float x0, y0, x1, y1;
            switch (this.side) {
            case RIGHT:
            case LEFT:
                x0 = this.x + this.width/4;
                y0 = this.y;
                x1 = this.x + 3*this.width/4;
                y1 = this.y;
                break;
            default:
                x0 = this.x;
                y0 = this.y + this.height/4;
                x1 = this.x;
                y1 = this.y + 3*this.height/4;
                break;
            }

            Graphics2D g2 = (Graphics2D) g;
            // The previous Paint is restored afterwards so the gradient does not leak into later
            // drawing on the same Graphics.
            Paint oldPaint = g2.getPaint();
            g2.setPaint(new GradientPaint(x0, y0, selectedTabColor,
                                          x1, y1, darkShadowColor, false));

            // Tab is painted a little bit bigger (by 2px) on the side
            // facing the TabbedSplitPane.

            switch (this.side) {
            case RIGHT:
                g2.fillRect(this.x - 2, this.y + 2,
                            this.width + 2, this.height - 2);
                break;
            case LEFT:
                g2.fillRect(this.x, this.y + 2,
                            this.width + 2, this.height - 2);
                break;
            case BOTTOM:
                g2.fillRect(this.x + 2, this.y - 2,
                            this.width - 2, this.height + 2);
                break;
            default: // TOP
                g2.fillRect(this.x + 2, this.y,
                            this.width - 2, this.height + 2);
                break;
            }

            g2.setPaint(oldPaint);
        }

        int x = this.x;
        int y = this.y;
        int right = this.x + this.width - 1;
        int bottom = this.y + this.height - 1;

        // Outline.

        g.setColor(highlightColor);
        // The highlight outline runs one pixel past the tab on the open side so it joins the pane
        // border. For TOP with x=10, y=0, width=50, height=20 it goes from (10,20) up to (10,0),
        // across to (59,0) and down to (59,20).
        switch (this.side) {
        case RIGHT:
            g.drawLine(x - 1, y, right, y);
            g.drawLine(right, y, right, bottom);
            g.drawLine(right, bottom, x - 1, bottom);
            break;
        case LEFT:
            g.drawLine(right + 1, y, x, y);
            g.drawLine(x, y, x, bottom);
            g.drawLine(x, bottom, right + 1, bottom);
            break;
        case BOTTOM:
            g.drawLine(x, y - 1, x, bottom);
            g.drawLine(x, bottom, right, bottom);
            g.drawLine(right, bottom, right, y - 1);
            break;
        default: // TOP
            g.drawLine(x, bottom + 1, x, y);
            g.drawLine(x, y, right, y);
            g.drawLine(right, y, right, bottom + 1);
            break;
        }

        // Inner outline.

        x++;
        // Moving all four edges one pixel inward puts the second bevel line just inside the
        // highlight.
        y++;
        right--;
        bottom--;

        // Dark shadow goes on the bottom and right edges that are not open (right for TOP, bottom
        // for LEFT, both for RIGHT and BOTTOM), plain shadow on the top and left ones. The ±2 end
        // points carry these lines into the fill extension.
        g.setColor(darkShadowColor);
        switch (this.side) {
        case RIGHT:
            g.drawLine(right, y, right, bottom);
            g.drawLine(right, bottom, x - 2, bottom);
            break;
        case LEFT:
            g.drawLine(x, bottom, right + 2, bottom);
            break;
        case BOTTOM:
            g.drawLine(x, bottom, right, bottom);
            g.drawLine(right, bottom, right, y - 2);
            break;
        default: // TOP
            g.drawLine(right, y, right, bottom + 2);
            break;
        }

        g.setColor(shadowColor);
        switch (this.side) {
        case RIGHT:
            g.drawLine(x - 2, y, right, y);
            break;
        case LEFT:
            g.drawLine(right + 2, y, x, y);
            g.drawLine(x, y, x, bottom);
            break;
        case BOTTOM:
            g.drawLine(x, y - 2, x, bottom);
            break;
        default: // TOP
            g.drawLine(x, bottom + 2, x, y);
            g.drawLine(x, y, right, y);
            break;
        }
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(getClass().getName());

        buf.append("[atStart=");
        buf.append(this.atStart);
        buf.append(",selected=");
        buf.append(this.selected);
        buf.append(",side=");
        buf.append(this.side);
        buf.append(",x=");
        buf.append(this.x);
        buf.append(",y=");
        buf.append(this.y);
        buf.append(",width=");
        buf.append(this.width);
        buf.append(",height=");
        buf.append(this.height);
        buf.append(",component=");
        buf.append(this.component);
        buf.append(']');

        return buf.toString();
    }

    // Button support

    public Rectangle[] getButtons() {
        // No clickable button areas by default; callers get null, not an empty array.
        return null;
    }

    /**
     * By default, if this Tab is not already selected, make it current.
     */
    public void mousePressed(MouseEvent e, int buttonIdx) {
        // buttonIdx is ignored here, so a press anywhere on an unselected tab selects it, and
        // pressing the selected tab does nothing.
        if (!this.selected) {
            this.pane.selectTab(this);
        }
    }

    public void mouseReleased(MouseEvent e, int buttonIdx) {
    }
}
