/*
 * Stand-in for the desugared java.time library (j$), which no registry here serves: only the
 * members that the files under src/main/java/j$ use.
 */
package j$.time.temporal;

public final class TemporalAccessor$_CC {
    /** The field's value, checked against its range and the int range. */
    public static int $default$get(TemporalAccessor accessor, TemporalField field) {
        return accessor.range(field).checkValidIntValue(accessor.getLong(field), field);
    }
}
