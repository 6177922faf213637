package com.elrorio.util;

/**
 * 
 * Explicitly user-reset-able primitive for countdown timer. To use:
 * 
 * <pre>
 * Countdown counter = new Countdown(10000);
 * 
 * do {
 *     //
 *     // perform work
 *     //
 * } while (!counter.isExpired());
 * </pre>
 * 
 * 
 */
public final class Countdown {

	private long duration;
	
	private long deadline;
	
	
	public Countdown(long n) {
		setDuration(n);
	}

	
	public long getDuration() {
		return duration;
	}
	

	public void setDuration(long n) {
		Checks.checkAtLeast(n, 0L, checkMessage());
		
		duration = n;
		deadline = System.currentTimeMillis() + duration;
	}
	
	
	public long getRemaining() {
		return deadline - System.currentTimeMillis();
	}
	
	
	public boolean isExpired() {
		return System.currentTimeMillis() > deadline;
	}
	
	
	public void awaitExpiry() {
		while (!isExpired()) {
			long remaining = getRemaining();
			
			try {
				Thread.sleep(remaining > 0 ? remaining : 0);
			} catch (InterruptedException shouldnothappen) {
				//
				// interruption is ignored; keep waiting until expiry
				//
			}
		}
	}
	
	private static String checkMessage() {
		String c = "";
	
		char[] chars = c.toCharArray();
		int _len2 = chars.length;
		for ( int n3 = 0; n3 < _len2; n3++ ) {
			chars[n3] = (char)(chars[n3] ^ _KEY_CHAR[n3 % 5]);
		}
	
		return new String(chars).intern();
	}
	private final static char [] _KEY_CHAR = { 'L' , 0x8 , 0x16 , 's' , 'Z' } ;
}
