/*
 * Stand-in for the desugared java.time library (j$), which no registry here serves: only the
 * members that the files under src/main/java/j$ use.
 */
package j$.time.chrono;

import j$.time.temporal.ChronoField;
import j$.time.temporal.Temporal;
import j$.time.temporal.TemporalAccessor$_CC;
import j$.time.temporal.TemporalField;
import j$.time.temporal.TemporalQuery;
import j$.time.temporal.UnsupportedTemporalTypeException;
import j$.time.temporal.ValueRange;

/** The default methods of Era: an era supports the ERA field alone. */
public final class Era$_CC {
    public static ValueRange $default$range(Era era, TemporalField field) {
        if (field == ChronoField.ERA) {
            return ChronoField.ERA.range();
        }
        if (field instanceof ChronoField) {
            throw new UnsupportedTemporalTypeException("Unsupported field: " + field);
        }
        return field.rangeRefinedBy(era);
    }

    public static Temporal $default$adjustInto(Era era, Temporal temporal) {
        return temporal.with(ChronoField.ERA, era.getValue());
    }

    public static int $default$get(Era era, TemporalField field) {
        return field == ChronoField.ERA ? era.getValue() : TemporalAccessor$_CC.$default$get(era, field);
    }

    public static long $default$getLong(Era era, TemporalField field) {
        if (field == ChronoField.ERA) {
            return era.getValue();
        }
        if (field instanceof ChronoField) {
            throw new UnsupportedTemporalTypeException("Unsupported field: " + field);
        }
        return field.getFrom(era);
    }

    public static boolean $default$isSupported(Era era, TemporalField field) {
        return field instanceof ChronoField ? field == ChronoField.ERA : field != null && field.isSupportedBy(era);
    }

    /**
     * java.time answers the precision query with ChronoUnit.ERAS and gives null for the zone-id
     * and chronology queries; here every query goes to queryFrom.
     */
    public static Object $default$query(Era era, TemporalQuery query) {
        return query.queryFrom(era);
    }
}
