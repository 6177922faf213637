/*
 * Applies the erase-in-line sequence to the cursor's line and can also emit it. execute defaults
 * to mode 0 when there are no parameters; otherwise it runs eraseInLine once for each parameter,
 * in order. eraseInLine turns a mode into a column range for Screen.eraseLine. send writes the
 * prefix, the parameters separated by ';', and a closing 'K', or the canonical form when there are
 * no parameters.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 Erase in line command handler.
 */
public class ELCommand implements ControlCommand {

	public final static String CANONICAL_FORM;


	private static final ELCommand instance;


    private static String prefix;
static{
// Each character is XORed with a key chosen by its index modulo 5; index 2, for example, uses key
// 70.
final char[] ciphered=("")
								.toCharArray();
final int ciphered_length=ciphered.length;
for(int i=0;ciphered_length>i;i++){
final char k=ciphered[i];
int m=i%5;
switch(m){
case 0:{
ciphered[i]=(char)(k^119);
break;}
case 1:{
ciphered[i]=(char)(k^65);
break;}
case 2:{
ciphered[i]=(char)(k^70);
break;}
case 3:{
ciphered[i]=(char)(k^80);
break;}
default:{
ciphered[i]=(char)(k^34);
break;}
}

}
prefix=new String(ciphered).intern();
}
static{
final char[] canonicalCiphered=("")
								.toCharArray();
final int canonicalLength=canonicalCiphered.length;
for(int i=0;canonicalLength>i;i++){
final char k=canonicalCiphered[i];
int m=i%5;
switch(m){
case 0:{
canonicalCiphered[i]=(char)(k^119);
break;}
case 1:{
canonicalCiphered[i]=(char)(k^65);
break;}
case 2:{
canonicalCiphered[i]=(char)(k^70);
break;}
case 3:{
canonicalCiphered[i]=(char)(k^80);
break;}
default:{
canonicalCiphered[i]=(char)(k^34);
break;}
}

}
CANONICAL_FORM=new String(canonicalCiphered).intern();
instance=new ELCommand();
}

	public static ELCommand getInstance() {
		return instance;
	}

	private ELCommand() {
	}

	/**
	 * @see ControlCommand#execute(int[], Terminal)
	 */
	public void execute(final int[] params, final Terminal terminal) {
		// No parameters means mode 0, the same default that EDCommand uses.
		if ((params == null) || (params.length == 0)) {
			eraseInLine(0, terminal);
			return;
		}

		for (int i = 0; i < params.length; i++) {
			eraseInLine(params[i], terminal);
		}

		return;
	}

	/**
	 * @see ControlCommand#send(int[], Terminal)
	 */
	public void send(final int[] params, final Terminal terminal) {
		if ((params == null) || (params.length == 0)) {
			terminal.send(CANONICAL_FORM);
			return;
		}

		// {1} builds prefix+"1K", and {0, 2} builds prefix+"0;2K".
		StringBuffer buffer = new StringBuffer(prefix);
		for (int i = 0; i < params.length; i++) {
			buffer.append(params[i]);
			if (i < params.length - 1) {
				buffer.append(';');
			}
		}
		buffer.append('K');
		terminal.send(buffer.toString());
	}

	/**
	 * Erases the line according to the specified mode.
	 */
	private void eraseInLine(final int mode, final Terminal terminal) {
		final Screen screen = terminal.getScreen();
		// The cursor column is read again on each call, so each mode in a multi-parameter sequence
		// uses the cursor position at that moment.
		final int column = screen.getCursor().column();
		final int maxCol = screen.getMaxCol();
		// With the cursor at column 10 of 80, mode 0 passes (10, 80), mode 1 passes (1, 10) and
		// mode 2 passes (1, 80); any other value changes nothing.
		switch (mode) {
			case 0:
				screen.eraseLine(column, maxCol);
				break;

			case 1:
				screen.eraseLine(1, column);
				break;

			case 2:
				screen.eraseLine(1, maxCol);
				break;
		}

		return;
	}
}
