/*
 * Shows a person's details in a form, fills it in from a SOAP web service, lets the user attach up
 * to three camera photos, and posts the edited details back. onCreate starts one of two lookup
 * tasks: the numeric-id lookup when the launching intent carries "idUtenteExtra", otherwise the
 * barcode lookup. The lookup's onPostExecute fills the fields and makes the confirm button
 * clickable. A confirm click collects the field values as thirteen strings and passes them to the
 * submit task, which also reads the compressed photo bytes from imagesInByte. All three tasks
 * reach the activity through a weak reference and pick the beta or production endpoint from the
 * same shared-preference flag.
 */
package com.drariren.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.drariren.R;
import com.drariren.database.MyDatabaseHelper;
import com.drariren.database.Province;
import com.drariren.database.State;
import com.drariren.dialog.DismissUserDialog;
import com.drariren.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

/**
 * The {@link FormActivity} class.
 * Shows and edits the data of a user and sends it to the WebService server.
 */
public class FormActivity extends AppCompatActivity {

    private TextView businessName;
    private EditText name;
    private EditText surname;
    private EditText notes;
    private EditText email;
    /**
     * Postal code field, visible only while the selected state is "Italia". The lookups fill it
     * and the confirm click reads it directly.
     */
    private EditText cap;
    /**
     * The column selected here is sent as "valore" shifted by one. The id lookup restores the
     * selection and the barcode lookup sets the column count.
     */
    private SegmentedControl segmentedControl;
    private EditText telephone;
    private Spinner statesSpinner, provincesSpinner;
    /**
     * Hidden together whenever a state other than "Italia" is selected, so province and postal
     * code can only be entered for that state.
     */
    private LinearLayout provincesLayout, capLayout;
    private MyDatabaseHelper databaseHelper;
    /**
     * Holds the user id, the manifestation id and the beta flag. The background tasks read the
     * beta flag through this field, so it is set before any task is started.
     */
    private SharedPreferences prefs;

    /**
     * Each list runs parallel to its spinner's entries. Index 0 holds an empty code for the
     * "select" placeholder, and index i+1 holds the code of the i-th database row. A spinner
     * position therefore maps straight to a code, and indexOf(code) maps a code back to a
     * position.
     */
    private List<String> statesCodes, provincesCodes;
    /**
     * The three arrays below share slot indexes 0 to 2, and each slot index also serves as the
     * camera request code.
     */
    private ImageView[] imageViews;
    /**
     * Temporary file each camera capture writes to. A slot stays null until startCamera runs for
     * it.
     */
    private File[] images;
    /**
     * JPEG bytes per slot, or null when no usable photo was captured; these bytes are what the
     * submit task uploads.
     */
    private byte[][] imagesInByte;
    private static final int PHOTO_NUM = 3;
    private TextInputEditText textInputEditTextCognome, textInputEditTextNome, textInputEditTextEmail, textInputEditTextTelefono, textInputEditTextNote, textInputEditTextRagioneSociale;
    private MaterialButton confirmButton;
    /**
     * Created only by the confirm click and dismissed by the submit task's onPostExecute on both
     * outcomes.
     */
    private ProgressDialog progressDialog;
    /**
     * Loading overlay that stays visible until a lookup returns at least one property.
     */
    private RelativeLayout relativeLayoutLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Apertura shared prefs.
        prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Veriica se in beta.
        boolean inBeta = prefs.getBoolean("my_database_beta", false);
        if (inBeta) {
            ImageView imageView = findViewById(R.id.imageView2);
            imageView.setVisibility(View.VISIBLE);
        }
        Intent scannedIntent = getIntent();
        // Defaults to -1 when no manifestation id is saved; the value is forwarded as-is to the
        // lookup and the submit.
        int idManifestation = prefs.getInt("my_manifestation_value", -1);
        // Get barcode from intent.
        String barcode = scannedIntent.getStringExtra("extra_barcode");
        // Get utente exstra id.
        int idUtenteExtra = scannedIntent.getIntExtra("idUtenteExtra", -1);

        int userID = prefs.getInt("my_user_id", -1);

