/*
 * Drives the ticket scanning screen as user type 103. It covers accepted and refused tickets, the
 * history dialog, the test button with direction changes, connection and non-SOAP failures,
 * offline storage with a later upload, and tapping the visitor count. Results are read from the
 * screen's text views and from the test server's request log, whose size and entries show which
 * calls went out. Several tests advance time with later() before a scan or after a background
 * request. A second scan made right after a first one is expected to send nothing.
 */
package com.drariren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drariren.AppHost;
import com.drariren.R;
import com.drariren.database.MyDatabaseHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppHost {
    /**
     * This code is accepted, as the OK result shows, while 99999999999999999999 is refused with
     * the invalid-ticket message.
     */
    private static final String TICKET = "38372447652969505126";

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(ScanBarcodeActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void acceptedTicketShowsOkThenItsHistory() throws Exception {
        loggedIn(2, 103);
        ScanBarcodeActivity activity = launch(ScanBarcodeActivity.class);
        later(1500);
        scan(activity, TICKET);
        assertEquals("OK", text(activity, R.id.success));
        assertEquals("Ingresso consentito: Mario Rossi", text(activity, R.id.message));
        assertEquals("1 persone presenti", text(activity, R.id.countCustomersOnline));
        // One accepted scan makes three requests in this order: GetVisitatori, CheckManager,
        // History.
        assertEquals("[scanner.ticketing.example GetVisitatori, scanner.ticketing.example CheckManager, "
                + "scanner.ticketing.example History]", server.log().toString());

        View history = activity.findViewById(R.id.linearHistoryLayout);
        // Once a scan has history, the history row is clickable. Opening its dialog closes the
        // camera, and the positive button reopens it.
        assertTrue(history.isClickable());
        history.performClick();
        idle();
        assertFalse(cameraOpen(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        assertEquals(1, rows.getCount());
        View row = rows.getView(0, null, dialog.getListView());
        assertEquals("Ingresso consentito: Mario Rossi", text(row, R.id.description));
        assertEquals("Varco 2", text(row, R.id.gate));
        // Only the timestamp's format is checked, because the scan time varies.
        assertTrue(text(row, R.id.date).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        ImageView icon = row.findViewById(R.id.icon);
        // An accepted entry's row uses R.drawable.ok, and shadowOf reports which resource the
        // drawable was created from.
        assertEquals(R.drawable.ok, shadowOf(icon.getDrawable()).getCreatedFromResId());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(cameraOpen(activity));
    }

    @Test
    public void refusedTicketShowsTheReasonAndAQuickSecondScanIsDropped() throws Exception {
        loggedIn(2, 103);
        ScanBarcodeActivity activity = launch(ScanBarcodeActivity.class);
        later(1500);
        scan(activity, "99999999999999999999");
        assertEquals(activity.getString(R.string.warning), text(activity, R.id.success));
        assertEquals("Biglietto non valido per questa manifestazione", text(activity, R.id.message));
        // Scanned right after the refused code, this ticket sends nothing, so the log keeps only
        // the first scan's three requests.
        scan(activity, TICKET);
        assertEquals(3, server.log().size());
    }

    @Test
    public void testButtonResendsTheCodeOnlyAfterTheDirectionChanged() {
        SharedPreferences prefs = loggedIn(2, 103);
        ScanBarcodeActivity activity = launch(ScanBarcodeActivity.class);
        View test = activity.findViewById(R.id.btn_test);
        test.performClick();
        idle();
        assertEquals("Ingresso consentito: Mario Rossi", text(activity, R.id.message));
        // A second press in the same direction is not sent, so the log stays at three.
        test.performClick();
        idle();
        assertEquals(3, server.log().size());

        // radio_uscita stores direction 1 in my_entry_value and allows the same code again, now as
        // an exit, which lowers the count from 1 to 0.
        activity.findViewById(R.id.radio_uscita).performClick();
        assertEquals(1, prefs.getInt("my_entry_value", -1));
        test.performClick();
        idle();
        assertEquals("Uscita registrata: Mario Rossi", text(activity, R.id.message));
        assertEquals("0 persone presenti", text(activity, R.id.countCustomersOnline));

        SegmentedControl segments = activity.findViewById(R.id.segmentedControl);
        // The first segment sets the direction back to 0, and that change again allows a resend.
        segments.getChildAt(0).performClick();
        assertEquals(0, prefs.getInt("my_entry_value", -1));
        test.performClick();
        idle();
        assertEquals("Ingresso consentito: Mario Rossi", text(activity, R.id.message));
    }

    @Test
    public void storedDirectionSelectsItsRadio() {
        // A direction of 1 stored before launch must come back with radio_uscita checked.
        loggedIn(2, 103).edit().putInt("my_entry_value", 1).commit();
        ScanBarcodeActivity activity = launch(ScanBarcodeActivity.class);
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_uscita)).isChecked());
    }

    @Test
    public void connectionFailureAsksToScanAgainAndOtherFailuresStoreTheScan() throws Exception {
        loggedIn(2, 103);
        ScanBarcodeActivity activity = launch(ScanBarcodeActivity.class);
        // With the server down, a test press shows too_fast instead of storing the scan.
        server.stop();
        activity.findViewById(R.id.btn_test).performClick();
        idle();
        assertEquals(activity.getString(R.string.too_fast), text(activity, R.id.message));

        // A local server on a free port picked by the system answers every path with 200 and the
        // six bytes of <html>, which is a reply that is not SOAP.
        HttpServer notSoap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notSoap.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        notSoap.start();
        // Setting ksoap2.endpoint is how the next request is pointed at that server.
        System.setProperty("ksoap2.endpoint", "http://127.0.0.1:" + notSoap.getAddress().getPort());
        // Switching to exit first stops the same test code from being dropped as a repeat, and the
        // stored scan is then counted as an exit.
        activity.findViewById(R.id.radio_uscita).performClick();
        activity.findViewById(R.id.btn_test).performClick();
        later(500);
        notSoap.stop(0);
        assertEquals(activity.getString(R.string.code_saved), text(activity, R.id.message));
        // The failed exit is found in the offline table through a new MyDatabaseHelper on the same
        // application.
        assertEquals(1, new MyDatabaseHelper(RuntimeEnvironment.getApplication()).getOfflineExitsCount());
    }

    @Test
    public void offlineScansAreStoredThenSentWhenTheScreenStartsOnline() throws Exception {
        SharedPreferences prefs = loggedIn(2, 103);
        ScanBarcodeActivity activity = launch(ScanBarcodeActivity.class);
        // The menu item toggles my_offline_enabled: this press turns it on and the second press
        // below turns it off.
        clickMenu(activity, R.id.action_offline_mode);
        assertTrue(prefs.getBoolean("my_offline_enabled", false));
        activity.findViewById(R.id.btn_test).performClick();
        later(500);
        later(1500);
        // Both offline scans are stored without a request: the offline count reads 2 and the log
        // holds a single request.
        scan(activity, "99999999999999999999");
        later(500);
        assertEquals(activity.getString(R.string.code_saved), text(activity, R.id.message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.customersOfflineLayout).getVisibility());
        assertEquals("2", text(activity, R.id.countCustomersOffline));
        assertEquals(1, server.log().size());

        clickMenu(activity, R.id.action_offline_mode);
        assertFalse(prefs.getBoolean("my_offline_enabled", true));
        // Relaunching while online sends the stored scans, and SendOffline appears in the log.
        // Afterwards one stored scan remains, and it is the refused code.
        activity = launch(ScanBarcodeActivity.class);
        assertEquals("1", text(activity, R.id.countCustomersOffline));
        MyDatabaseHelper database = new MyDatabaseHelper(RuntimeEnvironment.getApplication());
        assertEquals("99999999999999999999", database.getAllOffline().get(0).getCodice20());
        assertEquals(1, database.getAllOffline().size());
        assertTrue(server.log().contains("scanner.ticketing.example SendOffline"));
    }

    @Test
    public void tappingTheCountAsksForVisitorsOrShowsTheLastOne() {
        SharedPreferences prefs = loggedIn(2, 103);
        ScanBarcodeActivity activity = launch(ScanBarcodeActivity.class);
        activity.findViewById(R.id.btn_test).performClick();
        idle();
        // The count is overwritten with 7 so the tap's effect shows. A good reply replaces it with
        // the server's 1, while a failed request leaves 7 and shows error_visitors.
        prefs.edit().putInt("my_visitors_count", 7).commit();
        activity.findViewById(R.id.customersOnlineLayout).performClick();
        idle();
        assertEquals("1 persone presenti", text(activity, R.id.countCustomersOnline));
        assertEquals(1, prefs.getInt("my_visitors_count", 0));

        prefs.edit().putInt("my_visitors_count", 7).commit();
        server.stop();
        activity.findViewById(R.id.customersOnlineLayout).performClick();
        idle();
        assertEquals("7 persone presenti", text(activity, R.id.countCustomersOnline));
        assertEquals(activity.getString(R.string.error_visitors), ShadowToast.getTextOfLatestToast());
    }
}
