/*
 * Covers smaller pieces of the library: showDialog's result for each button, the size and painting
 * of TextIcon, loading an image resource, the ArrayUtil helpers, and compiling the example program
 * against the built classes.
 */
package com.obdelio.guiutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obdelio.util.ArrayUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.Test;

public class LibraryTest {
    /**
     * Shows a form dialog from the event thread and waits up to 5 seconds for the form to appear.
     * It finds the dialog as the form's window ancestor, clicks the button at the given index, and
     * returns what showDialog returned.
     */
    private static boolean showAndPress(final int button) throws Exception {
        final JTextField form = new JTextField("x", 10);
        FutureTask<Boolean> shown = new FutureTask<Boolean>(
            () -> DialogBase.showDialog(null, "Form",
                DialogBase.STYLE_OK_CANCEL_BUTTONS | DialogBase.STYLE_FORM_MARGINS, form, null));
        SwingUtilities.invokeLater(shown);
        for (int i = 0; i < 200 && !form.isShowing(); ++i) {
            Thread.sleep(25);
        }
        SwingUtilities.invokeAndWait(() -> {
            Window dialog = SwingUtilities.getWindowAncestor(form);
            ((DialogBase) dialog).dialogButtons[button].doClick();
        });
        return shown.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void showDialogTellsWhetherTheFormWasAccepted() throws Exception {
        // The first button accepts the form and the second cancels it.
        assertTrue(showAndPress(0));
        assertFalse(showAndPress(1));
    }

    @Test
    public void textIconIsSizedByItsTextAndPaintsItsBackground() {
        JLabel component = new JLabel();
        Font font = new Font("SansSerif", Font.PLAIN, 12);
        TextIcon icon = new TextIcon("AB", font, Color.white, Color.blue, component);
        icon.setPadding(3, component);
        java.awt.FontMetrics metrics = component.getFontMetrics(font);
        // A padding of 3 on each side adds 6 in all, to the text width and to the ascent plus
        // descent.
        assertEquals(metrics.stringWidth("AB") + 6, icon.getIconWidth());
        assertEquals(metrics.getAscent() + metrics.getDescent() + 6, icon.getIconHeight());

        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                                                BufferedImage.TYPE_INT_RGB);
        icon.paintIcon(component, image.getGraphics(), 0, 0);
        // The corner pixel lies in the padding, where blue is painted.
        assertEquals(Color.blue.getRGB(), image.getRGB(0, 0));
    }

    @Test
    public void imageResourceLoadsAnImageOrGivesNull() {
        // The resource is looked up relative to ItemChooserDialog. A missing resource gives null
        // rather than an exception.
        Image image = ImageResource.get(ItemChooserDialog.class, "item.png");
        assertEquals(32, image.getWidth(null));
        assertNull(ImageResource.get(ItemChooserDialog.class, "missing.png"));
    }

    @Test
    public void arrayUtilInsertsAppendsRemovesAndTrims() {
        // Each call returns a new array and leaves a unchanged, so every later line still starts
        // from a, b, c, d. Removing an absent value returns a itself, and removeAt(a, 1, 2) drops
        // two elements starting at index 1.
        String[] a = ArrayUtil.insert(new String[] { "a", "d" }, 1, new String[] { "b", "c" });
        assertArrayEquals(new String[] { "a", "b", "c", "d" }, a);
        assertArrayEquals(new String[] { "a", "b", "c", "d", "e" }, ArrayUtil.append(a, "e"));
        assertArrayEquals(new String[] { "a", "c", "d" }, ArrayUtil.remove(a, "b"));
        assertSame(a, ArrayUtil.remove(a, "z"));
        assertArrayEquals(new String[] { "a", "d" }, ArrayUtil.removeAt(a, 1, 2));
        assertArrayEquals(new String[] { "a", "b" }, ArrayUtil.trimToSize(a, 2));
    }

    @Test
    public void theExampleOfTheReadmeCompiles() throws Exception {
        String out = Files.createTempDirectory("example").toString();
        // Paths are relative to the working directory, so the test must run from the project root
        // after the classes are built into target/classes. A result of 0 means the compile
        // succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", "target/classes", "-d", out, "examples/GuiUtilExample.java"));
    }
}
