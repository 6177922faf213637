/*
 * Shared byte constants for single characters (13, 10, 9, 32 and four punctuation marks), plus the
 * CRLF string computed by buildCrlf when the interface is initialized.
 */
package com.elrorio.inet.mime;

/**
 * MIME constants.
 */
public interface MimeConstants {
    /**
     * Because the value comes from a method call, it is not a compile-time constant, so other
     * classes read this field at run time instead of inlining it.
     */
    public static final String CRLF = buildCrlf();
/**
 * Carriage return character.
 */
    public static final byte CR = 13;

/**
 * Line feed character.
 */
    public static final byte LF = 10;

    public static final byte TAB = 9;

/**
 * Space character.
 */
    public static final byte SPACE = 32;

/**
 * Colon character.
 */
    public static final byte COLON = ':';

/**
 * Semi-colon character.
 */
    public static final byte SEMI_COLON = ';';

/**
 * Equals character.
 */
    public static final byte EQUALS = '=';

/**
 * Question mark character.
 */
    public static final byte QUESTION_MARK = '?';



    /**
     * Each character is XORed with one of five keys picked by its index mod 5, so index 5 reuses
     * the key of index 0. The result is interned, so repeated calls return the same instance.
     */
    public static String buildCrlf() {
        char[] chars = "".toCharArray();

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 43;
                    break;
                case 1:
                    chars[i] ^= 16;
                    break;
                case 2:
                    chars[i] ^= 71;
                    break;
                case 3:
                    chars[i] ^= 56;
                    break;
                default:
                    chars[i] ^= 100;
                    break;
            }
        }

        return new String(chars).intern();
    }
}
