/*
 * Paints a tab header with an optional icon, a label and, when selected, a tear-off grip (dotted
 * by default) on the edge facing the pane. Releasing on that grip asks the pane to move the tab to
 * the opposite end. getIntrinsicSize and paint follow the same layout: margins, then icon, gap and
 * label along the tab, a thickness of the larger of text and icon height, and extra depth on the
 * pane side. LEFT and RIGHT tabs are laid out in a rotated coordinate system, with the icon
 * optionally kept upright. getButtons reports the grip strip as button 0; the mouse handlers treat
 * index 0 as the grip and a negative index as a click elsewhere.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A tab having a label, an icon and a tear-off. It's possible not to display
 * the label if an icon is displayed. The tear-off is used for moving the tab
 * to the other side of a TabbedSplitPane.
 *
 */
public class TearOffTab extends Tab {
    protected String label;
    protected Icon icon;
    protected boolean hideLabelUnlessSelected;
    protected boolean rotateIcon;
    /**
     * One Rectangle per button, created once and overwritten in place by each getButtons call;
     * index 0 is the grip.
     */
    protected Rectangle[] buttons;

    protected static final int ICON_GAP = 4;
    protected static final int LABEL_MARGIN_WIDTH = 5;
    protected static final int LABEL_MARGIN_HEIGHT = 5;
    /**
     * Extra depth of a selected tab on the pane side, where the grip is painted; an unselected tab
     * gets 1 pixel instead.
     */
    protected static final int TEAR_OFF_THICKNESS = 3;

    public TearOffTab(String label, Icon icon,
                      Component component, boolean atStart) {
        this(label, icon, component, atStart, false /*hideLabelUnlessSelected*/,
             true /*rotateIcon*/, 1);
    }

    /**
     * @param hideLabelUnlessSelected if true, hides the label unless this
     * tab is selected, provided an icon is displayed.
     *
     * @param rotateIcon if true, paints a rotated icon if the tab is on the
     * left or right side of its pane. Otherwise always paints a non-rotated
     * icon.
     */
    public TearOffTab(String label, Icon icon,
                      Component component, boolean atStart,
                      boolean hideLabelUnlessSelected, boolean rotateIcon) {
        this(label, icon, component, atStart,
             hideLabelUnlessSelected, rotateIcon, 1);
    }

    protected TearOffTab(String label, Icon icon,
                         Component component, boolean atStart,
                         boolean hideLabelUnlessSelected, boolean rotateIcon,
                         int nbOfButtons) {
        super(component, atStart);

        this.label = label;
        this.icon = icon;
        this.hideLabelUnlessSelected = hideLabelUnlessSelected;
        this.rotateIcon = rotateIcon;
        // getButtons writes into buttons[0], so nbOfButtons must be at least 1; any further
        // rectangles stay 0,0,0,0 unless a subclass fills them.
        this.buttons = new Rectangle[nbOfButtons];
        for (int i = 0; i < nbOfButtons; ++i) {
            this.buttons[i] = new Rectangle();
        }
    }

    /**
     * Is the label is not displayed unless this Tab is selected? Relevant
     * only if an icon was specified when this Tab was constructed.
     * <p/>
     * The default is false.
     */
    public void setHidingLabelUnlessSelected(boolean hide) {
        this.hideLabelUnlessSelected = hide;
    }

    public boolean isHidingLabelUnlessSelected() {
        return this.hideLabelUnlessSelected;
    }

    public void setRotatingIcon(boolean rotate) {
        this.rotateIcon = rotate;
    }

    public boolean isRotatingIcon() {
        return this.rotateIcon;
    }

    public String getLabel() {
        return this.label;
    }

    public Icon getIcon() {
        return this.icon;
    }

    public String getToolTip() {
        // Returns the label only while it is hidden, so an icon-only tab still exposes its text;
        // null means no tooltip.
        return showLabel() ? null : this.label;
    }

    protected boolean showLabel() {
        // The label is hidden only when there is an icon, hiding is enabled and the tab is
        // unselected.
        if (this.icon != null && this.hideLabelUnlessSelected) {
            return this.selected;
        } else {
            return true;
        }
    }

    // Method of Tab

