/*
 * Paints a string centered on an optional filled rectangle and sizes itself to that string.
 * Changing the text, font, padding or minimum size goes through relayout, which measures with the
 * font metrics of the Component passed in; that is why those setters take a component while the
 * color setters do not. paintIcon fills the background, picks enabled or disabled colors from the
 * component's enabled state, and measures the text again with the painting Graphics to center it.
 * Disabled colors that are not set explicitly fall back to values derived by toGray.
 */
package com.obdelio.guiutil;

import com.obdelio.util.SystemUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * An Icon with a short text painted in any font, foreground
 * <emphasis>and</emphasis> background color over it.
 * <p/>
 * The icon size is computed from the text to be painted.
 *
 */
public class TextIcon implements Icon {
    private String text;
    private Font font;
    private Color foreground;
    private Color background;
    private int width, height; // icon size
    /**
     * Stored as a byte, which is why setPadding clamps to 0..127.
     */
    private byte padding; /* padding around the text (pixels) */

    private Color disabledForeground;
    private Color disabledBackground;
    private Dimension minSize;

    public TextIcon(String text,
                    Font font, Color foreground, Color background,
                    Component component) {
        super();

        // text starts null and is assigned through setText, so the first size comes from relayout
        // like every later change.
        this.text = null;
        this.font = font;
        this.foreground = foreground;
        this.background = background;
        this.padding = 0;

        this.disabledForeground = null;
        this.disabledBackground = null;
        this.minSize = null;

        setText(text, component);
    }

    public void setText(String text, Component component) {
        this.text = text;
        relayout(component);
    }

    public String getText() {
        return this.text;
    }

    public void setFont(Font font, Component component) {
        this.font = font;
        relayout(component);
    }

    public Font getFont() {
        return this.font;
    }

    public void setPadding(int padding, Component component) {
        if (padding < 0) {
            padding = 0;
        } else if (padding > 127) {
            padding = 127;
        }

        this.padding = (byte) padding;
        relayout(component);
    }

    public int getPadding() {
        return this.padding;
    }

    private void relayout(Component component) {
        // Example: text 30 px wide with ascent 12 and descent 3, plus padding 2, gives 34x19; a
        // minSize of 40x16 then raises only the width, to 40x19.
        FontMetrics metrics = component.getFontMetrics(this.font);

        this.width = metrics.stringWidth(this.text);
        // An empty string measures 0, so the width of 'x' is used instead.
        if (this.width <= 0) { // might happen!
            this.width = metrics.charWidth('x');
        }

        this.height = metrics.getAscent() + metrics.getDescent();

        this.width += 2*this.padding;
        this.height += 2*this.padding;

        if (this.minSize != null) {
            if (this.width < this.minSize.width) {
                this.width = this.minSize.width;
            }
            if (this.height < this.minSize.height) {
                this.height = this.minSize.height;
            }
        }
    }

    /**
     * Colors affect only painting, so no relayout is needed.
     */
    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Color getForeground() {
        return this.foreground;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Color getBackground() {
        return this.background;
    }

    /**
     * @see javax.swing.AbstractButton#setDisabledIcon
     */
    public void setDisabledForeground(Color color) {
        this.disabledForeground = color;
    }

    public Color getDisabledForeground() {
        return this.disabledForeground;
    }

    /**
     * @see javax.swing.AbstractButton#setDisabledIcon
     */
    public void setDisabledBackground(Color color) {
        this.disabledBackground = color;
    }

    public Color getDisabledBackground() {
        return this.disabledBackground;
    }

    public void setMinSize(Dimension minSize, Component component) {
        this.minSize = minSize;
        relayout(component);
    }

    public Dimension getMinSize() {
        return this.minSize;
    }

    // javax.swing.Icon

    public int getIconWidth() {
        return this.width;
    }

    public int getIconHeight() {
        return this.height;
    }

    public void paintIcon(Component component, Graphics g, int x, int y) {
        // Works on a copy so the hints, color and font set here do not reach the caller's
        // Graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();

        if (ANTIALIAS_TEXT) {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        }

        Color color;
        Color bg2 = null;
        boolean enabled = component.isEnabled();

        if (this.background != null) {
            if (enabled) {
                color = this.background;
            } else {
                // When disabled, bg2 records the background actually painted: the explicit
                // disabled background, or else a gray of the same brightness (toGray with offset
                // 0).
                color = bg2 = this.disabledBackground;
                if (color == null) {
                    color = bg2 = toGray(this.background, 0.0f);
                }
            }

            g2.setColor(color);
            g2.fillRect(x, y, this.width, this.height);
        }

        if (this.foreground != null) {
            if (enabled) {
                color = this.foreground;
            } else {
                // Disabled text uses, in order, the explicit disabled foreground, a darker shade
                // of the painted disabled background, or a gray 0.1 brighter than the foreground;
                // the darker shade applies only when a background was filled.
                color = this.disabledForeground;
                if (color == null) {
                    if (bg2 != null) {
                        color = bg2.darker();
                    } else {
                        color = toGray(this.foreground, 0.1f);
                    }
                }
            }

            g2.setColor(color);
            g2.setFont(this.font);

            FontMetrics metrics = g2.getFontMetrics();
            // Metrics come from the painting Graphics, which can differ from those used by
            // relayout. A negative offset centers text wider than the icon.
            int width = metrics.stringWidth(this.text);
            if (width <= 0) { // might happen!
                width = metrics.charWidth('x');
            }

            int height = metrics.getAscent() + metrics.getDescent();

            // With an icon height of 19 and a text height of 15, offsetY is 2 and the baseline
            // lands at y + 2 + ascent.
            int offsetX = (this.width - width)/2;
            int offsetY = (this.height - height)/2;

            g2.drawString(this.text,
                          x + offsetX, y + offsetY + metrics.getAscent());
        }

        g2.dispose();
    }

    /**
     * Scratch array shared by all toGray calls and refilled on each one.
     */
    private static float[] HSB = new float[3];

    /**
     * Keeps only the brightness of c, shifts it by offset clamped to 0..1, and returns a gray with
     * zero hue and saturation. Example: (100, 150, 200) has brightness 200/255, about 0.78; offset
     * 0.1 raises it to about 0.88, a gray near (225, 225, 225).
     */
    private static final Color toGray(Color c, float offset) {
        Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), HSB);
        float b = HSB[2]; // brightness

        if (offset != 0.0f) {
            b += offset;
            if (b < 0.0f) {
                b = 0.0f;
            } else if (b > 1.0f) {
                b = 1.0f;
            }
        }

        return Color.getHSBColor(0.0f, 0.0f, b);
    }

    /**
     * Text antialiasing is enabled when not running on Mac OS and the
     * system property swing.aatext is set to true.
     */
    private static final boolean ANTIALIAS_TEXT = !SystemUtil.IS_MAC_OS
            && "true".equals(System.getProperty("swing.aatext"));
}
