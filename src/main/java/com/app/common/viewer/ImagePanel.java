/*
 * Loads an image from a ContentSource and shows it in an ImageCanvas held by this AWT panel. load
 * keeps the source and hands its input stream to readImage. readImage buffers every byte in
 * memory, closes the stream, builds the Image through the toolkit and blocks on a MediaTracker
 * until decoding ends, then gives the image to the canvas when ImageCanvas.flag is false. Messages
 * printed along the way come from the strings array, which the static initializer fills before the
 * message fields are set.
 */
package com.app.common.viewer;

import viewer.api.ContentSource;
import viewer.api.ContentViewer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Displays an image in a Panel.
 */
public class ImagePanel extends Panel implements ContentViewer {

    // Fields --------------------------------------------------------
    private ImageCanvas canvas;
    private Image image;
    private boolean loaded = false;
    private ContentSource source;

    // Constructors --------------------------------------------------

    public ImagePanel() {
        canvas = new ImageCanvas();
        add(canvas);
    }

    // ContentViewer interface --------------------------------

    public void load(String location, ContentSource source) throws IOException {
        this.source = source;
        readImage(this.source.getInputStream());
    }

    // Private methods -----------------------------------------------

    /**
     * Reads image from stream
     */
    private void readImage(InputStream in) throws IOException {
        // Read once so the whole load uses one value of ImageCanvas.flag, which decides both the
        // error print and whether the canvas gets the image.
        boolean flag = ImageCanvas.flag;
        MediaTracker tracker = new MediaTracker(this);
        byte[] buf = new byte[1024];
        int numRead = 0;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

        try {
            do {
                // InputStream.read returns -1 at end of stream, which ends the copy; a 0 result
                // also ends it, though with a 1024-byte buffer a read returns at least one byte
                // until the end.
                if ((numRead = in.read(buf)) <= 0) {
                    break;
                }
                bytesOut.write(buf, 0, numRead);
            } while (true);
        } finally {
            // Closed in finally so the stream is released even when a read throws.
            in.close();
        }
        Toolkit toolkit = getToolkit();
        // The toolkit decodes the bytes asynchronously, so the Image may still be loading when
        // this returns, which is why the tracker waits next.
        image = toolkit.createImage(bytesOut.toByteArray());
        tracker.addImage(image, 0);
        int stat;

        try {
            tracker.waitForID(0);
            tracker.waitForAll();
            // Passing true starts loading if it has not begun; the result is a bit set of
            // MediaTracker flags, so anything but exactly COMPLETE, such as ERRORED or ABORTED,
            // leads to the error print.
            stat = tracker.statusID(0, true);

            if (!flag && stat != MediaTracker.COMPLETE) {
                    System.out.println(loadErrorPrefix + tracker.getErrorsID(0));

            }

        } catch (InterruptedException ie) {
            throw new IOException(interruptedMessage);

        }
        if (!flag) {
            canvas.setImage(image);
            stat = loaded ? 1 : 0;
        }
        if (stat != 0)
            System.out.println(loadedMessage);
    }

    /**
     * Overridden from Component to lay the container out once its peer exists
     */
    public void addNotify() {
        super.addNotify();
        invalidate();
        validate();
        // doLayout after validate lays out the canvas now that the peer exists and sizes can be
        // measured.
        doLayout();
    }

    public Dimension getPreferredSize() {
        return canvas.getPreferredSize();
    }

    private static String[] strings;

    static {
        char ac[] = "".toCharArray();
        int i = ac.length;
        for (int j = 0; i > j; j++)
            ac[j] ^= mask(j);

        String s = (new String(ac)).intern();
        String as[] = new String[3];
        as[0] = s;
        ac = "".toCharArray();
        i = ac.length;
        for (int k = 0; i > k; k++)
            ac[k] ^= mask(k);

        s = (new String(ac)).intern();
        as[1] = s;
        ac = "".toCharArray();
        i = ac.length;
        for (int l = 0; i > l; l++)
            ac[l] ^= mask(l);

        s = (new String(ac)).intern();
        as[2] = s;
        strings = as;
    }

    /** XOR value for the character at the given position of an encoded string. */
    private static int mask(int index) {
        switch (index % 5) {
            case 0:
                return 64;
            case 1:
                return 41;
            case 2:
                return 77;
            case 3:
                return 5;
            default:
                return 50;
        }
    }

    /**
     * These fields come after the static block because static initializers run in text order;
     * placed above it, strings would still be null and each lookup would throw.
     */
    private static String interruptedMessage = strings[1];
    private static String loadErrorPrefix = strings[2];
    private static String loadedMessage = strings[0];
}
