package com.obdelio.util;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * String splitting, joining, replacing, escaping and wrapping static methods.
 */
public final class StringUtil {
    private StringUtil() {}

    /**
     * A shared empty list of strings.
     */
    public static final String[] EMPTY_LIST = new String[0];

    /**
     * Splits a string into the words separated by white space. 
     * 
     * @param s a string
     * 
     * @return the non-empty words of {@code s}; an empty array if there is
     * none.
     */
    public static final String[] split(String s) {
        ArrayList<String> list = new ArrayList<String>();

        int len = s.length();
        int i = 0;
        while (i < len) {
            while (i < len && Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            int start = i;
            while (i < len && !Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            if (i > start) {
                list.add(s.substring(start, i));
            }
        }

        return list.toArray(EMPTY_LIST);
    }

    /**
     * Splits a string at each occurrence of a separator character. 
     * 
     * @param s a string
     * @param separator the separator character
     * 
     * @return the parts of {@code s}, empty ones included: "a,,b" gives
     * "a", "" and "b"; "" gives a single "".
     */
    public static final String[] split(String s, char separator) {
        return s.split(Pattern.quote(String.valueOf(separator)), -1);
    }

    /**
     * Joins strings, putting a separator character between them. 
     */
    public static final String join(char separator, String[] strings) {
        return join(String.valueOf(separator), strings);
    }

    /**
     * Joins strings, putting a separator string between them. 
     */
    public static final String join(String separator, String[] strings) {
        return String.join(separator, strings);
    }

    /**
     * Replaces each occurrence of a literal substring. 
     * 
     * @param s a string
     * @param oldSub the substring to replace; must not be empty
     * @param newSub its replacement
     * 
     * @return {@code s} with each {@code oldSub} replaced by {@code newSub}.
     */
    public static final String replaceAll(String s, String oldSub, 
                                          String newSub) {
        return s.replace(oldSub, newSub);
    }

    /**
     * Escapes a string the way Java string literals and .properties values
     * are: backslash, tab, newline, carriage return and form feed get a
     * backslash escape, other control characters and non-ASCII characters
     * a {@code \}{@code uXXXX} escape.
     */
    public static final String escape(String s) {
        StringBuilder buf = new StringBuilder();

        for (int i = 0, len = s.length(); i < len; ++i) {
            char c = s.charAt(i);
            switch (c) {
            case '\\':
                buf.append("\\\\");
                break;
            case '\t':
                buf.append("\\t");
                break;
            case '\n':
                buf.append("\\n");
                break;
            case '\r':
                buf.append("\\r");
                break;
            case '\f':
                buf.append("\\f");
                break;
            default:
                if (c < 0x20 || c > 0x7E) {
                    buf.append(String.format("\\u%04X", (int) c));
                } else {
                    buf.append(c);
                }
                break;
            }
        }

        return buf.toString();
    }

    /**
     * The inverse of {@link #escape}. A backslash followed by any other
     * character is kept as is, so that "\=" stays "\=".
     */
    public static final String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }

        StringBuilder buf = new StringBuilder();

        int len = s.length();
        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            if (c != '\\' || i+1 == len) {
                buf.append(c);
                continue;
            }

            char d = s.charAt(++i);
            switch (d) {
            case '\\':
                buf.append('\\');
                break;
            case 't':
                buf.append('\t');
                break;
            case 'n':
                buf.append('\n');
                break;
            case 'r':
                buf.append('\r');
                break;
            case 'f':
                buf.append('\f');
                break;
            case 'u':
                if (i+4 < len) {
                    try {
                        buf.append((char) Integer.parseInt(
                                       s.substring(i+1, i+5), 16));
                        i += 4;
                        break;
                    } catch (NumberFormatException e) {
                    }
                }
                buf.append("\\u");
                break;
            default:
                buf.append('\\').append(d);
                break;
            }
        }

        return buf.toString();
    }

    /**
     * Wraps text into lines of at most {@code maxLineLength} characters,
     * breaking at spaces. Existing line breaks are kept and a word longer
     * than a line stands alone on its line.
     */
    public static final String[] wordWrap(String text, int maxLineLength) {
        ArrayList<String> lines = new ArrayList<String>();

        for (String paragraph : split(text, '\n')) {
            StringBuilder line = new StringBuilder();

            for (String word : split(paragraph)) {
                if (line.length() > 0 &&
                    line.length() + 1 + word.length() > maxLineLength) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }

            lines.add(line.toString());
        }

        return lines.toArray(EMPTY_LIST);
    }
}