        // The tasks start before the views below are bound. This still works because onPostExecute
        // is posted to the main thread and cannot run until onCreate has returned.
        if (idUtenteExtra != -1) {
            new AsyncGetUtenteExtra(this).execute(idUtenteExtra, userID);
        } else {
            // All three barcode-lookup arguments travel as strings, and params[0..2] in
            // AsyncTaskGetutente follow this order.
            new AsyncTaskGetutente(this).execute(barcode, String.valueOf(idManifestation), String.valueOf(userID));
        }

        databaseHelper = new MyDatabaseHelper(getApplicationContext());

        businessName = findViewById(R.id.buisnessName);
        name = findViewById(R.id.name);
        surname = findViewById(R.id.surname);
        notes = findViewById(R.id.notes);
        email = findViewById(R.id.email);
        cap = findViewById(R.id.cap);
        telephone = findViewById(R.id.phone);
        statesSpinner = findViewById(R.id.statesSpinner);
        provincesSpinner = findViewById(R.id.provincesSpinner);
        provincesLayout = findViewById(R.id.provincesLayout);
        capLayout = findViewById(R.id.capLayout);
        segmentedControl = findViewById(R.id.segmentedControl);
        confirmButton = findViewById(R.id.button2);
        textInputEditTextCognome = findViewById(R.id.edt_cognome);
        textInputEditTextNome = findViewById(R.id.edt_nome);
        textInputEditTextEmail = findViewById(R.id.edt_email);
        textInputEditTextTelefono  = findViewById(R.id.edt_telefono);
        textInputEditTextNote = findViewById(R.id.edt_note);
        textInputEditTextRagioneSociale = findViewById(R.id.edt_business_name);
        relativeLayoutLoading = findViewById(R.id.layout_loading);

        // Slot i's view, file and byte row share index i, and the click listeners pass i to
        // startCamera as the request code.
        imageViews = new ImageView[PHOTO_NUM];
        imageViews[0] = findViewById(R.id.imageView5);
        imageViews[1] = findViewById(R.id.imageView6);
        imageViews[2] = findViewById(R.id.imageView7);

        imageViews[0].setOnClickListener((View v) -> startCamera(0));

        imageViews[1].setOnClickListener((View v) -> startCamera(1));

        imageViews[2].setOnClickListener((View v) -> startCamera(2));



        // Filled lazily by startCamera, one new file per launch.
        images = new File[PHOTO_NUM];

        // Rows stay null until onActivityResult stores compressed bytes.
        imagesInByte = new byte[PHOTO_NUM][];

        // States spinner.
        List<State> states = databaseHelper.getStates();
        // Index 0 of both lists is the placeholder, so a newly shown spinner maps to the empty
        // code "".
        List<String> statesNames = new ArrayList<>();
        statesCodes = new ArrayList<>();
        statesNames.add(getString(R.string.select));
        statesCodes.add("");

        for (State s : states){
            // Aggiungi il nome dello stato
            statesNames.add(s.getName());
            // Aggiungi la sigla dello stato.
            statesCodes.add(s.getCode());
        }

