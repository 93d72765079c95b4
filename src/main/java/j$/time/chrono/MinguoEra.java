/*
 * Lists the two eras, BEFORE_ROC and ROC, and maps between them and the numbers 0 and 1; every
 * other method passes to the Era default helpers.
 */
package j$.time.chrono;

import j$.time.DateTimeException;
import j$.time.temporal.Temporal;
import j$.time.temporal.TemporalField;
import j$.time.temporal.TemporalQuery;
import j$.time.temporal.ValueRange;

public enum MinguoEra implements Era {
    BEFORE_ROC,
    ROC;

    /**
     * Mirrors getValue: of(0) is BEFORE_ROC and of(1) is ROC. Any other number, such as 2 or -1,
     * throws DateTimeException.
     */
    public static MinguoEra of(int minguoEra) {
        if (minguoEra == 0) {
            return BEFORE_ROC;
        }
        if (minguoEra == 1) {
            return ROC;
        }
        throw new DateTimeException("Invalid era: " + minguoEra);
    }

    /**
     * The value is the declaration position, so BEFORE_ROC is 0 and ROC is 1; reordering or
     * inserting constants would change these values and break the match with of.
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
