package com.elrorio.util;

import java.io.Serializable;

/**
 * Range of values expressed over start and end points. Points are handed
 * out from the start side and from the end side of a shared cursor.
 */
public final class Span
		implements
			Serializable {
	
	private BoundedCounter cursor;
	
	
	public Span(long start, long end) {
		cursor = new BoundedCounter(start, end, true);
	}
	
	
	public Span(Span that) {
		this(that.getStart(), that.getEnd());
	}
	
	
	public long getStart() {
		return cursor.getLowerBound();
	}
	
	
	public long getEnd() {
		return cursor.getUpperBound();
	}
	
	
	/**
	 * Returns the current cursor value and then increments the cursor.
	 */
	public synchronized long nextStart() {
		long next = cursor.getValue();
		
		cursor.increment();
		
		return next;
	}
	
	
	/**
	 * Returns the current cursor value and then decrements the cursor.
	 */
	public synchronized long nextEnd() {
		long next = cursor.getValue();
		
		cursor.decrement();
		
		return next;
	}
	
	
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		if (null == o || getClass() != o.getClass()) {
			return false;
		}
		
		return cursor.equals(((Span) o).cursor);
	}

	
	public int hashCode() {
		return cursor.hashCode();
	}
	
	
	public String toString() {
		return cursor.toString();
	}
}
