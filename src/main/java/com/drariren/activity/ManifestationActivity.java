/*
 * Lets the user confirm the event stored in preferences and optionally pick one of its courses,
 * then saves that choice and opens a counting or a scanning screen. onCreate fills a single-entry,
 * disabled event spinner from preferences. That spinner's selection listener clears the course
 * lists and starts AsyncTaskGetCorsi, which asks a SOAP web service for the event's courses,
 * appends them to the activity's course lists and rebinds the course spinner. The confirm handler
 * later reads those same lists by spinner position.
 */
package com.drariren.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drariren.R;
import com.drariren.util.Helper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ManifestationActivity extends AppCompatActivity {

    /**
     * Names and values are parallel lists: one index describes one entry in both, and spinner
     * positions index straight into them.
     */
    private List<String> manifestationsNames;
    private List<Integer> manifestationsValues;
    /**
     * Index 0 always holds the placeholder from resetCourses, with value -1; fetched courses are
     * appended after it.
     */
    private List<String> coursesNames;
    private List<Integer> coursesValues;
    private Spinner spinnerManifestations;
    private Spinner spinnerCourses;
    private Button confirmButton;
    private String manifestationName;
    private int manifestationValue;
    private int userId;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manifestation);

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);

        if(prefs.getBoolean("my_database_beta", false)){
            ImageView beta = findViewById(R.id.imageView3);
            beta.setVisibility(View.VISIBLE);
        }

        manifestationsNames = new ArrayList<>();
        manifestationsValues = new ArrayList<>();
        coursesNames = new ArrayList<>();
        coursesValues = new ArrayList<>();
        spinnerManifestations = findViewById(R.id.spinner);
        spinnerCourses = findViewById(R.id.spinner2);
        // The course spinner has no adapter until a fetch succeeds, so its selected position stays
        // -1 until then.
        resetCourses();
        confirmButton = findViewById(R.id.button);
        confirmButton.setOnClickListener(view -> {
            if(spinnerManifestations.getCount() == 0){
                Toast.makeText(this, getText(R.string.error_find_manifestations), Toast.LENGTH_LONG).show();
            }
            else {
                // Blocks a second tap from starting the next screen twice before finish takes
                // effect.
                confirmButton.setClickable(false);

                SharedPreferences.Editor editor = prefs.edit();

                // Position 0 is the placeholder and -1 means no adapter was ever set, so either
                // case means that no course was chosen.
                if(spinnerCourses.getSelectedItemPosition() != 0 && spinnerCourses.getSelectedItemPosition() != -1){
                    // A different course restarts the visitor count. For example, with course 12
                    // stored, picking 15 writes 0, while picking 12 again keeps the count.
                    if(coursesValues.get(spinnerCourses.getSelectedItemPosition()) != prefs.getInt("my_course_value", -1)){
                        editor.putInt("my_visitors_count", 0);
                    }
                    editor.putInt("my_course_value", coursesValues.get(spinnerCourses.getSelectedItemPosition()));
                    editor.putString("my_course_name", coursesNames.get(spinnerCourses.getSelectedItemPosition()));
                }
                else {
                    // The visitor count is reset unless no course was stored before: -1 before
                    // any choice, 0 after one without a course.
                    int storedCourse = prefs.getInt("my_course_value", -1);
                    if(-1 != storedCourse && 0 != storedCourse){
                        editor.putInt("my_visitors_count", 0);
                    }
                    // Stores 0 as the "no course" marker, kept apart from -1, which means nothing
                    // was ever confirmed.
                    editor.putInt("my_course_value", 0);
                    editor.putString("my_course_name", "");
                }

                editor.apply();

                // The stored user type picks the next screen: the counter for
                // Helper.CONTA_INGRESSI_TYPE, the barcode scanner otherwise.
                if(prefs.getInt("my_user_type", -1) == Helper.CONTA_INGRESSI_TYPE){
                    startActivity(new Intent(this, CounterActivity.class));
                }
                else {
                    startActivity(new Intent(this, ScanBarcodeActivity.class));
                }
                finish();
            }
        });

        // Missing preferences give an event value of -1 and an empty name, which still become the
        // spinner's single entry.
        userId = prefs.getInt("my_user_id", -1);
        manifestationValue = prefs.getInt("my_manifestation_value", -1);
        manifestationName = prefs.getString("my_manifestation_name", "");
        manifestationsValues.add(manifestationValue);
        manifestationsNames.add(manifestationName);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, manifestationsNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerManifestations.setAdapter(adapter);
        spinnerManifestations.setSelection(0);
        // With one entry and the spinner disabled, the user can only confirm the stored event, not
        // change it.
        spinnerManifestations.setEnabled(false);
        spinnerManifestations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Clearing first keeps courses from an earlier fetch from piling up, because the
                // task appends to these lists.
                resetCourses();
                // Passes the event value as parameter 0 and the user id as parameter 1, matching
                // the property order built in doInBackground.
                new AsyncTaskGetCorsi(ManifestationActivity.this).execute(manifestationsValues.get(spinnerManifestations.getSelectedItemPosition()), userId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Helper.requestPermissions(this);
    }

    /**
     * Brings both course lists back to the placeholder-only state that position 0 in the confirm
     * handler relies on.
     */
    private void resetCourses(){
        coursesNames.clear();
        coursesValues.clear();
        coursesNames.add(getString(R.string.no_courses));
        coursesValues.add(-1);
    }

    @SuppressLint("StaticFieldLeak")
    private static class AsyncTaskGetCorsi extends AsyncTask<Integer, Void, SoapObject>
    {

        /**
         * A weak reference keeps a running request from holding the activity alive after it is
         * closed.
         */
        private WeakReference<ManifestationActivity> activityReference;

        AsyncTaskGetCorsi(ManifestationActivity context)
        {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected SoapObject doInBackground(Integer... integers){
            SoapObject soapObject = new SoapObject("http://tempuri.org/", "GetCorsi");

            soapObject.addProperty("idManifestazione", integers[0]);
            soapObject.addProperty("idutente", integers[1]);


            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The dotNet flag makes ksoap2 encode the envelope in the form .NET SOAP services
            // expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);

            String url;

            // Reads preferences through the weak reference; this runs off the main thread after
            // the activity may already be gone, and then nothing is sent.
            ManifestationActivity activity = activityReference.get();
            if (activity == null) return null;
            // Uses the same preference flag that shows the beta image in onCreate to choose the
            // beta or the regular endpoint.
            if(activity.prefs.getBoolean("my_database_beta", false)){
                url = "https://beta.ticketservice.example/webservicemanager.asmx";
            }
            else {
                url = "https://ticketservice.example/webservicemanager.asmx";
            }

            HttpTransportSE transportSE = new HttpTransportSE(url);

            try {
                transportSE.call("http://tempuri.org/GetCorsi", envelope);

                // Any transport or parsing exception falls through to return null, which
                // onPostExecute reports as a connection error.
                return (SoapObject) envelope.getResponse();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(SoapObject result)
        {
            ManifestationActivity activity = activityReference.get();
            if (activity == null) return;
            if (result != null) {
                // Each child is expected to be a course object with its numeric id at property 0
                // and its name at property 1. An empty response leaves only the placeholder and
                // sets no adapter.
                if (result.getPropertyCount() > 0) {
                    for (int i = 0; i < result.getPropertyCount(); i++){
                        SoapObject courseObject = (SoapObject) result.getProperty(i);
                        activity.coursesValues.add(Integer.parseInt(courseObject.getProperty(0).toString()));
                        activity.coursesNames.add(courseObject.getProperty(1).toString());
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                            android.R.layout.simple_spinner_item, activity.coursesNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // The adapter wraps the activity's own coursesNames list, so spinner positions
                    // stay aligned with coursesValues.
                    activity.spinnerCourses.setAdapter(adapter);

                }
            }
            else {
                Toast.makeText(activity, activity.getText(R.string.error_connection_courses), Toast.LENGTH_LONG).show();
            }

        }
    }
}
