/*
 * Runs the reverse index operation by asking the screen cursor to scroll down, and can send the
 * matching fixed sequence. Both methods ignore their parameters. The sequence is decoded in the
 * static block, before the single shared instance is created.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 Reverse index command.
 */
public class RICommand implements ControlCommand {

	public final static String CANONICAL_FORM;

	public static int flag=0;

	private static final RICommand instance;

static{
// Each character is XORed with one of five keys chosen by its index modulo 5, so index 3 uses key
// 123.
final char[] ciphered=("")
								.toCharArray();
final int ciphered_length=ciphered.length;
for(int i=0;ciphered_length>i;i++){
final char k=ciphered[i];
int m=i%5;
switch(m){
case 0:{
ciphered[i]=(char)(k^83);
break;}
case 1:{
ciphered[i]=(char)(k^92);
break;}
case 2:{
ciphered[i]=(char)(k^110);
break;}
case 3:{
ciphered[i]=(char)(k^123);
break;}
default:{
ciphered[i]=(char)(k^19);
break;}
}

}
CANONICAL_FORM=new String(ciphered).intern();
instance=new RICommand();
}

	/**
	 * @return the instance of this command.
	 */
	public static RICommand getInstance() {
		return instance;
	}

	private RICommand() {
	}

	/**
	 * @see ControlCommand#execute(int[], Terminal)
	 */
	public void execute(final int[] params, final Terminal terminal) {
		// This is the mirror of INDCommand, which calls scrollUp on the same cursor.
		terminal.getScreen().getCursor().scrollDown();
	}

	/**
	 * @see ControlCommand#send(int[], Terminal)
	 */
	public void send(final int[] params, final Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}
}
