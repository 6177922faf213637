import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.commands.DSRCommand;
import com.elrorio.inet.terminal.commands.EDCommand;
import com.elrorio.inet.terminal.commands.ELCommand;
import com.elrorio.inet.terminal.commands.HTSCommand;
import com.elrorio.inet.terminal.commands.NELCommand;
import com.elrorio.inet.terminal.commands.RICommand;
import com.elrorio.inet.terminal.commands.RMCommand;
import com.elrorio.inet.terminal.commands.SMCommand;
import com.elrorio.inet.terminal.commands.TBCCommand;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Library example: a 4x24 Terminal whose replies go to System.out (ESC
 * shown as ^[). Writes text on its Screen, runs ED, EL, NEL, RI, HTS/TBC,
 * SM/RM and DSR 6, and prints the screen and what the terminal sent.
 * ED.send shows only parameters and final letter: its escape prefix is
 * empty here.
 */
public class TerminalExample {

    public static void main(String[] args) {
        Terminal terminal = new Terminal(new FilterOutputStream(System.out) {
            public void write(int b) throws IOException {
                if (b == 27) {
                    out.write('^');
                    b = '[';
                }
                out.write(b);
            }
        }, 4, 24);
        Screen screen = terminal.getScreen();
        Screen.Cursor cursor = screen.getCursor();

        terminal.print("line one");
        NELCommand.getInstance().execute(null, terminal);
        terminal.print("line two, drop this");
        cursor.moveHome();
        terminal.print("line two,");
        ELCommand.getInstance().execute(null, terminal); // EL 0: to the end of the line
        NELCommand.getInstance().execute(null, terminal);
        terminal.print("old text");
        NELCommand.getInstance().execute(null, terminal);
        terminal.print("more old text");
        RICommand.getInstance().execute(null, terminal); // RI: up a row
        cursor.moveHome();
        EDCommand.getInstance().execute(null, terminal); // ED 0: to the end of the screen
        terminal.print("line three");

        HTSCommand.getInstance().execute(null, terminal);
        System.out.println("tab stop at column " + cursor.column() + ": " + cursor.getCell().isTabstop());
        TBCCommand.getInstance().execute(new int[] {3}, terminal);
        System.out.println("after TBC 3: " + cursor.getCell().isTabstop());

        SMCommand.getInstance().execute(new int[] {7}, terminal);
        System.out.println("SM 7, auto-wrap: " + terminal.isAutoWrapMode());
        RMCommand.getInstance().execute(new int[] {7, 2}, terminal);
        System.out.println("RM 7;2, auto-wrap: " + terminal.isAutoWrapMode()
                + ", command set: " + terminal.getCommandSet().getClass().getSimpleName());

        System.out.println("screen:");
        System.out.println(screen);
        System.out.print("DSR 6 sent: ");
        DSRCommand.getInstance().execute(new int[] {6}, terminal);
        System.out.print("\nED.send(2) sent: ");
        EDCommand.getInstance().send(new int[] {2}, terminal);
        System.out.println();
    }
}
