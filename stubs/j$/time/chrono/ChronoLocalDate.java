/*
 * Stand-in for the desugared java.time library (j$), which no registry here serves: only the
 * members that the files under src/main/java/j$ use.
 */
package j$.time.chrono;

import j$.time.temporal.Temporal;
import j$.time.temporal.TemporalAdjuster;
import j$.time.temporal.TemporalUnit;

public interface ChronoLocalDate extends Temporal, TemporalAdjuster {
    Chronology getChronology();

    Era getEra();

    boolean isLeapYear();

    ChronoLocalDate plus(long amountToAdd, TemporalUnit unit);
}
