/*
 * Holds one public static int field, readable and writable from anywhere.
 */
package com.elrorio.util;

public class b_2 {

    public static int a;
}
