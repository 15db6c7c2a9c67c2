package com.obdelio.guiutil;

import com.obdelio.util.Localizer;

/**
 * Messages of this package, read from Msg.properties.
 */
final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... args)
    {
        return localizer.msg(key, args);
    }
}
