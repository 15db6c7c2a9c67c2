package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * A pane holding tabs at its start and at its end. Their headers lie along
 * one side of the pane, those of the start tabs first and those of the end
 * tabs last. The component of the selected tab of each group is shown, the
 * start one before the end one, splitting the pane when both groups have
 * tabs.
 */
public class TabbedSplitPane extends JComponent
{
    private final Tab.Side side;
    private final ArrayList<Tab> startTabs = new ArrayList<Tab>();
    private final ArrayList<Tab> endTabs = new ArrayList<Tab>();

    /**
     * @param side where the tab headers are
     */
    public TabbedSplitPane(Tab.Side side)
    {
        this.side = side;

        setLayout(null);
        setOpaque(true);
        setFont(UIManager.getFont("TabbedPane.font"));
        setBackground(UIManager.getColor("TabbedPane.background"));

        MouseAdapter mouseHandler = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    Tab tab = tabAt(e.getX(), e.getY());
                    if (tab != null) {
                        tab.mousePressed(e, buttonAt(tab, e.getX(), e.getY()));
                    }
                }
                public void mouseReleased(MouseEvent e) {
                    Tab tab = tabAt(e.getX(), e.getY());
                    if (tab != null) {
                        tab.mouseReleased(e, buttonAt(tab, e.getX(), e.getY()));
                    }
                }
            };
        addMouseListener(mouseHandler);
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    /**
     * The start tabs, then the end tabs.
     */
    private ArrayList<Tab> allTabs()
    {
        ArrayList<Tab> tabs = new ArrayList<Tab>(startTabs);
        tabs.addAll(endTabs);
        return tabs;
    }

    private ArrayList<Tab> group(boolean atStart)
    {
        return atStart ? startTabs : endTabs;
    }

    private Tab selectedTab(boolean atStart)
    {
        for (Tab tab : group(atStart)) {
            if (tab.selected) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Adds a tab to the group given by its atStart property. The first tab
     * of a group is selected.
     */
    public void addTab(Tab tab)
    {
        tab.pane = this;
        tab.side = side;
        tab.selected = false;
        add(tab.component);

        group(tab.atStart).add(tab);
        if (selectedTab(tab.atStart) == null) {
            selectTab(tab);
        } else {
            tab.component.setVisible(false);
            revalidate();
            repaint();
        }
    }

    /**
     * Shows the component of this tab in its group.
     */
    public void selectTab(Tab tab)
    {
        for (Tab t : group(tab.atStart)) {
            t.selected = (t == tab);
            t.component.setVisible(t.selected);
        }
        revalidate();
        repaint();
    }

    /**
     * Moves a tab to the end of the start group or of the end group, where
     * it is selected.
     */
    public void moveTab(Tab tab, boolean atStart)
    {
        if (tab.atStart == atStart) {
            return;
        }

        ArrayList<Tab> from = group(tab.atStart);
        from.remove(tab);
        if (tab.selected && !from.isEmpty()) {
            selectTab(from.get(0));
        }

        tab.atStart = atStart;
        group(atStart).add(tab);
        selectTab(tab);
    }

    // Layout --------------------------------------------------------------

    private boolean isVertical()
    {
        return side == Tab.Side.LEFT || side == Tab.Side.RIGHT;
    }

    /**
     * The thickness of the header strip: that of the thickest header.
     */
    private int stripThickness()
    {
        int thickness = 0;
        for (Tab tab : allTabs()) {
            Dimension d = tab.getIntrinsicSize();
            thickness = Math.max(thickness, isVertical() ? d.width : d.height);
        }
        return thickness;
    }

    private Dimension preferredSize(Tab tab)
    {
        return (tab == null) ? new Dimension() :
            tab.component.getPreferredSize();
    }

    public Dimension getPreferredSize()
    {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }

        int headers = 0;
        for (Tab tab : allTabs()) {
            Dimension d = tab.getIntrinsicSize();
            headers += isVertical() ? d.height : d.width;
        }
        Dimension s = preferredSize(selectedTab(true));
        Dimension e = preferredSize(selectedTab(false));
        int thickness = stripThickness();

        if (isVertical()) {
            return new Dimension(thickness + Math.max(s.width, e.width),
                                 Math.max(headers, s.height + e.height));
        } else {
            return new Dimension(Math.max(headers, s.width + e.width),
                                 thickness + Math.max(s.height, e.height));
        }
    }

    public void doLayout()
    {
        int width = getWidth();
        int height = getHeight();
        int thickness = stripThickness();
        boolean vertical = isVertical();
        int length = vertical ? height : width;

        // Headers: start tabs from the start, end tabs up to the end.
        int pos = 0;
        for (Tab tab : startTabs) {
            pos += placeHeader(tab, pos, thickness, width, height);
        }
        pos = length;
        for (int i = endTabs.size() - 1; i >= 0; --i) {
            Tab tab = endTabs.get(i);
            Dimension d = tab.getIntrinsicSize();
            pos -= vertical ? d.height : d.width;
            placeHeader(tab, pos, thickness, width, height);
        }

        // Body.
        Rectangle body = new Rectangle(0, 0, width, height);
        switch (side) {
        case TOP:
            body.y = thickness;
            body.height -= thickness;
            break;
        case BOTTOM:
            body.height -= thickness;
            break;
        case LEFT:
            body.x = thickness;
            body.width -= thickness;
            break;
        default: // RIGHT
            body.width -= thickness;
            break;
        }

        Tab start = selectedTab(true);
        Tab end = selectedTab(false);
        if (start != null && end != null) {
            Dimension s = preferredSize(start);
            Dimension e = preferredSize(end);
            int total = vertical ? body.height : body.width;
            int sp = vertical ? s.height : s.width;
            int ep = vertical ? e.height : e.width;
            int split = (sp + ep > 0) ? (total * sp) / (sp + ep) : total / 2;
            if (vertical) {
                start.component.setBounds(body.x, body.y, body.width, split);
                end.component.setBounds(body.x, body.y + split, body.width,
                                        body.height - split);
            } else {
                start.component.setBounds(body.x, body.y, split, body.height);
                end.component.setBounds(body.x + split, body.y,
                                        body.width - split, body.height);
            }
        } else if (start != null) {
            start.component.setBounds(body);
        } else if (end != null) {
            end.component.setBounds(body);
        }
    }

    /**
     * Sets the header bounds of a tab, pos along the strip, its inner edge
     * against the body.
     *
     * @return the length of the header along the strip.
     */
    private int placeHeader(Tab tab, int pos, int thickness,
                            int width, int height)
    {
        Dimension d = tab.getIntrinsicSize();
        tab.width = d.width;
        tab.height = d.height;

        switch (side) {
        case TOP:
            tab.x = pos;
            tab.y = thickness - d.height;
            return d.width;
        case BOTTOM:
            tab.x = pos;
            tab.y = height - thickness;
            return d.width;
        case LEFT:
            tab.x = thickness - d.width;
            tab.y = pos;
            return d.height;
        default: // RIGHT
            tab.x = width - thickness;
            tab.y = pos;
            return d.height;
        }
    }

    // Painting and mouse --------------------------------------------------

    private static Color color(String key, Color defaultColor)
    {
        Color color = UIManager.getColor(key);
        return (color != null) ? color : defaultColor;
    }

    protected void paintComponent(Graphics g)
    {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

        Color selected = color("TabbedPane.selected", getBackground());
        Color highlight = color("TabbedPane.highlight", Color.white);
        Color shadow = color("TabbedPane.shadow", Color.gray);
        Color darkShadow = color("TabbedPane.darkShadow", Color.darkGray);
        Color text = color("TabbedPane.foreground", Color.black);

        for (Tab tab : allTabs()) {
            Color background = tab.getBackground();
            tab.paint(g, (background != null) ? background : selected,
                      highlight, shadow, darkShadow, text);
        }
    }

    private Tab tabAt(int x, int y)
    {
        for (Tab tab : allTabs()) {
            if (new Rectangle(tab.x, tab.y, tab.width, tab.height).contains(x, y)) {
                return tab;
            }
        }
        return null;
    }

    private static int buttonAt(Tab tab, int x, int y)
    {
        Rectangle[] buttons = tab.getButtons();
        if (buttons != null) {
            for (int i = 0; i < buttons.length; ++i) {
                if (buttons[i].contains(x, y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public String getToolTipText(MouseEvent e)
    {
        Tab tab = tabAt(e.getX(), e.getY());
        return (tab == null) ? null : tab.getToolTip();
    }
}
