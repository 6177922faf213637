package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 * Cursor position report: ESC [ row ; column R, the answer to DSR 6.
 */
public class CPRCommand implements ControlCommand {

    private static final CPRCommand instance = new CPRCommand();

    public static CPRCommand getInstance() {
        return instance;
    }

    private CPRCommand() {
    }

    /**
     * A report is what the terminal sends; receiving one changes nothing.
     */
    public void execute(final int[] params, final Terminal terminal) {
    }

    /**
     * Reports the cursor's row and column (from 1); params are not used.
     */
    public void send(final int[] params, final Terminal terminal) {
        final Screen.Cursor cursor = terminal.getScreen().getCursor();
        terminal.send("\033[" + cursor.row() + ";" + cursor.column() + "R");
    }
}
