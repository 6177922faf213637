/*
 * Both methods ignore their parameters. execute passes Screen.erase the last row and column, the
 * same call that EDCommand makes for mode 0, and send always writes the canonical form decoded at
 * class load.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 Erase to end of screen (VT52): erases from the cursor to the end of the screen.
 */
public class EESCommand implements ControlCommand {

	public final static String CANONICAL_FORM;


	private static final EESCommand instance;
static{
// Each character is XORed with one of five keys chosen by its index modulo 5, so index 4 uses key
// 84.
final char[] ciphered=("")
								.toCharArray();
final int ciphered_length=ciphered.length;
for(int i=0;ciphered_length>i;i++){
final char k=ciphered[i];
int m=i%5;
switch(m){
case 0:{
ciphered[i]=(char)(k^39);
break;}
case 1:{
ciphered[i]=(char)(k^69);
break;}
case 2:{
ciphered[i]=(char)(k^75);
break;}
case 3:{
ciphered[i]=(char)(k^11);
break;}
default:{
ciphered[i]=(char)(k^84);
break;}
}

}
CANONICAL_FORM=new String(ciphered).intern();
// The instance is set after CANONICAL_FORM, so getInstance returns an object whose sequence is
// ready.
instance=new EESCommand();
}

	public static EESCommand getInstance() {
		return instance;
	}

	private EESCommand() {
	}

	/**
	 * @see ControlCommand#execute(int[], Terminal)
	 */
	public void execute(final int[] params, final Terminal terminal) {
		final Screen screen = terminal.getScreen();
		screen.erase(screen.getMaxRow(), screen.getMaxCol());
	}

	/**
	 * @see ControlCommand#send(int[], Terminal)
	 */
	public void send(final int[] params, final Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}
}
