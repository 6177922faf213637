/*
 * Defines four fixed Level constants, built once in the static initializer with names produced by
 * private helper methods. Levels order and hash by their integer value alone; equals is inherited
 * from Object, so two levels are equal only when they are the same instance.
 */
package com.elrorio.util;

/**
 * Four ordered levels with the values 1, 2, 3 and 4 respectively.
 * Levels are compared by their value.
 */
public final class Level
		implements
			Comparable {
	
	public final static Level LEVEL_1;
	
	public final static Level LEVEL_2;
	
	public final static Level LEVEL_3;
	
	public final static Level LEVEL_4;
	
	private String name;
	
	private int value;
	
	
	static {
		// The helpers' results are stored in the order one, four, three, two, so index 3 feeds
		// LEVEL_2 and index 1 feeds LEVEL_4 below.
		String[] strings = {levelOneName(),
				levelFourName(),
				levelThreeName(),
				levelTwoName()};
		
		LEVEL_1 = new Level(strings[0], 1);
		LEVEL_2 = new Level(strings[3], 2);
		LEVEL_3 = new Level(strings[2], 3);
		LEVEL_4 = new Level(strings[1], 4);
	}

	protected Level(String name, int value) {
		Checks.checkNotNull(name);
		
		this.name = name;
		this.value = value;
	}
	
	
	public String getName() {
		return name;
	}
	
	
	public int getValue() {
		return value;
	}

	
	public int hashCode() {
		return value;
	}
	
	
	public String toString() {
		return name;
	}
	
	
	/**
	 * The cast means a non-Level argument throws ClassCastException and null throws
	 * NullPointerException; for example, LEVEL_3 against LEVEL_1 compares 3 with 1 and returns 1.
	 */
	public int compareTo(Object o) {
		Level that = (Level) o;
		
		if (this.value > that.value) {
			return 1;
		}
		
		if (this.value < that.value) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Each name helper XORs every char of its literal with _KEY_CHAR, cycling through the five key
	 * entries by position (n3 % 5), then interns the result.
	 */
	private static String levelOneName() {
		String c = "";
	
		char[] chars = c.toCharArray();
		int _len2 = chars.length;
		for ( int n3 = 0; n3 < _len2; n3++ ) {
			chars[n3] = (char)(chars[n3] ^ _KEY_CHAR[n3 % 5]);
		}
	
		return new String(chars).intern();
	}
	
	private static String levelFourName() {
		String c = "";
	
		char[] chars = c.toCharArray();
		int _len2 = chars.length;
		for ( int n3 = 0; n3 < _len2; n3++ ) {
			chars[n3] = (char)(chars[n3] ^ _KEY_CHAR[n3 % 5]);
		}
	
		return new String(chars).intern();
	}
	
	private static String levelThreeName() {
		String c = "";
	
		char[] chars = c.toCharArray();
		int _len2 = chars.length;
		for ( int n3 = 0; n3 < _len2; n3++ ) {
			chars[n3] = (char)(chars[n3] ^ _KEY_CHAR[n3 % 5]);
		}
	
		return new String(chars).intern();
	}
	
	private static String levelTwoName() {
		String c = "";
	
		char[] chars = c.toCharArray();
		int _len2 = chars.length;
		for ( int n3 = 0; n3 < _len2; n3++ ) {
			chars[n3] = (char)(chars[n3] ^ _KEY_CHAR[n3 % 5]);
		}
	
		return new String(chars).intern();
	}
	private final static char [] _KEY_CHAR = { 0x7d , 0x3c , 0x7f , 0x16 , 0x68 } ;
}
