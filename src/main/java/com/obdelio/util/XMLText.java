package com.obdelio.util;

/**
 * Escaping of text for XML (and HTML) element content and attribute values.
 */
public final class XMLText {
    private XMLText() {}

    public static final String escapeXML(String text) {
        StringBuilder buf = new StringBuilder();
        escapeXML(text, buf);
        return buf.toString();
    }

    /**
     * Appends text to buf with '&amp;', '&lt;', '&gt;' and '&quot;' 
     * replaced by their entities.
     */
    public static final void escapeXML(String text, StringBuilder buf) {
        for (int i = 0, len = text.length(); i < len; ++i) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                buf.append("&amp;");
                break;
            case '<':
                buf.append("&lt;");
                break;
            case '>':
                buf.append("&gt;");
                break;
            case '"':
                buf.append("&quot;");
                break;
            default:
                buf.append(c);
                break;
            }
        }
    }

    /**
     * Replaces the predefined entities and the character references 
     * ("&amp;#65;", "&amp;#x41;") by their characters. An entity that is 
     * not known is kept as is.
     */
    public static final String unescapeXML(String text) {
        int amp = text.indexOf('&');
        if (amp < 0) {
            return text;
        }

        StringBuilder buf = new StringBuilder();
        int start = 0;

        while (amp >= 0) {
            buf.append(text, start, amp);

            int semi = text.indexOf(';', amp);
            String c = (semi < 0) ? null : toChar(text.substring(amp+1, semi));
            if (c == null) {
                buf.append('&');
                start = amp+1;
            } else {
                buf.append(c);
                start = semi+1;
            }

            amp = text.indexOf('&', start);
        }
        buf.append(text.substring(start));

        return buf.toString();
    }

    private static String toChar(String entity) {
        if ("lt".equals(entity)) {
            return "<";
        } else if ("gt".equals(entity)) {
            return ">";
        } else if ("amp".equals(entity)) {
            return "&";
        } else if ("quot".equals(entity)) {
            return "\"";
        } else if ("apos".equals(entity)) {
            return "'";
        } else if (entity.startsWith("#")) {
            try {
                int code;
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    code = Integer.parseInt(entity.substring(2), 16);
                } else {
                    code = Integer.parseInt(entity.substring(1));
                }
                return new String(Character.toChars(code));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Trims text and replaces each run of white space in it by a single 
     * space.
     */
    public static final String collapseWhiteSpace(String text) {
        return StringUtil.join(' ', StringUtil.split(text));
    }
}
