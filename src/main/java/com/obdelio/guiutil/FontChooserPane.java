/*
 * Builds a panel where the user picks a font family, style and size and sees a sample phrase drawn
 * in that choice. The constructor lays out three labelled controls side by side, with the preview
 * spanning all three columns beneath them. Each change to a combo box or to the spinner calls
 * updatePreview, which rebuilds the font through getSelectedFont and applies it to the preview.
 * setSelectedFont pushes an existing font into the controls, falling back for unmatched families
 * or styles and clamping the size. The list of installed families is looked up once and cached in
 * a static field that every instance shares.
 */
package com.obdelio.guiutil;

import com.obdelio.util.StringList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FontChooserPane extends JPanel
{
    /**
     * Inclusive bounds of the size spinner; setSelectedFont clamps any incoming size into this
     * range, so a 100-point font shows as 72 and a 4-point font as 6.
     */
    public static final int FONT_MIN_SIZE = 6;
    public static final int FONT_MAX_SIZE = 72;

    public static final int SHOW_MINIMAL_FONTS = 1;
    public static final int SHOW_LOGICAL_FONTS = 2;
    public static final int SHOW_ALL_FONTS = 4;

    private int options;

    /**
     * Family names backing the family combo box. setSelectedFont searches this same array, so an
     * index found here is also the combo box index.
     */
    private String[] families;

    private JComboBox fontFamily;
    /**
     * Pairs a localized label with a Font style constant; getSelectedFont reads the int back from
     * the chosen entry.
     */
    private LabeledValue[] styles;
    private JComboBox fontStyle;
    private SpinnerNumberModel fontSizeModel;
    private JSpinner fontSize;
    private JTextArea preview;

    public FontChooserPane()
    {
        this(SHOW_ALL_FONTS);
    }

    public FontChooserPane(int options)
    {
        super(new GridBagLayout());

        this.options = options;

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5; gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.WEST;

        String label = Msg.msg("FCP.fontFamily");
        JLabel fontFamilyLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(fontFamilyLabel, label);
        gbc.gridx = 0; gbc.gridy = 0;
        add(fontFamilyLabel, gbc);

        // One listener is shared by the family and style combo boxes, so any selection change
        // refreshes the preview.
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updatePreview();
            }
        };
    
        // SHOW_ALL_FONTS is tested first, so SHOW_ALL_FONTS|SHOW_LOGICAL_FONTS gives the installed
        // families. Any value with neither bit set, such as SHOW_MINIMAL_FONTS alone or 0, gives
        // the three basic logical families.
        if ((options & SHOW_ALL_FONTS) != 0) {
            families = getAllFontFamilies();
        } else if ((options & SHOW_LOGICAL_FONTS) != 0) {
            families = new String[] {
                "SansSerif", "Serif", "Monospaced", "Dialog", "DialogInput"
            };
        } else {
            families = new String[] { "SansSerif", "Serif", "Monospaced" };
        }

        fontFamily = new JComboBox<>(families);
        fontFamily.addActionListener(listener);
        // Controls sit in row 1 under their labels in row 0, with a smaller top inset so each
        // label stays close to its control.
        gbc.gridy++; gbc.insets.top = 2;
        add(fontFamily, gbc);
        fontFamilyLabel.setLabelFor(fontFamily);

        label = Msg.msg("FCP.fontStyle");
        JLabel fontStyleLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(fontStyleLabel, label);
        // Each new label moves one column right and returns to row 0.
        gbc.gridx++; gbc.gridy = 0; gbc.insets.top = 5;
        add(fontStyleLabel, gbc);

        styles = new LabeledValue[] {
            new LabeledValue(Msg.msg("FCP.plain"), Font.PLAIN),
            new LabeledValue(Msg.msg("FCP.bold"), Font.BOLD),
            new LabeledValue(Msg.msg("FCP.italic"), Font.ITALIC),
            new LabeledValue(Msg.msg("FCP.boldItalic"),
                             Font.BOLD|Font.ITALIC)
        };
        fontStyle = new JComboBox<>(styles);
        fontStyle.addActionListener(listener);
        gbc.gridy++; gbc.insets.top = 2;
        add(fontStyle, gbc);
        fontStyleLabel.setLabelFor(fontStyle);

        label = Msg.msg("FCP.fontSize");
        JLabel fontSizeLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(fontSizeLabel, label);
        gbc.gridx++; gbc.gridy = 0; gbc.insets.top = 5; gbc.insets.right = 5;
        add(fontSizeLabel, gbc);

        // Starts at 12 points and steps by 1 until setSelectedFont sets another value.
        fontSizeModel = new SpinnerNumberModel(
            12, FONT_MIN_SIZE, FONT_MAX_SIZE, 1);
        fontSize = new JSpinner(fontSizeModel);
        fontSize.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updatePreview();
            }
        });
        gbc.gridy++; gbc.insets.top = 2;
        add(fontSize, gbc);
        fontSizeLabel.setLabelFor(fontSize);

        String phrase = Msg.msg("FCP.samplePhrase");
        preview = new JTextArea(phrase);
        preview.setBorder(
            new CompoundBorder(new EtchedBorder(),
                               new EmptyBorder(5, 5, 5, 5)));
        // The preview starts in a fixed bold italic 24-point monospaced font rather than the
        // controls' initial selection. It only follows the controls after the first change event
        // or a setSelectedFont call.
        Font monospaced = new Font("Monospaced", Font.BOLD|Font.ITALIC, 24);
        preview.setFont(monospaced);
        preview.setForeground(Color.black);
        preview.setBackground(Color.white);
        preview.setEditable(false);
        preview.setFocusable(false);
        preview.setLineWrap(true);
        preview.setWrapStyleWord(true);

        // Row 2 spans all three columns and takes all extra space when the panel grows.
        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0; gbc.weighty = 1.0;
        gbc.insets.top = 5; gbc.insets.bottom = 5;
        add(preview, gbc);

        /* Enlarge the height of the preview a bit. */
        FontMetrics fm = getFontMetrics(monospaced);
        // Preferred width is a third of the phrase width in the 24-point font, with a floor of 250
        // pixels, and the height is four lines. For example, a 600-pixel phrase gives max(200,
        // 250) = 250, and word wrap then spreads the phrase over those lines.
        int width = fm.stringWidth(phrase);
        int height = fm.getHeight();
        width /= 3;
        if (width < 250) {
            width = 250;
        }
        preview.setPreferredSize(new Dimension(width, height*4));
    }

    /**
     * Queries the local graphics environment on the first call and stores the result in
     * allFontFamilies. If that query throws, the five logical family names are stored instead.
     * Later calls return the same cached array without querying again.
     */
    public static final String[] getAllFontFamilies()
    {
        if (allFontFamilies == null) {
            try {
                GraphicsEnvironment ge = 
                    GraphicsEnvironment.getLocalGraphicsEnvironment();
                allFontFamilies = ge.getAvailableFontFamilyNames();
            } catch (Exception e) {
                allFontFamilies = new String[] {
                    "SansSerif", "Serif", "Monospaced", "Dialog", "DialogInput"
                };
            }
        }
        return allFontFamilies;
    }
    private static String[] allFontFamilies = null;

    public void setSelectedFont(Font font)
    {
        // Needs an exact family-name match; a family not in the list makes the method select
        // SansSerif instead.
        int index = StringList.indexOf(families, font.getFamily());

        if (index < 0) {
            fontFamily.setSelectedItem("SansSerif");
        } else {
            fontFamily.setSelectedIndex(index);
        }

        // A font's style is an exact bit combination, so only PLAIN, BOLD, ITALIC or BOLD|ITALIC
        // match. Anything else falls back to the first entry, plain.
        index = LabeledValue.indexOfValue(styles, font.getStyle());
        if (index < 0) {
            fontStyle.setSelectedIndex(0); // Plain
        } else {
            fontStyle.setSelectedIndex(index);
        }

        int size = font.getSize();
        if (size > FONT_MAX_SIZE) {
            size = FONT_MAX_SIZE;
        } else if (size < FONT_MIN_SIZE) {
            size = FONT_MIN_SIZE;
        }
        fontSizeModel.setValue(Integer.valueOf(size));

        // Refreshes once more, so the preview shows the final combination whichever of the changes
        // above fired events.
        updatePreview();
    }

    /**
     * Builds a new Font from the three controls on each call: the selected family name, the int
     * stored in the selected LabeledValue, and the spinner's number.
     */
    public Font getSelectedFont()
    {
        String family = (String) fontFamily.getSelectedItem();
        int style = ((LabeledValue) fontStyle.getSelectedItem()).intValue();
        int size = fontSizeModel.getNumber().intValue();
        return new Font(family, style, size);
    }

    private void updatePreview()
    {
        Font font = getSelectedFont();
        preview.setFont(font);
    }

    public void focusForm()
    {
        fontFamily.requestFocus();
    }
}
