/*
 * Covers the exhibitor's list of recorded contacts while logged in as user type 106. The record
 * helper submits the form screen for a barcode passed in the extra_barcode extra. list() records
 * two contacts, one with a level and one without, and then opens the list. The tests check the
 * rows and reopening a contact in the form, the floating menu on an empty list, and the CSV export
 * together with its failure path.
 */
package com.drariren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.AppHost;
import com.drariren.R;
import com.drariren.dialog.DialogExport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

@RunWith(RobolectricTestRunner.class)
public class RegistrationsTest extends AppHost {

    /** Records a contact through the form, as the exhibitor does after scanning the badge. */
    private static void record(String code, int level, String note) {
        FormActivity form = Robolectric.buildActivity(FormActivity.class, new Intent().putExtra("extra_barcode", code)).setup().get();
        idle();
        // Level 0 leaves the segmented control untouched. Level n clicks child n - 1, so level 3
        // clicks the third segment, which is read back later as column 2.
        if (level > 0) {
            ((SegmentedControl) form.findViewById(R.id.segmentedControl)).getChildAt(level - 1).performClick();
        }
        ((EditText) form.findViewById(R.id.edt_note)).setText(note);
        form.findViewById(R.id.button2).performClick();
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ListRegistrationExpositorActivity list() {
        loggedIn(3, 106);
        // The list shows these two contacts in this order: the first has a company name and the
        // note Catalogo, and the second has no company name and no level.
        record("38372447652969505126", 3, "Catalogo");
        record("11111111111111111111", 0, "Richiamare");
        ListRegistrationExpositorActivity list = launch(ListRegistrationExpositorActivity.class);
        idle();
        return list;
    }

    @Test
    public void contactsAreListedAndATapOpensOneInTheForm() {
        RecyclerView rows = list().findViewById(R.id.recycler_expositor);
        assertEquals(2, rows.getAdapter().getItemCount());
        View first = rows.getChildAt(0);
        assertEquals("Mario", text(first, R.id.txt_name_expositor));
        assertEquals("Rossi", text(first, R.id.txt_cognome_expositor));
        assertEquals("Rossi Impianti Srl", text(first, R.id.txt_ragione_sociale));
        // A missing company name hides its view (GONE) instead of showing it empty.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.txt_ragione_sociale).getVisibility());

        first.performClick();
        FormActivity form = (FormActivity) next();
        idle();
        assertEquals("Catalogo", ((TextView) form.findViewById(R.id.edt_note)).getText().toString());
        // getLastSelectedColumnAndRow()[0] is the zero-based column. Level 3 comes back as 2, and
        // the contact saved with level 0 comes back as -1, meaning nothing is selected.
        assertEquals(2, ((SegmentedControl) form.findViewById(R.id.segmentedControl)).getLastSelectedColumnAndRow()[0]);
        // Reopening a saved contact requests its extra data again, so GetUtenteExtra appears in
        // the request log.
        assertTrue(server.log().contains("service.example GetUtenteExtra"));

        rows.getChildAt(1).performClick();
        form = (FormActivity) next();
        idle();
        assertEquals(-1, ((SegmentedControl) form.findViewById(R.id.segmentedControl)).getLastSelectedColumnAndRow()[0]);
    }

    @Test
    public void withNoContactsTheMenuStillOpens() {
        loggedIn(3, 106);
        ListRegistrationExpositorActivity list = launch(ListRegistrationExpositorActivity.class);
        idle();
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler_expositor)).getAdapter().getItemCount());
        // The floating button shows background_section even when there is nothing to list.
        list.findViewById(R.id.fab_action).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.background_section).getVisibility());
    }

    @Test
    public void exportWritesTheCsvAndClosesTheMenu() throws Exception {
        ListRegistrationExpositorActivity list = list();
        list.findViewById(R.id.fab_action).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.background_section).getVisibility());
        list.findViewById(R.id.linear_text_exporta).performClick();
        idle();
        // The export is written as export.csv in the app's external files directory.
        File csv = new File(list.getExternalFilesDir(null), "export.csv");
        // Every field is quoted and the note is the last column. Fields missing for the second
        // contact come out as the literal text anyType{}.
        assertEquals(Arrays.asList(
                "\"Nome\",\"Cognome\",\"Email\",\"Telefono\",\"Cap\",\"Sigla Provincia\",\"Sigla Nazione\",\"Note\"",
                "\"Mario\",\"Rossi\",\"mario.rossi@example.com\",\"0212345678\",\"20121\",\"MI\",\"IT\",\"Catalogo\"",
                "\"Giulia\",\"Bianchi\",\"giulia.bianchi@example.com\",\"anyType{}\",\"anyType{}\",\"anyType{}\",\"FR\",\"Richiamare\""),
                Files.readAllLines(csv.toPath()));
        // A successful export shows DialogExport under the tag dialog_export and hides the menu.
        assertTrue(list.getSupportFragmentManager().findFragmentByTag("dialog_export") instanceof DialogExport);
        assertEquals(View.GONE, list.findViewById(R.id.background_section).getVisibility());

        // Replacing the file with a directory of the same name makes the next export fail. The
        // toast then carries the failure text asserted below, and the menu still closes.
        csv.delete();
        csv.mkdir();
        list.findViewById(R.id.fab_action).performClick();
        list.findViewById(R.id.linear_text_exporta).performClick();
        assertEquals("The specified file was not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.findViewById(R.id.background_section).getVisibility());
    }
}
