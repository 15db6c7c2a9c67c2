package com.obdelio.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages looked up in the bundle beside a class: the Msg.properties file
 * of the package of {@code com.example.Msg}. In a message, {n} stands for
 * String.valueOf(args[n]).
 */
public final class Localizer {
    private final ResourceBundle bundle;

    public Localizer(Class<?> cls) {
        bundle = ResourceBundle.getBundle(
            cls.getName(), java.util.Locale.getDefault(), cls.getClassLoader(),
            ResourceBundle.Control.getControl(
                ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    /**
     * @return the message, or the key itself if the bundle lacks it.
     */
    public String msg(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String msg(String key, Object... args) {
        String msg = msg(key);

        StringBuilder buf = new StringBuilder();
        int len = msg.length();
        int i = 0;
        while (i < len) {
            char c = msg.charAt(i);
            int close = (c == '{') ? msg.indexOf('}', i) : -1;
            if (close > i+1) {
                try {
                    int n = Integer.parseInt(msg.substring(i+1, close));
                    if (n >= 0 && n < args.length) {
                        buf.append(String.valueOf(args[n]));
                        i = close+1;
                        continue;
                    }
                } catch (NumberFormatException e) {
                }
            }
            buf.append(c);
            ++i;
        }
        return buf.toString();
    }
}
