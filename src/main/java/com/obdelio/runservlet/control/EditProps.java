package com.obdelio.runservlet.control;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites Java properties files in place: listed keys are replaced, removed or appended, and
 * every other line is copied through.
 */
public final class EditProps
{
    private EditProps() {}

    private static final String linesep = System.getProperty("line.separator");

    // ---------------------------------------------------------------------
    // Edit java properties file
    // ---------------------------------------------------------------------

    /**
     * Entries in <code>propsFile</code> that are not specified
     * for editing (see <code>keyValues</code>) are left unchanged.
     */
    public static void
        editPropsFile(File propsFile, String... keyValues)
        throws IOException
    {
	// The whole file is read into memory and the input is closed before the same file is
	// overwritten.
	FileInputStream fis = new FileInputStream(propsFile);
	StringBuilder buf = new StringBuilder();

	try {
	    editPropsFile(fis, buf, keyValues);
	} finally {
	    fis.close();
	}

	// Written in ISO-8859-1, the charset it was read with, so characters the edit does not touch
	// keep their bytes.
	FileUtil.saveString(buf.toString(), propsFile, "ISO-8859-1");
    }

    private static void
       editPropsFile(InputStream is, StringBuilder buf, String[] keyValues)
	throws IOException
    {
	// Values to write to properties file, keyed by property name.

	HashMap<String,Object> values = new HashMap<String,Object>();

	// keyValues holds key, value pairs. An odd length throws at keyValues[i+1]. If a key is
	// repeated, the later pair wins.
	for (int i = 0; i < keyValues.length; i += 2) {
	    // Use Boolean.FALSE as a marker to mean that this entry should be
	    // excluded entirely from output.

	    Object value = keyValues[i+1];

	    if (value == null) {
		value = Boolean.FALSE;
	    }

	    values.put(keyValues[i], value);
	}

	LineNumberReader reader = new LineNumberReader(
	    new InputStreamReader(is, "ISO-8859-1"));

	String line;
	String[] keyVal = new String[2];

	while ((line = reader.readLine()) != null) {
	    // Extract the property's key and its value.

	    String key;
	    Object value;

	    String trimmed = line.trim();

	    if (trimmed.length() == 0 ||
		trimmed.indexOf('#') == 0 ||
		!splitKeyValue(trimmed, reader, keyVal)) {

		// Weird line. Could be a comment. Could be a malformed
		// key=value pair. Copy line unchanged and go to next line.

		buf.append(line).append(linesep);
		continue;
	    }

	    key = keyVal[0];

	    // The entry is removed here, so whatever remains after the loop is a key absent from the
	    // file. If the file repeats a key, only its first occurrence is edited.
	    value = values.remove(key);

	    if (value != null) {
		if (value == Boolean.FALSE) {
		    value = null;
		}
	    } else {
		value = keyVal[1];
	    }

	    if (value != null) {
		// Every line that is kept, changed or not, is rewritten as key=value with the value
		// re-escaped, so a continued value comes out on one line.
		buf.append(key).append('=');
		escapePropertyValue((String) value, buf);
		buf.append(linesep);
	    }
	}

	// That's whatever was originally in the file. Now dump whatever new
	// values we need.

	if (values.size() > 0) {
	    // New keys are appended in HashMap iteration order, not argument order.
	    Set<Map.Entry<String,Object>> s = values.entrySet();
	    Iterator<Map.Entry<String,Object>> it = s.iterator();

	    while (it.hasNext()) {
		Map.Entry<String,Object> e = it.next();
		Object value = e.getValue();

		if (value != Boolean.FALSE) {
		    buf.append(e.getKey()).append('=');
		    escapePropertyValue((String) value, buf);
		    buf.append(linesep);
		}
	    }
	}
    }

    // ---------------------------------------------------------------------

    // keyVal is an array of 2 elements. Fill it with key and value substrings.
    // Return true if line was interpreted as a property value.

    private static boolean
	splitKeyValue(String line, LineNumberReader reader, String[] keyVal)
	throws IOException
    {
	int equalsIndex = line.indexOf('=');

	// No '=' or an empty key. Lines that use ':' or whitespace as the separator are also passed
	// through unchanged.
	if (equalsIndex <= 0) {
	    // Either unrecognizable junk or malformed key=value pair.
	    return false;
	}

	// Each trailing backslash is dropped and the following lines are trimmed and joined. Joining
	// stops at a line without a backslash, an empty line or the end of the file. equalsIndex still
	// holds because the first line leads the merged string.
	if (line.endsWith("\\")) { // Example: key1=something\ more \ stuff\
	    // line contains multiple lines. Merge them into a single string.

	    StringBuilder b = new StringBuilder();

	    for (;;) {
		b.append(line.substring(0, line.length()-1));

		if ((line = reader.readLine()) == null) {
		    break;
		}

		line = line.trim();

		if (line.length() == 0) {
		    break;
		}

		if (!line.endsWith("\\")) {
		    break;
		}
	    }

	    if (line != null && line.length() > 0) {
		b.append(line);
	    }

	    line = b.toString();
	}

	// The key keeps any spaces before '=', so "a = b" gives key "a " and does not match "a".
	keyVal[0] = line.substring(0, equalsIndex);
	keyVal[1] = unescapePropertyValue(line.substring(equalsIndex+1));
	return true;
    }

    // NOTE: values are not trimmed by this method.

    private static String
	unescapePropertyValue(String s)
    {
	String t = StringUtil.unescape(s);

	// Unescape the properties file delimiters '=', ':', '#' and '!'.

	if (t.indexOf("\\=") >= 0) {
	    t = StringUtil.replaceAll(t, "\\=", "=");
	}

	if (t.indexOf("\\:") >= 0) {
	    t = StringUtil.replaceAll(t, "\\:", ":");
	}

	if (t.indexOf("\\#") >= 0) {
	    t = StringUtil.replaceAll(t, "\\#", "#");
	}

	if (t.indexOf("\\!") >= 0) {
	    t = StringUtil.replaceAll(t, "\\!", "!");
	}

	return t;
    }

    private static void
	escapePropertyValue(String s, StringBuilder buf)
    {
	// Escape the properties file delimiters '=', ':', '#' and '!'.

	String t = StringUtil.escape(s);

	if (t.indexOf('=') >= 0) {
	    t = StringUtil.replaceAll(t, "=", "\\=");
	}

	if (t.indexOf(':') >= 0) {
	    t = StringUtil.replaceAll(t, ":", "\\:");
	}

	if (t.indexOf('#') >= 0) {
	    t = StringUtil.replaceAll(t, "#", "\\#");
	}

	if (t.indexOf('!') >= 0) {
	    t = StringUtil.replaceAll(t, "!", "\\!");
	}

	buf.append(t);
    }
}
