package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * A replacement for java.awt.datatransfer.Clipboard.  The
 * goal is to have a class that is easier to use.
 * In addition Clipboard.ContentsObserver provides a LISTENER
 * interface which is notified when the string contents of the
 * system clipboard appear or disappear.
 */
public final class Clipboard {
    public Clipboard() {
    }

// ContentsObserver

    /**
     * Reports changes in Clipboard contents.
     */
    public static interface ContentsObserver {
	public void clipboardContentsChanged();
    }

    /**
     * Copy-on-write: add and remove always install a new array and never modify the old one. A
     * loop over an earlier snapshot is therefore unaffected by registrations made during
     * notification.
     */
    private static ContentsObserver [] contentsObservers =
	new ContentsObserver[0];

    /**
     * Registers the specified ContentsObserver.
     * This has no effect if the specified ContentsObserver is already
     * registered.
     *
     * @param contentsObserver A ContentsObserver.
     */
    public static void addContentsObserver(ContentsObserver contentsObserver)
    {
	// Membership is by identity (==), not equals, so registering the same observer twice keeps one
	// entry.
	if( indexOfObserver(contentsObserver) >= 0 ) {
	    // Already registered.
	    return;
	}

	int n = contentsObservers.length;

	ContentsObserver [] list = new ContentsObserver[n+1];
	if( n > 0 ) {
	    System.arraycopy(contentsObservers, 0, list, 0, n);
	}

	list[n] = contentsObserver;

	contentsObservers = list;
    }

    /**
     * Returns the index of the specified ContentsObserver.
     *
     * @param contentsObserver A ContentsObserver.
     * @return index of observer or -1 if observer is not in this
     * list.
     */
    static private int indexOfObserver(ContentsObserver contentsObserver)
    {
	for(int i = 0, n = contentsObservers.length; i < n; ++i) {
	    if( contentsObservers[i] == contentsObserver ) {
		return i;
	    }
	}

	return -1;
    }

    /**
     * Unregisters the specified ContentsObserver.
     * This has no effect if the specified ContentsObserver is not
     * registered.
     *
     * @param contentsObserver A ContentsObserver.
     */
    public static void removeContentsObserver(ContentsObserver contentsObserver)
    {
	int cut = indexOfObserver(contentsObserver);
	if( cut < 0 ) {
	    // Not registered.
	    return;
	}

	int n = contentsObservers.length;

	ContentsObserver [] list = new ContentsObserver[n-1];
	if( cut > 0 ) {
	    System.arraycopy(contentsObservers, 0, list, 0, cut);
	}

	// Number of entries after the removed one. For example, n = 4 and cut = 1 give m = 2, which
	// copies indexes 2..3 to 1..2.
	int m = (n - cut) - 1;
	if( m > 0 ) {
	    System.arraycopy(contentsObservers, cut+1, list, cut, m);
	}

	contentsObservers = list;
    }

    /**
     * Returns list of registered ContentsObserver's.
     *
     * @return list of registered ContentsObserver's.
     */
    public static ContentsObserver [] getContentsObservers()
    {
	// This is the live array, not a copy, so callers must not write into it.
	return contentsObservers;
    }

// get & put

    private static int caching = 0;
    /**
     * Sentinel meaning "not read yet", tested by identity. It stays distinct from null, which
     * means "no string on the clipboard", so a null result is cached too.
     */
    private static final String NOTHING = "NOTHING";
    private static String cached = NOTHING;

    /**
     * To be used together with a call to endGet.
     * Can be called mulitple times.
     */
    public static void beginGet()
    {
	// Nesting counter: the cache is dropped only when the outermost endGet brings the count back
	// to zero. Each beginGet needs exactly one matching endGet.
	++caching;
    }

    /**
     * To be called AFTER beginGet.
     */
    public static void endGet()
    {
	--caching;
	if( caching == 0 ) {
	    cached = NOTHING;
	}
    }

    /**
     * Returns true if the Clipboard contains a String.
     * Call beginGet before
     * and endGet after getting information from the Clipboard in order
     * to cache the Clipboard contents.
     *
     * @param owner The java.awt.Component to get the
     * Clipboard from.
     * @return true if has string text, false if no text.
     */
    public static boolean isSet(Component owner)
    {
	// While caching, the string itself is fetched so that a following get reuses it. This answers
	// true only if the transfer succeeds, whereas isSetImpl only checks the flavor.
	if( caching > 0 ) {
	    if( cached == NOTHING ) {
		cached = getImpl(owner);
	    }
	    return (cached != null);
	} else {
	    return isSetImpl(owner);
	}
    }

