/*
 * Shows the file named by the first command-line argument in an AWT window. The file name's ending
 * picks an image or a text panel. The panel loads the file through a ContentSource that opens a
 * new stream on the file for each call. Closing the window ends the program.
 */
import com.app.common.viewer.ImagePanel;
import com.app.common.viewer.TextEditPanel;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import viewer.api.ContentSource;
import viewer.api.ContentViewer;

/**
 * Plays the viewer host's part: shows the file given on the command line
 * in ImagePanel (png, gif, jpg) or TextEditPanel (anything else).
 */
public class ViewerHost {

    public static void main(String[] args) throws Exception {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException before any window opens.
        final File file = new File(args[0]);
        ContentSource source = new ContentSource() {
            public InputStream getInputStream() throws java.io.IOException {
                return new FileInputStream(file);
            }

            // FileOutputStream empties the file as it opens, so whatever the viewer writes
            // replaces the whole content.
            public OutputStream getOutputStream() throws java.io.IOException {
                return new FileOutputStream(file);
            }
        };
        // Lower-casing first makes the check ignore case, so "PIC.PNG" also goes to ImagePanel.
        String name = file.getName().toLowerCase();
        boolean image = name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".jpg");
        Panel viewer = image ? new ImagePanel() : new TextEditPanel();
        ((ContentViewer) viewer).load(file.getPath(), source);

        Frame frame = new Frame(file.getName());
        frame.add(viewer);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // An AWT Frame does not close by itself, so without this the window would stay
                // open and the program would keep running.
                System.exit(0);
            }
        });
        // pack sizes the frame to the panel's preferred size, which must happen before it is
        // shown.
        frame.pack();
        frame.setVisible(true);
    }
}