    public Dimension getIntrinsicSize() {
        // Measures along the tab (w) and across it (h), then maps them to screen axes. Example:
        // TOP, selected, label 40 px wide, text 15 px high, 16x16 icon: w = 10 + 16 + 4 + 40 = 70,
        // h = max(15, 16) + 10 + 3 = 29, giving 70x29; on RIGHT the same tab is 29x70.
        boolean showLabel = showLabel();
        // Needs pane and side set; the metrics come from the pane's current font, the same ones
        // paint uses.
        FontMetrics metrics = this.pane.getFontMetrics(this.pane.getFont());

        // For a tab at side TOP or BOTTOM, width is horizontal. However, for
        // a tab at side RIGHT or LEFT, width is vertical.

        int w;
        int h;

        boolean vertical = false;
        switch (this.side) {
        case RIGHT:
        case LEFT:
            vertical = true;
            break;
        }

        int iconWidth = 0;
        int iconHeight = 0;

        if (this.icon != null) {
            iconWidth = this.icon.getIconWidth();
            iconHeight = this.icon.getIconHeight();

            // An upright icon on a vertical tab lies crosswise to the tab's own axes, so its width
            // and height are exchanged to measure it along and across the tab.
            if (vertical && !this.rotateIcon) { // Icon not rotated with tab.
                int tmp = iconWidth;
                iconWidth = iconHeight;
                iconHeight = tmp;
            }
        }

        w = 2*LABEL_MARGIN_WIDTH;
        if (this.icon != null) {
            w += iconWidth + ICON_GAP;
        }
        if (showLabel) {
            w += getLabelWidth(metrics);
        }

        h = Math.max(getLabelHeight(metrics), iconHeight);
        h += 2*LABEL_MARGIN_HEIGHT;

        if (this.selected) {
            h += TEAR_OFF_THICKNESS;
        } else {
            h += 1;
        }

        Dimension size;
        if (!vertical) {
            size = new Dimension(w, h);
        } else {
            size = new Dimension(h, w);
        }

        return size;
    }

    protected int getLabelWidth(FontMetrics metrics) {
        return metrics.stringWidth(this.label);
    }

    protected int getLabelHeight(FontMetrics metrics) {
        return metrics.getAscent() + metrics.getDescent();
    }