    /**
     * Returns the String contained in the Clipboard if any;
     * otherwise null.
     * Call beginGet before
     * and endGet after getting information from the Clipboard in order
     * to cache the Clipboard contents.
     */
    public static String get(Component owner)
    {
	if( caching > 0 ) {
	    if( cached == NOTHING ) {
		cached = getImpl(owner);
	    }
	    return cached;
	} else {
	    return getImpl(owner);
	}
    }

    /**
     * Put the given text on the Clipboard.
     *
     * @param owner The java.awt.Component to get the
     * Clipboard from.
     * @param what The text to be put on the Clipboard.
     */
    public static void put(Component owner, String what)
    {
	// Any notification that reaches notifyContentsObservers while this put runs is ignored.
	// Observers learn of the change through the wasString reset below.
	puttingString = true;
	try {
	    setContents(getSystemClipboard(owner),
			new StringSelection(what),
			clipboardOwner);

	    // -1 matches neither 0 nor 1, so the next flavor change or lost ownership notifies
	    // observers even if the contents are still a string.
	    wasString = -1; // Want future event for sure.
	} finally {
	    puttingString = false;
	}
    }

    //**** The Implementation

    private static boolean isSetImpl(Component owner)
    {
	boolean b = false;

	Transferable data =
	    getContents(getSystemClipboard(owner), owner);
	if( data != null ) {
	    b = data.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	return b;
    }

    /**
     * Get the current value on the Clipboard or null.
     **/
    private static String getImpl(Component owner)
    {
	String str = null;

	Transferable data =
	    getContents(getSystemClipboard(owner), owner);
	if( data != null ) {
	    try {
		str = (String)data.getTransferData(DataFlavor.stringFlavor);
	    } catch (Exception e) {
		// Not a string or transfer failed: return null.
	    }
	}

	return str;
    }

// ClipboardOwner as a private stuff.

    private static java.awt.datatransfer.Clipboard clipboard = null;
    private static ClipboardOwner clipboardOwner = null;

    /*
     * Return Clipboard object.
     */
    private static java.awt.datatransfer.Clipboard getSystemClipboard
	(final Component owner)
    {
	// The clipboard is set up once. The listeners keep this first owner, and later calls with
	// another owner reuse the same clipboard. The first owner must not be null.
	if( clipboard == null ) {
	    clipboard = owner.getToolkit().getSystemClipboard();

	    clipboard.addFlavorListener(new FlavorListener() {
		    public void flavorsChanged(FlavorEvent e) {
			notifyContentsObservers(owner);
		    }
		});

	    clipboardOwner = new ClipboardOwner() {
		    public void lostOwnership(java.awt.datatransfer.Clipboard clip,
					      Transferable contents) {
			notifyContentsObservers(owner);
		    }
		};
	}

	return clipboard;
    }

// The ClipboardOwner

    private static boolean puttingString = false;
    /**
     * -1 is unknown, 0 means last seen non-string, 1 means last seen string.
     */
    private static byte wasString = -1;

    private static void notifyContentsObservers(Component owner)
    {
	if( puttingString ) {
	    return;
	}

	boolean isString = false;

	Transferable contents = getContents(clipboard, owner);
	if( contents != null ) {
	    isString = contents.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	// Only report when contents changed from string to non-string
	// and vice versa.
	if( (isString ? 1 : 0) == wasString ) {
	    return;
	}

	wasString = (byte)(isString ? 1 : 0);

	// Iterates a snapshot, so observers may register or unregister from inside the callback.
	ContentsObserver [] observers = contentsObservers;
	for(int i = 0, n = observers.length; i < n; ++i) {
	    observers[i].clipboardContentsChanged();
	}
    }

    /*
     * Ignores IllegalStateException (clipboard currently unavailable).
     */
    static void setContents(java.awt.datatransfer.Clipboard clip,
			    Transferable data, ClipboardOwner owner)
    {
	try {
	    clip.setContents(data, owner);
	} catch (IllegalStateException e) {
	    // ignore.
	}
    }

    /*
     * Ignores IllegalStateException (clipboard currently unavailable)
     * and returns null in such case.
     */
    static Transferable getContents(java.awt.datatransfer.Clipboard clip,
				    Object caller)
    {
	Transferable contents = null;

	try {
	    contents = clip.getContents(caller);
	} catch (IllegalStateException e) {
	    // ignore.
	}

	return contents;
    }
}
