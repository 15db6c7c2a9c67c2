/*
 * Reads and writes java.util.Properties files and converts typed values to and from their string
 * entries. Every getter goes through getString, which trims values and treats a missing or blank
 * entry as absent, then returns the caller's default for any value it cannot parse or accept.
 * Passwords are stored as Base64 of their UTF-8 bytes, and string arrays as newline-joined text
 * with escaping, each with a matching put and get.
 */
package com.obdelio.runservlet.control;

import com.obdelio.util.Base64;
import com.obdelio.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * @exclude
 */
public final class PropsHelper
{
    private PropsHelper()
    {}

    //----------------------------------------------------------------------
    // PROPS
    //----------------------------------------------------------------------

    public static void save(Properties props, String comments, File file)
    throws IOException
    {
        BufferedOutputStream os =
            new BufferedOutputStream(new FileOutputStream(file));

        try
        {
            // Properties.store on a byte stream writes ISO 8859-1 with escapes; the finally block
            // closes the file even if storing fails.
            props.store(os, comments);
            os.flush();
        }
        finally
        {
            os.close();
        }
    }

    public static Properties load(File file)
    throws IOException
    {
        BufferedInputStream is =
            new BufferedInputStream(new FileInputStream(file));

        Properties props = new Properties();
        try
        {
            // Properties.load on a byte stream reads ISO 8859-1, which matches what save writes.
            props.load(is);
        }
        finally
        {
            is.close();
        }

        return props;
    }

    public static String getString(Properties props,
        String key, String defaultValue)
    {
        String ret = props.getProperty(key);
        // The assignment inside the condition trims the value, so "  8080 " returns "8080" and "
        // " returns defaultValue.
        if (ret == null || (ret = ret.trim()).length() == 0)
            ret = defaultValue;
        return ret;
    }

    public static String getPassword(Properties props,
        String key, String defaultValue)
    {
        String string = getString(props, key, null);
        if (string != null)
        {
            String password = unescapePassword(string);
            // A value that does not decode gives defaultValue instead of an error.
            if (password != null)
                return password;
        }

        return defaultValue;
    }

    private static String unescapePassword(String escapedPassword)
    {
        // A null result from decode is treated as malformed input.
        byte[] bytes = Base64.decode(escapedPassword);
        if (bytes == null)
            return null;

        try
        {
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {}

        return null;
    }

    public static void putPassword(Properties props,
        String key, String password)
    {
        props.setProperty(key, escapePassword(password));
    }

    private static String escapePassword(String password)
    {
        StringBuilder sb = new StringBuilder();
        escapePassword(password, sb);
        return sb.toString();
    }

    private static void escapePassword(String password, StringBuilder sb)
    {
        byte[] utf8 = null;
        try
        {
            // Every JVM supports UTF-8, so the catch below does not run.
            utf8 = password.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            /*
             * Cannot occur.
             */
            return;
        }

        sb.append(Base64.encode(utf8));
    }

    public static boolean getBoolean(Properties props,
        String key, boolean defaultValue)
    {
        String string = getString(props, key, null);
        // Only the exact lowercase words match after trimming, so "TRUE" or "yes" give
        // defaultValue.
        if ("true".equals(string))
            return true;
        if ("false".equals(string))
            return false;
        return defaultValue;
    }

    public static int getInt(Properties props, 
        String key, int min, int max, int defaultValue)
    {
        // A missing entry turns the default into a string and parses it back. The range check
        // applies only to stored values, for example with min 1 and max 65535, "70000" gives
        // defaultValue.
        String string = getString(props, key, Integer.toString(defaultValue));
        try
        {
            int n = Integer.parseInt(string);
            if (n < min || n > max)
                return defaultValue;
            else
                return n;
        }
        catch (NumberFormatException ex)
        {
            return defaultValue;
        }
    }

    /**
     * @param baseFile when not <code>null</code> and <code>file</code> stored
     * in <code>props</code> is a relative file, <code>file</code>'s actual
     * path is interpreted relative to the parent directory of <code>baseFile</code>.
     */
    public static File getFile(Properties props,
        String key, boolean mustBeDirectory, boolean mustBeWritable,
        File baseFile, File defaultValue)
    {
        String string = getString(props, key, null);
        if (string == null)
            return defaultValue;

        File file = new File(string);
        // A relative path is resolved against the parent of baseFile: with baseFile
        // /app/conf/x.props, "logs" becomes /app/conf/logs.
        if (file.isAbsolute() == false && baseFile != null)
            file = new File(baseFile.getParentFile(), string);

        // The file must exist and be readable in every case; the directory and writability checks
        // apply only when requested, and failing any check gives defaultValue.
        if (file.exists() == false ||
            file.canRead() == false ||
            (mustBeDirectory && file.isDirectory() == false) ||
            (mustBeWritable && file.canWrite() == false))
            return defaultValue;

        return file;
    }

    public static String[] getStrings(Properties props,
        String key, String[] defaultValue)
    {
        String string = getString(props, key, null);
        if (string == null)
            return defaultValue;

        // "&#xA;" must be undone before "&amp;". Stored "&amp;#xA;" holds no "&#xA;", so it
        // correctly becomes the literal "&#xA;"; the reverse order would turn it into a newline.
        String[] strings = StringUtil.split(string, '\n');
        for (int i = 0; i < strings.length; ++i)
        {
            String s = strings[i];
            if (s.indexOf("&#xA;") >= 0)
                s = StringUtil.replaceAll(s, "&#xA;", "\n");
            if (s.indexOf("&amp;") >= 0)
                s = StringUtil.replaceAll(s, "&amp;", "&");
            strings[i] = s;
        }

        return strings;
    }

    /**
     * "&" is escaped before "\n", or the "&" in "&#xA;" would itself be escaped. Entries are
     * joined by "\n". An empty array stores "", which getStrings reads back as defaultValue, and
     * edge blanks of the first and last entries are lost on reading.
     */
    public static void putStrings(Properties props, String key, String[] strings)
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < strings.length; ++i)
        {
            String s = strings[i];
            // Example: "a&b\nc" is stored as "a&amp;b&#xA;c", which getStrings decodes back to the
            // original.
            if (s.indexOf('&') >= 0)
                s = StringUtil.replaceAll(s, "&", "&amp;");
            if (s.indexOf('\n') >= 0)
                s = StringUtil.replaceAll(s, "\n", "&#xA;");

            if (i > 0)
                sb.append('\n');
            sb.append(s);
        }

        props.setProperty(key, sb.toString());
    }
}
