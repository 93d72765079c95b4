/*
 * Runs the contact form for an exhibitor user. A scan opens the form, the lookup fills its fields
 * and pickers, photos are taken through the camera intent, and confirm sends the record and closes
 * the form. The other tests cover choosing a state other than Italy, a save that fails, the
 * leave-confirmation dialog on Back, and a lookup that gets no answer. NATIVE graphics mode lets
 * the JPEG written by photo decode into a real bitmap whose width can be read back.
 */
package com.drariren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.drariren.AppHost;
import com.drariren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormTest extends AppHost {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Takes a photo in that slot: a JPEG written where the camera was asked to, or none. */
    private static void photo(FormActivity form, int slot, boolean taken) throws Exception {
        // Tapping the slot must start an image-capture intent for result; the assertion fails
        // otherwise.
        form.findViewById(slot).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        if (taken) {
            // Writes a 40x30 JPEG to the path given in EXTRA_OUTPUT, as the camera app would.
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // A cancelled result with no file written lets the test check that the slot keeps its
        // placeholder icon.
        shadowOf(form).receiveResult(camera.intent, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
    }

    @Test
    public void exhibitorScanFillsTheFormAndConfirmSavesIt() throws Exception {
        // With stored type 106, a scan on ScanBarcodeActivity opens FormActivity for the scanned
        // code.
        loggedIn(3, 106);
        ScanBarcodeActivity scan = launch(ScanBarcodeActivity.class);
        later(1500);
        scan(scan, "38372447652969505126");
        FormActivity form = (FormActivity) next();
        // The extra idle lets the lookup result arrive, after which the loading overlay must be
        // gone.
        idle();
        assertEquals(View.GONE, form.findViewById(R.id.layout_loading).getVisibility());
        assertEquals("Rossi Impianti Srl", text(form, R.id.edt_business_name));
        assertEquals("Mario", text(form, R.id.edt_nome));
        assertEquals("Rossi", text(form, R.id.edt_cognome));
        assertEquals("mario.rossi@example.com", text(form, R.id.edt_email));
        assertEquals("0212345678", text(form, R.id.edt_telefono));
        assertEquals("20121", text(form, R.id.cap));
        // With "Italia" selected, the province row is visible and the contact's province is
        // preselected.
        assertEquals("Italia", ((Spinner) form.findViewById(R.id.statesSpinner)).getSelectedItem());
        assertEquals("Milano", ((Spinner) form.findViewById(R.id.provincesSpinner)).getSelectedItem());
        assertEquals(View.VISIBLE, form.findViewById(R.id.provincesLayout).getVisibility());
        SegmentedControl levels = form.findViewById(R.id.segmentedControl);
        // Five segments of interest level; the test later picks the one at index 2.
        assertEquals(5, levels.getChildCount());

        photo(form, R.id.imageView5, true);
        // A width of 40 shows that the slot now holds the captured JPEG, decoded at full size.
        assertEquals(40, ((BitmapDrawable) ((ImageView) form.findViewById(R.id.imageView5)).getDrawable()).getBitmap().getWidth());
        photo(form, R.id.imageView6, false);
        // A cancelled capture keeps the camera placeholder drawable from the resources.
        assertEquals(R.drawable.ic_photo_camera_black_24dp,
                shadowOf(((ImageView) form.findViewById(R.id.imageView6)).getDrawable()).getCreatedFromResId());

        levels.getChildAt(2).performClick();
        ((EditText) form.findViewById(R.id.edt_note)).setText("Interessato al catalogo");
        // button2 confirms the form: a successful Setutenteapp call shows data_ok and finishes the
        // form.
        form.findViewById(R.id.button2).performClick();
        idle();
        assertEquals(form.getString(R.string.data_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertTrue(server.log().contains("service.example Setutenteapp"));

        // Reopening the form for the same code shows the note just entered, so the confirm step
        // must have sent it to the server.
        form = (FormActivity) Robolectric.buildActivity(FormActivity.class,
                new Intent().putExtra("extra_barcode", "38372447652969505126")).setup().get();
        idle();
        assertEquals("Interessato al catalogo", text(form, R.id.edt_note));
    }

    @Test
    public void anotherStateHidesProvinceAndCap() {
        loggedIn(3, 106);
        FormActivity form = Robolectric.buildActivity(FormActivity.class,
                new Intent().putExtra("extra_barcode", "38372447652969505126")).setup().get();
        idle();
        Spinner states = form.findViewById(R.id.statesSpinner);
        // Finds "Francia" by its label, so the test does not depend on where that state sits in
        // the list.
        for (int i = 0; i < states.getCount(); i++) {
            if (states.getItemAtPosition(i).equals("Francia")) {
                states.setSelection(i);
            }
        }
        idle();
        // Leaving Italy hides the province and CAP rows, clears the CAP text and resets the
        // province picker to position 0.
        assertEquals(View.GONE, form.findViewById(R.id.provincesLayout).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.capLayout).getVisibility());
        assertEquals("", text(form, R.id.cap));
        assertEquals(0, ((Spinner) form.findViewById(R.id.provincesSpinner)).getSelectedItemPosition());
    }

    @Test
    public void refusedSaveLetsTheUserTryAgain() {
        loggedIn(3, 106);
        FormActivity form = Robolectric.buildActivity(FormActivity.class,
                new Intent().putExtra("extra_barcode", "38372447652969505126")).setup().get();
        idle();
        // The server is stopped after the lookup has finished, so the form loads but the save
        // fails.
        server.stop();
        form.findViewById(R.id.button2).performClick();
        idle();
        assertEquals(form.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        // After the failure the confirm button must be clickable again and the form must stay
        // open, so the user can retry.
        assertTrue(form.findViewById(R.id.button2).isClickable());
        assertFalse(form.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() {
        loggedIn(3, 106);
        FormActivity form = Robolectric.buildActivity(FormActivity.class,
                new Intent().putExtra("extra_barcode", "38372447652969505126")).setup().get();
        // Back shows the dialog tagged fragment_edit_name instead of leaving: "no" keeps the form
        // open, "yes" finishes it.
        form.onBackPressed();
        idle();
        DialogFragment dialog = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(form.isFinishing());
        form.onBackPressed();
        idle();
        dialog = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void lookupWithNoAnswerClosesTheForm() {
        loggedIn(3, 106);
        // With no server before launch, the lookup fails, so the form shows error_user and
        // finishes.
        server.stop();
        FormActivity form = Robolectric.buildActivity(FormActivity.class,
                new Intent().putExtra("extra_barcode", "38372447652969505126")).setup().get();
        idle();
        assertEquals(form.getString(R.string.error_user), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
    }
}
