/*
 * Signals transport-level failures as an IOException. Besides the empty and message constructors,
 * one constructor turns any other exception into message text made from two fixed parts, the
 * exception's class name and its message.
 */
package com.elrorio.inet.ssh.transport;

import java.io.IOException;

public class TransportException extends IOException {

    public TransportException() {
    }

    public TransportException(String s) {
        super(s);
    }

    public TransportException(Exception exception) {
        // The text is strings[0], the class name, strings[1], then the message; a null
        // getMessage() is appended as "null", and a null exception throws NullPointerException at
        // getClass. The static array is already filled, since class initialization finishes before
        // any constructor runs.
        this((new StringBuffer()).append(TransportException.strings[0]).append(exception.getClass().getName()).append(TransportException.strings[1]).append(exception.getMessage()).toString());
    }

    /**
     * The two fixed parts of the wrapping constructor's message text, in the order they are
     * appended.
     */
    private static String strings[];

    // Decodes the obfuscated message strings
    static {
        String values[] = new String[2];
        String s = "";
        char chars[] = s.toCharArray();
        // Same position-keyed XOR as elsewhere, with different keys; e.g. index 3 gives 3 % 5 = 3
        // and key 84.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 24; break;
                case 1: key = 41; break;
                case 2: key = 33; break;
                case 3: key = 84; break;
                default: key = 43; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[0] = (new String(chars)).intern();
        s = "";
        chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 24; break;
                case 1: key = 41; break;
                case 2: key = 33; break;
                case 3: key = 84; break;
                default: key = 43; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[1] = (new String(chars)).intern();
        strings = values;
    }
}
