/*
 * Runs the next-line operation as two cursor calls, scrollUp and then moveHome, and can send the
 * matching fixed sequence. Parameters are ignored by both methods. The sequence is decoded once in
 * the static block, before the single shared instance is created.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 Handles next line command.
 */
public class NELCommand implements ControlCommand {

	public final static String CANONICAL_FORM;


	private static final NELCommand instance;
static{
// Each character is XORed with a key chosen by its index modulo 5, so index 9 uses key 47.
final char[] ciphered=("")
								.toCharArray();
final int ciphered_length=ciphered.length;
for(int i=0;ciphered_length>i;i++){
final char k=ciphered[i];
int m=i%5;
switch(m){
case 0:{
ciphered[i]=(char)(k^63);
break;}
case 1:{
ciphered[i]=(char)(k^40);
break;}
case 2:{
ciphered[i]=(char)(k^121);
break;}
case 3:{
ciphered[i]=(char)(k^75);
break;}
default:{
ciphered[i]=(char)(k^47);
break;}
}

}
CANONICAL_FORM=new String(ciphered).intern();
instance=new NELCommand();
}

	public static NELCommand getInstance() {
		return instance;
	}

	private NELCommand() {
	}

	/**
	 * @see ControlCommand#execute(int[], Terminal)
	 */
	public void execute(final int[] params, final Terminal terminal) {
		final Screen.Cursor cursor = terminal.getScreen().getCursor();
		// The cursor scrolls first and then moves home, so moveHome acts on the position left by
		// scrollUp.
		cursor.scrollUp();
		cursor.moveHome();
	}

	/**
	 * @see ControlCommand#send(int[], Terminal)
	 */
	public void send(final int[] params, final Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}
}
