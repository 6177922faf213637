/*
 * Canvas that sizes itself to one image and draws it at the top-left corner; with no image its
 * size is 0 by 0.
 */
package com.app.common.viewer;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Draws one image at its own size.
 */
public class ImageCanvas extends Canvas {

    public static boolean flag;

    private Image image;

    public void setImage(Image image) {
        this.image = image;
        setSize(getPreferredSize());
        repaint();
    }

    public Dimension getPreferredSize() {
        if (image == null)
            return new Dimension(0, 0);
        // Until the image's size is known, getWidth and getHeight return -1, and this canvas, as
        // observer, is told when it arrives.
        return new Dimension(image.getWidth(this), image.getHeight(this));
    }

    public void paint(Graphics g) {
        if (image != null)
            g.drawImage(image, 0, 0, this);
    }
}
