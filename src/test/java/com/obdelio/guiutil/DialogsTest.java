/*
 * Exercises the dialogs and controls as a user would. later() starts a blocking modal call on the
 * event thread, and waitUntil() waits for the dialog to show. onEdt() then presses its buttons,
 * and the call's result is read from the FutureTask with a timeout. Layout tests size a pane and
 * call doLayout() themselves. The clipboard test counts observer calls while the system clipboard
 * changes. All windows are disposed after each test.
 */
package com.obdelio.guiutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The rules that the library's dialogs and controls rest on, driven on the event thread.
 */
public class DialogsTest {
    /**
     * Owner of every dialog here; it is never made visible.
     */
    private final JFrame owner = new JFrame();

    @After
    public void dispose() {
        // Disposing every window keeps a dialog left open by a failed assertion from carrying into
        // the next test.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /** Runs a call which shows a modal dialog; get() returns its result. */
    private static <T> FutureTask<T> later(Callable<T> call) {
        // invokeAndWait would block the test thread until the modal dialog closed, leaving nothing
        // to press its buttons.
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeLater(task);
        return task;
    }

    private static void waitUntil(BooleanSupplier condition) throws Exception {
        // Checks up to 200 times every 25 ms, about 5 seconds, then asserts the condition once
        // more, so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void onEdt(Runnable run) throws Exception {
        SwingUtilities.invokeAndWait(run);
    }

    @Test
    public void itemSelectorAcceptsOnlyAListedItemUnlessAnyIsAllowed() throws Exception {
        final Object[] items = { "cherry", "apple", "banana" };
        final ItemSelectorDialog dialog = new ItemSelectorDialog(owner, "Select", 5, 20);
        FutureTask<Object> result = later(() -> dialog.selectItem(items, false, null));
        waitUntil(dialog::isShowing);
        assertEquals(3, dialog.list.getModel().getSize());

        // With any item not allowed, pressing OK on the unlisted kiwi leaves the dialog showing.
        onEdt(() -> { dialog.field.setText("kiwi"); dialog.okButton.doClick(); });
        assertTrue(dialog.isShowing());
        // After typing "b", banana is first in the list, although it is last in items.
        onEdt(() -> dialog.field.setText("b"));
        assertEquals("banana", dialog.list.getModel().getElementAt(0));
        onEdt(() -> { dialog.field.setText("cherry"); dialog.okButton.doClick(); });
        assertEquals("cherry", result.get(5, TimeUnit.SECONDS));

        final ItemSelectorDialog any = new ItemSelectorDialog(owner, "Select", 5, 20);
        // With any item allowed, the third argument fills the field, and an unlisted entry is
        // returned as typed.
        result = later(() -> any.selectItem(items, true, "apple"));
        waitUntil(any::isShowing);
        assertEquals("apple", any.field.getText());
        onEdt(() -> { any.field.setText("kiwi"); any.okButton.doClick(); });
        assertEquals("kiwi", result.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void alertWrapsALongMessageToFitTheScreen() throws Exception {
        // The 300 copies of "AD" joined by ", " make 1198 characters after the prefix. The test
        // expects the box to wrap them and stay under 800 pixels wide.
        String message = "Please type one of: " + String.join(", ", Collections.nCopies(300, "AD"));
        later(() -> { Alert.showError(owner, message); return null; });
        // Because owner is never shown, the first showing window is taken to be the message box.
        Supplier<Window> box = () -> Arrays.stream(Window.getWindows()).filter(Window::isShowing).findFirst().orElse(null);
        waitUntil(() -> box.get() != null);
        assertTrue(box.get().getWidth() < 800);
    }

    @Test
    public void itemChooserReturnsTheSelectedItemOrNullWhenCancelled() throws Exception {
        final Object[] items = { "one", "two", "three" };
        final ItemChooserDialog dialog = new ItemChooserDialog(owner, "Choose", 5, 10);
        // Index 1 preselects "two", so the first button returns it. In the second dialog the
        // second button gives null, although "three" was preselected.
        FutureTask<Object> result = later(() -> dialog.chooseItem(items, 1));
        waitUntil(dialog::isShowing);
        onEdt(() -> dialog.dialogButtons[0].doClick());
        assertEquals("two", result.get(5, TimeUnit.SECONDS));

        final ItemChooserDialog other = new ItemChooserDialog(owner, "Choose", 5, 10);
        result = later(() -> other.chooseItem(items, 2));
        waitUntil(other::isShowing);
        onEdt(() -> other.dialogButtons[1].doClick());
        assertNull(result.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void fontChooserFallsBackToSansSerifAndClampsTheSize() {
        FontChooserPane pane = new FontChooserPane(FontChooserPane.SHOW_MINIMAL_FONTS);

        // The unknown family falls back to SansSerif while bold-italic is kept, and size 100 is
        // lowered to FONT_MAX_SIZE. Below, size 2 is raised to FONT_MIN_SIZE.
        pane.setSelectedFont(new Font("NoSuchFamily", Font.BOLD | Font.ITALIC, 100));
        Font font = pane.getSelectedFont();
        assertEquals("SansSerif", font.getFamily());
        assertEquals(Font.BOLD | Font.ITALIC, font.getStyle());
        assertEquals(FontChooserPane.FONT_MAX_SIZE, font.getSize());

        pane.setSelectedFont(new Font("Serif", Font.PLAIN, 2));
        font = pane.getSelectedFont();
        assertEquals("Serif", font.getFamily());
        assertEquals(FontChooserPane.FONT_MIN_SIZE, font.getSize());
    }

    @Test
    public void multiSplitPaneSharesTheSpaceAndFollowsASeparatorDrag() throws Exception {
        MultiSplitPane pane = new MultiSplitPane();
        JLabel left = new JLabel("left");
        JLabel center = new JLabel("center");
        pane.add(left, new MultiSplitPane.Constraints(MultiSplitPane.Position.LEFT, 0.25));
        pane.add(center, new MultiSplitPane.Constraints(MultiSplitPane.Position.CENTER, 0));
        pane.setSize(400, 300);
        pane.doLayout();

        // 400 pixels, less 1 per component and the 5 of the separator, give 393 units.
        assertEquals(98, left.getWidth());
        // The left width is 0.25 × 393 = 98.25, cut to 98. The center takes what remains after the
        // separator, 400 - 98 - 5 = 297, and starts at 103.
        assertEquals(400 - 98 - 5, center.getWidth());
        assertEquals(98 + 5, center.getX());

        // The press at x 100 falls inside the separator, which spans 98 to 103. Dragging to 110
        // moves it by 10 pixels.
        int y = 150;
        for (int[] event : new int[][] { { MouseEvent.MOUSE_PRESSED, 100 },
                                          { MouseEvent.MOUSE_DRAGGED, 110 },
                                          { MouseEvent.MOUSE_RELEASED, 110 } }) {
            pane.dispatchEvent(new MouseEvent(pane, event[0], 0L, MouseEvent.BUTTON1_DOWN_MASK,
                                              event[1], y, 1, false, MouseEvent.BUTTON1));
        }
        pane.doLayout();
        assertEquals(108, left.getWidth());
        // After the drag, the left width is 108 and its stored size is 108 out of the same 393
        // units.
        assertEquals(108.0 / 393, pane.getConstraints(left).size, 1e-9);
    }

    @Test
    public void multiSplitPaneWithoutCenterSharesTheLeftoverInProportion() {
        // 407 pixels, less 1 per component and the 5 of the separator, give 400 units, shared 7
        // to 1; the separator's 5 come off the last one.
        for (MultiSplitPane.Position[] pair : new MultiSplitPane.Position[][] {
                 { MultiSplitPane.Position.TOP, MultiSplitPane.Position.BOTTOM },
                 { MultiSplitPane.Position.LEFT, MultiSplitPane.Position.RIGHT } }) {
            MultiSplitPane pane = new MultiSplitPane();
            JLabel first = new JLabel("first");
            JLabel second = new JLabel("second");
            // Sizes 0.7 and 0.1 share the 400 units as 0.7 / 0.8 × 400 = 350 and 0.1 / 0.8 × 400 =
            // 50, and the second loses 5 to reach 45.
            pane.add(first, new MultiSplitPane.Constraints(pair[0], 0.7));
            pane.add(second, new MultiSplitPane.Constraints(pair[1], 0.1));
            pane.setSize(407, 407);
            pane.doLayout();
            // The vertical pair and the horizontal pair must give the same sizes along their own
            // axis.
            boolean vertical = pair[0] == MultiSplitPane.Position.TOP;
            assertEquals(350, vertical ? first.getHeight() : first.getWidth());
            assertEquals(45, vertical ? second.getHeight() : second.getWidth());
        }
    }

    @Test
    public void cancelStopsTheMonitoredTaskAndSaysSo() throws Exception {
        final ThreadMonitorDialog dialog =
            new ThreadMonitorDialog(owner, "Task", "Working", 5, 30, true);
        // The task reports progress and one message, then checks isCanceled() every 20 ms and
        // returns once the dialog is canceled. An interrupt also ends it.
        final Thread task = new Thread(() -> {
            dialog.setProgress(3, 8);
            dialog.appendMessage("started");
            while (!dialog.isCanceled()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        FutureTask<Boolean> result = later(() -> dialog.startThread(task));
        // Waiting for the message as well ensures setProgress(3, 8) has run before the bar is
        // read: 3 / 8 is 37.5 percent, shown as 37.
        waitUntil(() -> dialog.isShowing() && dialog.messages.getText().startsWith("started"));
        assertEquals(37, dialog.progressBar.getValue());

        onEdt(() -> dialog.cancelButton.doClick());
        // After a cancel, startThread's result is expected to be false, and by then the task
        // thread has ended.
        assertFalse(result.get(5, TimeUnit.SECONDS));
        assertFalse(task.isAlive());
        String messages = dialog.messages.getText();
        // The task's own line comes first, then the notice of the cancel attempt, and the log ends
        // with the canceled-by-user line.
        assertTrue(messages.startsWith("started\nTrying to cancel the task..."));
        assertTrue(messages.endsWith("Task canceled by user.\n"));
    }

    @Test
    public void clipboardObserversAreToldOncePerChange() throws Exception {
        final AtomicInteger told = new AtomicInteger();
        // The observer is registered twice, yet each count below rises by one per change, so a
        // duplicate registration is not told twice.
        Clipboard.ContentsObserver observer = told::incrementAndGet;
        Clipboard.addContentsObserver(observer);
        Clipboard.addContentsObserver(observer);
        try {
            java.awt.datatransfer.Clipboard system = owner.getToolkit().getSystemClipboard();
            Transferable noText = new Transferable() {
                public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[0]; }
                public boolean isDataFlavorSupported(DataFlavor flavor) { return false; }
                public Object getTransferData(DataFlavor flavor) { return null; }
            };
            Clipboard.put(owner, "mine");
            assertEquals("mine", Clipboard.get(owner));
            // Putting tells the observers when the text appears, after the put returns.
            Thread.sleep(1000);
            // The count after the one-second wait becomes the base, so the put's own notification
            // is not checked exactly.
            final int put = told.get();

            // Another owner takes the clipboard: the text goes, then comes, then changes.
            system.setContents(noText, null);
            // Text disappearing from the clipboard counts as one change.
            waitUntil(() -> told.get() == put + 1);
            assertNull(Clipboard.get(owner));
            system.setContents(new StringSelection("theirs"), null);
            waitUntil(() -> told.get() == put + 2);
            assertEquals("theirs", Clipboard.get(owner));
            // Replacing text with other text is not counted, and the count stays at put + 2. Only
            // text appearing or disappearing raises it.
            system.setContents(new StringSelection("still text"), null);
            Thread.sleep(1000);
            assertEquals(put + 2, told.get());
            system.setContents(noText, null);
            waitUntil(() -> told.get() == put + 3);
            // The extra half second checks that no late second notification arrives.
            Thread.sleep(500);
            assertEquals(put + 3, told.get());
        } finally {
            // Removing in finally keeps this observer out of the static observer list when an
            // assertion fails.
            Clipboard.removeContentsObserver(observer);
        }
    }
}
