/*
 * Handles the device status report sequence: execute answers each requested status on the
 * terminal, and send builds an outgoing request. Status 5 is answered with the fixed string in
 * strings[0], and status 6 is passed to CPRCommand, which sends its own report. Both paths write
 * through Terminal.send. All strings are built once in the static initializers, which run in
 * textual order, before the shared instance is created.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 Send a DSR response to the specified terminal.
 */
public class DSRCommand implements ControlCommand {

	public final static String CANONICAL_FORM;


	private static final DSRCommand instance;


    private static String[] strings;
static{
// Each character is XORed with one of five keys chosen by its index modulo 5; index 7, for
// example, has remainder 2 and so uses key 99.
final char[] ciphered=("")
								.toCharArray();
final int ciphered_length=ciphered.length;
for(int i=0;ciphered_length>i;i++){
final char k=ciphered[i];
int m=i%5;
switch(m){
case 0:{
ciphered[i]=(char)(k^56);
break;}
case 1:{
ciphered[i]=(char)(k^51);
break;}
case 2:{
ciphered[i]=(char)(k^99);
break;}
case 3:{
ciphered[i]=(char)(k^52);
break;}
default:{
ciphered[i]=(char)(k^26);
break;}
}

}
CANONICAL_FORM=new String(ciphered).intern();
}
static{
final char[] firstCiphered=("")
								.toCharArray();
final int firstLength=firstCiphered.length;
for(int i=0;firstLength>i;i++){
final char k=firstCiphered[i];
int m=i%5;
switch(m){
case 0:{
firstCiphered[i]=(char)(k^56);
break;}
case 1:{
firstCiphered[i]=(char)(k^51);
break;}
case 2:{
firstCiphered[i]=(char)(k^99);
break;}
case 3:{
firstCiphered[i]=(char)(k^52);
break;}
default:{
firstCiphered[i]=(char)(k^26);
break;}
}

}
String first=new String(firstCiphered).intern();
final char[] secondCiphered=("")
								.toCharArray();
final int secondLength=secondCiphered.length;
for(int i=0;secondLength>i;i++){
final char k=secondCiphered[i];
int m=i%5;
switch(m){
case 0:{
secondCiphered[i]=(char)(k^56);
break;}
case 1:{
secondCiphered[i]=(char)(k^51);
break;}
case 2:{
secondCiphered[i]=(char)(k^99);
break;}
case 3:{
secondCiphered[i]=(char)(k^52);
break;}
default:{
secondCiphered[i]=(char)(k^26);
break;}
}

}
String second=new String(secondCiphered).intern();
// strings[0] holds the reply that dispatch sends for status 5, and strings[1] holds the prefix
// that send puts before the parameters.
strings=new String[]{first,second};
// The instance is assigned last, after both static blocks have set CANONICAL_FORM and strings, so
// getInstance hands out an object whose strings are already set.
instance=new DSRCommand();
}

	/**
	 * @return the instance of this command.
	 */
	public static DSRCommand getInstance() {
		return instance;
	}

	private DSRCommand() {
	}

	/**
	 * @see ControlCommand#execute(int[], Terminal)
	 */
	public void execute(final int[] params, final Terminal terminal) {
		// Null or empty parameters produce no reply here, whereas send falls back to the canonical
		// form.
		if ((params == null) || (params.length <= 0)) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			dispatch(params[i], terminal);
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

		// Parameters are joined with ';' and ended with 'n', with no separator after the last
		// value: {5} gives prefix+"5n", and {1, 2} gives prefix+"1;2n".
		StringBuffer buffer = new StringBuffer(strings[1]);
		for (int i = 0; i < params.length; i++) {
			buffer.append(params[i]);
			if (i < params.length - 1) {
				buffer.append(';');
			}
		}
		buffer.append('n');
		terminal.send(buffer.toString());
	}

	private void dispatch(final int number, final Terminal terminal) {
		// Values other than 5 and 6 match no case and are ignored.
		switch (number) {
		case 5:
			terminal.send(strings[0]);
			break;

		// report cursor position
		case 6:
			CPRCommand.getInstance().send(null, terminal);
			break;
		}

		return;
	}
}