    public void paint(Graphics g,
                      Color selectedTabColor,
                      Color highlightColor,
                      Color shadowColor,
                      Color darkShadowColor,
                      Color tabTextColor) {
        paintSimpleTab(g, selectedTabColor, highlightColor,
                       shadowColor, darkShadowColor, tabTextColor);

        // The grip is inset TEAR_OFF_THICKNESS from both ends on the pane-facing edge: column x
        // for RIGHT, right - 3 for LEFT, row y for BOTTOM, bottom - 3 for TOP. Equal x coordinates
        // make paintTearOff treat it as vertical.
        if (this.selected) {
            int right = this.x + this.width - 1;
            int bottom = this.y + this.height - 1;

            switch (this.side) {
            case RIGHT:
                paintTearOff(g, this.x, this.y + TEAR_OFF_THICKNESS,
                             this.x, bottom - TEAR_OFF_THICKNESS,
                             selectedTabColor, highlightColor,
                             shadowColor, darkShadowColor, tabTextColor);
                break;
            case LEFT:
                paintTearOff(g, right - TEAR_OFF_THICKNESS,
                             this.y + TEAR_OFF_THICKNESS,
                             right - TEAR_OFF_THICKNESS,
                             bottom - TEAR_OFF_THICKNESS,
                             selectedTabColor, highlightColor,
                             shadowColor, darkShadowColor, tabTextColor);
                break;
            case BOTTOM:
                paintTearOff(g, this.x + TEAR_OFF_THICKNESS, this.y,
                             right - TEAR_OFF_THICKNESS, this.y,
                             selectedTabColor, highlightColor,
                             shadowColor, darkShadowColor, tabTextColor);
                break;
            default: // TOP
                paintTearOff(g, this.x + TEAR_OFF_THICKNESS,
                             bottom - TEAR_OFF_THICKNESS,
                             right - TEAR_OFF_THICKNESS,
                             bottom - TEAR_OFF_THICKNESS,
                             selectedTabColor, highlightColor,
                             shadowColor, darkShadowColor, tabTextColor);
                break;
            }
        }

        int x, y;

        Graphics g2;
        boolean iconUnrotated = false;

        switch (this.side) {
        case RIGHT:
            // The copy is moved to the top-right corner and turned a quarter clockwise, so local
            // (a, b) lands at (x + width - 1 - b, y + a). Local x runs down the tab, and local y
            // measures from the outer right edge, which leaves the extra depth on the pane side.
            g2 = g.create();
            // NOTE: Translations defined left to right:
            ((Graphics2D) g2).translate(this.x + this.width - 1, this.y);
            ((Graphics2D) g2).rotate(Math.PI/2);
            x = LABEL_MARGIN_WIDTH;
            y = LABEL_MARGIN_HEIGHT;
            if (!this.rotateIcon) {
                iconUnrotated = true;
            }
            break;
        case LEFT:
            // Turned a quarter counterclockwise from the bottom-left corner: local (a, b) lands at
            // (x + b, y + height - 1 - a). Text reads bottom to top, and local y measures from the
            // outer left edge.
            g2 = g.create();
            // NOTE: Translations defined left to right:
            ((Graphics2D) g2).translate(this.x, this.y + this.height - 1);
            ((Graphics2D) g2).rotate(-Math.PI/2);
            x = LABEL_MARGIN_WIDTH;
            y = LABEL_MARGIN_HEIGHT;
            if (!this.rotateIcon) {
                iconUnrotated = true;
            }
            break;
        case BOTTOM:
            g2 = g;
            x = this.x + LABEL_MARGIN_WIDTH;
            // The pane is above a BOTTOM tab, so the content is pushed down past the extra depth:
            // 3 pixels when selected, 1 otherwise, matching getIntrinsicSize.
            if (this.selected) {
                y = this.y + LABEL_MARGIN_HEIGHT +
                    TEAR_OFF_THICKNESS;
            } else {
                y = this.y + LABEL_MARGIN_HEIGHT + 1;
            }
            break;
        default: // TOP
            g2 = g;
            x = this.x + LABEL_MARGIN_WIDTH;
            y = this.y + LABEL_MARGIN_HEIGHT;
            break;
        }

        boolean showLabel = showLabel();
        Font font = this.pane.getFont();
        FontMetrics metrics = this.pane.getFontMetrics(font);

        int iconWidth = 0;
        int iconHeight = 0;

        if (this.icon != null) {
            iconWidth = this.icon.getIconWidth();
            iconHeight = this.icon.getIconHeight();

            if (iconUnrotated) { // Icon not rotated with tab.
                int tmp = iconWidth;
                iconWidth = iconHeight;
                iconHeight = tmp;
            }
        }

        int labelHeight = getLabelHeight(metrics);
        // ty is the thickness of the content row; icon and label are both centered within it.
        int ty = Math.max(labelHeight, iconHeight);

        if (this.icon != null) {
            if (iconUnrotated) { // Icon painted unrotated on the original Graphics.
                // Unrotated icons are drawn on the original Graphics in screen coordinates. On
                // RIGHT the icon sits at the top, centered across the row measured from the outer
                // right edge, and x advances past it because the label also starts at the top.
                if (this.side == Tab.Side.RIGHT) {
                    this.icon.paintIcon(this.pane, g,
                        this.x + this.width - LABEL_MARGIN_WIDTH -
                        iconHeight -
                        (ty - iconHeight)/2, this.y + LABEL_MARGIN_HEIGHT);
                    x += iconWidth + ICON_GAP;
                } else {
                    // On LEFT the label runs upward from the bottom end, so the icon at the top
                    // end needs no advance of x. At intrinsic length the two end up exactly
                    // ICON_GAP apart.
                    this.icon.paintIcon(this.pane, g,
                        this.x + LABEL_MARGIN_WIDTH + (ty - iconHeight)/2,
                        this.y + LABEL_MARGIN_HEIGHT);
                }
            } else {
                // Rotated or horizontal icons use g2's local axes, centered across the row, and
                // the label follows after the gap.
                this.icon.paintIcon(this.pane, g2, x, y + (ty - iconHeight)/2);
                x += iconWidth + ICON_GAP;
            }
        }

        if (showLabel) {
            paintLabel(g2, x, y, ty, font, metrics, tabTextColor);
        }
        // Only the copies made for LEFT and RIGHT are disposed; g belongs to the caller.
        if (g2 != g) {
            g2.dispose();
        }
    }

    protected void paintLabel(Graphics g,
                              int x, int y, int h,
                              Font font, FontMetrics metrics,
                              Color tabTextColor) {
        int ascent = metrics.getAscent();
        int height = ascent + metrics.getDescent();

        g.setFont(font);
        g.setColor(tabTextColor);
        // The baseline y + (h - height)/2 + ascent centers the text within h; with h = 16, ascent
        // 12 and descent 3 it falls at y + 12.
        g.drawString(this.label, x, y + (h - height)/2 + ascent);
    }

    protected void paintTearOff(Graphics g,
                                int x0, int y0, int x1, int y1,
                                Color selectedTabColor,
                                Color highlightColor,
                                Color shadowColor,
                                Color darkShadowColor,
                                Color tabTextColor) {
        // Subclasses can override this to draw a different grip; the default is the dotted line.
        paintSimpleTearOff(g, x0, y0, x1, y1,
                           selectedTabColor, highlightColor,
                           shadowColor, darkShadowColor, tabTextColor);
    }

