/*
 * Tests two viewer panels against an in-memory ContentSource. ImagePanel must size itself to a
 * loaded PNG. TextEditPanel must show the loaded text, keep edits, and write the whole text back
 * when its button fires. find walks the panel's component tree so the AWT controls can be reached
 * without knowing their layout.
 */
package com.app.common.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import viewer.api.ContentSource;

class ViewerPanelsTest {

    /**
     * Each getInputStream call gives a fresh stream over the same bytes, while getOutputStream
     * always returns the one buffer, so written collects everything a panel saves.
     */
    static class Source implements ContentSource {
        final byte[] content;
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        Source(byte[] content) {
            this.content = content;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(content);
        }

        public OutputStream getOutputStream() {
            return written;
        }
    }

    @Test
    void imagePanelTakesTheImageSize() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 37 by 21 image encoded as PNG; only its dimensions matter to the assertion.
        ImageIO.write(new BufferedImage(37, 21, BufferedImage.TYPE_INT_RGB), "png", png);
        ImagePanel panel = new ImagePanel();
        panel.load("picture.png", new Source(png.toByteArray()));
        assertEquals(new Dimension(37, 21), panel.getPreferredSize());
    }

    @Test
    void textEditPanelLoadsEditsAndSavesBack() throws Exception {
        Source source = new Source("first line\n".getBytes(StandardCharsets.UTF_8));
        TextEditPanel panel = new TextEditPanel();
        panel.load("notes.txt", source);
        TextArea area = (TextArea) find(panel, TextArea.class);
        assertEquals("first line\n", area.getText());
        area.append("second line\n");
        // The first Button found is taken as the save control, and the event is handed straight to
        // the panel's actionPerformed.
        Button save = (Button) find(panel, Button.class);
        panel.actionPerformed(new ActionEvent(save, ActionEvent.ACTION_PERFORMED, ""));
        assertEquals("first line\nsecond line\n", source.written.toString(StandardCharsets.UTF_8));
    }

    /**
     * Depth-first search that checks a child before that child's own children and returns the
     * first component of the given type, or null when none matches.
     */
    private static Component find(Container container, Class type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child))
                return child;
            if (child instanceof Container) {
                Component found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
