package com.elrorio.inet.terminal;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * A terminal: its screen, modes and character sets, which the control
 * commands change, and the stream its replies are sent to.
 */
public class Terminal {

    private final OutputStream out;
    private final Screen screen;
    private CharSet g1 = USAscii.getInstance();
    private CharSet charSet = USAscii.getInstance();
    private CommandSet commandSet; // null: the ANSI commands
    private boolean lnmMode;
    private boolean autoWrapMode;

    public Terminal(OutputStream out, int rows, int columns) {
        this.out = out;
        screen = new Screen(rows, columns);
    }

    public Screen getScreen() {
        return screen;
    }

    /** Writes text to the terminal's output stream. */
    public void send(String text) {
        try {
            out.write(text.getBytes("ISO-8859-1"));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Puts text on the screen from the cursor on, in the character set in
     * use; the cursor stops at the last column.
     */
    public void print(String text) {
        Screen.Cursor cursor = screen.getCursor();
        for (int i = 0; i < text.length(); i++) {
            screen.lines[cursor.row - 1][cursor.column - 1] = charSet.map(text.charAt(i));
            if (cursor.column < screen.getMaxCol())
                cursor.column++;
        }
    }

    /** Designates G0, which is the set in use: no command here shifts to G1. */
    public void setG0(CharSet set) {
        charSet = set;
    }

    public CharSet getG1() {
        return g1;
    }

    public void setG1(CharSet set) {
        g1 = set;
    }

    public void setCharSet(CharSet set) {
        charSet = set;
    }

    public boolean isLNMMode() {
        return lnmMode;
    }

    public void setLNMMode(boolean lnmMode) {
        this.lnmMode = lnmMode;
    }

    public boolean isAutoWrapMode() {
        return autoWrapMode;
    }

    public void setAutoWrapMode(boolean autoWrapMode) {
        this.autoWrapMode = autoWrapMode;
    }

    public CommandSet getCommandSet() {
        return commandSet;
    }

    public void setCommandSet(CommandSet commandSet) {
        this.commandSet = commandSet;
    }
}
