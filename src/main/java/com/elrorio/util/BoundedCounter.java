/*
 * Keeps a long value inside the inclusive range lowerBound to upperBound, starting at lowerBound.
 * At a bound, increment and decrement either wrap to the opposite bound or, when wrap is false, go
 * through Checks.checkState before value changes. Reads and changes of value are synchronized on
 * the instance.
 */
package com.elrorio.util;

import java.io.Serializable;

public final class BoundedCounter implements Serializable
{
    private long lowerBound;
    private long upperBound;
    private long value;
    private boolean wrap;

    public BoundedCounter(long lowerBound, long upperBound, boolean wrap)
    {
        Checks.checkGreaterOrEqual(upperBound, lowerBound, "");

        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        reset();
        this.wrap = wrap;
    }

    public BoundedCounter(BoundedCounter source)
    {
        // Copies the bounds and wrap but not the current value, so the copy starts at lowerBound.
        this(source.lowerBound, source.upperBound, source.wrap);
    }

    public long getLowerBound()
    {
        return lowerBound;
    }

    public long getUpperBound()
    {
        return upperBound;
    }

    public boolean getWrap()
    {
        return wrap;
    }

    public synchronized long getValue()
    {
        return value;
    }

    public synchronized void increment()
    {
        Checks.checkState(wrap || value != upperBound, "");
        value += 1L;
        if ( !wrap )
        {
            return;
        }
        // Past the upper bound a wrapping counter starts over at the lower bound
        if ( value == upperBound + 1L )
        {
            // With bounds 1 to 3, value 3 becomes 4 here and is set back to 1.
            value = lowerBound;
        }
    }

    public synchronized void decrement()
    {
        Checks.checkState(wrap || value != lowerBound, "");
        value -= 1L;
        if ( !wrap )
        {
            return;
        }
        // Below the lower bound a wrapping counter continues at the upper bound
        if ( value == lowerBound - 1L )
        {
            // With bounds 1 to 3, value 1 becomes 0 here and is set to 3.
            value = upperBound;
        }
    }

    public synchronized void reset()
    {
        value = lowerBound;
    }

    public boolean equals(Object object)
    {
        if ( this == object )
        {
            return true;
        }
        else if ( null != object && getClass() == object.getClass() )
        {
            BoundedCounter boundedCounter = (BoundedCounter)object;
            // Only the bounds are compared, so value and wrap do not affect equality, which
            // matches hashCode.
            return lowerBound == boundedCounter.lowerBound && upperBound == boundedCounter.upperBound;
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        // Each long is folded to an int by XORing its high and low 32 bits before the two are
        // combined.
        return 29 * (int)(lowerBound ^ lowerBound >>> 32) + (int)(upperBound ^ upperBound >>> 32);
    }

    public String toString()
    {
        return Long.toString(value);
    }
}