        // Spinner adapter.
        ArrayAdapter<String> dataStateAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, statesNames);

        dataStateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statesSpinner.setAdapter(dataStateAdapter);

        statesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The check matches the displayed name rather than the code, so it relies on the
                // database name being exactly "Italia". The placeholder at position 0 falls into
                // the else branch and hides the province and postal code.
                if (statesNames.get(position).equals("Italia")){
                    // Mostra provincie e cap.
                    provincesLayout.setVisibility(View.VISIBLE);
                    capLayout.setVisibility(View.VISIBLE);
                } else {
                    // Azzera provincia e cap.
                    provincesSpinner.setSelection(0);
                    cap.setText("");
                    // Nasconde area.
                    provincesLayout.setVisibility(View.GONE);
                    capLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Province spinner.
        List<Province> provinces = databaseHelper.getProvinces();
        // Built with the same placeholder-at-index-0 scheme as the states lists.
        List<String> provincesNames = new ArrayList<>();
        provincesCodes = new ArrayList<>();
        provincesNames.add(getResources().getString(R.string.select));
        provincesCodes.add("");
        for (Province p : provinces){
            // Aggiungi il nome della provincia.
            provincesNames.add(p.getName());
            // Aggiungi la sigla della provincia.
            provincesCodes.add(p.getCode());
        }

        // Spinner adapter.
        ArrayAdapter<String> dataProvinceAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, provincesNames);
        dataProvinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provincesSpinner.setAdapter(dataProvinceAdapter);

        // Stays unclickable until a lookup fills the form, so nothing can be submitted before the
        // data has loaded.
        confirmButton.setClickable(false);
        confirmButton.setOnClickListener((View v) -> {
            // Disabled again so a second tap cannot start a parallel submit; the task re-enables
            // it only when the submit fails.
            confirmButton.setClickable(false);
            progressDialog = ProgressDialog.show(FormActivity.this, "", getString(R.string.loading), true);
            // The order of these thirteen strings is the contract with params[0..12] of
            // AsyncTaskSetutenteapp, so moving one shifts every field. ArrayAdapter item ids equal
            // positions, so getSelectedItemId indexes the parallel code lists directly; position
            // 0, for example, yields "".
            new AsyncTaskSetutenteapp(FormActivity.this).execute(
                    String.valueOf(prefs.getInt("my_user_id", -1)),
                    barcode,
                    String.valueOf(idManifestation),
                    String.valueOf(segmentedControl.getLastSelectedColumnAndRow()[0]),
                    textInputEditTextNote.getText().toString(),
                    cap.getText().toString(),
                    textInputEditTextEmail.getText().toString(),
                    statesCodes.get((int)statesSpinner.getSelectedItemId()),
                    provincesCodes.get((int)provincesSpinner.getSelectedItemId()),
                    textInputEditTextNome.getText().toString(),
                    textInputEditTextCognome.getText().toString(),
                    textInputEditTextTelefono.getText().toString(),
                    textInputEditTextRagioneSociale.getText().toString()



                    );
        });

        // Ask for permissions.
        Helper.requestPermissions(this);
    }

    /**
     * Avvia la fotocamera.
     * @param id id foto.
     */
    private void startCamera(int id){
        // Each launch replaces the slot's earlier file reference with a new file named by the
        // current time in milliseconds in the external storage root.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        images[id] = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
        // EXTRA_OUTPUT makes the camera app write the full image into that file instead of
        // returning a thumbnail in the result intent.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(images[id]));
        // The slot index doubles as the request code, which tells onActivityResult which view and
        // byte row to update.
        startActivityForResult(cameraIntent, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked. When the user cancels, the file holds no image, the view ends
        // up without a drawable, and the else branch restores the placeholder icon and clears the
        // bytes.
        if (requestCode >= 0 && requestCode <= 3){
            Uri imageUri = Uri.fromFile(images[requestCode]);
            imageViews[requestCode].setImageURI(imageUri);
            // Se l'immagine è valida.
            if (imageViews[requestCode].getDrawable() != null){
                // Ottieni il Bitmap.
                Bitmap bitmap = ((BitmapDrawable)imageViews[requestCode].getDrawable()).getBitmap();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The displayed bitmap is re-encoded as JPEG at quality 60, and these bytes, not
                // the file, are uploaded. That is why the file can be deleted below.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream );
                // Ottieni il byte array.
                imagesInByte[requestCode] = byteArrayOutputStream.toByteArray();
                // Ingrandisci l'immagine.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                imageViews[requestCode].setLayoutParams(params);
            } else {
                imageViews[requestCode].setImageResource(R.drawable.ic_photo_camera_black_24dp);
                // Ingrandisci l'immagine.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                imageViews[requestCode].setLayoutParams(params);
                imagesInByte[requestCode] = null;
            }
            // Cancella immagine esistente.
            if (images[requestCode] != null && images[requestCode].exists())
                images[requestCode].delete();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so the activity is not finished here; a DismissUserDialog is
        // shown instead.
        FragmentManager fragmentManager = getSupportFragmentManager();
        DismissUserDialog dismissUserDialog = new DismissUserDialog();
        dismissUserDialog.show(fragmentManager, "fragment_edit_name");
    }

    @Override
    protected void onDestroy() {
                // Closes the helper opened in onCreate. The states and provinces were already
                // copied into lists, so the form needs no further database access.
                databaseHelper.close();
        super.onDestroy();
    }

    /**
     * The {@link AsyncTaskSetutenteapp} class.
     * Provides methods to communicate with WebSevice server.
     */
    private static class AsyncTaskSetutenteapp extends AsyncTask<String, Void, Integer> {
        /**
         * A weak reference lets a task that outlives the form avoid keeping it alive, so every
         * callback re-checks it for null.
         */
        private WeakReference<FormActivity> activityReference;
        AsyncTaskSetutenteapp(FormActivity context) {
            activityReference = new WeakReference<>(context);
        }
        @Override
        protected Integer doInBackground(String ... params) {
            // Property names and order follow the web method's parameters, and the values come
            // from params in the order built by the confirm click.
            SoapObject request = new SoapObject("http://tempuri.org/", "Setutenteapp");
            // Idutilizzatore
            PropertyInfo piIdUtilizzatore = new PropertyInfo();
            piIdUtilizzatore.setName("idutilizzatore");
            // params[0] and params[2] are produced by String.valueOf of ints in onCreate, so they
            // always parse.
            piIdUtilizzatore.setValue(Integer.parseInt(params[0]));
            piIdUtilizzatore.setType(Integer.class);
            request.addProperty(piIdUtilizzatore);

            // Codice20
            PropertyInfo piCodice20 = new PropertyInfo();
            piCodice20.setName("codice20");
            piCodice20.setValue(params[1]);
            piCodice20.setType(String.class);
            request.addProperty(piCodice20);

            // Idmanifestazione
            PropertyInfo piIdmanifestazione = new PropertyInfo();
            piIdmanifestazione.setName("idmanifestazione");
            piIdmanifestazione.setValue(Integer.parseInt(params[2]));
            piIdmanifestazione.setType(Integer.class);
            request.addProperty(piIdmanifestazione);

            // Valore
            PropertyInfo piValore = new PropertyInfo();
            piValore.setName("valore");
            // The server counts segments from 1 and takes 0 for none, while the control counts
            // from 0 and gives -1 for none.
            piValore.setValue(Integer.parseInt(params[3]) + 1);
            piValore.setType(Integer.class);
            request.addProperty(piValore);

            PropertyInfo piFoto1 = new PropertyInfo();
            piFoto1.setName("foto1");
            // Slots without a captured photo are sent as null. Nothing is sent once the form is
            // gone.
            FormActivity activity = activityReference.get();
            // Returning 0 when the form is gone reuses the failure code, and onPostExecute then
            // stops at its own null check.
            if (activity == null) return 0;
            piFoto1.setValue(activity.imagesInByte[0]);
            piFoto1.setType(byte[].class);
            request.addProperty(piFoto1);

            PropertyInfo piFoto2 = new PropertyInfo();
            piFoto2.setName("foto2");
            piFoto2.setValue(activity.imagesInByte[1]);
            piFoto2.setType(byte[].class);
            request.addProperty(piFoto2);

            PropertyInfo piFoto3 = new PropertyInfo();
            piFoto3.setName("foto3");
            piFoto3.setValue(activity.imagesInByte[2]);
            piFoto3.setType(byte[].class);
            request.addProperty(piFoto3);

            // Note
            PropertyInfo piNote = new PropertyInfo();
            piNote.setName("note");
            piNote.setValue(params[4]);
            piNote.setType(String.class);
            request.addProperty(piNote);
            // CAP
            PropertyInfo piCap = new PropertyInfo();
            piCap.setName("cap");
            piCap.setValue(params[5]);
            piCap.setType(String.class);
            request.addProperty(piCap);

            // Email
            PropertyInfo piEmail = new PropertyInfo();
            piEmail.setName("email");
            piEmail.setValue(params[6]);
            piEmail.setType(String.class);
            request.addProperty(piEmail);

            // Sigla Stato
            PropertyInfo piSiglastato = new PropertyInfo();
            piSiglastato.setName("siglastato");
            piSiglastato.setValue(params[7]);
            piSiglastato.setType(String.class);
            request.addProperty(piSiglastato);

            // Sigla Provincia
            PropertyInfo piSiglaprovincia = new PropertyInfo();
            piSiglaprovincia.setName("siglaprovincia");
            piSiglaprovincia.setValue(params[8]);
            piSiglaprovincia.setType(String.class);
            request.addProperty(piSiglaprovincia);

            // Nome
            PropertyInfo piNome = new PropertyInfo();
            piNome.setName("nome");
            piNome.setValue(params[9]);
            piNome.setType(String.class);
            request.addProperty(piNome);

            // Cognome
            PropertyInfo piCognome = new PropertyInfo();
            piCognome.setName("cognome");
            piCognome.setValue(params[10]);
            piCognome.setType(String.class);
            request.addProperty(piCognome);

            // Telefono
            PropertyInfo piTelefono = new PropertyInfo();
            piTelefono.setName("telefono");
            piTelefono.setValue(params[11]);
            piTelefono.setType(String.class);
            request.addProperty(piTelefono);

            // RagioneSociale
            PropertyInfo piRagioneSociale = new PropertyInfo();
            piRagioneSociale.setName("ragionesociale");
            piRagioneSociale.setValue(params[12]);
            piRagioneSociale.setType(String.class);
            request.addProperty(piRagioneSociale);

            // create SOAP envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 encode the request the way ASP.NET-style services expect.
            envelope.dotNet = true;

            // Registering MarshalBase64 lets the byte[] photo properties be serialized as base64
            // text in the envelope.
            new MarshalBase64().register(envelope);
            envelope.setOutputSoapObject(request);
            // Prepare the HTTP transport
            String url;
            // This is the same flag that shows the extra image in onCreate, so a beta install
            // talks to the beta endpoint.
            boolean inBeta = activity.prefs.getBoolean("my_database_beta", false);
            if (inBeta)
                url = "https://beta.service.example/webservicemanager.asmx";
            else
                url = "https://service.example/webservicemanager.asmx";
            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            try {
                androidHttpTransport.call("http://tempuri.org/Setutenteapp", envelope);
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                // Any non-zero integer reply counts as success in onPostExecute, while a transport
                // error, cast failure or non-numeric reply ends in 0.
                return Integer.parseInt(response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer response) {
            FormActivity activity = activityReference.get();
            if (activity == null) return;
            // On success the dialog and the form close; on failure the dialog closes and the
            // button is re-enabled so the user can retry.
            if (response != 0) {
                // The dialog is dismissed before finish so it is not left attached to a finishing
                // activity.
                activity.progressDialog.dismiss();
                activity.finish();
                Toast.makeText(activity, activity.getText(R.string.data_ok), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getText(R.string.error_connection), Toast.LENGTH_LONG).show();
                activity.progressDialog.dismiss();
                activity.confirmButton.setClickable(true);
            }
        }
    }

    /**
     * The {@link AsyncGetUtenteExtra} class.
     * Provides methods to communicate with WebSevice server.
     */
    private static class AsyncGetUtenteExtra extends AsyncTask<Integer, Void, SoapObject> {


        private WeakReference<FormActivity> activityReference;
        AsyncGetUtenteExtra(FormActivity context) {
            activityReference = new WeakReference<>(context);
        }
        @Override
        protected SoapObject doInBackground(Integer... integers) {
            // Looks up a person by numeric user id together with the current user id from
            // preferences, both passed as Integer.
            SoapObject request = new SoapObject("http://tempuri.org/", "GetUtenteExtra");
            // idutente
            PropertyInfo piIdutente = new PropertyInfo();
            piIdutente.setName("idutente");
            piIdutente.setValue(integers[0]);
            piIdutente.setType(Integer.class);
            request.addProperty(piIdutente);

            // idutilizzatore
            PropertyInfo piIdUtilizzatore = new PropertyInfo();
            piIdUtilizzatore.setName("idutilizzatore");
            piIdUtilizzatore.setValue(integers[1]);
            piIdUtilizzatore.setType(Integer.class);
            request.addProperty(piIdUtilizzatore);

            // Create SOAP envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);
            // Prepare the HTTP transport
            String url;
            FormActivity activity = activityReference.get();
            // Returning null here never shows the error toast, because onPostExecute also stops
            // when the activity is gone.
            if (activity == null) return null;
            boolean inBeta = activity.prefs.getBoolean("my_database_beta", false);
            if (inBeta)
                url = "https://beta.service.example/webservicemanager.asmx";
            else
                url = "https://service.example/webservicemanager.asmx";
            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            try {
                androidHttpTransport.call("http://tempuri.org/GetUtenteExtra", envelope);
                // The reply's properties are read by position in onPostExecute, so the service's
                // field order is part of the contract.
                return (SoapObject) envelope.getResponse();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(SoapObject response) {
            FormActivity activity = activityReference.get();
            if (activity == null) return;
            if (response != null) {
                // A reply with zero properties leaves the overlay visible and the confirm button
                // unclickable; only a null reply shows an error and closes the form.
                if (response.getPropertyCount() > 0) {
                    activity.relativeLayoutLoading.setVisibility(View.GONE);
                    // Positions 0 to 9 map in order to business name, first name, surname, phone,
                    // postal code, email, state code, province code, notes and segment value.
                    String ragioneSociale = response.getProperty(0).toString();
                    String nome = response.getProperty(1).toString();
                    String cognome = response.getProperty(2).toString();
                    String telefono = response.getProperty(3).toString();
                    String cap = response.getProperty(4).toString();
                    String email = response.getProperty(5).toString();
                    String siglaStato = response.getProperty(6).toString();
                    String siglaProvincia = response.getProperty(7).toString();
                    String note = response.getProperty(8).toString();
                    String valore = response.getProperty(9).toString();
                    response.getProperty(10).toString();
                    response.getProperty(11).toString();
                    response.getProperty(12).toString();


                    // Popola.
                    if (!ragioneSociale.equals("NULL"))
                        activity.textInputEditTextRagioneSociale.setText(ragioneSociale);
                    if (!nome.equals("NULL"))
                        activity.textInputEditTextNome.setText(nome);
                    if (!cognome.equals("NULL"))
                        activity.textInputEditTextCognome.setText(cognome);
                    if (!telefono.equals("NULL"))
                        activity.textInputEditTextTelefono.setText(telefono);
                    if (!cap.equals("NULL"))
                        activity.cap.setText(cap);
                    if (!email.equals("NULL"))
                        activity.textInputEditTextEmail.setText(email);
                    // The state code is mapped back to a spinner position through the parallel
                    // list; a code at index 5 of statesCodes, for example, selects the sixth
                    // entry. That selection then drives the state listener's show-or-hide logic.
                    if (!siglaStato.equals("NULL"))
                        activity.statesSpinner.setSelection(activity.statesCodes.indexOf(siglaStato));
                    // The province code "EE" is treated like a missing value and leaves the
                    // province spinner on its current entry.
                    if (!siglaProvincia.equals("NULL") && !siglaProvincia.equals("EE"))
                        activity.provincesSpinner.setSelection(activity.provincesCodes.indexOf(siglaProvincia));
                    if (!note.equals("NULL"))
                        activity.textInputEditTextNote.setText(note);
                    // "0" means no segment. Any other value is the inverse of the submit's +1, so
                    // "3" selects segment 2.
                    if (!valore.equals("NULL") && !valore.equals("0")) {
                        activity.segmentedControl.setSelectedSegment(Integer.parseInt(valore) - 1);
                    }
                    // Enabled only once the fields are filled, which is the earliest point the
                    // user can submit.
                    activity.confirmButton.setClickable(true);
                }
            } else {
                // A null reply means the call failed or threw, and the form closes because there
                // is nothing to edit.
                Toast.makeText(activity, activity.getText(R.string.error_user), Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }
    }

    /**
     * The {@link AsyncTaskGetutente} class.
     * Provides methods to communicate with WebSevice server.
     */
    private static class AsyncTaskGetutente extends AsyncTask<String, Void, SoapObject> {
        private WeakReference<FormActivity> activityReference;
        AsyncTaskGetutente(FormActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected SoapObject doInBackground(String... params) {
            // Looks up a person by the scanned barcode. Unlike the id lookup, all three arguments
            // are sent typed as strings.
            SoapObject request = new SoapObject("http://tempuri.org/", "GetUtenteExtraByCode20");

            // Codice20
            PropertyInfo piCodice20 = new PropertyInfo();
            piCodice20.setName("codice20");
            piCodice20.setValue(params[0]);
            piCodice20.setType(String.class);
            request.addProperty(piCodice20);

            // Idmanifestazione
            PropertyInfo piIdmanifestazione = new PropertyInfo();
            piIdmanifestazione.setName("idmanifestazione");
            // The string form of the saved manifestation id, which is "-1" when none was stored.
            piIdmanifestazione.setValue(params[1]);
            piIdmanifestazione.setType(String.class);
            request.addProperty(piIdmanifestazione);

            // idutilizzatore
            PropertyInfo piIdUtilizzatore = new PropertyInfo();
            piIdUtilizzatore.setName("idutilizzatore");
            piIdUtilizzatore.setValue(params[2]);
            piIdUtilizzatore.setType(String.class);
            request.addProperty(piIdUtilizzatore);

            // create SOAP envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);
            // Prepare the HTTP transport
            String url;
            FormActivity activity = activityReference.get();
            if (activity == null) return null;
            boolean inBeta = activity.prefs.getBoolean("my_database_beta", false);
            if (inBeta)
                url = "https://beta.service.example/webservicemanager.asmx";
            else
                url = "https://service.example/webservicemanager.asmx";
            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            try {
                androidHttpTransport.call("http://tempuri.org/GetUtenteExtraByCode20", envelope);
                return (SoapObject) envelope.getResponse();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(SoapObject response) {
            FormActivity activity = activityReference.get();
            if (activity == null) return;
            if (response != null) {
                if (response.getPropertyCount() > 0) {
                    activity.relativeLayoutLoading.setVisibility(View.GONE);
                    String ragioneSociale = response.getProperty(0).toString();
                    String nome = response.getProperty(1).toString();
                    String cognome = response.getProperty(2).toString();
                    String telefono = response.getProperty(3).toString();
                    String cap = response.getProperty(4).toString();
                    String email = response.getProperty(5).toString();
                    String siglaStato = response.getProperty(6).toString();
                    String siglaProvincia = response.getProperty(7).toString();
                    String note = response.getProperty(8).toString();
                    String valore = response.getProperty(9).toString();
                    response.getProperty(10).toString();
                    response.getProperty(11).toString();
                    response.getProperty(12).toString();


                    // Popola.
                    if (!ragioneSociale.equals("NULL"))
                        activity.textInputEditTextRagioneSociale.setText(ragioneSociale);
                    if (!nome.equals("NULL"))
                        activity.textInputEditTextNome.setText(nome);
                    if (!cognome.equals("NULL"))
                        activity.textInputEditTextCognome.setText(cognome);
                    if (!telefono.equals("NULL"))
                        activity.textInputEditTextTelefono.setText(telefono);
                    if (!cap.equals("NULL"))
                        activity.cap.setText(cap);
                    if (!email.equals("NULL"))
                        activity.textInputEditTextEmail.setText(email);
                    if (!siglaStato.equals("NULL"))
                        activity.statesSpinner.setSelection(activity.statesCodes.indexOf(siglaStato));
                    if (!siglaProvincia.equals("NULL") && !siglaProvincia.equals("EE"))
                        activity.provincesSpinner.setSelection(activity.provincesCodes.indexOf(siglaProvincia));
                    if (!note.equals("NULL"))
                        activity.textInputEditTextNote.setText(note);
                    // In this lookup the value sets how many columns the control shows instead of
                    // selecting one; "5", for example, gives five columns and leaves the selection
                    // as it was.
                    if (!valore.equals("NULL")) {
                        activity.segmentedControl.setColumnCount(Integer.parseInt(valore));
                    }

                    // As in the id lookup, submitting becomes possible only after a non-empty
                    // reply.
                    activity.confirmButton.setClickable(true);
                }
            } else {
                // Same outcome as the id lookup: a failed call ends the form with an error toast.
                Toast.makeText(activity, activity.getText(R.string.error_user), Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }
    }
    }
