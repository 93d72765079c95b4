/*
 * Exercises the login screen against the test server. It covers empty fields that send nothing,
 * three refused sign-ins with distinct messages, a server that gives no answer, the remembered
 * email and the privacy dialog. It also covers the upload of stored offline scans and the
 * administrator's switch between the production and beta addresses. login fills both fields, ticks
 * privacy, presses the button and returns the latest toast, and each case is judged by that toast.
 */
package com.drariren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drariren.AppHost;
import com.drariren.R;
import com.drariren.database.MyDatabaseHelper;
import com.drariren.dialog.DialogPrivacyPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHost {

    private String login(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((CompoundButton) activity.findViewById(R.id.checkbox_privacy)).setChecked(true);
        // Privacy is ticked on every call, so any message shown comes from the email or password.
        activity.findViewById(R.id.button).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void emptyFieldsAreToldAndSendNothing() {
        LoginActivity activity = launch(LoginActivity.class);
        assertEquals(activity.getString(R.string.error_select_email), login(activity, "", "x"));
        assertEquals(activity.getString(R.string.error_select_password), login(activity, "varco@fiera.example", ""));
        // The empty-field checks happen before any request, so the server log stays empty.
        assertTrue(server.log().isEmpty());
    }

    @Test
    public void refusedSignInsAreToldAndTheButtonWorksAgain() {
        LoginActivity activity = launch(LoginActivity.class);
        assertEquals(activity.getString(R.string.error_credentials), login(activity, "varco@fiera.example", "wrong"));
        // A refused sign-in must re-enable the button, or the next login call here could not send.
        assertTrue(activity.findViewById(R.id.button).isClickable());
        assertEquals(activity.getString(R.string.error_no_license), login(activity, "varco@fiera.example", "varco"));
        assertEquals(activity.getString(R.string.error_terminated), login(activity, "cessato@fiera.example", "cessato"));
        // One LoginUtente request per attempt, three in all, each to the production address.
        assertEquals("[manager.example LoginUtente, manager.example LoginUtente, manager.example LoginUtente]",
                server.log().toString());
    }

    @Test
    public void noAnswerIsAConnectionError() {
        LoginActivity activity = launch(LoginActivity.class);
        // Stopped after launch, so only the sign-in request finds no server.
        server.stop();
        assertEquals(activity.getString(R.string.error_connection), login(activity, "varco@fiera.example", "varco"));
        assertTrue(activity.findViewById(R.id.button).isClickable());
    }

    @Test
    public void lastEmailIsPrefilled() {
        // my_email in my_prefs is the value the screen reads to prefill the email field.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
                .edit().putString("my_email", "varco@fiera.example").commit();
        LoginActivity activity = launch(LoginActivity.class);
        assertEquals("varco@fiera.example", ((EditText) activity.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void privacyTextShowsThePolicy() {
        LoginActivity activity = launch(LoginActivity.class);
        activity.findViewById(R.id.txt_privacy_policy).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        assertTrue(dialog instanceof DialogPrivacyPolicy);
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void offlineScansAreUploadedAndTheSentOnesDeleted() {
        // Two entrances are stored before the screen opens, so the offline button reports 2.
        MyDatabaseHelper database = new MyDatabaseHelper(RuntimeEnvironment.getApplication());
        database.insertEntry(1, "38372447652969505126", 2, 0, 0);
        database.insertEntry(1, "99999999999999999999", 2, 0, 0);
        LoginActivity activity = launch(LoginActivity.class);
        TextView button = activity.findViewById(R.id.offlineButton);
        assertTrue(button.getText().toString().startsWith("Sono salvati 2 ingressi"));

        button.performClick();
        idle();
        // Only one of the two scans is uploaded: the message says 1 of 2, the offline panel is
        // hidden, and only the uploaded row is deleted.
        assertEquals("Ho caricato 1 ingressi su 2.\nRiavviare l'applicazione per caricare i rimanenti.",
                ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.offlineLayout).getVisibility());
        // The row left behind is the second code, the one that was not uploaded.
        assertEquals("99999999999999999999", database.getAllOffline().get(0).getCodice20());
        assertEquals(1, database.getAllOffline().size());
    }

    @Test
    public void administratorChoosesTheBetaAddressAndBack() {
        AdministratorActivity admin = launch(AdministratorActivity.class);
        // Choosing beta and confirming reopens login with imageView2 visible, and the sign-in then
        // goes to the beta address.
        admin.findViewById(R.id.betaRadioButton).performClick();
        admin.findViewById(R.id.button).performClick();
        LoginActivity login = (LoginActivity) next();
        assertEquals(View.VISIBLE, login.findViewById(R.id.imageView2).getVisibility());
        login(login, "varco@fiera.example", "varco");
        // Index 0 is the first request of the test; index 1 below is the one sent after switching
        // back to production.
        assertEquals("manager-test.example LoginUtente", server.log().get(0));

        admin = launch(AdministratorActivity.class);
        // Switching back to production hides imageView2 again and sends the sign-in to the
        // production address.
        admin.findViewById(R.id.productionRadioButton).performClick();
        admin.findViewById(R.id.button).performClick();
        login = (LoginActivity) next();
        assertEquals(View.GONE, login.findViewById(R.id.imageView2).getVisibility());
        login(login, "varco@fiera.example", "varco");
        assertEquals("manager.example LoginUtente", server.log().get(1));
    }
}