    private static final void paintSimpleTearOff(Graphics g,
                                                 int x0, int y0, int x1, int y1,
                                                 Color selectedTabColor,
                                                 Color highlightColor,
                                                 Color shadowColor,
                                                 Color darkShadowColor,
                                                 Color tabTextColor) {
        int x, y, n;

        // Dotted line, at most 25 pixels long, centered: every other
        // pixel is painted.

        g.setColor(highlightColor);

        // Draws at most 25 pixels centered in the span, painting every other one as a 2-pixel dot.
        // Example: a vertical span from 3 to 40 is 38 long and is trimmed to 25 starting at 3 +
        // (38 - 25)/2 = 9, so the 13 dots sit at 9, 11, ... 33.
        boolean r = true;
        if (x0 == x1) { // vertical
            n = y1-y0+1;
            n = Math.min(n, 25);
            y = y0 + (y1-y0+1-n)/2;
            for (y1 = y + n-1; y <= y1; ++y) {
                if (r) {
                    g.drawLine(x0, y, x0 + 1, y);
                }
                r = !r;
            }
        } else { // horizontal
            n = x1-x0+1;
            n = Math.min(n, 25);
            x = x0 + (x1-x0+1-n)/2;
            for (x1 = x + n-1; x <= x1; ++x) {
                if (r) {
                    g.drawLine(x, y0, x, y0 + 1);
                }
                r = !r;
            }
        }
    }

    private static final void paintDashedTearOff(Graphics g,
                                                 int x0, int y0, int x1, int y1,
                                                 Color selectedTabColor,
                                                 Color highlightColor,
                                                 Color shadowColor,
                                                 Color darkShadowColor,
                                                 Color tabTextColor) {
        Graphics g2 = g.create();
        g2.setColor(selectedTabColor);
        boolean r = true;

        if (x0 == x1) { // vertical
            g2.clipRect(x0, y0, 4, y1 - y0 + 1);

            while (y0 < y1) {
                if (r) {
                    g2.draw3DRect(x0, y0, 2, 5, false);
                    y0 += 5 + 1;
                } else {
                    y0 += 2 + 1;
                }
                r = !r;
            }
        } else { // horizontal
            g2.clipRect(x0, y0, x1 - x0 + 1, 4);

            while (x0 < x1) {
                if (r) {
                    g2.draw3DRect(x0, y0, 5, 2, false);
                    x0 += 5 + 1;
                } else {
                    x0 += 2 + 1;
                }
                r = !r;
            }
        }

        g2.dispose();
    }

    // Button support

    public Rectangle[] getButtons() {
        // Returns the same array and rectangles every time, recomputed from the current bounds, so
        // a rectangle a caller keeps changes on the next call.
        getButtons(this.buttons);
        return this.buttons;
    }

    protected void getButtons(Rectangle[] buttons) {
        // Button 0 spans the whole tab as a strip LABEL_MARGIN deep along the pane-facing edge,
        // covering the grip: the left strip for RIGHT, the right strip for LEFT, the top strip for
        // BOTTOM and the bottom strip for TOP.
        Rectangle b = buttons[0];

        switch (this.side) {
        case RIGHT:
            b.width = LABEL_MARGIN_WIDTH;
            b.height = this.height;
            b.x = this.x;
            b.y = this.y;
            break;
        case LEFT:
            b.width = LABEL_MARGIN_WIDTH;
            b.height = this.height;
            b.x = this.x + this.width - b.width;
            b.y = this.y;
            break;
        case BOTTOM:
            b.width = this.width;
            b.height = LABEL_MARGIN_HEIGHT;
            b.x = this.x;
            b.y = this.y;
            break;
        default: // TOP
            b.width = this.width;
            b.height = LABEL_MARGIN_HEIGHT;
            b.x = this.x;
            b.y = this.y + this.height - b.height;
            break;
        }
    }

    public void mousePressed(MouseEvent e, int buttonIdx) {
        // If this Tab is not already selected and the click is not on the
        // tear-off button, make it current. Otherwise do nothing.

        if (!this.selected && buttonIdx < 0) {
            this.pane.selectTab(this);
        }
    }

    public void mouseReleased(MouseEvent e, int buttonIdx) {
        // A release on button 0 of the selected tab flips atStart through the pane's moveTab; a
        // release on an unselected tab's grip does nothing.
        if (this.selected && buttonIdx == 0) {
            this.pane.moveTab(this, !this.atStart);
        }
    }
}
