/*
 * Defines the one era, AH, with numeric value 1; of is the way from a number to the constant.
 */
package j$.time.chrono;

import j$.time.DateTimeException;
import j$.time.temporal.ChronoField;
import j$.time.temporal.Temporal;
import j$.time.temporal.TemporalField;
import j$.time.temporal.TemporalQuery;
import j$.time.temporal.ValueRange;

public enum HijrahEra implements Era {
    AH;

    /**
     * Any value other than 1, including 0, throws DateTimeException, so of(getValue()) always
     * returns AH.
     */
    public static HijrahEra of(int hijrahEra) {
        if (hijrahEra == 1) {
            return AH;
        }
        throw new DateTimeException("Invalid era: " + hijrahEra);
    }

    /**
     * Fixed at 1 rather than ordinal(), which would give 0 for the only constant.
     */
    public int getValue() {
        return 1;
    }

    /**
     * The ERA field's range is narrowed to exactly 1 to 1, matching getValue; every other field
     * uses the Era default.
     */
    public ValueRange range(TemporalField field) {
        if (field == ChronoField.ERA) {
            return ValueRange.of(1, 1);
        }
        return Era$_CC.$default$range(this, field);
    }

    public Temporal adjustInto(Temporal temporal) {
        return Era$_CC.$default$adjustInto(this, temporal);
    }

    public int get(TemporalField temporalField) {
        return Era$_CC.$default$get(this, temporalField);
    }

    public long getLong(TemporalField temporalField) {
        return Era$_CC.$default$getLong(this, temporalField);
    }

    public boolean isSupported(TemporalField temporalField) {
        return Era$_CC.$default$isSupported(this, temporalField);
    }

    public Object query(TemporalQuery temporalQuery) {
        return Era$_CC.$default$query(this, temporalQuery);
    }
}
