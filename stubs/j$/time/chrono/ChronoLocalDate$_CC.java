/*
 * Stand-in for the desugared java.time library (j$), which no registry here serves: only the
 * members that the files under src/main/java/j$ use.
 */
package j$.time.chrono;

import j$.time.LocalTime;
import j$.time.temporal.ChronoField;
import j$.time.temporal.ChronoUnit;
import j$.time.temporal.Temporal;
import j$.time.temporal.TemporalAdjuster;
import j$.time.temporal.TemporalAmount;
import j$.time.temporal.TemporalField;
import j$.time.temporal.TemporalQuery;
import j$.time.temporal.TemporalUnit;
import j$.time.temporal.UnsupportedTemporalTypeException;

/** The default methods of ChronoLocalDate, each result checked to keep the date's chronology. */
public final class ChronoLocalDate$_CC {
    public static ChronoLocalDate $default$with(ChronoLocalDate date, TemporalAdjuster adjuster) {
        return ChronoLocalDateImpl.ensureValid(date.getChronology(), adjuster.adjustInto(date));
    }

    public static ChronoLocalDate $default$with(ChronoLocalDate date, TemporalField field, long newValue) {
        if (field instanceof ChronoField) {
            throw new UnsupportedTemporalTypeException("Unsupported field: " + field);
        }
        return ChronoLocalDateImpl.ensureValid(date.getChronology(), field.adjustInto(date, newValue));
    }

    public static ChronoLocalDate $default$plus(ChronoLocalDate date, TemporalAmount amount) {
        return ChronoLocalDateImpl.ensureValid(date.getChronology(), amount.addTo(date));
    }

    public static ChronoLocalDate $default$plus(ChronoLocalDate date, long amountToAdd, TemporalUnit unit) {
        if (unit instanceof ChronoUnit) {
            throw new UnsupportedTemporalTypeException("Unsupported unit: " + unit);
        }
        return ChronoLocalDateImpl.ensureValid(date.getChronology(), unit.addTo(date, amountToAdd));
    }

    public static ChronoLocalDate $default$minus(ChronoLocalDate date, long amountToSubtract, TemporalUnit unit) {
        // Long.MIN_VALUE makes negateExact throw ArithmeticException, whereas java.time adds
        // Long.MAX_VALUE and then one more unit.
        return date.plus(Math.negateExact(amountToSubtract), unit);
    }

    public static Temporal $default$adjustInto(ChronoLocalDate date, Temporal temporal) {
        return temporal.with(ChronoField.EPOCH_DAY, date.getLong(ChronoField.EPOCH_DAY));
    }

    public static ChronoLocalDateTime $default$atTime(ChronoLocalDate date, LocalTime time) {
        return new ChronoLocalDateTime() {
            public ChronoLocalDate toLocalDate() {
                return date;
            }

            public LocalTime toLocalTime() {
                return time;
            }
        };
    }

    /** By epoch day, then by chronology id. */
    public static int $default$compareTo(ChronoLocalDate date, Object other) {
        ChronoLocalDate otherDate = (ChronoLocalDate) other;
        int compare = Long.compare(date.getLong(ChronoField.EPOCH_DAY), otherDate.getLong(ChronoField.EPOCH_DAY));
        return compare != 0 ? compare : date.getChronology().getId().compareTo(otherDate.getChronology().getId());
    }

    public static boolean $default$isLeapYear(ChronoLocalDate date) {
        return date.getChronology().isLeapYear(date.getLong(ChronoField.YEAR));
    }

    public static boolean $default$isSupported(ChronoLocalDate date, TemporalField field) {
        // Every ChronoField counts as supported here, time fields included, whereas java.time
        // accepts only date-based ones.
        return field instanceof ChronoField || field != null && field.isSupportedBy(date);
    }

    public static int $default$lengthOfYear(ChronoLocalDate date) {
        return date.isLeapYear() ? 366 : 365;
    }

    public static Object $default$query(ChronoLocalDate date, TemporalQuery query) {
        // java.time answers the chronology and precision queries itself; here every query goes to
        // queryFrom.
        return query.queryFrom(date);
    }
}
