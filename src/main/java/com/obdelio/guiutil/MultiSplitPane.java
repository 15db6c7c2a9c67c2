/*
 * Lays out up to five child components in a Swing container: one at each of the top, right, bottom
 * and left edges, and one filling the central remainder, with draggable separators between them.
 * Adding a component stores a copy of its Constraints in an array kept parallel to the container's
 * child list, and rejects a sixth child or a second child at a taken position. The inner Layout
 * rebuilds a sorted snapshot of the laid-out children on every size query or layout pass. It
 * carves edge components off the remaining rectangle in the order they were added, then writes the
 * separator rectangles and the shared sizing units back into the pane. The mouse handler reads
 * those rectangles to pick a cursor and, while dragging, rewrites the dragged component's stored
 * size fraction and revalidates, which triggers the next layout pass.
 */
package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * MultiSplitPane allows you to put up to four Components on its 4 sides.
 * A fifth Component may be put at its center. If there is a center
 * Component, it gets the space left by the Components lying at the top,
 * right, bottom and left sides; otherwise all the available space is
 * allocated to the Components lying at the sides of MultiSplitPane.
 * MultiSplitPane also allows to resize the Components at its sides by
 * dragging the separators which follow them.
 *
 * <p>MultiSplitPane may contain at most 5 Components, each one at a
 * distinct position.</p>
 */
public class MultiSplitPane extends JComponent {
    // -----------------------------------------------------------------------
    // Position
    // -----------------------------------------------------------------------

    /**
     * Possible positions of the Components contained in a MultiSplitPane.
     *
     * @see MultiSplitPane.Constraints
     */
    public enum Position { 
        /** Center. */
        CENTER, 
        /** Top. */
        TOP, 
        /** Right. */
        RIGHT, 
        /** Bottom. */
        BOTTOM, 
        /** Left. */
        LEFT 
    };

    // -----------------------------------------------------------------------
    // Constraints
    // -----------------------------------------------------------------------

    /**
     * Layout constraints for the Components contained in a
     * MultiSplitPane.
     *
     * <p>MultiSplitPane components positions and sizes depend on the order in
     * which they are added to the MultiSplitPane and,
     * obviously, on their constraints as well. However, the order of the
     * components does not change when user drags a MultiSplitPane separator.
     * In other words, the MultiSplitPane layout can be rearranged (for
     * example, a component which was at the top of the MultiSplitPane may
     * move to its bottom) only by removing a component and then adding it
     * again.</p>
     *
     * @see MultiSplitPane#addImpl
     */
    public static final class Constraints implements Cloneable {
        /**
         * Position of the component in the MultiSplitPane.
         *
         * <p>Defaults to Position.CENTER.</p>
         */
        public Position position;

        /**
         * Unit size assigned to the component when laying out the
         * component. See the description of MultiSplitPane to see how this
         * size is used.
         * 
         * <p>Must be within the inclusive range [0, 1]. If 0, this
         * Component is not displayed, unless it is at the center.</p>
         *
         * <p>Defaults to 0.25.</p>
         */
        public double size;

        /**
         * Equivalent of <code>this(Position.CENTER, 0.25)</code>.
         */
        public Constraints() {
            this(Position.CENTER, 0.25);
        }

        /**
         * Constructs constraints with the specified position and size
         * information.
         *
         * @param position
         * position of the component in the MultiSplitPane.
         * @param size
         * unit size assigned to the component when laying out the
         * component.
         */
        public Constraints(Position position, double size) {
            this.position = position;

            // Out-of-range sizes are clamped rather than rejected, so 1.5 becomes 1.0 and -0.2
            // becomes 0.0.
            if (size < 0.0) {
                size = 0.0;
            } else if (size > 1.0) {
                size = 1.0;
            }
            this.size = size;
        }

