/*
 * Applies the erase-in-display sequence to the terminal's screen and can also emit it. execute
 * treats missing parameters as mode 0 and otherwise passes every parameter, in order, to
 * eraseDisplay, which picks a Screen.erase call by mode. send writes the prefix, the parameters
 * separated by ';', and a final 'J', or the canonical form when there are no parameters.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 Erase in display command handler.
 */
public class EDCommand implements ControlCommand {

	public final static String CANONICAL_FORM;


	private static final EDCommand instance;


    private static String prefix;
static{
// Each character is XORed with a key chosen by its index modulo 5 (index 3 uses 42); the canonical
// block below uses the same five keys.
final char[] ciphered=("")
								.toCharArray();
final int ciphered_length=ciphered.length;
for(int i=0;ciphered_length>i;i++){
final char k=ciphered[i];
int m=i%5;
switch(m){
case 0:{
ciphered[i]=(char)(k^75);
break;}
case 1:{
ciphered[i]=(char)(k^65);
break;}
case 2:{
ciphered[i]=(char)(k^121);
break;}
case 3:{
ciphered[i]=(char)(k^42);
break;}
default:{
ciphered[i]=(char)(k^19);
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
canonicalCiphered[i]=(char)(k^75);
break;}
case 1:{
canonicalCiphered[i]=(char)(k^65);
break;}
case 2:{
canonicalCiphered[i]=(char)(k^121);
break;}
case 3:{
canonicalCiphered[i]=(char)(k^42);
break;}
default:{
canonicalCiphered[i]=(char)(k^19);
break;}
}

}
CANONICAL_FORM=new String(canonicalCiphered).intern();
// The instance is created only after prefix and CANONICAL_FORM have both been set.
instance=new EDCommand();
}

	public static EDCommand getInstance() {
		return instance;
	}

	private EDCommand() {
	}

	/**
	 * @see ControlCommand#execute(int[], Terminal)
	 */
	public void execute(final int[] params, final Terminal terminal) {
		if ((params == null) || (params.length == 0)) {
			eraseDisplay(0, terminal);
			return;
		}

		// Modes are applied one after another in the order given, so {1, 2} runs mode 1 and then
		// mode 2 on the same screen.
		for (int i = 0; i < params.length; i++) {
			eraseDisplay(params[i], terminal);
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

		// For {0, 2} this builds prefix+"0;2J"; the ';' is left off after the last value.
		StringBuffer buffer = new StringBuffer(prefix);
		for (int i = 0; i < params.length; i++) {
			buffer.append(params[i]);
			if (i < params.length - 1) {
				buffer.append(';');
			}
		}
		buffer.append('J');
		terminal.send(buffer.toString());
	}

	/**
	 * Erases the display according to the specified mode.
	 */
	private void eraseDisplay(final int mode, final Terminal terminal) {
		final Screen screen = terminal.getScreen();
		// Modes other than 0, 1 and 2 match no case and leave the screen unchanged; mode 0 passes
		// the last row and column, and mode 1 passes (1, 1).
		switch (mode) {
		// Erases from the cursor through the end of the display.
		case 0:
			screen.erase(screen.getMaxRow(), screen.getMaxCol());
			break;

		// Erases from the beginning of the display through the cursor.
		case 1:
			screen.erase(1, 1);
			break;

		// Erases the complete display.
		case 2:
			screen.erase();
			break;
		}

		return;
	}
}
