/*
 * Checks the era enums of the Hijrah, Minguo and Thai Buddhist calendars. of() maps a numeric
 * value to its constant and throws DateTimeException for values outside them. range() on ERA gives
 * each calendar's own bounds, and any other field is refused.
 */
package j$.time.chrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import j$.time.DateTimeException;
import j$.time.temporal.ChronoField;
import j$.time.temporal.ValueRange;

import org.junit.Test;

public class EraTest {

    @Test
    public void ofGivesTheEraForItsValueAndRefusesOthers() {
        assertSame(HijrahEra.AH, HijrahEra.of(1));
        assertSame(MinguoEra.BEFORE_ROC, MinguoEra.of(0));
        assertSame(MinguoEra.ROC, MinguoEra.of(1));
        assertSame(ThaiBuddhistEra.BEFORE_BE, ThaiBuddhistEra.of(0));
        assertSame(ThaiBuddhistEra.BE, ThaiBuddhistEra.of(1));
        assertEquals("Invalid era: 0", assertThrows(DateTimeException.class, () -> HijrahEra.of(0)).getMessage());
        assertThrows(DateTimeException.class, () -> MinguoEra.of(2));
        assertThrows(DateTimeException.class, () -> ThaiBuddhistEra.of(-1));
    }

    @Test
    public void valuesAndRanges() {
        assertEquals(1, HijrahEra.AH.getValue());
        assertEquals(0, MinguoEra.BEFORE_ROC.getValue());
        assertEquals(1, ThaiBuddhistEra.BE.getValue());
        // The Hijrah calendar has one era, so its range is 1 to 1, against 0 to 1 for Minguo's two
        // eras.
        assertEquals(ValueRange.of(1, 1), HijrahEra.AH.range(ChronoField.ERA));
        assertEquals(ValueRange.of(0, 1), MinguoEra.ROC.range(ChronoField.ERA));
        assertThrows(DateTimeException.class, () -> HijrahEra.AH.range(ChronoField.YEAR));
    }
}
