/*
 * Static message lookup for this package; every call delegates to one Localizer built from the Msg
 * class.
 */
package com.obdelio.runservlet.control;

import com.obdelio.util.Localizer;

/**
 * @exclude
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
