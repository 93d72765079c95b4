/*
 * Checks the logout and change-course menu items on the scanning and counter screens. The logout
 * helper opens the confirmation dialog and presses one of its buttons. The negative button keeps
 * the stored user, while a completed logout resets my_user_type and my_user_id to -1 and opens the
 * login screen. For user type 106 the logout completes only when the server accepts it; for 103
 * the assertions show that no logout request reaches the server.
 */
package com.drariren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.drariren.AppHost;
import com.drariren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppHost {

    /**
     * Expects the confirmation to be the most recently shown dialog. The button is
     * DialogInterface.BUTTON_NEGATIVE or BUTTON_POSITIVE, and the assertions run only after
     * idle().
     */
    private static void logout(Activity activity, int button) {
        clickMenu(activity, R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void gateOperatorLogsOutLocallyAfterConfirming() {
        SharedPreferences prefs = loggedIn(2, 103);
        ScanBarcodeActivity activity = launch(ScanBarcodeActivity.class);
        logout(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertEquals(103, prefs.getInt("my_user_type", -1));

        logout(activity, DialogInterface.BUTTON_POSITIVE);
        // A default of 0 is passed so that reading -1 proves the key was rewritten to -1 and not
        // merely removed.
        assertEquals(-1, prefs.getInt("my_user_type", 0));
        assertEquals(-1, prefs.getInt("my_user_id", 0));
        assertTrue(activity.isFinishing());
        assertTrue(next() instanceof LoginActivity);
        assertFalse(server.log().contains("scanner.ticketing.example LogoutUtente"));
    }

    @Test
    public void exhibitorLogsOutOnlyWhenTheServerTakesIt() {
        // With 99 as the first argument the logout is refused: an error toast appears, the type
        // stays 106 and the screen stays open.
        SharedPreferences prefs = loggedIn(99, 106);
        ScanBarcodeActivity activity = launch(ScanBarcodeActivity.class);
        logout(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.error_logout), ShadowToast.getTextOfLatestToast());
        assertEquals(106, prefs.getInt("my_user_type", -1));
        assertFalse(activity.isFinishing());

        // With 3 as the first argument the same logout is accepted, and the earlier prefs
        // reference then reads the reset value.
        loggedIn(3, 106);
        activity = launch(ScanBarcodeActivity.class);
        logout(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, prefs.getInt("my_user_type", 0));
        assertTrue(next() instanceof LoginActivity);
    }

    @Test
    public void counterLogsOutLocally() {
        SharedPreferences prefs = loggedIn(4, 107);
        CounterActivity activity = launch(CounterActivity.class);
        logout(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, prefs.getInt("my_user_type", 0));
        assertTrue(activity.isFinishing());
        assertTrue(next() instanceof LoginActivity);
    }

    @Test
    public void changeCourseOpensTheManifestationScreen() {
        loggedIn(2, 103);
        ScanBarcodeActivity scan = launch(ScanBarcodeActivity.class);
        // For both user types, change course closes the current screen and opens the manifestation
        // screen.
        clickMenu(scan, R.id.action_change_course);
        assertTrue(scan.isFinishing());
        assertTrue(next() instanceof ManifestationActivity);

        loggedIn(4, 107);
        CounterActivity counter = launch(CounterActivity.class);
        clickMenu(counter, R.id.action_change_course);
        assertTrue(counter.isFinishing());
        assertTrue(next() instanceof ManifestationActivity);
    }
}
