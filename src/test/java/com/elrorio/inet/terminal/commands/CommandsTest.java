/*
 * Drives single terminal control commands against a small Terminal and checks the screen text,
 * cursor, modes, tab stops, character sets and the bytes sent back to the host. Most tests start
 * from at(), which fills a 3-by-4 screen and parks the cursor by issuing NEL and RI and printing,
 * so the setup itself relies on those commands working. Each command is a singleton run with
 * execute(params, terminal), where null params take the command's default.
 */
package com.elrorio.inet.terminal.commands;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.VT52Set;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class CommandsTest {

    /**
     * Collects whatever the terminal writes back to the host; the DSR test expects it to hold
     * nothing but the cursor report, so setup must send nothing.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /** A 3x4 terminal showing abcd/efgh/ijkl with the cursor at (row, col). */
    private Terminal at(int row, int col) {
        String[] rows = {"abcd", "efgh", "ijkl"};
        Terminal terminal = new Terminal(sent, 3, 4);
        // Each row after the first starts with NEL, so the text lands at column 1 of the next row
        // instead of depending on wrap.
        for (int i = 0; i < rows.length; i++) {
            if (i > 0)
                NELCommand.getInstance().execute(null, terminal);
            terminal.print(rows[i]);
        }
        Screen.Cursor cursor = terminal.getScreen().getCursor();
        // The cursor starts on the bottom row and each RI moves it up one, so at(2, 3) issues one
        // RI and at(1, 3) two; neither scrolls, since the cursor never goes above row 1.
        for (int i = rows.length; i > row; i--)
            RICommand.getInstance().execute(null, terminal);
        // moveHome returns to column 1 of the current row here, and reprinting the first col - 1
        // characters leaves the text unchanged but puts the cursor at column col; at(2, 3) prints
        // "ef" and lands on the g, matching the "2;3" DSR report below.
        cursor.moveHome();
        terminal.print(rows[row - 1].substring(0, col - 1));
        return terminal;
    }

    /**
     * Runs one command from row 2, column 3 (on the g) and returns the screen as rows joined by
     * newlines, with blanks shown as spaces.
     */
    private String after(ControlCommand command, int[] params) {
        Terminal terminal = at(2, 3);
        command.execute(params, terminal);
        return terminal.getScreen().toString();
    }

    @Test
    void eraseCommandsClearTheirPartOfDisplayOrLine() {
        // Default ED clears from the cursor to the end of the screen, 1 clears from the start
        // through the cursor cell itself, so the g goes too, and 2 clears everything; EL does the
        // same within the cursor's row.
        assertEquals("abcd\nef  \n    ", after(EDCommand.getInstance(), null));
        assertEquals("    \n   h\nijkl", after(EDCommand.getInstance(), new int[] {1}));
        assertEquals("    \n    \n    ", after(EDCommand.getInstance(), new int[] {2}));
        assertEquals("abcd\nef  \nijkl", after(ELCommand.getInstance(), null));
        assertEquals("abcd\n   h\nijkl", after(ELCommand.getInstance(), new int[] {1}));
        assertEquals("abcd\n    \nijkl", after(ELCommand.getInstance(), new int[] {2}));
        // EEL and EES give the same results as the defaults of EL and ED.
        assertEquals("abcd\nef  \nijkl", after(EELCommand.getInstance(), null));
        assertEquals("abcd\nef  \n    ", after(EESCommand.getInstance(), null));
    }

    @Test
    void indexCommandsMoveTheCursorAndScrollAtTheEdges() {
        Terminal terminal = at(2, 3);
        Screen screen = terminal.getScreen();
        // IND first moves down one row; a second IND on the bottom row scrolls the text up,
        // dropping abcd and opening a blank last row while the cursor stays on row 3.
        INDCommand.getInstance().execute(null, terminal);
        assertEquals(3, screen.getCursor().row());
        INDCommand.getInstance().execute(null, terminal);
        assertEquals("efgh\nijkl\n    ", screen.toString());
        assertEquals(3, screen.getCursor().row());

        terminal = at(1, 3);
        screen = terminal.getScreen();
        // RI on the top row scrolls the other way, pushing ijkl off the bottom.
        RICommand.getInstance().execute(null, terminal);
        assertEquals("    \nabcd\nefgh", screen.toString());
        assertEquals(1, screen.getCursor().row());

        terminal = at(2, 3);
        screen = terminal.getScreen();
        // NEL both moves down and returns to column 1.
        NELCommand.getInstance().execute(null, terminal);
        assertEquals(3, screen.getCursor().row());
        assertEquals(1, screen.getCursor().column());
    }

    @Test
    void setAndResetModeSwitchModesAndRM2SelectsVT52() {
        Terminal terminal = at(2, 3);
        Screen screen = terminal.getScreen();
        // Modes 20, 6 and 7 set LNM, origin and auto-wrap in one call, and turning on origin mode
        // also homes the cursor to (1, 1).
        SMCommand.getInstance().execute(new int[] {20, 6, 7}, terminal);
        assertTrue(terminal.isLNMMode());
        assertTrue(screen.isOriginMode());
        assertTrue(terminal.isAutoWrapMode());
        assertEquals(1, screen.getCursor().row());
        assertEquals(1, screen.getCursor().column());

        // RM clears the same three modes without installing a command set, while RM with 2
        // switches the terminal to the VT52 singleton.
        RMCommand.getInstance().execute(new int[] {20, 6, 7}, terminal);
        assertFalse(terminal.isLNMMode());
        assertFalse(screen.isOriginMode());
        assertFalse(terminal.isAutoWrapMode());
        assertNull(terminal.getCommandSet());
        RMCommand.getInstance().execute(new int[] {2}, terminal);
        assertSame(VT52Set.getInstance(), terminal.getCommandSet());
    }

    @Test
    void tabStopsAreSetAndClearedPerColumn() {
        Terminal terminal = at(1, 2);
        Screen.Cursor cursor = terminal.getScreen().getCursor();
        // HTS sets a stop at column 2, and the stop belongs to the column: NEL leaves the cursor
        // at column 1 with no stop, and printing one character moves it onto the stop on row 2.
        HTSCommand.getInstance().execute(null, terminal);
        NELCommand.getInstance().execute(null, terminal);
        assertFalse(cursor.getCell().isTabstop());
        terminal.print("e");
        assertTrue(cursor.getCell().isTabstop());
        // TBC with no parameter clears only the stop under the cursor.
        TBCCommand.getInstance().execute(null, terminal);
        assertFalse(cursor.getCell().isTabstop());

        HTSCommand.getInstance().execute(null, terminal);
        terminal.print("fg");
        // Stops now stand at columns 2 and 4; TBC 3 clears every one, which is checked at column 4
        // and again at column 2 after moveHome and one character.
        HTSCommand.getInstance().execute(null, terminal);
        TBCCommand.getInstance().execute(new int[] {3}, terminal);
        assertFalse(cursor.getCell().isTabstop());
        cursor.moveHome();
        terminal.print("e");
        assertFalse(cursor.getCell().isTabstop());
    }

    @Test
    void characterSetCommandsChangeWhatTextShowsAs() {
        // A single four-cell row lets toString show exactly the four characters printed.
        Terminal terminal = new Terminal(sent, 1, 4);
        // SCSG00 maps G0 to line drawing, so q and x show as box lines; SCSG0B restores plain q,
        // and after GMCommand, j prints as a corner.
        SCSG00Command.getInstance().execute(null, terminal);
        terminal.print("qx");
        SCSG0BCommand.getInstance().execute(null, terminal);
        terminal.print("q");
        GMCommand.getInstance().execute(null, terminal);
        terminal.print("j");
        assertEquals("\u2500\u2502q\u2518", terminal.getScreen().toString());

        // The G1 commands are checked directly through map instead of by printing.
        SCSG10Command.getInstance().execute(null, terminal);
        assertEquals('\u2500', terminal.getG1().map('q'));
        SCSG1BCommand.getInstance().execute(null, terminal);
        assertEquals('q', terminal.getG1().map('q'));
    }

    @Test
    void dsr6ReportsTheCursorPosition() {
        Terminal terminal = at(2, 3);
        // The reply is ESC [ row ; column R with 1-based numbers, here 2 and 3 from at(2, 3).
        DSRCommand.getInstance().execute(new int[] {6}, terminal);
        assertEquals("\033[2;3R", sent.toString());
    }
}
