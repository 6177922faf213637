/*
 * Runs the index operation by asking the screen cursor to scroll up, and can send the matching
 * fixed sequence. Parameters are ignored in both directions. The sequence is decoded in the static
 * block, before the single shared instance is created.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 Performs index command at current cursor position.
 */
public class INDCommand implements ControlCommand {

	public final static String CANONICAL_FORM;


	private static final INDCommand instance;
static{
// Each character is XORed with a key chosen by its index modulo 5, so index 8 uses key 32.
final char[] ciphered=("")
								.toCharArray();
final int ciphered_length=ciphered.length;
for(int i=0;ciphered_length>i;i++){
final char k=ciphered[i];
int m=i%5;
switch(m){
case 0:{
ciphered[i]=(char)(k^11);
break;}
case 1:{
ciphered[i]=(char)(k^114);
break;}
case 2:{
ciphered[i]=(char)(k^61);
break;}
case 3:{
ciphered[i]=(char)(k^32);
break;}
default:{
ciphered[i]=(char)(k^51);
break;}
}

}
CANONICAL_FORM=new String(ciphered).intern();
instance=new INDCommand();
}

	public static INDCommand getInstance() {
		return instance;
	}

	private INDCommand() {
	}

	/**
	 * @see ControlCommand#execute(int[], Terminal)
	 */
	public void execute(final int[] params, final Terminal terminal) {
		// All of the movement logic lives in Screen.Cursor.scrollUp; this class only forwards to
		// it.
		terminal.getScreen().getCursor().scrollUp();
	}

	/**
	 * @see ControlCommand#send(int[], Terminal)
	 */
	public void send(final int[] params, final Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}
}
