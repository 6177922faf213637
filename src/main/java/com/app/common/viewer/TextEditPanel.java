/*
 * Shows the text of a ContentSource in an editable AWT TextArea and writes the edited text back to
 * the same source when the save button is pressed. load keeps the source and passes its input
 * stream to readStream, which reads it to the end and fills the text area. save later asks that
 * same source for an output stream, so load must run before the first save. A GridBagLayout puts a
 * button row above the text area, and the panel listens to its own button. Labels and messages
 * come from the strings array filled by the static initializer.
 */
package com.app.common.viewer;

import viewer.api.ContentSource;
import viewer.api.ContentViewer;
import com.elrorio.util.FileUtil;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Displays text in an editable Panel with a save button.
 */
public class TextEditPanel extends Panel implements ContentViewer, ActionListener {

    // Fields --------------------------------------------------------

    private TextArea textArea;
    private Panel buttonPanel;
    private Button saveButton;
    private GridBagLayout layout;
    private InputStream in;
    private FileInputStream fin;
    private boolean ready = false;
    private String text;
    private File file;
    private ContentSource source;

    // Constructors --------------------------------------------------

    public TextEditPanel() {
        super();

        boolean flag = ImageCanvas.flag;

        layout = new GridBagLayout();
        setLayout(layout);

        buttonPanel = new Panel();
        buttonPanel.setLayout(new FlowLayout());
        saveButton = new Button(saveButtonLabel);
        buttonPanel.add(saveButton);
        // The button row sits at column 0, row 0 with weighty 0, so it keeps its height while
        // spare vertical space goes to the text area.
        layoutComponent(this, buttonPanel, layout,0,0,1,1,1,0);

        // 24 rows by 80 columns with only a vertical scrollbar, so long lines wrap instead of
        // scrolling sideways; getPreferredSize asks for the same 24 by 80.
        textArea = new TextArea(initialText, 24, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
        textArea.setEditable(true);
        // Starting at row 1, spanning two rows with weights 1 and 1, the text area takes all spare
        // width and height when the panel grows.
        layoutComponent(this, textArea, layout, 0,1,1,2,1,1 );

        // Registering this panel routes button clicks to actionPerformed, which calls save.
        saveButton.addActionListener(this);

        if (flag)
            com.elrorio.util.b_2.a++;
    }

    // Private methods -----------------------------------------------

    private void layoutComponent(Container container, Component component,
      GridBagLayout gbag, int x, int y, int nx, int ny, int wx, int wy) {
        GridBagConstraints con = new GridBagConstraints();
        // fill BOTH stretches the component over its whole cell; the weights then decide which
        // cells receive extra space.
        con.gridx=x; con.gridy=y; con.gridwidth=nx; con.gridheight=ny;
        con.fill=GridBagConstraints.BOTH; con.weightx=wx; con.weighty=wy;
        con.anchor=GridBagConstraints.CENTER;
        gbag.setConstraints( component, con );
        container.add(component);
    }

    // ContentViewer interface --------------------------------

    public void load(String location, ContentSource source) throws IOException {
        this.source = source;
        readStream(this.source.getInputStream());
    }

    /**
     * Reads the text from the stream
     */
    public void readStream(InputStream in) throws IOException {
        byte[] buf = new byte[1024];
        int numRead = 0;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

        try {
            do {
              // Stops at end of stream, where read returns -1; with a 1024-byte buffer a 0 result
              // does not occur before that.
              if ((numRead = in.read(buf)) <= 0) break;
              bytesOut.write(buf, 0, numRead);
            } while (true);
        } finally {
            in.close();
        }
        // toString decodes with the platform's default charset, and save encodes with getBytes
        // using the same default, so text read and saved on one machine round-trips.
        text = bytesOut.toString();
        textArea.setText(text);
    }

    private void save() {
        OutputStream out = null;
        try {
            // Any exception from getOutputStream is swallowed and leaves out null, which the check
            // below reports.
            out = source.getOutputStream();
        } catch ( Exception e ) { }
        String updatedText = textArea.getText();
        try {
            // Only when ImageCanvas.flag is false is the text written and flushed; a null stream
            // then prints two messages and returns before close is reached.
            if (!ImageCanvas.flag) {
              if (out == null) {
                System.out.println(noOutputMessage);
                System.out.println(noOutputDetail);
                return;
              }
              out.write(updatedText.getBytes());
              out.flush();
            }
            // The stream is closed after each save, and the next save asks the source for a new
            // one.
            out.close();
        } catch ( IOException e ) {
          System.out.println( saveErrorPrefix+e );
          // After a failed write, flush or close the stream is handed to FileUtil.closeQuietly so
          // the failure is only printed, not thrown to the event thread.
          FileUtil.closeQuietly(out);
        }
    }

    /**
     * Overridden from Component to mark the container for layout once its peer exists
     */
    public void addNotify() {
        super.addNotify();
        // Marks the layout invalid so the GridBagLayout arranges the button row and text area on
        // the next validate once the peer exists.
        invalidate();
    }

    public Dimension getPreferredSize() {
        // Reports the minimum size of a 24 row by 80 column text area; the size comes from the
        // text area alone.
        return textArea.getMinimumSize(24, 80);
    }

    /**
     * By implementing ActionListener, this class can register itself to
     * listen to the save button created by this panel.
     */
    public void actionPerformed(ActionEvent e) {
        // Only events from this panel's save button start a save.
        if (e.getSource()==saveButton) {
            save();
        }
    }

    private static String[] strings;

    static {
        char ac[] = "".toCharArray();
        int i = ac.length;
        for (int j = 0; i > j; j++)
            ac[j] ^= mask(j);

        String s = (new String(ac)).intern();
        String as[] = new String[5];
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
        ac = "".toCharArray();
        i = ac.length;
        for (int i1 = 0; i > i1; i1++)
            ac[i1] ^= mask(i1);

        s = (new String(ac)).intern();
        as[3] = s;
        ac = "".toCharArray();
        i = ac.length;
        for (int j1 = 0; i > j1; j1++)
            ac[j1] ^= mask(j1);

        s = (new String(ac)).intern();
        as[4] = s;
        strings = as;
    }

    /** XOR value for the character at the given position of an encoded string. */
    private static int mask(int index) {
        switch (index % 5) {
            case 0:
                return 91;
            case 1:
                return 81;
            case 2:
                return 100;
            case 3:
                return 97;
            default:
                return 95;
        }
    }

    /**
     * Declared after the static block since static initializers run in text order; moved above it,
     * strings would still be null when these are read.
     */
    private static String saveButtonLabel = strings[0];
    private static String initialText = strings[1];
    private static String noOutputMessage = strings[2];
    private static String noOutputDetail = strings[3];
    private static String saveErrorPrefix = strings[4];

}