        /**
         * Returns a clone of this object.
         * 
         * @return clone of this object, or null if unable to clone.
         */
        public Constraints copy() {
            // Constraints implements Cloneable, so Object.clone makes a shallow field-by-field
            // copy here, and the catch branch is not reached for this class.
            try {
                return (Constraints) clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    // Component index -> Constraints.
    private Constraints[] constraints = new Constraints[0];

    // -----------------------------------------------------------------------

    // Used by MouseHandler too.
    private int availableWidth;
    /**
     * With availableWidth, holds the space the last layoutContainer pass shared out. With a single
     * laid-out component this is the inner size; with several it is the width and height units
     * left after reserving one pixel per component and the separators. doDrag divides pixel
     * extents by these values to get a new fraction.
     */
    private int availableHeight;

    // Note: these separators are relative to "this".
    private Rectangle topSeparator = new Rectangle();
    // Set topSeparator.width = -1 when topSeparator is not used.
    private Rectangle rightSeparator = new Rectangle();
    /**
     * Every layoutContainer pass rewrites the separator rectangles, and the hit tests in
     * MouseHandler use a rectangle only when its width is above 0.
     */
    private Rectangle bottomSeparator = new Rectangle();
    private Rectangle leftSeparator = new Rectangle();

    // Used to speed-up MouseHandler.
    private boolean hasSeparators;

    // -----------------------------------------------------------------------
    // MultiSplitPane
    // -----------------------------------------------------------------------

    /**
     * Creates a new MultiSplitPane.
     */
    public MultiSplitPane() {
        // Each pane gets its own Layout instance because Layout keeps per-pass state in its
        // fields.
        setLayout(new Layout());

        // The three cursors are static and set up by the first pane constructed; later panes reuse
        // them because sNormalCursor is then non-null.
        if (sNormalCursor == null) {
            sNormalCursor = Cursor.getDefaultCursor();

            Toolkit tk = getToolkit();

            // Custom image cursors are used only when the toolkit's best size for a 16 by 16
            // request is exactly 16 by 16; otherwise the predefined resize cursors are used.
            Dimension d = tk.getBestCursorSize(16, 16);
            if (d.width == 16 && d.height == 16) {
                // 16x16 custom cursors are supported.

                Image image = ImageResource.get(
                        MultiSplitPane.class, "verticalResizeCursor.png");
                // The same hot spot, near the middle of a 16 by 16 image, serves both custom
                // cursors.
                Point hotSpot = new Point(7, 7);
                sVerticalResizeCursor = tk.createCustomCursor(
                        image, hotSpot, "verticalResizeMultiSplitPane");

                image = ImageResource.get(
                        MultiSplitPane.class, "horizontalResizeCursor.png");
                sHorizontalResizeCursor = tk.createCustomCursor(
                        image, hotSpot, "horizontalResizeMultiSplitPane");
            } else {
                // In this fallback, the cursor named vertical, used over left and right
                // separators, is the east-resize cursor. The one named horizontal, used over top
                // and bottom separators, is north-resize.
                sVerticalResizeCursor = Cursor.getPredefinedCursor(
                        Cursor.E_RESIZE_CURSOR);
                sHorizontalResizeCursor = Cursor.getPredefinedCursor(
                        Cursor.N_RESIZE_CURSOR);
            }
        }

        // Starts with the normal cursor; updateCursor swaps it only while the pointer is over a
        // separator.
        setCursor(sNormalCursor);

        // One handler object serves both listener kinds, since a drag started in mousePressed
        // keeps its state in the handler's fields until mouseReleased.
        MouseHandler h = new MouseHandler();
        addMouseListener(h);
        addMouseMotionListener(h);
    }

    /**
     * Adds the specified component to this container at the given
     * position. See documentation for Container.
     * 
     * @param comp
     * the component to be added.
     * @param constraints
     * an object expressing layout constraints MultiSplitPane.Constraints for
     * this component.
     * @param index
     * position in the container's list at which to insert the component,
     * where -1 means append to the end.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
        // A negative index means append, so it becomes the current child count. With five children
        // already present this gives 5, and the next check rejects the add.
        if (index < 0) {
            index = getComponentCount();
        }

        if (index >= 5) {
            throw new IllegalArgumentException(
                Integer.toString(index) + 
                ", bad index: a MultiSplitPane" +
                " can contain at most 5 components"
            );
        }

        // The constraints object must be a MultiSplitPane.Constraints or null; any other type
        // fails this cast with ClassCastException before anything is changed.
        Constraints c = (Constraints) constraints;

        // A copy is stored so that later changes to the caller's object do not reach the layout;
        // null gets the default constraints instead.
        if (c == null) {
            c = new Constraints();
        } else {
            // Clone.
            c = c.copy();
        }

        // Positions must be unique across all children, visible or not. A second CENTER, or a TOP
        // when one exists, throws before either the array or the child list is touched.
        for (int i = 0; i < this.constraints.length; ++i) {
            if (c.position == this.constraints[i].position) {
                throw new IllegalArgumentException(
                        "there is already a Component at "+ c.position);
            }
        }

        Constraints[] a;

        // The new array is the old one with c inserted at index. For example, inserting at 1 into
        // [A, B] copies A to slot 0 and B to slot 2, keeping constraints[i] matched with
        // getComponent(i).
        a = new Constraints[this.constraints.length + 1];
        if (index > 0) {
            System.arraycopy(this.constraints, 0, a, 0, index);
        }
        int count = this.constraints.length - index;
        if (count > 0) {
            System.arraycopy(this.constraints, index, a, index + 1, count);
        }
        a[index] = c;

        this.constraints = a;

        // The parallel array is updated before the superclass inserts the child. The constraints
        // argument passed on is the caller's object, not the stored copy.
        super.addImpl(comp, constraints, index);
    }

    /**
     * Removes the <code>index</code>'th component from this container.
     * 
     * @param index
     * index of the component to be removed.
     */
    public void remove(int index) {
        // Builds an array one shorter that omits slot index and shifts later entries down one,
        // mirroring how the superclass shifts its child list, so the two stay aligned.
        Constraints[] a = new Constraints[constraints.length - 1];

        if (index > 0) {
            System.arraycopy(constraints, 0, a, 0, index);
        }
        int count = constraints.length - (index + 1);
        if (count > 0) {
            System.arraycopy(constraints, index + 1, a, index, count);
        }

        constraints = a;

        super.remove(index);
    }

    /**
     * Removes all the components from this container. See documentation for
     * Container.
     */
    public void removeAll() {
        // With no children there is nothing to clear, so both the array reset and the superclass
        // call are skipped.
        if (getComponentCount() > 0) {
            constraints = new Constraints[0];

            super.removeAll();
        }
    }

    /**
     * Returns the constraints for the specified componenet.
     * 
     * @param comp
     * a Component contained in this MultiSplitPane.
     * @return constraints for the specified component, or null if
     * <code>comp</code> is not contained in this MultiSplitPane.
     */
    public Constraints getConstraints(Component comp) {
        int index = indexOfComponent(comp);
        if (index < 0) {
            return null;
        }

        // Returns the stored object itself, not a copy. Changes to its fields take effect at the
        // next layout pass, just as doDrag's changes do.
        return getConstraints(index);
    }

    /**
     * Returns the index of the specified Component.
     *
     * @param comp
     * the Component to find.
     * @return index of Component comp, or -1 if comp is not contained in
     * this MultiSplitPane.
     */
    public int indexOfComponent(Component comp) {
        // Linear search by reference identity, not equals, over at most five children.
        for (int i = 0, count = getComponentCount(); i < count; ++i) {
            if (getComponent(i) == comp) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the constraints for the specified Component.
     *
     * @param index
     * index of a Component contained in this MultiSplitPane.
     * @return constraints for the Component at position <code>index</code>.
     */
    public Constraints getConstraints(int index) {
        // An index outside the child list throws ArrayIndexOutOfBoundsException from the array
        // access.
        return constraints[index];
    }

    // -----------------------------------------------------------------------
    // Layout
    // -----------------------------------------------------------------------

    private static final class LayoutInfo implements Comparable {
        // For sorting.
        public Component component;
        /**
         * Child-list index, which is the order of addition and sets the order in which side
         * components are carved off.
         */
        public int index;

        // Constraints
        public Position position;
        /**
         * Working copy of the constraint's size. layoutContainer may enlarge it to fill leftover
         * space without altering the stored Constraints.
         */
        public double size;

        /**
         * Orders side components by child index and puts the CENTER entry after all of them.
         * addImpl allows only one CENTER, so two CENTER entries are never compared. For indices 3
         * and 1 the result is 2, so index 1 sorts first.
         */
        public int compareTo(Object o) {
            LayoutInfo other = (LayoutInfo) o;

            // The CENTER component, if any, must be last in the sorted array.
            if (position == Position.CENTER) {
                return Integer.MAX_VALUE;
            } else if (other.position == Position.CENTER) {
                return Integer.MIN_VALUE;
            }

            return index - other.index;
        }
    };

    /**
     * Computes sizes and bounds from a snapshot that compileInfo rebuilds from the pane on each
     * call. The flags and the sorted infos array are shared by compileInfo, doLayoutSize and
     * layoutContainer, so compileInfo must run first in every pass.
     */
    private static final class Layout implements LayoutManager {
        // MultiSplitPane may contain up to 5 components, hence...
        private LayoutInfo[] infos;
        /**
         * Number of leading infos entries filled by the last compileInfo; entries past it hold
         * stale data from earlier passes.
         */
        private int infoCount;

        /**
         * Which positions hold a laid-out component in the current snapshot, reset at the start of
         * each compileInfo.
         */
        private boolean hasCenter;
        private boolean hasTop;
        private boolean hasRight;
        private boolean hasBottom;
        private boolean hasLeft;
 
        /**
         * A side component gets a separator when there is a center, or when some other laid-out
         * side component was added after it. Without a center, the last-added side component has
         * none.
         */
        private boolean hasTopSepar;
        private boolean hasRightSepar;
        private boolean hasBottomSepar;
        private boolean hasLeftSepar;

        // -------------------------------------------------------------------

        public Layout() {
            // Five reusable entries, one per possible child, so compileInfo never allocates.
            infos = new LayoutInfo[5];
            for (int i = 0; i < 5; ++i) {
                infos[i] = new LayoutInfo();
            }
        }

        // -------------------------------------------------------------------
        // LayoutManager

        public void addLayoutComponent(String name, Component comp) {
        }

        /**
         * Both hooks do nothing because the pane keeps its own constraints array, updated in
         * addImpl and remove.
         */
        public void removeLayoutComponent(Component comp) {
        }

        /**
         * Both size queries cast the parent to MultiSplitPane because they read its constraints
         * array.
         */
        public Dimension minimumLayoutSize(Container parent) {
            return layoutSize((MultiSplitPane) parent, MINIMUM);
        }

        public Dimension preferredLayoutSize(Container parent) {
            return layoutSize((MultiSplitPane) parent, PREFERRED);
        }

        /**
         * which selects STRICT_MINIMUM, MINIMUM or PREFERRED child sizes. The snapshot is rebuilt
         * first, insets are added to the content size, and each dimension is raised to at least 1.
         */
        private Dimension layoutSize(MultiSplitPane pane, int which) {
            compileInfo(pane);
            
            Dimension preferredSize;
            switch (infoCount) {
            case 0:
                // Probably a never happening case.
                preferredSize = new Dimension(0, 0);
                break;
            // A single laid-out component contributes only its own size, with no separators.
            case 1:
                switch (which) {
                default:
                case STRICT_MINIMUM:
                    preferredSize = new Dimension(1, 1);
                    break;
                case MINIMUM:
                    preferredSize = infos[0].component.getMinimumSize();
                    break;
                case PREFERRED:
                    preferredSize = infos[0].component.getPreferredSize();
                    break;
                }
                break;
            default:
                preferredSize = doLayoutSize(pane, which);
                break;
            }

            Insets in = pane.getInsets();

            preferredSize.width += in.left + in.right;
            preferredSize.height += in.top + in.bottom;

            // Just in case...
            if (preferredSize.width < 1) {
                preferredSize.width = 1;
            }
            if (preferredSize.height < 1) {
                preferredSize.height = 1;
            }

            return preferredSize;
        }

        /**
         * Keeps only visible children whose size is above 0, plus the center at any size, in
         * child-index order. It then derives the separator flags and sorts the entries so the
         * center, if any, comes last.
         */
        private void compileInfo(MultiSplitPane pane) {
            infoCount = 0;
            
            hasCenter = hasTop = hasRight = hasBottom = hasLeft = false;
            hasTopSepar = hasRightSepar = hasBottomSepar = hasLeftSepar = false;

            LayoutInfo top = null;
            LayoutInfo right = null;
            LayoutInfo bottom = null;
            LayoutInfo left = null;

            Component[] a = pane.getComponents();

            for (int i = 0; i < a.length; ++i) {
                Component c = a[i];
                // Relies on constraints[i] matching getComponent(i), as addImpl and remove
                // maintain.
                Constraints cc = pane.constraints[i];

                if (c.isVisible() && (cc.size > 0 || cc.position == Position.CENTER)) {
                    LayoutInfo info = infos[infoCount++];

                    info.component = c;
                    info.index = i;

                    info.position = cc.position;
                    info.size = cc.size;

                    switch (info.position) {
                    case CENTER:
                        hasCenter = true;
                        break;
                    case TOP:
                        hasTop = true;
                        top = info;
                        break;
                    case RIGHT:
                        hasRight = true;
                        right = info;
                        break;
                    case BOTTOM:
                        hasBottom = true;
                        bottom = info;
                        break;
                    case LEFT:
                        hasLeft = true;
                        left = info;
                        break;
                    }
                }
            }

            // Example: TOP added at index 0 and LEFT at index 1, with no center, gives the top a
            // separator because LEFT came later, but not the left, because nothing follows it.
            hasTopSepar = hasTop && (
                    hasCenter ||
                (hasRight && right.index > top.index) ||
                (hasBottom && bottom.index > top.index) ||
                (hasLeft && left.index > top.index));
            hasRightSepar = hasRight && (
                    hasCenter ||
                (hasTop && top.index > right.index) ||
                (hasBottom && bottom.index > right.index) ||
                (hasLeft && left.index > right.index));
            hasBottomSepar = hasBottom && (
                    hasCenter ||
                (hasTop && top.index > bottom.index) ||
                (hasRight && right.index > bottom.index) ||
                (hasLeft && left.index > bottom.index));
            hasLeftSepar = hasLeft && (
                    hasCenter ||
                (hasTop && top.index > left.index) ||
                (hasRight && right.index > left.index) ||
                (hasBottom && bottom.index > left.index));

            if (infoCount > 1) {
                // Sorting fixes the order that doLayoutSize walks backward and layoutContainer
                // walks forward.
                Arrays.sort(infos, 0, infoCount);
            }
        }

        /**
         * Builds the size from the inside out. It starts from the center's size, or 0 by 0, then
         * walks side components from last-added to first-added and stacks each onto the total. Top
         * and bottom components add their height and widen the total to their width; left and
         * right add their width and heighten it to their height.
         */
        private Dimension doLayoutSize(MultiSplitPane pane, int which) {
            Dimension preferredSize;

            int i = infoCount - 1;

            if (hasCenter) {
                switch (which) {
                default:
                case STRICT_MINIMUM:
                    preferredSize = new Dimension(1, 1);
                    break;
                case MINIMUM:
                    preferredSize = infos[i].component.getMinimumSize();
                    break;
                case PREFERRED:
                    preferredSize = infos[i].component.getPreferredSize();
                    break;
                }

                --i;
            } else {
                preferredSize = new Dimension(0, 0);
            }

            for (; i >= 0; --i) {
                LayoutInfo info = infos[i];

                Dimension d;
                switch (which) {
                default:
                case STRICT_MINIMUM:
                    d = new Dimension(1, 1);
                    break;
                case MINIMUM:
                    d = info.component.getMinimumSize();
                    break;
                case PREFERRED:
                    d = info.component.getPreferredSize();
                    break;
                }

                switch (info.position) {
                case TOP:
                case BOTTOM:
                    preferredSize.width = Math.max(d.width, preferredSize.width);
                    preferredSize.height += d.height;
                    // The thickness is added once for each top or bottom component whenever either
                    // of those two separators exists. Example at STRICT_MINIMUM with TOP, BOTTOM
                    // and CENTER: the center gives 1x1, bottom makes it 5x7, and top makes it
                    // 5x13.
                    if (hasTopSepar || hasBottomSepar) {
                        preferredSize.width = Math.max(SEPARATOR_THICKNESS, preferredSize.width);
                        preferredSize.height += SEPARATOR_THICKNESS;
                    }
                    break;
                case RIGHT:
                case LEFT:
                    preferredSize.width += d.width;
                    preferredSize.height = Math.max(d.height, preferredSize.height);
                    // The same rule on the horizontal axis, for left and right components.
                    if (hasLeftSepar || hasRightSepar) {
                        preferredSize.width += SEPARATOR_THICKNESS;
                        preferredSize.height = Math.max(SEPARATOR_THICKNESS, preferredSize.height);
                    }
                    break;
                }
            }

            return preferredSize;
        }

        /**
         * Runs one layout pass: it resets the separators, parks every child, and rebuilds the
         * snapshot. It then either fills the inner area with the single laid-out child, or carves
         * side components off the edges in addition order and gives the center what is left.
         */
        public void layoutContainer(Container container) {
            MultiSplitPane pane = (MultiSplitPane) container;

            Insets in = pane.getInsets();

            int x = in.left;
            int y = in.top;
            int availableWidth = pane.getWidth() - x - in.right;
            int availableHeight = pane.getHeight() - y - in.bottom;

            // These are replaced further down by the size units when more than one component is
            // laid out.
            pane.availableWidth = availableWidth;
            pane.availableHeight = availableHeight;

            // Set width of all separators to -1 and hide all Components. 
            Rectangle topSepar = pane.topSeparator;
            Rectangle rightSepar = pane.rightSeparator;
            Rectangle bottomSepar =  pane.bottomSeparator;
            Rectangle leftSepar = pane.leftSeparator;
            // Every separator starts unused each pass; only the branches below that actually place
            // one give it a positive width.
            topSepar.width = -1;
            rightSepar.width = -1;
            bottomSepar.width = -1;
            leftSepar.width = -1;
            pane.hasSeparators = false;

            Component[] a = pane.getComponents();
            for (int i = 0; i < a.length; ++i) {
                Component c = a[i];
                // Children dropped by compileInfo, because they are invisible or have size 0, keep
                // these 1 by 1 bounds just outside the top-left corner. Laid-out children get real
                // bounds below.
                c.setBounds(-1, -1, 1, 1);
            }

            compileInfo(pane);

            switch (infoCount) {
            case 0:
                // Probably a never happening case.
                break;

            case 1:
                infos[0].component.setBounds(x, y, availableWidth, availableHeight);
                break;

            default:
                // The strict minimum, one pixel per component plus separators, acts as a floor. If
                // the pane is smaller, layout proceeds as if it were that size, so children may
                // extend past the visible area.
                Dimension preferredSize = doLayoutSize(pane, STRICT_MINIMUM);
                if (availableWidth < preferredSize.width) {
                    availableWidth = preferredSize.width;
                }
                if (availableHeight < preferredSize.height) {
                    availableHeight = preferredSize.height;
                }

                // Space which is shared according to the "size" constraints.
                int widthUnits = availableWidth;
                // One pixel is reserved for each component on the horizontal axis, and each
                // vertical separator's thickness is removed; only the rest is divided by size
                // fractions. Example: width 400 with LEFT, CENTER and RIGHT, where the center
                // gives both sides separators, leaves 400 - 3 - 10 = 387 units.
                if (hasLeft) {
                    widthUnits -= 1;
                }
                if (hasCenter) {
                    widthUnits -= 1;
                }
                if (hasRight) {
                    widthUnits -= 1;
                }
                if (hasLeftSepar) {
                    widthUnits -= SEPARATOR_THICKNESS;
                }
                if (hasRightSepar) {
                    widthUnits -= SEPARATOR_THICKNESS;
                }

                // The same on the vertical axis. With TOP, BOTTOM, CENTER and height 100 this
                // gives 100 - 3 - 10 = 87 units.
                int heightUnits = availableHeight;
                if (hasTop) {
                    heightUnits -= 1;
                }
                if (hasCenter) {
                    heightUnits -= 1;
                }
                if (hasBottom) {
                    heightUnits -= 1;
                }
                if (hasTopSepar) {
                    heightUnits -= SEPARATOR_THICKNESS;
                }
                if (hasBottomSepar) {
                    heightUnits -= SEPARATOR_THICKNESS;
                }

                // Storing the units rather than the pixel size lets doDrag invert the size times
                // units calculation used below.
                pane.availableWidth = widthUnits;
                pane.availableHeight = heightUnits;

                int count = infoCount;

                // Without a center, leftover space must go to a side component. The backward loop
                // stops at its first entry, the last-added component, since that component itself
                // makes one of the has flags true. Only that component's axis is adjusted: a lone
                // side takes fraction 1.0, and a pair on one axis splits what is left
                // proportionally.
                if (!hasCenter) {
                    LayoutInfo top = null;
                    LayoutInfo right = null;
                    LayoutInfo bottom = null;
                    LayoutInfo left = null;

                    // Finds the entry for each side in the snapshot so a pair on one axis can be
                    // adjusted together.
                    for (int i = 0; i < count; ++i) {
                        LayoutInfo info = infos[i];
                        switch (info.position) {
                        case TOP:
                            top = info;
                            break;
                        case RIGHT:
                            right = info;
                            break;
                        case BOTTOM:
                            bottom = info;
                            break;
                        case LEFT:
                            left = info;
                            break;
                        }
                    }

                    for (int i = count - 1; i >= 0; --i) {
                        LayoutInfo info = infos[i];

                        boolean fixedUp = false;

                        switch (info.position) {
                        case TOP:
                        case BOTTOM:
                            if (hasTop) {
                                if (hasBottom) {
                                    // Still available space if any.
                                    double extra = 1.0 - top.size - bottom.size;
                                    // The leftover fraction is shared in proportion to top.size
                                    // and bottom.size, and bottom takes the rest so the pair
                                    // sums to exactly 1. For example, 0.25 and 0.25 leave 0.5,
                                    // so top becomes 0.25 + 0.5 * 0.5 = 0.5 and bottom 0.5.
                                    // Both sizes are above 0 here because compileInfo drops side
                                    // components of size 0.
                                    if (extra > 0.0) {
                                        top.size += extra * 
                                            (top.size / (top.size + bottom.size));
                                        bottom.size = 1.0 - top.size;
                                    }
                                } else {
                                    // extra space, if any, must lie at the bottom.
                                    top.size = 1.0;
                                }
                                fixedUp = true;
                            } else if (hasBottom) {
                                // extra space, if any, must lie at the top.
                                bottom.size = 1.0;
                                fixedUp = true;
                            }
                            break;
                        case RIGHT:
                        case LEFT:
                            if (hasLeft) {
                                if (hasRight) {
                                    // Still available space if any.
                                    double extra = 1.0 - left.size - right.size;
                                    // Example: left 0.2 and right 0.3 leave 0.5, so left becomes
                                    // 0.2 + 0.5 * 0.4 = 0.4 and right becomes 0.6. When the two
                                    // already sum to 1 or more, both keep their sizes.
                                    if (extra > 0.0) {
                                        left.size += extra *
                                            (left.size / (left.size + right.size));
                                        right.size = 1.0 - left.size;
                                    }
                                } else {
                                    // Still available space, if any, must lie at the right.
                                    left.size = 1.0;
                                }
                                fixedUp = true;
                            } else if (hasRight) {
                                // Still available space, if any, must lie at the left.
                                right.size = 1.0;
                                fixedUp = true;
                            }
                            break;
                        }

                        if (fixedUp) {
                            break;
                        }
                    }
                } else {
                    // The CENTER Component, last in infos, is laid out separately.
                    --count;
                }

                // Remaining units shrink as each side component and separator is placed, and
                // clamping to them keeps a large fraction from taking space meant for later
                // components.
                int remainingWidth = widthUnits;
                int remainingHeight = heightUnits;

                // Components are placed in addition order, each taking the full current span on
                // the other axis, so one added earlier stretches across the ends of later ones.
                // TOP then LEFT puts the left component under the top one; LEFT then TOP makes the
                // top one start right of the left separator.
                for (int i = 0; i < count; ++i) {
                    LayoutInfo info = infos[i];

                    switch (info.position) {
                    case TOP: {
                            // Height is the rounded fraction of the units, clamped to what remains
                            // and to at least 1. Example with 87 units and size 0.25: rint(21.75)
                            // gives 22.
                            int height = (int) Math.rint(info.size * heightUnits);
                            if (height > remainingHeight) {
                                height = remainingHeight;
                            }
                            if (height < 1) {
                                height = 1;
                            }

                            info.component.setBounds(x, y, availableWidth, height);

                            availableHeight -= height;
                            y += height;
                            remainingHeight -= height;

                            // The separator sits directly below the component, and y moves past it
                            // so the next component starts beneath.
                            if (hasTopSepar) {
                                topSepar.x = x;
                                topSepar.y = y;
                                topSepar.width = availableWidth;
                                topSepar.height = SEPARATOR_THICKNESS;

                                availableHeight -= SEPARATOR_THICKNESS;
                                y += SEPARATOR_THICKNESS;
                                remainingHeight -= SEPARATOR_THICKNESS;
                            }
                        }
                        break;

                    case RIGHT: {
                            int width = (int) Math.rint(info.size * widthUnits);
                            if (width > remainingWidth) {
                                width = remainingWidth;
                            }
                            if (width < 1) {
                                width = 1;
                            }

                            // Right components are anchored to the right edge of the current area;
                            // x stays put because the area shrinks from its right side.
                            int x0 = x + availableWidth - width;
                            info.component.setBounds(x0, y, width, availableHeight);

                            availableWidth -= width;
                            remainingWidth -= width;

                            if (hasRightSepar) {
                                // The separator lies immediately left of the component and spans
                                // its height.
                                rightSepar.x = x0 - SEPARATOR_THICKNESS;
                                rightSepar.y = y;
                                rightSepar.width = SEPARATOR_THICKNESS;
                                rightSepar.height = availableHeight;

                                availableWidth -= SEPARATOR_THICKNESS;
                                remainingWidth -= SEPARATOR_THICKNESS;
                            }
                        }
                        break;

                    case BOTTOM: {
                            int height = (int) Math.rint(info.size * heightUnits);
                            if (height > remainingHeight) {
                                height = remainingHeight;
                            }
                            if (height < 1) {
                                height = 1;
                            }

                            // Anchored to the bottom of the current area; y is unchanged because
                            // the area shrinks from below. In the height 100 example, after a
                            // 22-pixel top and its separator, y is 27 and availableHeight is 73,
                            // so a 22-pixel bottom starts at 27 + 73 - 22 = 78.
                            int y0 = y + availableHeight - height;
                            info.component.setBounds(x, y0, availableWidth, height);

                            availableHeight -= height;
                            remainingHeight -= height;

                            if (hasBottomSepar) {
                                bottomSepar.x = x;
                                bottomSepar.y = y0 - SEPARATOR_THICKNESS;
                                bottomSepar.width = availableWidth;
                                bottomSepar.height = SEPARATOR_THICKNESS;

                                availableHeight -= SEPARATOR_THICKNESS;
                                remainingHeight -= SEPARATOR_THICKNESS;
                            }
                        }
                        break;

                    case LEFT: {
                            int width = (int) Math.rint(info.size * widthUnits);
                            if (width > remainingWidth) {
                                width = remainingWidth;
                            }
                            if (width < 1) {
                                width = 1;
                            }

                            // Left components take the left edge and push x past themselves and
                            // then past their separator.
                            info.component.setBounds(x, y, width, availableHeight);

                            availableWidth -= width;
                            x += width;
                            remainingWidth -= width;

                            if (hasLeftSepar) {
                                leftSepar.x = x;
                                leftSepar.y = y;
                                leftSepar.width = SEPARATOR_THICKNESS;
                                leftSepar.height = availableHeight;

                                availableWidth -= SEPARATOR_THICKNESS;
                                x += SEPARATOR_THICKNESS;
                                remainingWidth -= SEPARATOR_THICKNESS;
                            }
                        }
                        break;
                    }
                }

                if (hasCenter) {
                    // The center, at index count because it sorts last, gets the rectangle left
                    // after all side components; in the height 100 example that is y 27 with
                    // height 46.
                    infos[count].component.setBounds(x, y, availableWidth, availableHeight);
                }

                // Controls whether the mouse handler reacts at all. A pass that takes the zero or
                // single-component branch leaves this false from the reset above.
                pane.hasSeparators = topSepar.width > 0 || 
                    rightSepar.width > 0 || 
                    bottomSepar.width > 0 || 
                    leftSepar.width > 0;

                break;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Mouse

    private static Cursor sNormalCursor = null;
    private static Cursor sVerticalResizeCursor = null;
    private static Cursor sHorizontalResizeCursor = null;
    /**
     * Pixel thickness of every separator, used both in the size calculations and in the separator
     * rectangles.
     */
    private static final int SEPARATOR_THICKNESS = 5;

    /**
     * Selects which child size layoutSize and doLayoutSize read. STRICT_MINIMUM counts every child
     * as 1 by 1, and layoutContainer uses it as its floor.
     */
    private static final int STRICT_MINIMUM = 0;
    private static final int MINIMUM = 1;
    private static final int PREFERRED = 2;

    /**
     * As an inner class it reads the pane's separator rectangles, size units and constraints
     * directly. A drag is live while resizedComponent is non-null, from a press on a separator
     * until release.
     */
    private final class MouseHandler extends MouseInputAdapter {
        private Component resizedComponent;
        private Constraints resizedConstraints;

        /**
         * Pointer position at the previous press or drag event, so each drag applies only the
         * movement since then; -1 when idle.
         */
        private int dragX = -1;
        private int dragY = -1;

        // -------------------------------------------------------------------
        // MouseInputListener

        public void mouseEntered(MouseEvent me) {
            if (hasSeparators) {
                updateCursor(me);
            }
        }

        public void mouseExited(MouseEvent me) {
            if (hasSeparators) {
                // Restores the normal cursor on exit so a resize cursor does not linger.
                if (MultiSplitPane.this.getCursor() != sNormalCursor) {
                    MultiSplitPane.this.setCursor(sNormalCursor);
                }
            }
        }

        public void mouseMoved(MouseEvent me) {
            if (hasSeparators) {
                updateCursor(me);
            }
        }

        /**
         * Hit-tests the pointer against each separator in the order top, right, bottom, left, and
         * the first rectangle containing it picks the cursor. Rectangles are in the pane's own
         * coordinates, matching the event's.
         */
        private void updateCursor(MouseEvent me) {
            int x = me.getX();
            int y = me.getY();

            Cursor tentative;

            if (topSeparator.width > 0 && x >= topSeparator.x &&
                    x < topSeparator.x + topSeparator.width &&
                    y >= topSeparator.y &&
                    y < topSeparator.y + topSeparator.height) {
                tentative = sHorizontalResizeCursor;
            } else if (rightSeparator.width > 0 && x >= rightSeparator.x &&
                    x < rightSeparator.x + rightSeparator.width &&
                    y >= rightSeparator.y &&
                    y < rightSeparator.y + rightSeparator.height) {
                tentative = sVerticalResizeCursor;
            } else if (bottomSeparator.width > 0 && x >= bottomSeparator.x &&
                    x < bottomSeparator.x + bottomSeparator.width &&
                    y >= bottomSeparator.y &&
                    y < bottomSeparator.y + bottomSeparator.height) {
                tentative = sHorizontalResizeCursor;
            } else if (leftSeparator.width > 0 && x >= leftSeparator.x &&
                    x < leftSeparator.x + leftSeparator.width &&
                    y >= leftSeparator.y &&
                    y < leftSeparator.y + leftSeparator.height) {
                tentative = sVerticalResizeCursor;
            } else {
                tentative = sNormalCursor;
            }

            // Sets the cursor only when it changes, instead of on every mouse move.
            if (MultiSplitPane.this.getCursor() != tentative) {
                MultiSplitPane.this.setCursor(tentative);
            }
        }

        public void mousePressed(MouseEvent me) {
            if (hasSeparators) {
                startDrag(me);
            }
        }

        /**
         * Drag events not preceded by a press on a separator are ignored.
         */
        public void mouseDragged(MouseEvent me) {
            if (resizedComponent != null) {
                doDrag(me);
            }
        }

        public void mouseReleased(MouseEvent me) {
            if (resizedComponent != null) {
                endDrag(me);
            }
        }

        /**
         * Uses the same hit-test order as updateCursor. On a hit it records the component at that
         * position and its stored Constraints object, so later drags write into the same object
         * getConstraints returns.
         */
        private void startDrag(MouseEvent me) {
            int x = me.getX();
            int y = me.getY();

            int index = -1;

            if (topSeparator.width > 0 && x >= topSeparator.x &&
                    x < topSeparator.x + topSeparator.width &&
                    y >= topSeparator.y &&
                    y < topSeparator.y + topSeparator.height) {
                index = indexOfPosition(Position.TOP);
            } else if (rightSeparator.width > 0 && x >= rightSeparator.x &&
                    x < rightSeparator.x + rightSeparator.width &&
                    y >= rightSeparator.y &&
                    y < rightSeparator.y + rightSeparator.height) {
                index = indexOfPosition(Position.RIGHT);
            } else if (bottomSeparator.width > 0 && x >= bottomSeparator.x &&
                    x < bottomSeparator.x + bottomSeparator.width &&
                    y >= bottomSeparator.y &&
                    y < bottomSeparator.y + bottomSeparator.height) {
                index = indexOfPosition(Position.BOTTOM);
            } else if (leftSeparator.width > 0 && x >= leftSeparator.x &&
                    x < leftSeparator.x + leftSeparator.width &&
                    y >= leftSeparator.y &&
                    y < leftSeparator.y + leftSeparator.height) {
                index = indexOfPosition(Position.LEFT);
            }

            if (index >= 0) {
                resizedComponent = MultiSplitPane.this.getComponent(index);
                resizedConstraints = MultiSplitPane.this.constraints[index];

                dragX = x;
                dragY = y;
            }
        }

        /**
         * Scans the constraints array for a position; addImpl keeps positions unique, so the first
         * match is the only one.
         */
        private int indexOfPosition(Position position) {
            for (int i = 0; i < constraints.length; ++i) {
                if (constraints[i].position == position) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Turns pointer movement since the last event into a new fraction of the units
         * layoutContainer stored: the component's current pixel extent, plus or minus the delta,
         * divided by availableWidth or availableHeight.
         */
        private void doDrag(MouseEvent me) {
            int x = me.getX();
            int y = me.getY();

            // Example: a left component 97 pixels wide, dragged 10 pixels right with 387 width
            // units, gets (97 + 10) / 387, about 0.2765.
            int dx = x - dragX;
            int dy = y - dragY;

            dragX = x;
            dragY = y;

            double size = 0.0;

            // Moving a top separator down or a left separator right grows that component. For
            // right and bottom components the delta is subtracted, so moving their separator
            // toward the center grows them.
            switch (resizedConstraints.position) {
            case TOP:
                size = ((double) 
                        (resizedComponent.getHeight() + dy)) / availableHeight;
                break;
            case RIGHT:
                size = ((double) 
                        (resizedComponent.getWidth() - dx)) / availableWidth;
                break;
            case BOTTOM:
                size = ((double) 
                        (resizedComponent.getHeight() - dy)) / availableHeight;
                break;
            case LEFT:
                size = ((double) 
                        (resizedComponent.getWidth() + dx)) / availableWidth;
                break;
            }

            // Fractions at or below 0 become 0.001 rather than 0, because compileInfo drops side
            // components of size 0 and the dragged component would stop being laid out. Fractions
            // above 1 become 0.999.
            if (size <= 0.0) {
                size = 0.001;
            } else if (size > 1.0) {
                size = 0.999;
            }

            // A relayout is requested only when the fraction changes; revalidate schedules the
            // pass that turns the new fraction into bounds.
            if (resizedConstraints.size != size) {
                resizedConstraints.size = size;

                MultiSplitPane.this.revalidate();
                MultiSplitPane.this.repaint();
            }
        }

        /**
         * Clears the drag so later drag and release events are ignored until the next press on a
         * separator.
         */
        private void endDrag(MouseEvent me) {
            resizedComponent = null;
            resizedConstraints = null;

            dragX = dragY = -1;
        }
    }
}
