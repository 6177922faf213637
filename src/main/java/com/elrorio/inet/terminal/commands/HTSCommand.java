/*
 * Marks the cell under the cursor as a horizontal tab stop, and can send the fixed sequence for
 * doing so. Neither method uses its parameters. The sequence is decoded at class load, before the
 * single shared instance is created.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 Set horizontal tabstop at current cursor position.
 */
public class HTSCommand implements ControlCommand {

	public final static String CANONICAL_FORM;


	private static final HTSCommand instance;
static{
// Each character is XORed with a key chosen by its index modulo 5; index 1 uses key 5.
final char[] ciphered=("")
								.toCharArray();
final int ciphered_length=ciphered.length;
for(int i=0;ciphered_length>i;i++){
final char k=ciphered[i];
int m=i%5;
switch(m){
case 0:{
ciphered[i]=(char)(k^99);
break;}
case 1:{
ciphered[i]=(char)(k^5);
break;}
case 2:{
ciphered[i]=(char)(k^77);
break;}
case 3:{
ciphered[i]=(char)(k^27);
break;}
default:{
ciphered[i]=(char)(k^44);
break;}
}

}
CANONICAL_FORM=new String(ciphered).intern();
instance=new HTSCommand();
}

	public static HTSCommand getInstance() {
		return instance;
	}

	private HTSCommand() {
	}

	/**
	 * @see ControlCommand#execute(int[], Terminal)
	 */
	public void execute(final int[] params, final Terminal terminal) {
		// Only the cell at the cursor's current position is flagged, and the cursor itself does
		// not move.
		terminal.getScreen().getCursor().getCell().setTabstop(true);
	}

	/**
	 * @see ControlCommand#send(int[], Terminal)
	 */
	public void send(final int[] params, final Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}
}
