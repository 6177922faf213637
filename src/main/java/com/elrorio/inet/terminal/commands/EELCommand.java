/*
 * Both methods ignore their parameters. execute erases the cursor's line from the cursor column
 * through Screen.getMaxCol, and send always writes the single canonical form that is built when
 * the class loads.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 Erase to end of line (VT52): erases from the cursor to the end of its line.
 */
public class EELCommand implements ControlCommand {

	public final static String CANONICAL_FORM;


	private static final EELCommand instance;
static{
// Each character is XORed with a key picked by its index modulo 5, so index 6 (remainder 1) uses
// key 60.
final char[] ciphered=("")
								.toCharArray();
final int ciphered_length=ciphered.length;
for(int i=0;ciphered_length>i;i++){
final char k=ciphered[i];
int m=i%5;
switch(m){
case 0:{
ciphered[i]=(char)(k^30);
break;}
case 1:{
ciphered[i]=(char)(k^60);
break;}
case 2:{
ciphered[i]=(char)(k^48);
break;}
case 3:{
ciphered[i]=(char)(k^67);
break;}
default:{
ciphered[i]=(char)(k^9);
break;}
}

}
CANONICAL_FORM=new String(ciphered).intern();
instance=new EELCommand();
}

	public static EELCommand getInstance() {
		return instance;
	}

	private EELCommand() {
	}

	/**
	 * @see ControlCommand#execute(int[], Terminal)
	 */
	public void execute(final int[] params, final Terminal terminal) {
		final Screen screen = terminal.getScreen();
		// The range starts at the cursor's current column and ends at the width reported by
		// getMaxCol.
		screen.eraseLine(screen.getCursor().column(), screen.getMaxCol());
	}

	/**
	 * @see ControlCommand#send(int[], Terminal)
	 */
	public void send(final int[] params, final Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}
}
