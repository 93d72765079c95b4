/*
 * Stand-in for the desugared java.time library (j$), which no registry here serves: only the
 * members that the files under src/main/java/j$ use.
 */
package j$.time.temporal;

/** Declared in java.time's order. */
public enum ChronoUnit implements TemporalUnit {
    NANOS, MICROS, MILLIS, SECONDS, MINUTES, HOURS, HALF_DAYS, DAYS, WEEKS, MONTHS, YEARS, DECADES,
    CENTURIES, MILLENNIA, ERAS, FOREVER;

    public Temporal addTo(Temporal temporal, long amount) {
        return temporal.plus(amount, this);
    }
}
