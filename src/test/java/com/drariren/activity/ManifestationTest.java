/*
 * Drives the manifestation screen for two logged-in user types and checks what its confirm button
 * stores in shared preferences and which screen it opens next. User type 103 picks a real course
 * and moves on to scanning. User type 107 keeps the placeholder course and moves on to counting. A
 * server stopped before launch must make the course load show the connection toast.
 */
package com.drariren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Spinner;

import com.drariren.AppHost;
import com.drariren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManifestationTest extends AppHost {

    @Test
    public void chosenCourseIsStoredAndTheGateOperatorGoesToScanning() {
        SharedPreferences prefs = loggedIn(2, 103);
        // A visitor count of 5 is seeded so the assertions can tell whether confirming resets it.
        prefs.edit().putInt("my_visitors_count", 5).commit();
        ManifestationActivity activity = launch(ManifestationActivity.class);
        idle();
        Spinner manifestations = activity.findViewById(R.id.spinner);
        assertEquals("Fiera Campionaria 2026", manifestations.getSelectedItem());
        Spinner courses = activity.findViewById(R.id.spinner2);
        // The no_courses placeholder sits at position 0, so the selection of 1 below picks the
        // first real course.
        assertEquals(3, courses.getCount());
        assertEquals(activity.getString(R.string.no_courses), courses.getItemAtPosition(0));

        courses.setSelection(1);
        activity.findViewById(R.id.button).performClick();
        // Course 1 is stored as value 10 with its name, and the seeded count of 5 drops to 0.
        assertEquals(10, prefs.getInt("my_course_value", -1));
        assertEquals("Convegno sicurezza", prefs.getString("my_course_name", null));
        assertEquals(0, prefs.getInt("my_visitors_count", -1));
        assertTrue(activity.isFinishing());
        assertTrue(next() instanceof ScanBarcodeActivity);
    }

    @Test
    public void noCourseIsStoredAsZeroAndTheCounterGoesToCounting() {
        SharedPreferences prefs = loggedIn(4, 107);
        prefs.edit().putInt("my_visitors_count", 5).commit();
        ManifestationActivity activity = launch(ManifestationActivity.class);
        idle();
        activity.findViewById(R.id.button).performClick();
        // The placeholder is stored as value 0 and an empty name rather than left absent, because
        // the -1 and null defaults would show a missing key. The visitor count keeps its 5.
        assertEquals(0, prefs.getInt("my_course_value", -1));
        assertEquals("", prefs.getString("my_course_name", null));
        assertEquals(5, prefs.getInt("my_visitors_count", -1));
        assertTrue(next() instanceof CounterActivity);
    }

    @Test
    public void noAnswerIsToldWhileCoursesLoad() {
        loggedIn(2, 103);
        // Stopping the server before launch makes the course request fail, which must raise the
        // error_connection_courses toast.
        server.stop();
        ManifestationActivity activity = launch(ManifestationActivity.class);
        idle();
        assertEquals(activity.getString(R.string.error_connection_courses), ShadowToast.getTextOfLatestToast());
    }
}
