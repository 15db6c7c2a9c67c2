/*
 * Opens each control and dialog of com.obdelio.guiutil but Wizard, Alert and
 * ShowLog (the control panel opens those) on a few items.
 *
 * Run (after mvn package) from the project directory:
 *     java -cp target/classes examples/GuiUtilExample.java
 */
import com.obdelio.guiutil.Clipboard;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.FontChooserDialog;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.guiutil.TearOffTab;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.util.ArrayUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class GuiUtilExample {
    private static JFrame frame;
    private static JTextArea output;

    public static void main(String[] args) {
        SwingUtilities.invokeLater(GuiUtilExample::show);
    }

    private static void print(String line) {
        output.append(line + "\n");
    }

    private static void show() {
        frame = new JFrame("com.obdelio.guiutil example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // ImageResource: an image of the library's own resources.
        frame.setIconImage(ImageResource.get(ItemChooserDialog.class, "item.png"));

        // TearOffTabs in a TabbedSplitPane, with TextIcons: the tear-off of the
        // selected tab moves it to the other side.
        TabbedSplitPane tabs = new TabbedSplitPane(Tab.Side.TOP);
        String[] names = { "Red", "Green", "Blue" };
        Color[] colors = { Color.red, Color.green.darker(), Color.blue };
        for (int i = 0; i < names.length; ++i) {
            TextIcon icon = new TextIcon(names[i].substring(0, 1),
                new Font("SansSerif", Font.BOLD, 11), Color.white, colors[i], frame);
            icon.setPadding(2, frame);
            JLabel page = new JLabel(names[i] + " page", SwingConstants.CENTER);
            tabs.addTab(new TearOffTab(names[i], icon, page, i < 2));
        }

        output = new JTextArea(8, 50);
        output.setEditable(false);

        // A MultiSplitPane holding five components; drag the separators.
        MultiSplitPane split = new MultiSplitPane();
        split.add(new JLabel("Top", SwingConstants.CENTER),
                  new MultiSplitPane.Constraints(MultiSplitPane.Position.TOP, 0.1));
        split.add(new JLabel("Left", SwingConstants.CENTER),
                  new MultiSplitPane.Constraints(MultiSplitPane.Position.LEFT, 0.15));
        split.add(buttons(), new MultiSplitPane.Constraints(MultiSplitPane.Position.RIGHT, 0.3));
        split.add(new JScrollPane(output),
                  new MultiSplitPane.Constraints(MultiSplitPane.Position.BOTTOM, 0.35));
        split.add(tabs, new MultiSplitPane.Constraints(MultiSplitPane.Position.CENTER, 0));

        // The Clipboard observers are told when text appears or goes.
        Clipboard.addContentsObserver(
            () -> print("Clipboard changed: " + Clipboard.get(frame)));

        frame.setContentPane(split);
        frame.setSize(900, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static JButton button(String label, Runnable action) {
        JButton button = new JButton(label);
        button.addActionListener(e -> action.run());
        return button;
    }

    private static JPanel buttons() {
        final String[] fruits = { "apple", "apricot", "banana", "blackberry", "cherry" };
        JPanel panel = new JPanel(new GridLayout(0, 1, 2, 2));

        panel.add(button("Form in an OK/Cancel dialog...", () -> {
            JTextField name = new JTextField("Jane", 20);
            // 0x0010 | 0x0004: DialogBase.STYLE_OK_CANCEL_BUTTONS | STYLE_FORM_MARGINS.
            boolean ok = DialogBase.showDialog(frame, "Your Name", 0x0010 | 0x0004, name, null);
            print(ok ? "Name: " + name.getText() : "Form cancelled");
        }));
        panel.add(button("Choose a font...", () -> {
            Font font = new FontChooserDialog(frame).chooseFont(output.getFont());
            print("Font: " + font);
            if (font != null) {
                output.setFont(font);
            }
        }));
        panel.add(button("Choose an item...", () -> {
            ItemChooserDialog dialog = new ItemChooserDialog(frame, "Choose a Fruit", 5, 15);
            print("Chosen: " + dialog.chooseItem(fruits, 2));
        }));
        panel.add(button("Select an item (type it)...", () -> {
            ItemSelectorDialog dialog = new ItemSelectorDialog(frame, "Select a Fruit", 5, 20);
            dialog.setPressSpaceToAppend(true);
            print("Selected: " + dialog.selectItem(fruits, false, "ap"));
        }));
        panel.add(button("Run a task...", () -> {
            ThreadMonitorDialog monitor = new ThreadMonitorDialog(
                frame, "Task", "Counting to 10, slowly.", 6, 30, true);
            Thread task = new Thread(() -> {
                for (int i = 1; i <= 10 && !monitor.isCanceled(); ++i) {
                    monitor.setProgress(i, 10);
                    monitor.appendMessage("Step " + i);
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            print(monitor.startThread(task) ? "Task done" : "Task cancelled");
        }));
        panel.add(button("Copy the time to the clipboard", () ->
            Clipboard.put(frame, "It is " + java.time.LocalTime.now())));
        panel.add(button("Paste from the clipboard", () ->
            print("Clipboard text: " + Clipboard.get(frame))));
        panel.add(button("Array operations", () -> {
            String[] a = { "b", "c" };
            a = ArrayUtil.prepend(a, "a");
            a = ArrayUtil.append(a, "d");
            a = ArrayUtil.remove(a, "c");
            print("[a, b, d]: " + Arrays.toString(a) + ", trimmed to 2: "
                  + Arrays.toString(ArrayUtil.trimToSize(a, 2)));
        }));
        return panel;
    }
}
