/*
 * Shows the login form, checks the credentials with the LoginUtente SOAP operation, and can upload
 * scans saved offline in the local database. A login tap needs non-empty email and password;
 * doLogin then shows a progress dialog and starts AsyncTaskLoginUtente. On success, that task
 * stores the user data in the shared preferences, opens the screen for the returned user type and
 * finishes this activity. The offline button starts one AsyncTaskSendOffline per stored record;
 * each completion updates the shared counters on the main thread and deletes the uploaded row. The
 * "my_database_beta" preference both shows the beta marker image and picks the endpoint for every
 * request.
 */
package com.drariren.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.drariren.R;
import com.drariren.database.MyDatabaseHelper;
import com.drariren.database.ScanData;
import com.drariren.dialog.DialogPrivacyPolicy;
import com.drariren.util.Helper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Form di login
 */
public class LoginActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private MyDatabaseHelper databaseHelper;

    private EditText username;
    private EditText password;
    private MaterialButton confirmButton;
    private ProgressDialog progressDialog;
    private TextView textView;
    private TextView textViewPrivacyPolicy;
    private AppCompatCheckBox checkBox;
    private Button offlineButton;
    private LinearLayout offlineLayout;

    /**
     * offlineTot is set from the offline row count in onCreate. The other two counters are
     * increased only by AsyncTaskSendOffline.onPostExecute, and a summary appears once their sum
     * reaches offlineTot.
     */
    private int offlineTot = 0;
    private int offlineLoaded = 0;
    private int offlineNotLoaded = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // requireNonNull throws if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);

        boolean isBetaDatabase = prefs.getBoolean("my_database_beta", false);

        if (isBetaDatabase) {
            findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
        }

        offlineButton = findViewById(R.id.offlineButton);
        offlineLayout = findViewById(R.id.offlineLayout);
        databaseHelper = new MyDatabaseHelper(getApplicationContext());

        textViewPrivacyPolicy = findViewById(R.id.txt_privacy_policy);
        textView = findViewById(R.id.textView);
        username = findViewById(R.id.email);
        password = findViewById(R.id.password);
        // Pre-fills the email saved by the last successful login, or an empty field when none is
        // saved.
        username.setText(prefs.getString("my_email", ""));
        checkBox = findViewById(R.id.checkbox_privacy);

        confirmButton = findViewById(R.id.button);
        confirmButton.setOnClickListener(v -> {
            textView.setText("");
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            if (imm != null && getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // The checks compare the untrimmed text with an empty string, so a field holding only
            // spaces passes to doLogin.
            if (username.getText().toString().equals(""))
                Toast.makeText(LoginActivity.this, getText(R.string.error_select_email), Toast.LENGTH_LONG).show();
            else if (password.getText().toString().equals(""))
                Toast.makeText(LoginActivity.this, getText(R.string.error_select_password), Toast.LENGTH_LONG).show();
            else
                doLogin();
        });

        textViewPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                DialogPrivacyPolicy dialogPrivacyPolicy = new DialogPrivacyPolicy();
                dialogPrivacyPolicy.show(fragmentManager, "fragment_edit_name");
            }
        });

        // Loaded once here and reused by the offline button listener below, so an upload pass
        // covers exactly the rows present when the activity was created.
        List<ScanData> all = databaseHelper.getAllOffline();
        offlineTot = all.size();

        if (offlineTot > 0) {
            offlineButton.setText("Sono salvati " + offlineTot +
                    " ingressi in modalità offline. Se ora hai una connessione dati attiva, clicca qui sopra per provare a caricarli online.");
            offlineLayout.setVisibility(View.VISIBLE);
        } else {
            offlineLayout.setVisibility(View.GONE);
        }

        offlineButton.setOnClickListener(v -> {
            // Made unclickable before the tasks start so a second tap cannot send the same rows
            // twice; this class never makes it clickable again.
            offlineButton.setClickable(false);

            for (ScanData single : all) {
                // The arguments are positional and must match the params indices read in
                // doInBackground. Index 0 is the local row id and is not sent to the service.
                // execute queues the tasks on AsyncTask's default serial executor, so they run one
                // after another.
                new AsyncTaskSendOffline(LoginActivity.this).execute(
                        String.valueOf(single.getId()),
                        String.valueOf(single.getIdManifestazione()),
                        single.getCodice20(),
                        String.valueOf(single.getIdUtilizzatore()),
                        single.getDataOra(),
                        String.valueOf(single.getIdCorso()),
                        String.valueOf(single.getEntryValue())
                );
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The login button is enabled only while the privacy checkbox is checked.
                if (isChecked)
                    confirmButton.setEnabled(true);
                else
                    confirmButton.setEnabled(false);
            }
        });

        Helper.requestPermissions(this);
    }

    /**
     * Blocks further taps until the task finishes. Every failure branch in onPostExecute makes the
     * button clickable again and dismisses this dialog.
     */
    private void doLogin() {
        progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.verifing), true);
        confirmButton.setClickable(false);
        new AsyncTaskLoginUtente(LoginActivity.this).execute(
                username.getText().toString(),
                password.getText().toString()
        );
    }

    @Override
    protected void onDestroy() {
        // Closes the helper created in onCreate before the activity is torn down.
        databaseHelper.close();

        super.onDestroy();
    }

    /**
     * Chiamata WebService loggin utente
     */
    private static class AsyncTaskLoginUtente extends AsyncTask<String, Void, SoapObject> {

        /**
         * Weak so a slow login call does not keep a destroyed activity alive; both task steps
         * check it for null.
         */
        private WeakReference<LoginActivity> activityReference;

        // only retain a weak reference to the activity
        AsyncTaskLoginUtente(LoginActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected SoapObject doInBackground(String... params) {
            final String SOAP_ACTION = "http://tempuri.org/LoginUtente";
            final String OPERATION_NAME = "LoginUtente";
            final String SOAP_ADDRESS_PRODUCTION = "https://manager.example/webservicemanager.asmx";
            final String SOAP_ADDRESS_BETA = "https://manager-test.example/webservicemanager.asmx";

            SoapObject request = new SoapObject("http://tempuri.org/", OPERATION_NAME);
            request.addProperty("email", params[0]);
            // Email and password are sent as the email and pw properties of one SOAP 1.1 request.
            request.addProperty("pw", params[1]);

            // Create envelope
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            // Set output SOAP object
            envelope.setOutputSoapObject(request);
            LoginActivity activity = activityReference.get();
            if (activity == null) return null;
            // The activity is read from the background thread only to fetch the beta flag; if it
            // is already gone, no request is sent.
            boolean isBetaDatabase = activity.prefs.getBoolean("my_database_beta", false);
            String soapAddress;

            if (isBetaDatabase)
                soapAddress = SOAP_ADDRESS_BETA;
            else
                soapAddress = SOAP_ADDRESS_PRODUCTION;

            final HttpTransportSE httpTransportSE = new HttpTransportSE(soapAddress);

            try {
                // Send request
                httpTransportSE.call(SOAP_ACTION, envelope);
                // Get response
                return (SoapObject) envelope.getResponse();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            LoginActivity activity = activityReference.get();
            if (activity == null) return;

            if (result != null) {
                // The first property of the response is a structure whose first field is the user
                // id. The values 0, -1 and -2 each show their own error message and restore the
                // form.
                int utenteId = Integer.parseInt(((SoapObject) (result.getProperty(0))).getProperty(0).toString());

                if (utenteId == 0) {
                    Toast.makeText(activity, activity.getText(R.string.error_credentials), Toast.LENGTH_LONG).show();
                    activity.confirmButton.setClickable(true);
                    activity.progressDialog.dismiss();
                } else if (utenteId == -1) {
                    Toast.makeText(activity, activity.getText(R.string.error_no_license), Toast.LENGTH_LONG).show();
                    activity.confirmButton.setClickable(true);
                    activity.progressDialog.dismiss();
                } else if (utenteId == -2) {
                    Toast.makeText(activity, activity.getText(R.string.error_terminated), Toast.LENGTH_LONG).show();
                    activity.confirmButton.setClickable(true);
                    activity.progressDialog.dismiss();
                } else {
                    SharedPreferences.Editor editor = activity.prefs.edit();
                    editor.putString("my_email", activity.username.getText().toString());
                    editor.apply();
                    // Property 1 holds the manifestation id and name, and property 3 holds the
                    // user type; property 2 is not read.
                    int manifestationId = Integer.parseInt(((SoapObject) (result.getProperty(1))).getProperty(0).toString());
                    String name = ((SoapObject) (result.getProperty(1))).getProperty(1).toString();
                    int userType = Integer.parseInt(((SoapObject) (result.getProperty(3))).getProperty(0).toString());

                    // An administrator gets only the email saved; user id, manifestation and type
                    // are not written before AdministratorActivity opens.
                    if (userType == Helper.ADMINISTRATOR_TYPE) {
                        Intent intent = new Intent(activity, AdministratorActivity.class);
                        activity.startActivity(intent);
                    } else {
                        // These keys are what LoadingActivity and
                        // ListRegistrationExpositorActivity read later. my_entry_value is reset to
                        // 0 on every non-administrator login.
                        editor.putInt("my_user_id", utenteId);
                        editor.putInt("my_manifestation_value", manifestationId);
                        editor.putString("my_manifestation_name", name);
                        editor.putInt("my_user_type", userType);
                        editor.putInt("my_entry_value", 0);
                        editor.apply();

                        // Expositor users go to the scanner, entry counters to CounterActivity,
                        // and any other type to ManifestationActivity.
                        switch (userType) {
                            case Helper.EXPOSITOR_TYPE:
                                Intent intent = new Intent(activity, ScanBarcodeActivity.class);
                                activity.startActivity(intent);
                                break;

                            case Helper.CONTA_INGRESSI_TYPE:
                                Intent intent2 = new Intent(activity, CounterActivity.class);
                                activity.startActivity(intent2);
                                break;

                            default:
                                Intent manifestationIntent = new Intent(activity, ManifestationActivity.class);
                                activity.startActivity(manifestationIntent);
                                break;
                        }
                    }

                    // On success the dialog is dismissed and the form closed, so Back from the new
                    // screen does not return to login.
                    activity.progressDialog.dismiss();
                    activity.finish();
                }
            } else {
                // A null response means the call failed or threw; the button becomes clickable
                // again so the user can retry.
                Toast.makeText(activity, activity.getText(R.string.error_connection), Toast.LENGTH_LONG).show();
                activity.confirmButton.setClickable(true);
                activity.progressDialog.dismiss();
            }
        }
    }

    private static class AsyncTaskSendOffline extends AsyncTask<String, Void, Integer> {

        private WeakReference<LoginActivity> activityReference;
        /**
         * Holds the local row id of this task's record so onPostExecute can delete that row after
         * a successful upload. Each task handles exactly one record, so one field per instance is
         * enough.
         */
        private String offlineQrcodeKey;

        AsyncTaskSendOffline(final LoginActivity context) {
            this.activityReference = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(String... params) {
            final String SOAP_ACTION = "http://tempuri.org/SendOffline";
            final String OPERATION_NAME = "SendOffline";
            final String SOAP_ADDRESS_PRODUCTION = "https://manager.example/webservicemanager.asmx";
            final String SOAP_ADDRESS_BETA = "https://manager-test.example/webservicemanager.asmx";

            SoapObject request = new SoapObject("http://tempuri.org/", OPERATION_NAME);
            // params[0] is kept only locally; the remaining six values become the SendOffline
            // request properties in the order the caller passed them.
            offlineQrcodeKey = params[0];
            request.addProperty("idmanifestazione", params[1]);
            request.addProperty("codice20", params[2]);
            request.addProperty("idutilizzatore", params[3]);
            request.addProperty("dataora", params[4]);
            request.addProperty("idcorso", params[5]);
            request.addProperty("ckexit", params[6]);

            // Create envelope
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            // Set output SOAP object
            envelope.setOutputSoapObject(request);
            LoginActivity activity = activityReference.get();
            // With the activity gone this returns null; onPostExecute then also finds no activity
            // and returns before the null would be compared.
            if (activity == null) return null;
            boolean isBetaDatabase = activity.prefs.getBoolean("my_database_beta", false);
            String soapAddress;

            if (isBetaDatabase)
                soapAddress = SOAP_ADDRESS_BETA;
            else
                soapAddress = SOAP_ADDRESS_PRODUCTION;

            final HttpTransportSE httpTransportSE = new HttpTransportSE(soapAddress);

            try {
                // Send request
                httpTransportSE.call(SOAP_ACTION, envelope);
                // Get response
                return Integer.parseInt(((SoapPrimitive) envelope.getResponse()).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after any failure, so a failed call is counted like a 0 reply.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            LoginActivity activity = activityReference.get();
            if (activity == null) return;

            // -1 (failure) and 0 count as not loaded and keep the local row. Any other value
            // deletes the row and counts it as loaded.
            if (result == -1 || result == 0) {
                activity.offlineNotLoaded++;
            } else {
                activity.databaseHelper.deleteEntry(offlineQrcodeKey);
                activity.offlineLoaded++;
                activity.textView.setText("Ho caricato " + activity.offlineLoaded + " ingressi.");
            }

            // Runs after every completion and acts once loaded plus not loaded reaches the total.
            // With 3 rows and replies 5, 0 and 7, the third completion gives 2 loaded and 1 not
            // loaded, hides the offline area and shows "Ho caricato 2 ingressi su 3".
            if ((activity.offlineLoaded + activity.offlineNotLoaded) >= activity.offlineTot) {
                activity.offlineLayout.setVisibility(View.GONE);

                // Only when every row was uploaded does the full-success message appear; for 3 of
                // 3 it reads "Tutti e 3 ...".
                if (activity.offlineLoaded >= activity.offlineTot) {
                    activity.textView.setText("Tutti e " + activity.offlineLoaded +
                            " gli ingressi salvati in modalità offline sono stati caricati correttamente.");
                } else {
                    activity.textView.setText("Ho caricato " + activity.offlineLoaded +
                            " ingressi su " + activity.offlineTot + ".\n" +
                            "Riavviare l'applicazione per caricare i rimanenti.");
                }
            }
        }
    }
}
