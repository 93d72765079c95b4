/*
 * Drives the counter screen against the test server. The shown count starts from the server's
 * value and moves by one for each counted scan or button press. A second test stops the server,
 * where a connection toast appears and the camera stays open.
 */
package com.drariren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.drariren.AppHost;
import com.drariren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CounterTest extends AppHost {

    private static String text(CounterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scansCountPeopleInAndOut() throws Exception {
        loggedIn(4, 107);
        CounterActivity activity = launch(CounterActivity.class);
        // 120 comes from the GetCounter answer read at launch.
        assertEquals("Persone presenti: 120", text(activity, R.id.countCustomersOnline));

        // Lets 1.5 s pass on both the wall clock and the looper before scanning, as the test also
        // does before the third scan.
        later(1500);
        scan(activity, "38372447652969505126");
        assertEquals("Persone presenti: 121", text(activity, R.id.countCustomersOnline));
        assertEquals("OK", text(activity, R.id.txt_message));
        scan(activity, "11111111111111111111");
        assertEquals("Persone presenti: 121", text(activity, R.id.countCustomersOnline));
        later(1500);
        scan(activity, "38372447652969505126");
        assertEquals("Persone presenti: 121", text(activity, R.id.countCustomersOnline));

        // With exit selected, each press of the test button counts one person out: 121, then 120,
        // then 119.
        activity.findViewById(R.id.radio_uscita).performClick();
        activity.findViewById(R.id.btn_test).performClick();
        // Idling after each press lets that request's result update the count before the next
        // press.
        idle();
        activity.findViewById(R.id.btn_test).performClick();
        idle();
        assertEquals("Persone presenti: 119", text(activity, R.id.countCustomersOnline));
        // Only three SetCounter requests: the first scan and the two button presses. The second
        // and third scans never reach the server, which is why the count held at 121.
        assertEquals("[ticketservice.example GetCounter, ticketservice.example SetCounter, "
                + "ticketservice.example SetCounter, ticketservice.example SetCounter]", server.log().toString());
    }

    @Test
    public void noAnswerIsToldAndTheCameraGoesOn() throws Exception {
        loggedIn(4, 107);
        // Stopping the server before launch makes the initial count request fail, which shows the
        // connection toast.
        server.stop();
        CounterActivity activity = launch(CounterActivity.class);
        assertEquals(activity.getString(R.string.error_connection_courses), ShadowToast.getTextOfLatestToast());
        // Reset so that the next assertion sees the toast raised by the button press, not the one
        // from launch.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_test).performClick();
        idle();
        assertEquals(activity.getString(R.string.error_connection_courses), ShadowToast.getTextOfLatestToast());
        later(1500);
        scan(activity, "38372447652969505126");
        // A scan that cannot reach the server must leave the camera open, so scanning can go on.
        assertTrue(cameraOpen(activity));
    }
}
