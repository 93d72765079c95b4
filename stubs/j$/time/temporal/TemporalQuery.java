/*
 * Stand-in for the desugared java.time library (j$), which no registry here serves: only the
 * members that the files under src/main/java/j$ use.
 */
package j$.time.temporal;

public interface TemporalQuery {
    Object queryFrom(TemporalAccessor temporal);
}
