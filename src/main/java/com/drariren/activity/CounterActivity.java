/*
 * Counts people entering and leaving an event by scanning barcodes: each accepted scan sends +1 or
 * -1, chosen by a radio group, to a SOAP SetCounter call and shows the total it returns. Event,
 * user and user type come from the shared preferences read in onCreate, and the beta flag there
 * picks the server for every request. onStart sets up the camera and fetches the current total
 * through GetCounter, while onResume and onPause resume and pause the scanner. Network calls run
 * in three static AsyncTasks that hold the activity weakly; their onPostExecute updates the label,
 * flashes a colored overlay and restarts the camera. The menu opens a results list, toggles an
 * offline flag, switches event, or logs out after confirmation.
 */
package com.drariren.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.drariren.R;
import com.drariren.util.Helper;
import com.drariren.util.Sounds;
import com.drariren.util.Tool;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CounterActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Both are read from preferences in onCreate and are -1 when the key was never stored.
     */
    private int manifestationValue, userType;
    private Button btnFakeScan;
    /**
     * step is the amount sent with each scan: 1 for entry, -1 for exit.
     */
    private Integer userId, step;
    private DecoratedBarcodeView barcodeView;
    private Sounds sounds;
    private View view;
    private TextView textViewCustomersOnline;
    private RadioGroup radioGroup;
    private BeepManager beepManager;
    /**
     * lastBarcode and scanTime describe the last accepted scan and drive the time gate in the
     * callback.
     */
    private String lastBarcode;
    private long scanTime;
    /**
     * Held in a field so the dialog's own key listener can dismiss it.
     */
    private AlertDialog logoutDialog;

    private TextView txtMessage;

    /**
     * Receives every decode from the continuous scanner; only scans that pass the time gate reach
     * the server.
     */
    private BarcodeCallback callback = new BarcodeCallback() {

        @Override
        public void barcodeResult(BarcodeResult result) {
            String qrCode = result.getText();
            long now = System.currentTimeMillis();
            // A different code is accepted 1500 ms after the last accepted scan (or after onCreate
            // for the first one), the same code only after 5000 ms.
            if ((!lastBarcode.equals(qrCode) && (now - scanTime) >= 1500) || (lastBarcode.equals(qrCode) && now - scanTime >= 5000)) {
                beepManager.playBeepSoundAndVibrate();
                // The camera stays paused while the counter request runs. printResultAndResume
                // restarts it once a count comes back, AsyncSetCounter when none does.
                barcodeView.pause();
                // Only accepted scans move the time and code, so repeats inside the window keep
                // being dropped: the same code accepted at t=0 is rejected at 3000 ms and accepted
                // at 5000 ms.
                scanTime = now;
                lastBarcode = qrCode;
                sounds.beepSound();
                scanQr();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter_layout);
        btnFakeScan = findViewById(R.id.btn_test);
        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        manifestationValue = prefs.getInt("my_manifestation_value", -1);
        userId = prefs.getInt("my_user_id", -1);
        userType = prefs.getInt("my_user_type", -1);
        textViewCustomersOnline = findViewById(R.id.countCustomersOnline);
        radioGroup = findViewById(R.id.radio_group);
        sounds = new Sounds(this);
        lastBarcode = "";
        scanTime = System.currentTimeMillis();
        view = findViewById(R.id.view);
        txtMessage = findViewById(R.id.txt_message);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // startCamera assigns barcodeView, which onResume and onPause then use, so it has to run
        // here before onResume.
        startCamera();
        step = 1;
        // The test button sends a count directly, with no time gate and no camera pause.
        btnFakeScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanQr();
            }
        });

        // The ints are boxed into the Integer varargs: param[0] is the event, param[1] the user.
        new AsyncGetCounter(this).execute(manifestationValue, userId);

        // Ids other than the two radio buttons leave step unchanged.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_entrata:
                       step = 1;
                       break;
                    case R.id.radio_uscita:
                        step = -1;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Reads step when called, so changing the radio group affects only later scans.
     */
    private void scanQr() {
        sounds.beepSound();
        // Passing the activity lets the task reach prefs, the views and the scanner once it
        // finishes.
        new AsyncSetCounter(this).execute(manifestationValue, userId, step);
    }

    /**
     * The first inflated item's check mark follows the stored offline flag, unchecked when it is
     * unset.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_containgressi, menu);
        MenuItem checkItem = menu.getItem(0);
        boolean isChecked = prefs.getBoolean("my_offline_enabled", false);
        checkItem.setChecked(isChecked);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_list_result:

                Intent openListResult = new Intent(CounterActivity.this, ListRegistrationExpositorActivity.class);
                startActivity(openListResult);

                return true;

            case R.id.action_logout:
                // Scanning stays paused while the dialog is open; Yes leads to logout, while No or
                // Back restart the camera through startCamera.
                barcodeView.pause();
                AlertDialog.Builder builder = new AlertDialog.Builder(CounterActivity.this);
                builder.setTitle(CounterActivity.this.getString(R.string.are_you_sure)).setPositiveButton(CounterActivity.this.getString(R.string.yes), (dialog, which) -> {
                    // Expositor users are logged out on the server first and locally only if that
                    // succeeds; any other type logs out locally at once.
                    if (userType == Helper.EXPOSITOR_TYPE) {
                        new AsyncTaskLogoutUtente(CounterActivity.this).execute(userId);
                    } else {
                        Tool.logout(CounterActivity.this);
                    }
                }).setNegativeButton(CounterActivity.this.getString(R.string.no), (dialog, which) -> startCamera()).setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        logoutDialog.dismiss();
                        startCamera();
                    }
                    return true;
                });
                logoutDialog = builder.create();
                // With outside touches ignored, the dialog closes only through its buttons or
                // Back, each of which decides whether the camera restarts.
                logoutDialog.setCanceledOnTouchOutside(false);
                logoutDialog.show();
                return true;
            case R.id.action_offline_mode:
                SharedPreferences.Editor editor = prefs.edit();

                // Flips the menu check mark and the stored flag together so both stay in step.
                if (item.isChecked()) {
                    item.setChecked(false);
                    editor.putBoolean("my_offline_enabled", false);
                } else {
                    item.setChecked(true);
                    editor.putBoolean("my_offline_enabled", true);
                }
                editor.apply();
                return true;
            case R.id.action_change_course:
                Intent intent2 = new Intent(CounterActivity.this, ManifestationActivity.class);
                startActivity(intent2);
                // finish() removes this counter from the back stack, so Back from the event picker
                // does not come back to it.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    private void startCamera() {
        // Called again after a cancelled or failed logout. The view, decoder and callback are set
        // up afresh and the camera resumed each time.
        barcodeView = findViewById(R.id.barcode_scanner);
        // Decoding is limited to these four formats; other barcodes produce no result.
        List<BarcodeFormat> formats = Arrays.asList(
                BarcodeFormat.QR_CODE,
                BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_128,
                BarcodeFormat.ITF);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // initializeFromIntent applies any scanner settings carried by the intent that launched
        // this activity.
        barcodeView.initializeFromIntent(getIntent());
        // decodeContinuous keeps delivering results to callback after each decode instead of
        // stopping after the first.
        barcodeView.decodeContinuous(callback);
        barcodeView.resume();
        // A new BeepManager is created on every call, replacing the previous one.
        beepManager = new BeepManager(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the status text, flashes the overlay in the given color resource and restarts the
     * scanner that the accepted scan paused.
     */
    void printResultAndResume(String scanStatus, int color_id) {
        txtMessage.setText(scanStatus);
        animateView(getResources().getColor(color_id));
        barcodeView.resume();
    }

    /**
     * Fades the overlay in to 0.7 alpha over 1500 ms, then out to 0 over another 1500 ms, about 3
     * s in all.
     */
    private void animateView(int color) {
        view.setBackgroundColor(color);
        view.animate().alpha(0.7f).setDuration(1500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The listener is cleared before fading out; otherwise the end of the
                        // fade-out would call this method again and start another fade.
                        view.animate().setListener(null).alpha(0.0f).setDuration(1500);
                    }
                });
    }

    /**
     * Fetches the current total for the event and operator and writes it to the count label; null
     * from any failure shows a connection toast.
     */
    private static class AsyncGetCounter extends AsyncTask<Integer, Void, Integer> {

        /**
         * Weak so a pending request does not keep a closed activity alive; results are dropped
         * once it is gone.
         */
        private WeakReference<CounterActivity> activityReference;

        AsyncGetCounter(CounterActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Integer... param) {
            SoapObject request = new SoapObject("http://tempuri.org/", "GetCounter");
            request.addProperty("idmanifestazione", param[0]);
            request.addProperty("idoperatore ", param[1]);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet = true adjusts ksoap2's serialization for an ASP.NET .asmx service.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);


            String url;
            CounterActivity activity = activityReference.get();
            if (activity == null) return null;
            // The flag set in AdministratorActivity picks the server; false or unset means
            // production.
            if(activity.prefs.getBoolean("my_database_beta", false)){
                url = "https://beta.ticketservice.example/webservicemanager.asmx";
            }else{
                url = "https://ticketservice.example/webservicemanager.asmx";
            }
            HttpTransportSE httpTransport = new HttpTransportSE(url);

            try {
                httpTransport.call("http://tempuri.org/GetCounter", envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                // A reply that is not a plain integer throws NumberFormatException, which is
                // caught below like a network error and returns null.
                return Integer.parseInt(response.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer count) {
            CounterActivity activity = activityReference.get();
            if (activity == null) return;
            if (count != null) {
                // Errors while updating the label after a valid reply are ignored here.
                try {
                    activity.textViewCustomersOnline.setText(activity.getString(R.string.people_in) + " " + count);
                } catch (Exception ignored) {}
            } else Toast.makeText(activity, activity.getText(R.string.error_connection_courses), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends one scan's step to the server and receives the new total, which it shows along with a
     * green or red flash.
     */
    private static class AsyncSetCounter extends AsyncTask<Integer, Void, Integer> {

        private WeakReference<CounterActivity> activityReference;

        AsyncSetCounter(CounterActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Integer... param) {

            SoapObject request = new SoapObject("http://tempuri.org/", "SetCounter");
            // param[2] is step (1 or -1), param[0] the event and param[1] the user, in the order
            // scanQr passes them.
            request.addProperty("numero", param[2]);
            request.addProperty("idmanifestazione", param[0]);
            request.addProperty("idoperatore ", param[1]);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            String url;
            CounterActivity activity = activityReference.get();
            if (activity == null) return null;
            if(activity.prefs.getBoolean("my_database_beta", false)){
                url = "https://beta.ticketservice.example/webservicemanager.asmx";
            }else{
                url = "https://ticketservice.example/webservicemanager.asmx";
            }
            HttpTransportSE httpTransport = new HttpTransportSE(url);

            try {
                httpTransport.call("http://tempuri.org/SetCounter", envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                // Any exception, including a non-numeric reply, returns null and takes the
                // connection-toast branch.
                return Integer.parseInt(response.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer count) {
            CounterActivity activity = activityReference.get();
            if (activity == null) return;
            // A null result shows the connection toast and restarts the camera paused at the
            // scan. A UI error after a reply shows the error message in red instead.
            if (count != null) {
                try {
                    activity.textViewCustomersOnline.setText(activity.getString(R.string.people_in) + " " + count);
                    activity.printResultAndResume(activity.getString(R.string.ok), R.color.color_ok);
                } catch (Exception e) {
                    activity.printResultAndResume(activity.getString(R.string.error), R.color.color_no);
                }
            } else {
                Toast.makeText(activity, activity.getText(R.string.error_connection_courses), Toast.LENGTH_LONG).show();
                activity.barcodeView.resume();
            }
        }
    }

    /**
     * Logs the user out on the server; the local logout runs only when the call returns a value
     * other than -1.
     */
    private static class AsyncTaskLogoutUtente extends AsyncTask<Integer, Void, Integer> {

        private WeakReference<CounterActivity> activityReference;

        AsyncTaskLogoutUtente(CounterActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Integer... param) {
            SoapObject request = new SoapObject("http://tempuri.org/", "LogoutUtente");
            request.addProperty("idutente", param[0]);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            String url;
            CounterActivity activity = activityReference.get();
            if (activity == null) return null;
            if(activity.prefs.getBoolean("my_database_beta", false)){
                url = "https://beta.ticketservice.example/webservicemanager.asmx";
            }else{
                url = "https://ticketservice.example/webservicemanager.asmx";
            }
            HttpTransportSE httpTransport = new HttpTransportSE(url);

            try {
                httpTransport.call("http://tempuri.org/LogoutUtente", envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                return Integer.parseInt(response.toString());
            } catch (Exception e) {
                e.printStackTrace();
                // -1 marks failure, so a server reply of -1 is handled the same as an exception.
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            CounterActivity activity = activityReference.get();
            if (activity == null) return;
            // Any other value, including 0, counts as success.
            if (result != -1) {
                Tool.logout(activity);
            } else {
                //riavvio l'attività di scan per poter continuare con la verifica dei QR
                activity.startCamera();
                Toast.makeText(activity, activity.getString(R.string.error_logout), Toast.LENGTH_LONG).show();
            }
        }
    }
}
