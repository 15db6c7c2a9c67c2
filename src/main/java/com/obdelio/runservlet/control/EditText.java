/*
 * Replaces or removes text that follows a start marker, up to an end marker that defaults to the
 * end of the line. editTextFile loads a file in one charset, runs editText and saves the result in
 * the same charset. editText applies triples of start text, end text and inserted text in order,
 * each on the result of the one before. findText returns the span after a marker and can step
 * through repeated matches with a one-element cursor array, and deleteText strips every
 * marker-to-end span.
 */
package com.obdelio.runservlet.control;

import com.obdelio.util.FileUtil;

import java.io.File;
import java.io.IOException;

// "\r\n" or "\n" may be used as a line separator. There can be more than one
// line between startText and endText. Trailing substring is preserved.

public final class EditText
{
    private EditText() {}

    // =========================================================================

    public static void editTextFile(File txtFile, String charset,
				    String... edits)
	throws IOException
    {
	String buf = FileUtil.loadString(txtFile, charset);
	buf = editText(buf, txtFile, edits);
	FileUtil.saveString(buf, txtFile, charset);
    }

    public static String editText(String txt, File txtFile, String... edits)
	throws IOException
    {
	// Edits are read as triples; an array length that is not a multiple of three runs past the end
	// at edits[i+1] or edits[i+2].
	for (int i = 0; i < edits.length; i += 3) {
	    // Locate startText.

	    String startText = edits[i+0];
	    String endText = edits[i+1];
	    String insertedText = edits[i+2];

	    // Only the first occurrence of startText is edited.
	    int startIndex = txt.indexOf(startText);

	    if (startIndex < 0) {
		String path = (txtFile == null) ? "???" : txtFile.getPath();

		throw new IOException(Msg.msg("substring1NotFound",
					      startText, path));
	    }

	    // Locate EOL (note: a string may contain several lines).

	    if (endText == null) {
		endText = "\r\n";
	    }

	    int endIndex = startIndex + startText.length();

	    int k = txt.indexOf(endText, endIndex);

	    // When endText, whether given or defaulted to "\r\n", is not found after the start marker,
	    // the search falls back to "\n".
	    if (k < 0) {
		endText = "\n";

		k = txt.indexOf(endText, endIndex);

		if (k < 0) {
		    String path = (txtFile == null) ? "???" : txtFile.getPath();

		    throw new IOException(Msg.msg("substring2NotFound",
						  endText, startText, path));
		}
	    }

	    endIndex = k;

	    // Make substitution.

	    StringBuilder b = new StringBuilder();

	    // Keep leading part.
	    b.append(txt.substring(0, startIndex + startText.length()));
	    // The start marker and the end marker both stay and only the text between them changes,
	    // e.g. "port=80\r\n" with start "port=", a null end and insert "8080" gives
	    // "port=8080\r\n".
	    b.append(insertedText);
	    // Keep trailing part.
	    b.append(txt.substring(endIndex));

	    txt = b.toString();
	}

	return txt;
    }

    public static String findText(String txt, String startText, String endText,
				  int[] nextIndex)
    {
	int startIndex = txt.indexOf(startText, (nextIndex != null) ? nextIndex[0] : 0);

	if (startIndex < 0) {
	    return null;
	}

	if (endText == null) {
	    endText = "\r\n";
	}

	int k = startIndex + startText.length();

	int endIndex = txt.indexOf(endText, k);

	if (endIndex < 0) {
	    endText = "\n";

	    endIndex = txt.indexOf(endText, k);

	    if (endIndex < 0) {
		return null;
	    }
	}

	if (nextIndex != null) {
	    // Moving the cursor past the end marker lets the next call find the following match.
	    nextIndex[0] = endIndex + endText.length();
	}

	return txt.substring(k, endIndex);
    }

    public static String deleteText(String txt, String startText, String endText)
    {
	if (endText != null && endText.length() == 0) {
	    endText = null;
	}

	StringBuilder b = new StringBuilder();

	final int startTextLength = startText.length();
	// With no explicit end marker the length stays 0, so the line break that was found is kept:
	// deleting "a=" from "a=1\nb=2\n" gives "\nb=2\n".
	final int endTextLength = (endText == null) ? 0 : endText.length();

	int k = 0;
	int startIndex;

	while ((startIndex = txt.indexOf(startText, k)) >= 0) {
	    if (startIndex > k) {
		b.append(txt.substring(k, startIndex));
	    }

	    int endIndex = startIndex + startTextLength;

	    int end = txt.indexOf((endText) != null ? endText : "\r\n", endIndex);

	    if (end < 0 && endText == null) {
		end = txt.indexOf("\n", endIndex);
	    }

	    if (end < 0) {
		// If no end is found, everything from the marker onward is dropped.
		k = txt.length();
	    } else {
		k = end + endTextLength;
	    }
	}

	if (k < txt.length()) {
	    b.append(txt.substring(k));
	}

	return b.toString();
    }
}
