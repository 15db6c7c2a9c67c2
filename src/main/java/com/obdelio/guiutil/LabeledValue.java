package com.obdelio.guiutil;

/**
 * An int value shown to the user by its label, for example as an item of a
 * JComboBox.
 */
public class LabeledValue
{
    private final String label;
    private final int value;

    public LabeledValue(String label, int value)
    {
        this.label = label;
        this.value = value;
    }

    public int intValue()
    {
        return value;
    }

    public String toString()
    {
        return label;
    }

    /**
     * Returns the index of the first item having the specified value, or -1.
     */
    public static int indexOfValue(LabeledValue[] items, int value)
    {
        for (int i = 0; i < items.length; ++i) {
            if (items[i].value == value) {
                return i;
            }
        }
        return -1;
    }
}
