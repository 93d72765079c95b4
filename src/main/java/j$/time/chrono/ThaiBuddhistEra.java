/*
 * Declares BEFORE_BE and BE and converts between them and the numbers 0 and 1, leaving field
 * access, range and query to the Era default helpers.
 */
package j$.time.chrono;

import j$.time.DateTimeException;
import j$.time.temporal.Temporal;
import j$.time.temporal.TemporalField;
import j$.time.temporal.TemporalQuery;
import j$.time.temporal.ValueRange;

public enum ThaiBuddhistEra implements Era {
    BEFORE_BE,
    BE;

    /**
     * Accepts only 0 for BEFORE_BE and 1 for BE; any other input, for example 5, throws
     * DateTimeException naming the value.
     */
    public static ThaiBuddhistEra of(int thaiBuddhistEra) {
        if (thaiBuddhistEra == 0) {
            return BEFORE_BE;
        }
        if (thaiBuddhistEra == 1) {
            return BE;
        }
        throw new DateTimeException("Invalid era: " + thaiBuddhistEra);
    }

    /**
     * Derived from ordinal, so the order of the two constants fixes their values: BEFORE_BE gives
     * 0 and BE gives 1, matching of. Changing that order would break the round trip through of.
     */
    public int getValue() {
        return ordinal();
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

    public ValueRange range(TemporalField temporalField) {
        return Era$_CC.$default$range(this, temporalField);
    }
}
