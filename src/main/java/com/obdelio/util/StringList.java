package com.obdelio.util;

/**
 * Lists of strings held in plain arrays. Each method returns a new array,
 * except where ArrayUtil returns the same one.
 */
public final class StringList {
    private StringList() {}

    public static final String[] append(String[] list, String s) {
        return ArrayUtil.append(list, s);
    }

    public static final String[] remove(String[] list, String s) {
        return ArrayUtil.remove(list, s);
    }

    public static final String[] removeAt(String[] list, int i) {
        return ArrayUtil.removeAt(list, i);
    }

    public static final int indexOf(String[] list, String s) {
        return ArrayUtil.indexOf(list, s);
    }

    /**
     * Returns whether the list holds a string equal to {@code s}, case
     * ignored.
     */
    public static final boolean containsIgnoreCase(String[] list, String s) {
        for (String item : list) {
            if (item != null && item.equalsIgnoreCase(s)) {
                return true;
            }
        }

        return false;
    }
}
