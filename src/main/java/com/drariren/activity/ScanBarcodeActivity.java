/*
 * Runs the scanning screen. It reads the logged-in session from shared preferences, starts a
 * continuous camera decoder, and hands each accepted code either to a form screen (expositor
 * users) or to a check (other users). A check goes to a SOAP web service on a background task.
 * When offline mode is on, or the call fails with a non-I/O error, the code is stored in the local
 * database instead. The result is shown as a coloured overlay, a sound and a toast, and then the
 * camera resumes. A successful server answer chains a history request that fills four parallel
 * lists read by HistoryAdapter, and stored offline scans are uploaded one task per row when the
 * screen opens with offline mode off.
 */
package com.drariren.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.drariren.R;
import com.drariren.database.MyDatabaseHelper;
import com.drariren.database.ScanData;
import com.drariren.util.Helper;
import com.drariren.util.Sounds;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

public class ScanBarcodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    /**
     * Fixed code that the test button sends through the same accept path as a camera scan.
     */
    private static final String SCAN_TEST_CODE = "38372447652969505126";
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    /**
     * Text of the last accepted code. It starts as "" in onCreate, so the first non-empty code
     * always differs from it.
     */
    private String lastBarcode;
    private String lastText;
    private LinearLayout layoutScanResult;
    private LinearLayout linearHistoryLayout;
    private LinearLayout layoutInfoFiera;
    private ZXingScannerView mScannerView;
    private TextView success;
    private TextView message;
    private View divider;
    private TextView countVisitorsOnline;
    private TextView countVisitorsOffline;
    private LinearLayout visitorsOnlineLayout;
    private LinearLayout visitorsOfflineLayout;
    private MaterialCardView materialCardViewInfo;
    /**
     * Time in milliseconds of the last accepted scan. Because onCreate sets it, a camera decode
     * within 1500 ms of opening the screen is ignored.
     */
    private long scanTime;
    private Sounds sounds;
    private Integer userId;
    /**
     * Session ids read from preferences; -1 marks a missing value and is still sent to the server
     * as the string "-1".
     */
    private int manifestationValue;
    private int courseValue;
    /**
     * Scan direction sent as ckexit: 0 is entrance, 1 is exit. Both the radio group and the
     * segmented control write it.
     */
    private int entranceValue;
    private int userType;
    /**
     * Set by retryScan after an I/O failure and reset to false by the next accepted camera scan.
     */
    private boolean retry = false;
    private MyDatabaseHelper databaseHelper;
    private SharedPreferences prefs;
    private Button scanTest;

    //History
    private AlertDialog historyDialog;
    /**
     * Parallel history lists: index i of each list describes the same history row. They are
     * cleared when a scan is accepted, filled by AsyncTaskHistory and read by HistoryAdapter by
     * position.
     */
    List<String> historyCheck, historyDescription, historyDate, historyGate;

    //Logout
    private AlertDialog logoutDialog;

    private RadioGroup radioGroup;

    /**
     * Direction of the last accepted scan; testScan compares it so the same test code is accepted
     * again after the direction is switched.
     */
    private int lastScanEntranceValue = 0;

    /**
     * Overlay coloured and faded by animateView after each result.
     */
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanbarcode);

        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Get Shared Preferences
        prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // The same beta preference makes every background task use the test endpoint instead of
        // the production one.
        if (prefs.getBoolean("my_database_beta", false)) {
            findViewById(R.id.imageView4).setVisibility(View.VISIBLE);
        }

        radioGroup = findViewById(R.id.radio_group);

        //Instantiate variables
        scanTime = System.currentTimeMillis();
        lastBarcode = "";
        // Default values mean no session was stored; logout writes back the same defaults.
        userId = prefs.getInt("my_user_id", -1);
        String manifestationName = prefs.getString("my_manifestation_name", "");
        String courseName = prefs.getString("my_course_name", "");
        // The placeholder text is used only in the title; courseValue stays -1 in that case.
        if (courseName.equals(""))
            courseName = getString(R.string.no_courses);
        manifestationValue = prefs.getInt("my_manifestation_value", -1);
        courseValue = prefs.getInt("my_course_value", -1);
        // With no stored direction the screen starts in entrance mode.
        entranceValue = prefs.getInt("my_entry_value", 0);
        userType = prefs.getInt("my_user_type", -1);
        // Kept open for the whole activity and closed in onDestroy.
        databaseHelper = new MyDatabaseHelper(getApplicationContext());
        sounds = new Sounds(this);
        //Get all view elements
        linearHistoryLayout = findViewById(R.id.linearHistoryLayout);
        success = findViewById(R.id.success);
        message = findViewById(R.id.message);
        divider = findViewById(R.id.divider);
        countVisitorsOnline = findViewById(R.id.countCustomersOnline);
        countVisitorsOffline = findViewById(R.id.countCustomersOffline);
        visitorsOfflineLayout = findViewById(R.id.customersOfflineLayout);
        visitorsOnlineLayout = findViewById(R.id.customersOnlineLayout);
        scanTest = findViewById(R.id.btn_test);
        // Sends the fixed test code through testScan without using the camera.
        scanTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testScan();
            }
        });

        SegmentedControl segmentedControl = findViewById(R.id.segmentedControl);

        // Restores the stored direction: 0 checks entrance, and any other value checks exit.
        if (entranceValue == 0) {
            radioGroup.check(R.id.radio_entrata);
        }  else {
            radioGroup.check(R.id.radio_uscita);
        }

        // The clicked column index becomes the direction and is persisted under the same key the
        // radio group writes, so column 0 means entrance and column 1 exit.
        segmentedControl.addOnSegmentClickListener(segmentViewHolder -> {
            entranceValue = segmentViewHolder.getColumn();
            SharedPreferences.Editor preferencesEditor = prefs.edit();
            preferencesEditor.putInt("my_entry_value", entranceValue);
            preferencesEditor.apply();
        });

        // The listener is registered after the initial check above, so restoring the stored state
        // does not write the preference again.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected

                switch(checkedId) {
                    case R.id.radio_entrata:
                        setValueRadio(0);
                        break;
                    case R.id.radio_uscita:
                        setValueRadio(1);
                        break;
                }
            }
        });

        // Overlay view used by animateView; it must be found before any result can be shown.
        view = findViewById(R.id.view);
        //Sets title text
        TextView manifestation = findViewById(R.id.manifestationText);
        // Visitor users see manifestation and course; the expositor branch below replaces this
        // with the manifestation name only.
        manifestation.setText(manifestationName + " - " + courseName);

        //BARCODE SCAN
        //Create a list of supported barcodes
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>(){{ add(BarcodeFormat.QR_CODE); add(BarcodeFormat.CODE_128); add(BarcodeFormat.ITF); }};
        //Activate barcode scanner
        mScannerView = findViewById(R.id.zxing);
        //Set list of supported barcodes
        mScannerView.setFormats(formats);
        //Enable auto focus
        mScannerView.setAutoFocus(true);
        //Scanner border
        mScannerView.setBorderCornerRadius(10);
        // Together with the border radius, this configures the preview of the second scanner view,
        // which reports through handleResult.
        mScannerView.setAspectTolerance(0);


        //BARCODE HISTORY
        //Instantiate list of codes
        historyCheck = new ArrayList<>();
        historyDescription = new ArrayList<>();
        historyDate = new ArrayList<>();
        historyGate = new ArrayList<>();

        //Onclick History Layout
        linearHistoryLayout.setOnClickListener(v -> {
            // Decoding is paused while the dialog is open; only the close button or the back key
            // restart it through startCamera.
            barcodeView.pause();
            //Create history list
            HistoryAdapter adapter = new HistoryAdapter(this, getApplicationContext(), R.layout.mylist, historyDescription);
            //Create alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Row clicks are ignored because of the null listener. The key listener returns true
            // for every key, so the dialog consumes all keys, and back dismisses it and restarts
            // the camera.
            builder.setTitle("Cronologia").setAdapter(adapter, null).setPositiveButton("CHIUDI", (dialog, which) -> startCamera()).setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    historyDialog.dismiss();
                    startCamera();
                }
                return true;
            });
            historyDialog = builder.create();
            // Outside touches cannot close the dialog, because that path would leave the camera
            // paused.
            historyDialog.setCanceledOnTouchOutside(false);
            //Display history dialog
            historyDialog.show();
        });
        // History stays unclickable until AsyncTaskHistory has loaded at least one row.
        linearHistoryLayout.setClickable(false);


        //CHECK BARCODE USER TYPE
        //If user type is visitors
        if (userType != Helper.EXPOSITOR_TYPE) {
            //Define onclick action for visitors layout
            visitorsOnlineLayout.setOnClickListener(v -> {
                // The layout is disabled while a request is in flight and re-enabled in
                // onPostExecute, so repeated taps do not start overlapping requests. The
                // performClick below runs the same listener once at start-up.
                visitorsOnlineLayout.setClickable(false);
                //Get actual number of visitors if available
                AsyncTaskGetVisitatori asyncTaskGetVisitatori = new AsyncTaskGetVisitatori(this);
                // Parameter order must match the task's indices: 0 is the manifestation, 1 is the
                // course.
                asyncTaskGetVisitatori.execute(String.valueOf(manifestationValue), String.valueOf(courseValue));
            });
            //Start visitors onclick action
            visitorsOnlineLayout.performClick();

            //If there are scans saved offline
            if (databaseHelper.getAllOffline().size() > 0) {
                //Display offline number
                visitorsOfflineLayout.setVisibility(View.VISIBLE);
                // Pending offline count is stored entries minus stored exits; for example, 7
                // entries and 2 exits show 5.
                countVisitorsOffline.setText(String.valueOf(databaseHelper.getOfflineEntriesCount() - databaseHelper.getOfflineExitsCount()));
            }
        } else {
            //User type is expositor
            //Change view
            radioGroup.setVisibility(View.GONE);
            // Expositor users get no direction choice, no counters and no result headline.
            visitorsOnlineLayout.setVisibility(View.GONE);
            visitorsOfflineLayout.setVisibility(View.GONE);
            segmentedControl.setVisibility(View.GONE);
            success.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            manifestation.setText(manifestationName);
        }

        //If offline mode is disabled
        if (!prefs.getBoolean("my_offline_enabled", false)) {
            //Get all received barcodes while offline mode was enabled
            List<ScanData> scanData = databaseHelper.getAllOffline();
            // One AsyncTaskSendOffline runs per stored row. The row id goes first so that a
            // success can delete exactly that row, and parameters 1–6 must stay in the order the
            // task reads them.
            if (scanData.size() > 0) {
                //Send offline data to server
                for (ScanData scanData1 : scanData) {
                    AsyncTaskSendOffline asyncTaskSendOffline = new AsyncTaskSendOffline(this);
                    asyncTaskSendOffline.execute(String.valueOf(scanData1.getId()), String.valueOf(scanData1.getIdManifestazione()), scanData1.getCodice20(), String.valueOf(scanData1.getIdUtilizzatore()), scanData1.getDataOra(), String.valueOf(scanData1.getIdCorso()), String.valueOf(scanData1.getEntryValue()));
                }
            }
        }

        // startCamera assigns barcodeView and beepManager, which onResume and every scan path use.
        startCamera();
        Helper.requestPermissions(ScanBarcodeActivity.this);
    }

    /**
     * Fades the overlay to 0.7 alpha over 1.5 s, then back to 0 over another 1.5 s.
     */
    private void animateView(int color) {
        // Color the overlay, fade it in and then fade it out again
        view.setBackgroundColor(color);
        view.animate()
                .alpha(0.7f)
                .setDuration(1500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The listener is cleared before fading out; otherwise the end of the
                        // fade-out would call this listener again and start a new cycle.
                        view.animate().setListener(null).alpha(0).setDuration(1500);
                    }
                });
    }

    /**
     * Unlike the camera callback there is no time throttle here. The test code is accepted only if
     * it was not the last accepted code or the direction changed since then. For example, pressing
     * twice in entrance mode ignores the second press, while switching to exit and pressing again
     * accepts it.
     */
    private void testScan() {
        //Print the new barcode code
        System.out.println("LASTBARCODE: " + lastBarcode + ", BARCODE: " + SCAN_TEST_CODE);

        long now = System.currentTimeMillis();

        //If the test code was not the last one or the entry direction has changed
        if (!lastBarcode.equals(SCAN_TEST_CODE) || lastScanEntranceValue != entranceValue) {
            lastScanEntranceValue = entranceValue;
            //Throw feed back
            beepManager.playBeepSoundAndVibrate();
            //Pause scan camera
            barcodeView.pause();
            //Set last time scan as current time
            scanTime = now;
            //Set current barcode to last barcode
            lastBarcode = SCAN_TEST_CODE;
            //Beep sound
            sounds.beepSound();

            //If is an exposer
            if (userType == Helper.EXPOSITOR_TYPE) {
                Intent myIntent = new Intent(ScanBarcodeActivity.this, FormActivity.class);
                myIntent.putExtra("extra_barcode", lastBarcode);
                startActivity(myIntent);
            } else {
                //User type is visitors
                //Disable history layout
                linearHistoryLayout.setClickable(false);
                //Clear all history lists
                historyCheck.clear();
                historyDate.clear();
                historyDescription.clear();
                historyGate.clear();

                //Display ready to evaluate message
                runOnUiThread(() -> {
                    message.setText(getText(R.string.evalutate));
                    success.setText("");
                });

                //If offline mode is enabled
                if (prefs.getBoolean("my_offline_enabled", false)) {
                    insertOfflineMode(lastBarcode);
                } else {
                    //Check barcode on server
                    AsyncTaskCheckManager asyncTaskCheckManager = new AsyncTaskCheckManager(this);
                    asyncTaskCheckManager.execute(String.valueOf(manifestationValue), lastBarcode, String.valueOf(userId), String.valueOf(courseValue), String.valueOf(entranceValue));
                }
            }
        }
    }

    /**
     * Shows the headline msg1, shows msg2 both as the message and as a toast, colours the overlay
     * with background1, and sets the history layout's drawable to background. The final resume is
     * what restarts decoding after testScan or the camera callback paused it.
     */
    private void printResultAndResume(int background, String msg1, String msg2, int background1) {
        success.setText(msg1);
        message.setText(msg2);
        animateView(getResources().getColor(background1));
        linearHistoryLayout.setBackground(getDrawable(background));
        Toast.makeText(this, msg2, Toast.LENGTH_SHORT).show();
        barcodeView.resume();
    }

    /**
     * Set value of the radio group on the home page
     *
     * @param i 0 = entrata 1 = uscita
     */
    private void setValueRadio(int i) {
        // Persisted with apply, so the next onCreate restores the same direction.
        entranceValue = i;
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.putInt("my_entry_value", entranceValue);
        preferencesEditor.apply();
    }

    /**
     * Ok outcome: ok sound, ok headline and ok colour, with the server's message as detail.
     */
    private void okScan(String message) {
        //Feedback ok scan
        sounds.okSound();
        //Print
        printResultAndResume(R.drawable.background_round_ok, getString(R.string.ok), message, R.color.color_ok);
    }

    /**
     * Display message when scan is offline
     */
    public void offlineScan() {
        //Print
        printResultAndResume(R.drawable.background_color_attention, getString(R.string.warning), getString(R.string.code_saved), R.color.color_offline);
    }

    /**
     * Display message when scan is too fast
     */
    private void retryScan() {
        // The code is not stored in this case, so it has to be scanned again to be counted.
        retry = true;
        //Print
        printResultAndResume(R.drawable.background_color_attention, getString(R.string.error), getString(R.string.too_fast), R.color.color_offline);
    }

    /**
     * Display message when error is received
     *
     * @param message Error message
     */
    private void errorScan(String message) {
        //Feedback no scan
        sounds.errorSound();
        //Print
        printResultAndResume(R.drawable.background_color_no, getString(R.string.warning), message, R.color.color_no);
    }

    /**
     * Resets each session key to the default onCreate reads (-1, "", 0 or false), then opens login
     * and closes this screen. The beta preference is not reset, so the endpoint choice survives
     * logout.
     */
    private void logout() {
        //Remove data from Shared Preferences
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.putInt("my_user_id", -1);
        preferencesEditor.putString("my_manifestation_name", "");
        preferencesEditor.putInt("my_manifestation_value", -1);
        preferencesEditor.putString("my_course_name", "");
        preferencesEditor.putInt("my_course_value", -1);
        preferencesEditor.putInt("my_entry_value", 0);
        preferencesEditor.putInt("my_user_type", -1);
        preferencesEditor.putInt("my_visitors_count", 0);
        preferencesEditor.putBoolean("my_offline_enabled", false);
        preferencesEditor.apply();

        //Start login activity
        Intent myIntent = new Intent(ScanBarcodeActivity.this, LoginActivity.class);
        startActivity(myIntent);

        //Close this screen
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // barcodeView was assigned by startCamera during onCreate, which runs before the first
        // onResume.
        barcodeView.resume();
    }

    /**
     * Re-finds the view, re-registers the continuous callback and resumes the camera each time, so
     * it can be called again after a dialog closes. Exceptions are swallowed.
     */
    private void startCamera() {
        // The whole body is guarded, so a failure leaves barcodeView and beepManager as they were
        // from an earlier successful call, or null on the first call.
        try {
            //Activate barcode scanner
            barcodeView = findViewById(R.id.barcode_scanner);

            // This list also includes CODE_39, which the ZXingScannerView set up in onCreate does
            // not accept.
            List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128, BarcodeFormat.ITF);
            barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
            // Takes scanner settings from the intent that launched this activity.
            barcodeView.initializeFromIntent(getIntent());
            // The callback fires for each decode until barcodeView is paused.
            barcodeView.decodeContinuous(callback);
            barcodeView.resume();

            // A new BeepManager is created on every call.
            beepManager = new BeepManager(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops decoding when the screen leaves the foreground; onResume restarts it.
        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        //Remove connection to database
        databaseHelper.close();

        super.onDestroy();
    }


    /*
     * Creates a switch inside the option menu to activate the offline mode
     * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (userType == Helper.EXPOSITOR_TYPE)
            getMenuInflater().inflate(R.menu.menu_expositor, menu);
        else {
            // The visitor menu's first item must be the offline switch, because it is looked up by
            // position.
            getMenuInflater().inflate(R.menu.menu, menu);
            //Offline switch
            MenuItem offlineSwitch = menu.getItem(0);
            // The switch reflects the stored offline preference each time the menu is built.
            offlineSwitch.setChecked(prefs.getBoolean("my_offline_enabled", false));
        }
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * Management of all possible option on click
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; anything else falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_change_course:
                // Goes to course selection and finishes this screen, so it is recreated with the
                // new preferences.
                Intent myIntent = new Intent(ScanBarcodeActivity.this, ManifestationActivity.class);
                startActivity(myIntent);
                finish();
                return true;
            // Flips the checkbox and persists the new state. Turning offline mode off does not
            // upload anything at once; stored rows are sent the next time this screen is created.
            case R.id.action_offline_mode:
                SharedPreferences.Editor preferencesEditor = prefs.edit();
                if (item.isChecked()) {
                    item.setChecked(false);
                    preferencesEditor.putBoolean("my_offline_enabled", false);
                } else {
                    item.setChecked(true);
                    preferencesEditor.putBoolean("my_offline_enabled", true);
                }
                preferencesEditor.apply();
                return true;
            case R.id.action_list_result:
                Intent myIntent2 = new Intent(ScanBarcodeActivity.this, ListRegistrationExpositorActivity.class);
                startActivity(myIntent2);
                return true;
            case R.id.action_logout:
                // Decoding is paused while the confirm dialog is open. Yes with an expositor user
                // logs out on the server first and clears the session only if that succeeds; other
                // users clear it at once. No or back restarts the camera.
                barcodeView.pause();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.are_you_sure)).setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    if (userType == Helper.EXPOSITOR_TYPE) {
                        AsyncTaskLogoutUtente asyncTaskLogoutUtente = new AsyncTaskLogoutUtente(this);
                        asyncTaskLogoutUtente.execute(userId);
                    } else {
                        logout();
                    }
                }).setNegativeButton(getString(R.string.no), (dialog, which) -> startCamera()).setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        logoutDialog.dismiss();
                        startCamera();
                    }
                    return true;
                });
                // The dialog field is assigned before show, because the key listener dismisses it
                // through this field.
                logoutDialog = builder.create();
                logoutDialog.setCanceledOnTouchOutside(false);
                logoutDialog.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Result handler of the ZXingScannerView. It uses its own throttle on lastBarcode and
     * scanTime, separate from the one in the camera callback.
     */
    @Override
    public void handleResult(Result rawResult) {
        //Get barcode result
        String barcode = rawResult.getText();
        // Every decode is shown as a toast, including ones the throttle rejects.
        Toast.makeText(this, barcode, Toast.LENGTH_SHORT).show();
        //Print the new barcode code
        System.out.println("LASTBARCODE: " + lastBarcode + ", BARCODE: " + barcode);

        //Set camera back to preview
        mScannerView.resumeCameraPreview(this);

        //If current scan was done more than 1.5 seconds ago
        long now = System.currentTimeMillis();
        boolean otherCodeAfter1500Ms = false, sameCodeAfter5000Ms = false;
        // A different code needs 1500 ms and the same code needs 5000 ms since the last accepted
        // scan. For example, the same code at 3 s is ignored and at 5 s is accepted, while another
        // code at 2 s is accepted.
        if (!lastBarcode.equals(barcode) && now - scanTime >= 1500)
            otherCodeAfter1500Ms = true;
        if (lastBarcode.equals(barcode) && now - scanTime >= 5000)
            sameCodeAfter5000Ms = true;
        if (otherCodeAfter1500Ms || sameCodeAfter5000Ms) {
            //If scanned barcode is different from last one or code is scanned after 5 seconds
            //Set last time scan as current time
            scanTime = now;
            //Set current barcode to last barcode
            lastBarcode = barcode;
            //Beep sound
            sounds.beepSound();

            //If is an exposer
            if (userType == Helper.EXPOSITOR_TYPE) {
                // Expositor users get a form for the code instead of a server check.
                Intent myIntent = new Intent(ScanBarcodeActivity.this, FormActivity.class);
                myIntent.putExtra("extra_barcode", lastBarcode);
                startActivity(myIntent);
            } else {
                //User type is visitors
                //Disable history layout
                linearHistoryLayout.setClickable(false);
                //Clear all history lists
                historyCheck.clear();
                historyDate.clear();
                historyDescription.clear();
                historyGate.clear();
                //Display ready to evaluate message
                runOnUiThread(() -> {
                    message.setText(getText(R.string.evalutate));
                    success.setText("");
                });
                //If offline mode is enabled
                if (prefs.getBoolean("my_offline_enabled", false)) {
                    insertOfflineMode(lastBarcode);
                } else {
                    //Check barcode on server
                    AsyncTaskCheckManager asyncTaskCheckManager = new AsyncTaskCheckManager(this);
                    // barcode equals lastBarcode here, since it was assigned just above.
                    asyncTaskCheckManager.execute(String.valueOf(manifestationValue), barcode, String.valueOf(userId), String.valueOf(courseValue), String.valueOf(entranceValue));
                }
            }
        } else {
            //Resume camera
            mScannerView.resumeCameraPreview(this);
        }
    }

    /**
     * Barcode scanner callback
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        // Accepts any code, new or repeated, once 1500 ms have passed since the last accepted
        // scan. Because barcodeView is paused on acceptance and resumed only when a result is
        // shown, no decodes arrive while a check is pending.
        @Override
        public void barcodeResult(BarcodeResult barcodeResult) {
            //Get barcode result
            String barcode = barcodeResult.getText();
            //Print the new barcode code
            System.out.println("LASTBARCODE: " + lastBarcode + ", BARCODE: " + barcode);

            //If last scan was done at least 1.5 seconds ago
            long now = System.currentTimeMillis();
            if (now - scanTime >= 1500) {
                // Recorded so that testScan can tell whether the direction changed since this
                // scan.
                lastScanEntranceValue = entranceValue;
                //Enable device
                retry = false;
                //Throw feed back
                beepManager.playBeepSoundAndVibrate();
                //Pause scan camera
                barcodeView.pause();
                //Set last time scan as current time
                scanTime = now;
                //Set current barcode to last barcode
                lastBarcode = barcode;
                //Beep sound
                sounds.beepSound();

                //If is an exposer
                if (userType == Helper.EXPOSITOR_TYPE) {
                    Intent myIntent = new Intent(ScanBarcodeActivity.this, FormActivity.class);
                    myIntent.putExtra("extra_barcode", lastBarcode);
                    startActivity(myIntent);
                } else {
                    //User type is visitors
                    //Disable history layout
                    linearHistoryLayout.setClickable(false);
                    //Clear all history lists
                    historyCheck.clear();
                    historyDate.clear();
                    historyDescription.clear();
                    historyGate.clear();

                    //Display ready to evaluate message
                    runOnUiThread(() -> {
                        message.setText(getText(R.string.evalutate));
                        success.setText("");
                    });

                    //If offline mode is enabled
                    if (prefs.getBoolean("my_offline_enabled", false)) {
                        insertOfflineMode(lastBarcode);
                    } else {
                        //Check barcode on server
                        AsyncTaskCheckManager asyncTaskCheckManager = new AsyncTaskCheckManager(ScanBarcodeActivity.this);
                        asyncTaskCheckManager.execute(String.valueOf(manifestationValue), lastBarcode, String.valueOf(userId), String.valueOf(courseValue), String.valueOf(entranceValue));
                    }
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> list) {
        }
    };

    /**
     * Stores the code locally after a 500 ms delay on a Handler tied to the calling thread's
     * looper. The manifestation, user, course and direction are read when the delayed block runs,
     * not when the code was scanned.
     */
    private void insertOfflineMode(String barcode) {
        new android.os.Handler().postDelayed(
                () -> {
                    //Save scan to database
                    //Display offline number
                    visitorsOfflineLayout.setVisibility(View.VISIBLE);
                    // Kept unclickable because no history is fetched for a locally stored code.
                    linearHistoryLayout.setClickable(false);
                    //Insert entry to database
                    databaseHelper.insertEntry(manifestationValue, barcode, userId, courseValue, entranceValue);
                    //Count entries
                    int entryCount = databaseHelper.getOfflineEntriesCount();
                    //Count exits
                    int exitCount = databaseHelper.getOfflineExitsCount();
                    // Same entries-minus-exits count as in onCreate, recomputed from the database
                    // after the insert.
                    countVisitorsOffline.setText(String.valueOf(entryCount - exitCount));
                    offlineScan();
                },
                500);
    }

    /**
     * Static and holding the activity only weakly, so a pending request does not keep a closed
     * activity alive. Each step returns early once the activity is gone.
     */
    private static class AsyncTaskLogoutUtente extends AsyncTask<Integer, Void, Integer> {
        private WeakReference<ScanBarcodeActivity> activityReference;

        AsyncTaskLogoutUtente(ScanBarcodeActivity context) {
            activityReference = new WeakReference<>(context);
        }

        protected Integer doInBackground(Integer... param) {
            final String NAMESPACE = "http://tempuri.org/";
            final String METHOD_NAME = "LogoutUtente";
            final String SOAP_ACTION = "http://tempuri.org/LogoutUtente";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // The user id arrives as the Integer passed to execute.
            request.addProperty("idutente", param[0]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Uses the .NET-style encoding option of ksoap2 for this service.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            String url;
            //Get beta database choice
            ScanBarcodeActivity scanBarcodeActivity = activityReference.get();
            // Once the activity is gone no request is sent; onPostExecute then also finds the
            // reference empty and returns.
            if (scanBarcodeActivity == null) return null;
            // The beta preference chooses the test endpoint; otherwise the production one is used.
            if (scanBarcodeActivity.prefs.getBoolean("my_database_beta", false)) {
                url = "https://scannertest.ticketing.example/webservicemanager.asmx";
            } else {
                url = "https://scanner.ticketing.example/webservicemanager.asmx";
            }
            HttpTransportSE httpTransport = new HttpTransportSE(url);

            try {
                httpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                // The answer must be numeric text; any exception, including a failed parse, falls
                // through to -1.
                return Integer.parseInt(response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return -1;
        }

        protected void onPostExecute(Integer result) {
            ScanBarcodeActivity scanBarcodeActivity = activityReference.get();
            if (scanBarcodeActivity == null) return;
            // Any value other than -1 counts as logged out on the server, including 0.
            if (result != -1) {
                //Logout
                scanBarcodeActivity.logout();
            } else {
                //Restart scanning
                scanBarcodeActivity.startCamera();
                Toast.makeText(scanBarcodeActivity, scanBarcodeActivity.getString(R.string.error_logout), Toast.LENGTH_LONG).show();
            }
        }
    }

    private static class AsyncTaskGetVisitatori extends AsyncTask<String, Void, Integer> {
        private WeakReference<ScanBarcodeActivity> activityReference;

        AsyncTaskGetVisitatori(ScanBarcodeActivity context) {
            activityReference = new WeakReference<>(context);
        }

        /**
         * param[0] is the manifestation id and param[1] the course id, both as strings.
         */
        protected Integer doInBackground(String... param) {
            final String NAMESPACE = "http://tempuri.org/";
            final String METHOD_NAME = "GetVisitatori";
            final String SOAP_ACTION = "http://tempuri.org/GetVisitatori";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("idmanifestazione", param[0]);
            request.addProperty("idcorso", param[1]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            String url;
            final ScanBarcodeActivity scanBarcodeActivity = activityReference.get();
            if (scanBarcodeActivity == null) return null;
            //Get beta database choice
            if (scanBarcodeActivity.prefs.getBoolean("my_database_beta", false)) {
                url = "https://scannertest.ticketing.example/webservicemanager.asmx";
            } else {
                url = "https://scanner.ticketing.example/webservicemanager.asmx";
            }
            HttpTransportSE httpTransport = new HttpTransportSE(url);

            try {
                httpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                return Integer.parseInt(response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // null marks a failure so onPostExecute can fall back to the cached count.
            return null;
        }

        protected void onPostExecute(Integer result) {
            ScanBarcodeActivity scanBarcodeActivity = activityReference.get();
            if (scanBarcodeActivity == null) return;
            if (result != null) {
                SharedPreferences.Editor preferencesEditor = scanBarcodeActivity.prefs.edit();
                // Cached so that a later failed request can still show the last known count.
                preferencesEditor.putInt("my_visitors_count", result);
                preferencesEditor.apply();
                scanBarcodeActivity.countVisitorsOnline.setText(result + " persone presenti");
            } else {
                // The cached count defaults to 0 if nothing was ever stored.
                scanBarcodeActivity.countVisitorsOnline.setText(scanBarcodeActivity.prefs.getInt("my_visitors_count", 0) + " persone presenti");
                Toast.makeText(scanBarcodeActivity, scanBarcodeActivity.getString(R.string.error_visitors), Toast.LENGTH_SHORT).show();
            }
            // Re-enabled on both paths, so the count can be requested again.
            scanBarcodeActivity.visitorsOnlineLayout.setClickable(true);
        }
    }

    private static class AsyncTaskSendOffline extends AsyncTask<String, Void, Integer> {
        private WeakReference<ScanBarcodeActivity> activityReference;
        /**
         * Row id set in doInBackground and read in onPostExecute; each stored row gets its own
         * task, so the field is never shared between rows.
         */
        private String entryId;

        AsyncTaskSendOffline(ScanBarcodeActivity context) {
            activityReference = new WeakReference<>(context);
        }

        protected Integer doInBackground(String... param) {
            final String NAMESPACE = "http://tempuri.org/";
            final String METHOD_NAME = "SendOffline";
            final String SOAP_ACTION = "http://tempuri.org/SendOffline";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // param[0] is the local row id and is not sent; params 1–6 go to the server.
            entryId = param[0];
            request.addProperty("idmanifestazione", param[1]);
            request.addProperty("codice20", param[2]);
            request.addProperty("idutilizzatore", param[3]);
            request.addProperty("dataora", param[4]);
            request.addProperty("idcorso", param[5]);
            // The direction stored with the row, 0 or 1.
            request.addProperty("ckexit", param[6]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            String url;
            //Get beta database choice
            ScanBarcodeActivity scanBarcodeActivity = activityReference.get();
            if (scanBarcodeActivity == null) return null;
            if (scanBarcodeActivity.prefs.getBoolean("my_database_beta", false)) {
                url = "https://scannertest.ticketing.example/webservicemanager.asmx";
            } else {
                url = "https://scanner.ticketing.example/webservicemanager.asmx";
            }
            HttpTransportSE httpTransport = new HttpTransportSE(url);
            try {
                httpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                return Integer.parseInt(response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // -1 marks a failure; onPostExecute then keeps the row.
            return -1;
        }

        protected void onPostExecute(Integer result) {
            ScanBarcodeActivity scanBarcodeActivity = activityReference.get();
            if (scanBarcodeActivity == null) return;
            // Only a result other than -1 and 0 deletes the row. In all other cases the row stays
            // and is sent again the next time the screen is created with offline mode off.
            if (result != -1 && result != 0) {
                scanBarcodeActivity.databaseHelper.deleteEntry(entryId);
                //Get actual number of visitors if available
                scanBarcodeActivity.visitorsOnlineLayout.performClick();
                //If there are still scans saved offline
                if (scanBarcodeActivity.databaseHelper.getAllOffline().size() > 0) {
                    // The count is recomputed from the rows still stored, or hidden when none are
                    // left.
                    scanBarcodeActivity.visitorsOfflineLayout.setVisibility(View.VISIBLE);
                    //Count entries
                    int entryCount = scanBarcodeActivity.databaseHelper.getOfflineEntriesCount();
                    //Exit count
                    int exitCount = scanBarcodeActivity.databaseHelper.getOfflineExitsCount();
                    scanBarcodeActivity.countVisitorsOffline.setText(String.valueOf(entryCount - exitCount));
                } else {
                    scanBarcodeActivity.visitorsOfflineLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private static class AsyncTaskCheckManager extends AsyncTask<String, Void, SoapObject> {
        private WeakReference<ScanBarcodeActivity> activityReference;
        /**
         * Code being checked, set in doInBackground and reused in onPostExecute for the history
         * request or the offline fallback.
         */
        private String barcode;

        AsyncTaskCheckManager(ScanBarcodeActivity context) {
            activityReference = new WeakReference<>(context);
        }

        protected SoapObject doInBackground(String... param) {
            final String NAMESPACE = "http://tempuri.org/";
            final String METHOD_NAME = "CheckManager";
            final String SOAP_ACTION = "http://tempuri.org/CheckManager";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // Parameter order: 0 manifestation, 1 code, 2 user, 3 course, 4 direction.
            barcode = param[1];
            request.addProperty("idmanifestazione", param[0]);
            request.addProperty("codice20", param[1]);
            request.addProperty("idutilizzatore", param[2]);
            request.addProperty("idcorso", param[3]);
            request.addProperty("ckexit", param[4]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            String url;
            //Get beta database choice
            ScanBarcodeActivity scanBarcodeActivity = activityReference.get();
            if (scanBarcodeActivity == null) return null;
            if (scanBarcodeActivity.prefs.getBoolean("my_database_beta", false)) {
                url = "https://scannertest.ticketing.example/webservicemanager.asmx";
            } else {
                url = "https://scanner.ticketing.example/webservicemanager.asmx";
            }
            HttpTransportSE httpTransport = new HttpTransportSE(url);

            try {
                //Close the connection after each call
                List<HeaderProperty> headerPropertyList = new ArrayList<>();
                // The "Connection: close" header asks the server to close the HTTP connection
                // after this call.
                headerPropertyList.add(new HeaderProperty("Connection", "close"));
                httpTransport.call(SOAP_ACTION, envelope, headerPropertyList);
                return (SoapObject) envelope.getResponse();
            } catch (IOException e) {
                e.printStackTrace();
                // Failures are turned into marker objects in the "ERROR" namespace, so
                // onPostExecute can tell an I/O failure from any other failure.
                return new SoapObject("ERROR", "IOEXCEPTION");
            } catch (Exception e) {
                e.printStackTrace();
                return new SoapObject("ERROR", "OTHER EXCEPTION");
            }
        }

        protected void onPostExecute(SoapObject result) {
            ScanBarcodeActivity scanBarcodeActivity = activityReference.get();
            if (scanBarcodeActivity == null) return;
            // An I/O failure asks for a rescan and stores nothing; any other failure stores the
            // code offline.
            if (result.getNamespace().equals("ERROR")) {
                if (result.getName().equals("IOEXCEPTION"))
                {
                    //Ask to scan again
                    scanBarcodeActivity.retryScan();
                } else {
                    scanBarcodeActivity.insertOfflineMode(barcode);
                }
            } else {
                // The answer's properties are read by position: 0 status code, 1 message, 2
                // current visitor count.
                int status = Integer.parseInt(result.getProperty(0).toString());
                String msg = result.getProperty(1).toString();

                int visitors = Integer.parseInt(result.getProperty(2).toString());
                //Save visitors on file
                SharedPreferences.Editor preferencesEditor = scanBarcodeActivity.prefs.edit();
                preferencesEditor.putInt("my_visitors_count", visitors);
                preferencesEditor.apply();
                //Print visitors
                scanBarcodeActivity.countVisitorsOnline.setText(visitors + " persone presenti");

                //Retrieve code history
                AsyncTaskHistory asyncTaskHistory = new AsyncTaskHistory(scanBarcodeActivity);
                // History is requested for the same code after every server answer, whether it
                // reports ok or error.
                asyncTaskHistory.execute(String.valueOf(scanBarcodeActivity.manifestationValue), barcode, String.valueOf(scanBarcodeActivity.courseValue));
                //Display success
                if ((status > 99 && status < 200) || (status > 299 && status < 400))
                    scanBarcodeActivity.okScan(msg);
                else
                    scanBarcodeActivity.errorScan(msg);
            }
        }
    }

    private static class AsyncTaskHistory extends AsyncTask<String, Void, SoapObject> {
        private WeakReference<ScanBarcodeActivity> activityReference;

        AsyncTaskHistory(ScanBarcodeActivity context) {
            activityReference = new WeakReference<>(context);
        }

        /**
         * Parameter order: 0 manifestation, 1 code, 2 course.
         */
        protected SoapObject doInBackground(String... param) {
            final String NAMESPACE = "http://tempuri.org/";
            final String METHOD_NAME = "History";
            final String SOAP_ACTION = "http://tempuri.org/History";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("idmanifestazione", param[0]);
            request.addProperty("codice20", param[1]);
            request.addProperty("idcorso", param[2]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            String url;
            //Get beta database choice
            ScanBarcodeActivity scanBarcodeActivity = activityReference.get();
            if (scanBarcodeActivity == null) return null;
            if (scanBarcodeActivity.prefs.getBoolean("my_database_beta", false)) {
                url = "https://scannertest.ticketing.example/webservicemanager.asmx";
            } else {
                url = "https://scanner.ticketing.example/webservicemanager.asmx";
            }
            HttpTransportSE httpTransport = new HttpTransportSE(url);

            try {
                httpTransport.call(SOAP_ACTION, envelope);
                return (SoapObject) envelope.getResponse();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failure returns null, which leaves the history empty and the layout unclickable.
            return null;
        }

        protected void onPostExecute(SoapObject result) {
            // Print history log
            ScanBarcodeActivity scanBarcodeActivity = activityReference.get();
            if (scanBarcodeActivity == null) return;
            if (result != null) {
                // Each property is a row object holding status, date, description and gate at
                // positions 0–3. They are appended to the four lists in the same step, so indexes
                // line up for HistoryAdapter.
                if (result.getPropertyCount() > 0) {
                    for (int i = 0; i < result.getPropertyCount(); i++) {
                        SoapObject historyRow = (SoapObject) result.getProperty(i);
                        scanBarcodeActivity.historyCheck.add(historyRow.getProperty(0).toString());
                        scanBarcodeActivity.historyDate.add(historyRow.getProperty(1).toString());
                        scanBarcodeActivity.historyDescription.add(historyRow.getProperty(2).toString());
                        scanBarcodeActivity.historyGate.add(historyRow.getProperty(3).toString());
                    }

                    //Activate layout
                    scanBarcodeActivity.linearHistoryLayout.setClickable(true);
                }
            }
        }
    }
}
