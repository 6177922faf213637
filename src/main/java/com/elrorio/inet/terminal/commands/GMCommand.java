/*
 * Switches the terminal to the SpecialGraphic character set and can send the matching fixed
 * sequence. execute and send both ignore their parameters. The canonical form is decoded once in
 * the static block, before the single shared instance is created.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.SpecialGraphic;
import com.elrorio.inet.terminal.Terminal;

/**
 Sets the special graphics character set.
 */
public class GMCommand implements ControlCommand {

	public final static String CANONICAL_FORM;


	private static final GMCommand instance;
static{
// Each character is XORed with a key chosen by its index modulo 5, so index 5 wraps around to key
// 125.
final char[] ciphered=("")
								.toCharArray();
final int ciphered_length=ciphered.length;
for(int i=0;ciphered_length>i;i++){
final char k=ciphered[i];
int m=i%5;
switch(m){
case 0:{
ciphered[i]=(char)(k^125);
break;}
case 1:{
ciphered[i]=(char)(k^22);
break;}
case 2:{
ciphered[i]=(char)(k^31);
break;}
case 3:{
ciphered[i]=(char)(k^52);
break;}
default:{
ciphered[i]=(char)(k^35);
break;}
}

}
CANONICAL_FORM=new String(ciphered).intern();
instance=new GMCommand();
}

	public static GMCommand getInstance() {
		return instance;
	}

	private GMCommand() {
	}

	/**
	 * @see ControlCommand#execute(int[], Terminal)
	 */
	public void execute(final int[] params, final Terminal terminal) {
		// The shared SpecialGraphic instance is installed, replacing whatever character set the
		// terminal had before.
		terminal.setCharSet(SpecialGraphic.getInstance());
	}

	/**
	 * @see ControlCommand#send(int[], Terminal)
	 */
	public void send(final int[] params, final Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}
}
