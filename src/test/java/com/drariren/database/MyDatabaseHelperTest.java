/*
 * Exercises the offline scan table and the seeded lookup tables of MyDatabaseHelper on the
 * Robolectric application. Three scans are inserted, with the last argument of insertEntry giving
 * the direction: 0 is counted as an entry and 1 as an exit. The scans are read back first-inserted
 * first, counted and deleted by id. The second test checks the seeded countries and provinces.
 */
package com.drariren.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyDatabaseHelperTest {
    private final MyDatabaseHelper helper = new MyDatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void offlineScansAreStoredCountedByDirectionAndDeleted() {
        helper.insertEntry(1, "38372447652969505126", 2, 10, 0);
        helper.insertEntry(1, "11111111111111111111", 2, 10, 0);
        helper.insertEntry(1, "38372447652969505126", 2, 10, 1);

        List<ScanData> all = helper.getAllOffline();
        assertEquals(3, all.size());
        ScanData first = all.get(0);
        assertEquals(1, first.getIdManifestazione());
        assertEquals("38372447652969505126", first.getCodice20());
        assertEquals(2, first.getIdUtilizzatore());
        assertEquals(10, first.getIdCorso());
        assertTrue(first.getDataOra().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals(2, helper.getOfflineEntriesCount());
        assertEquals(1, helper.getOfflineExitsCount());

        // deleteEntry takes the row id as a string. Removing that first entry drops the entry
        // count from 2 to 1.
        helper.deleteEntry(String.valueOf(first.getId()));
        assertEquals(2, helper.getAllOffline().size());
        assertEquals(1, helper.getOfflineEntriesCount());
    }

    @Test
    public void statesAndProvincesAreSeeded() {
        List<State> states = helper.getStates();
        assertTrue(states.size() > 200);
        assertTrue(states.stream().anyMatch(s -> s.getName().equals("Italia") && s.getCode().equals("IT")));
        List<Province> provinces = helper.getProvinces();
        // Exactly 107 provinces are expected, while the country count is only bounded below by
        // 200.
        assertEquals(107, provinces.size());
        assertTrue(provinces.stream().anyMatch(p -> p.getName().equals("Milano") && p.getCode().equals("MI")));
    }
}
