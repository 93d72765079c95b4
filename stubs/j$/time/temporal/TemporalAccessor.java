/*
 * Stand-in for the desugared java.time library (j$), which no registry here serves: only the
 * members that the files under src/main/java/j$ use.
 */
package j$.time.temporal;

public interface TemporalAccessor {
    boolean isSupported(TemporalField field);

    ValueRange range(TemporalField field);

    int get(TemporalField field);

    long getLong(TemporalField field);

    Object query(TemporalQuery query);
}
