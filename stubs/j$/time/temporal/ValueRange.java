/*
 * Stand-in for the desugared java.time library (j$), which no registry here serves: only the
 * members that the files under src/main/java/j$ use.
 */
package j$.time.temporal;

import j$.time.DateTimeException;

/** The range of values that a field can take, from min to max inclusive. */
public final class ValueRange {
    private final long min;
    private final long max;

    private ValueRange(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public static ValueRange of(long min, long max) {
        if (min > max) {
            throw new IllegalArgumentException("Minimum value must be less than maximum value");
        }
        return new ValueRange(min, max);
    }

    /** The value as an int, when the whole range fits an int and the value lies in it. */
    public int checkValidIntValue(long value, TemporalField field) {
        if (min < Integer.MIN_VALUE || max > Integer.MAX_VALUE || value < min || value > max) {
            throw new DateTimeException("Invalid value for " + field + " (valid values " + this + "): " + value);
        }
        return (int) value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ValueRange && ((ValueRange) other).min == min && ((ValueRange) other).max == max;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(min) * 31 + Long.hashCode(max);
    }

    @Override
    public String toString() {
        return min + " - " + max;
    }
}
