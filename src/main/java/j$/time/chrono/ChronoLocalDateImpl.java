/*
 * Provides the shared behaviour of a calendar-system date. Concrete subclasses supply plusDays,
 * plusMonths, plusYears, getEra and field access, and this class turns unit-based arithmetic into
 * those three additions. Most other operations, such as with, minus, compareTo and query, are
 * passed straight to the ChronoLocalDate$_CC helpers with this date as the receiver. ensureValid
 * lets a subclass accept a Temporal only when it belongs to the same Chronology.
 */
package j$.time.chrono;

import j$.time.LocalTime;
import j$.time.temporal.ChronoField;
import j$.time.temporal.ChronoUnit;
import j$.time.temporal.Temporal;
import j$.time.temporal.TemporalAccessor$_CC;
import j$.time.temporal.TemporalAdjuster;
import j$.time.temporal.TemporalAmount;
import j$.time.temporal.TemporalField;
import j$.time.temporal.TemporalQuery;
import j$.time.temporal.TemporalUnit;
import j$.time.temporal.UnsupportedTemporalTypeException;

import java.io.Serializable;

abstract class ChronoLocalDateImpl implements ChronoLocalDate, Temporal, TemporalAdjuster, Serializable {
    abstract ChronoLocalDate plusDays(long daysToAdd);

    abstract ChronoLocalDate plusMonths(long monthsToAdd);

    abstract ChronoLocalDate plusYears(long yearsToAdd);

    /**
     * Casting first means a Temporal that is not a ChronoLocalDate fails in the cast itself. A
     * date of another chronology also fails with ClassCastException, whose message names both
     * chronology ids.
     */
    static ChronoLocalDate ensureValid(Chronology expectedChrono, Temporal temporal) {
        ChronoLocalDate other = (ChronoLocalDate) temporal;
        if (expectedChrono.equals(other.getChronology())) {
            return other;
        }
        throw new ClassCastException("Chronology mismatch, expected: " + expectedChrono.getId()
                + ", actual: " + other.getChronology().getId());
    }

    public ChronoLocalDate with(TemporalAdjuster adjuster) {
        return ChronoLocalDate$_CC.$default$with(this, adjuster);
    }

    public ChronoLocalDate with(TemporalField field, long newValue) {
        return ChronoLocalDate$_CC.$default$with(this, field, newValue);
    }

    public ChronoLocalDate plus(TemporalAmount amountToAdd) {
        return ChronoLocalDate$_CC.$default$plus(this, amountToAdd);
    }

    /**
     * Units outside ChronoUnit go to the default helper. Each multi-unit case scales the amount
     * with multiplyExact, so overflow throws ArithmeticException instead of wrapping: WEEKS with 3
     * becomes plusDays(21), and DECADES with 2 becomes plusYears(20). ERAS adds to the current ERA
     * field value and sets the result through with.
     */
    public ChronoLocalDate plus(long amountToAdd, TemporalUnit unit) {
        if (!(unit instanceof ChronoUnit)) {
            return ChronoLocalDate$_CC.$default$plus(this, amountToAdd, unit);
        }
        // Time-based units and FOREVER fall to the default case and throw.
        switch ((ChronoUnit) unit) {
            case DAYS:
                return plusDays(amountToAdd);
            case WEEKS:
                return plusDays(Math.multiplyExact(amountToAdd, 7));
            case MONTHS:
                return plusMonths(amountToAdd);
            case YEARS:
                return plusYears(amountToAdd);
            case DECADES:
                return plusYears(Math.multiplyExact(amountToAdd, 10));
            case CENTURIES:
                return plusYears(Math.multiplyExact(amountToAdd, 100));
            case MILLENNIA:
                return plusYears(Math.multiplyExact(amountToAdd, 1000));
            case ERAS:
                return with(ChronoField.ERA, Math.addExact(getLong(ChronoField.ERA), amountToAdd));
            default:
                throw new UnsupportedTemporalTypeException("Unsupported unit: " + unit);
        }
    }

    public ChronoLocalDate minus(long amountToSubtract, TemporalUnit unit) {
        return ChronoLocalDate$_CC.$default$minus(this, amountToSubtract, unit);
    }

    public int get(TemporalField field) {
        return TemporalAccessor$_CC.$default$get(this, field);
    }

    /**
     * Builds the chronology text, a space, the era, a space, then year-month-day, padding month
     * and day to two digits but not the year. For example, year of era 1445, month 3, day 7 ends
     * in "1445-03-07". The 30 is only the starting buffer capacity.
     */
    public String toString() {
        long yoe = getLong(ChronoField.YEAR_OF_ERA);
        long moy = getLong(ChronoField.MONTH_OF_YEAR);
        long dom = getLong(ChronoField.DAY_OF_MONTH);
        StringBuilder buf = new StringBuilder(30);
        buf.append(getChronology().toString());
        buf.append(" ");
        buf.append(getEra());
        buf.append(" ");
        buf.append(yoe);
        buf.append(moy < 10 ? "-0" : "-");
        buf.append(moy);
        buf.append(dom < 10 ? "-0" : "-");
        buf.append(dom);
        return buf.toString();
    }

    public Temporal adjustInto(Temporal temporal) {
        return ChronoLocalDate$_CC.$default$adjustInto(this, temporal);
    }

    public ChronoLocalDateTime atTime(LocalTime localTime) {
        return ChronoLocalDate$_CC.$default$atTime(this, localTime);
    }

    public int compareTo(ChronoLocalDate other) {
        return ChronoLocalDate$_CC.$default$compareTo(this, other);
    }

    /**
     * Object overload, passed to the same helper as the typed compareTo.
     */
    public int compareTo(Object other) {
        return ChronoLocalDate$_CC.$default$compareTo(this, other);
    }

    public boolean isLeapYear() {
        return ChronoLocalDate$_CC.$default$isLeapYear(this);
    }

    public boolean isSupported(TemporalField field) {
        return ChronoLocalDate$_CC.$default$isSupported(this, field);
    }

    public int lengthOfYear() {
        return ChronoLocalDate$_CC.$default$lengthOfYear(this);
    }

    public Object query(TemporalQuery temporalQuery) {
        return ChronoLocalDate$_CC.$default$query(this, temporalQuery);
    }

    public abstract Era getEra();
}
