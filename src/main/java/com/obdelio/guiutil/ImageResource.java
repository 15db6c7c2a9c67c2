package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

/**
 * <P>Utilities for loading an image.</P>
 */
public final class ImageResource
{
    private ImageResource()
    {
    }

    /**
     * MediaTracker needs a Component. This empty one exists only for that.
     */
    private static Component component = new Component() {};
    private static MediaTracker tracker = new MediaTracker(component);

    /**
     * <P>Return an image based on the name of a resource file.</P>
     * @param cls   a class. See {@link Class#getResource(String) Class.getResource()}.
     * @param resourceName the name of the image file (maybe absolute 
     *                     or pathname). See {@link Class#getResource(String)
     *                     Class.getResource()}.
     * @return the loaded image. Possibly {@code null}.
     */
    public static Image get(Class cls, String resourceName)
    {
        Image img = null;

        // A resource that is not found yields null without touching the toolkit.
        URL url = cls.getResource(resourceName);
        if (url != null) {
            Toolkit tkit = Toolkit.getDefaultToolkit();
            img = tkit.getImage(url);
        } 
        return img == null ? null : loadImage(img);
    }

    /**
     * <P>Wait until the specified image is completely loaded.</P>
     * @return the specified image if it could be loaded
     *         or {@code null} on failure.
     */
    public static Image loadImage(Image img)
    {
        int status;

        // All loads share one tracker and ID 0, so the lock keeps concurrent loads from reading
        // each other's status. The image is removed afterwards so the tracker does not keep it.
        synchronized(tracker) {
            tracker.addImage(img, 0);
            try {
                // If interrupted, the status is still read. An unfinished load is then not
                // COMPLETE and yields null.
                tracker.waitForID(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            status = tracker.statusID(0, false);
            tracker.removeImage(img, 0);
        }

        /* ABORTED, ERRORED or LOADING. */
        if (status != MediaTracker.COMPLETE) {
            img = null;
        }

        return img;
    }
}
