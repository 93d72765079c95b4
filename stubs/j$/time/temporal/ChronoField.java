/*
 * Stand-in for the desugared java.time library (j$), which no registry here serves: only the
 * members that the files under src/main/java/j$ use.
 */
package j$.time.temporal;

/** The date fields that the j$ files name, with their ranges. */
public enum ChronoField implements TemporalField {
    ERA(0, 1),
    YEAR_OF_ERA(1, 1000000000),
    YEAR(-999999999, 999999999),
    MONTH_OF_YEAR(1, 12),
    DAY_OF_MONTH(1, 31),
    EPOCH_DAY(-365243219162L, 365241780471L);

    private final ValueRange range;

    ChronoField(long min, long max) {
        range = ValueRange.of(min, max);
    }

    public ValueRange range() {
        return range;
    }

    public boolean isSupportedBy(TemporalAccessor temporal) {
        return temporal.isSupported(this);
    }

    public ValueRange rangeRefinedBy(TemporalAccessor temporal) {
        return temporal.range(this);
    }

    public long getFrom(TemporalAccessor temporal) {
        return temporal.getLong(this);
    }

    public Temporal adjustInto(Temporal temporal, long newValue) {
        return temporal.with(this, newValue);
    }
}
