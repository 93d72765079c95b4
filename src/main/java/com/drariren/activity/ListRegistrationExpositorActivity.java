/*
 * Fetches the Expositor records tied to the stored user id from a SOAP web service, shows them in
 * a RecyclerView and can export them to a CSV file. Each onStart launches AsyncGetExpositor. Its
 * background step calls GetUsersExtra on the production or beta endpoint chosen by the shared
 * preferences, and its main-thread step parses every returned record into an Expositor and passes
 * the list to showList. showList binds the adapter and all click handlers: a row tap opens
 * FormActivity, the floating button and the backdrop section toggle the export menu, and the
 * export entry writes the CSV. The task holds the activity only weakly and drops its result once
 * the activity is gone.
 */
package com.drariren.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.opencsv.CSVWriter;
import com.drariren.R;
import com.drariren.database.Expositor;
import com.drariren.dialog.DialogExport;
import com.drariren.util.adapter.ExpositorAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Elenco utenti espositori
 */
public class ListRegistrationExpositorActivity extends AppCompatActivity {

    /**
     * Read once in onCreate and is -1 when no id is stored; every fetch sends it as the idutente
     * property.
     */
    private Integer userId;
    /**
     * Shared by onCreate and the background task, which reads the beta endpoint flag through it.
     */
    private SharedPreferences prefs;
    private RecyclerView recyclerView;
    /**
     * The loading overlay is hidden, and exportLayout and fabAction are shown, only when the
     * service returns a non-null response.
     */
    private RelativeLayout relativeLayoutLoading;
    private LinearLayout exportLayout;
    private RelativeLayout relativeLayoutSection;
    private FloatingActionButton fabAction;
    /**
     * True while the export menu is open. Only showFloatingMenu flips it, so successive calls
     * alternate between opening and closing.
     */
    private boolean flagMenu = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_list_registration_layout);

        // Installs a VM policy built with no detections enabled, replacing any VM policy set
        // earlier for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        userId = prefs.getInt("my_user_id", -1);

        recyclerView = findViewById(R.id.recycler_expositor);
        relativeLayoutLoading = findViewById(R.id.layout_loading);
        fabAction = findViewById(R.id.fab_action);
        exportLayout = findViewById(R.id.linear_text_exporta);
        relativeLayoutSection = findViewById(R.id.background_section);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so the list is reloaded when the user comes back from
        // FormActivity. A new task is created each time because an AsyncTask instance can be
        // executed only once.
        new AsyncGetExpositor(ListRegistrationExpositorActivity.this).execute(userId);
    }

    /**
     * Called only from onPostExecute after a successful parse. It replaces the adapter and rebinds
     * every listener, so each fetch leaves handlers that refer to the newest list.
     */
    private void showList(final List<Expositor> expositorList) {

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false);
        ExpositorAdapter adapter = new ExpositorAdapter(this, expositorList);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(new ExpositorAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Expositor expositor) {
                // The tapped record's id and Codice20 travel to FormActivity as intent extras.
                Intent intent = new Intent(ListRegistrationExpositorActivity.this, FormActivity.class);
                intent.putExtra("idUtenteExtra", expositor.getId());
                intent.putExtra("extra_barcode", expositor.getCodice20());
                startActivity(intent);
            }
        });

        fabAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFloatingMenu();
            }
        });

        exportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exports the list captured when this showList call ran, which is the result of
                // the latest completed fetch.
                exportCSV(expositorList);
            }
        });

        relativeLayoutSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFloatingMenu();
            }
        });
    }

    /**
     * Opening makes the section visible and fades it to alpha 1, and slides exportLayout up 175
     * pixels while fading it in, all over 300 ms. Closing hides the section and returns
     * exportLayout to translation 0 and alpha 0.
     */
    private void showFloatingMenu() {
        if(flagMenu) {
            relativeLayoutSection.setVisibility(View.GONE);
            relativeLayoutSection.animate().alpha(0f).setDuration(300);

            flagMenu = false;

            exportLayout.animate().translationY(0f).alpha(0.0f).setDuration(300);

        } else {
            relativeLayoutSection.setVisibility(View.VISIBLE);
            relativeLayoutSection.animate().alpha(1f).setDuration(300);
            flagMenu = true;

            exportLayout.animate().translationY(-175f)
                    .alpha(1.0f).setDuration(300);

        }
    }

    private void exportCSV() {
        // Returns without doing anything unless external storage reports MEDIA_MOUNTED.
        String state = Environment.getExternalStorageState();

        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            return;
        }

        String fileName = "filenameExternal.txt";
        File target = new File(getExternalFilesDir(null), fileName);

        try {
            target.createNewFile();
            // The stream opens in append mode, so each call adds its bytes after the existing file
            // content instead of replacing it.
            FileOutputStream outputStream = new FileOutputStream(target, true);

            String data = "bla bla bla";
            outputStream.write(data.getBytes());

            outputStream.flush();
            outputStream.close();

            // FileProvider only builds the content URI if a provider with the authority
            // packageName + ".provider" is declared for the app. Otherwise it throws, and the
            // catch below only prints the trace.
            Uri fileUri =
                    FileProvider.getUriForFile(this, getPackageName() + ".provider", target);
            // The read-URI grant lets the app chosen in the chooser open the content URI of the
            // file.
            startActivity(ShareCompat.IntentBuilder
                    .from(this)
                    .setType("application/pdf")
                    .setStream(fileUri)
                    .setChooserTitle("Choose bar")
                    .createChooserIntent()
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Salva esportazione
     */
    private void exportCSV(List<Expositor> expositorList) {
        CSVWriter writer = null;

        try {
            // The file sits in the app-specific external files directory. FileWriter opens it
            // without append, so each export overwrites the previous export.csv.
            File exportFile = new File(
                    getExternalFilesDir(null), "export.csv");
            writer = new CSVWriter(new FileWriter(exportFile));
            // One list is reused for every record and cleared after each writeNext, so each CSV
            // line holds exactly the eight fields added since the last clear.
            ArrayList<String> riga = new ArrayList <String> ();

            riga.add("Nome");
            riga.add("Cognome");
            riga.add("Email");
            riga.add("Telefono");
            riga.add("Cap");
            riga.add("Sigla Provincia");
            riga.add("Sigla Nazione");
            riga.add("Note");
            writer.writeNext(riga.toArray(new String[0]));  //intestazione
            riga.clear();

            //Contenuto
            for (Expositor expositor : expositorList) {
                // The column order must match the header above. Ragionesociale and Codice20 are
                // read from the service but are not exported.
                riga.add(expositor.getNome());
                riga.add(expositor.getCognome());
                riga.add(expositor.getEmail());
                riga.add(expositor.getTelefono());
                riga.add(expositor.getCap());
                riga.add(expositor.getSiglaProvincia());
                riga.add(expositor.getSiglaNazione());
                riga.add(expositor.getNote());
                writer.writeNext(riga.toArray(new String[0]));
                riga.clear();
            }
            writer.close();

            // The confirmation dialog appears only after every row has been written and the writer
            // closed without an exception.
            FragmentManager fragmentManager = getSupportFragmentManager();
            DialogExport dialogExport = new DialogExport();
            dialogExport.show(fragmentManager, "dialog_export");

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while creating or writing the file ends up here and shows a short toast
            // instead of the dialog.
            Toast.makeText(this, "The specified file was not found", Toast.LENGTH_SHORT).show();
        }

        // Runs after both success and failure, so the menu state flips whatever the export
        // outcome.
        showFloatingMenu();
    }

    /**
     * Chiamata WebService che recupera l'elenco degli espositori
     */
    private static class AsyncGetExpositor extends AsyncTask<Integer, Void, SoapObject> {

        /**
         * Lets the activity be collected while the request is in flight; both task steps check for
         * null before touching it.
         */
        private WeakReference<ListRegistrationExpositorActivity> activityReference;

        // only retain a weak reference to the activity
        AsyncGetExpositor(ListRegistrationExpositorActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected SoapObject doInBackground(Integer... params) {
            final String SOAP_ACTION = "http://tempuri.org/GetUsersExtra";
            final String OPERATION_NAME = "GetUsersExtra";
            final String SOAP_ADDRESS_PRODUCTION = "https://manager.example/webservicemanager.asmx";
            final String SOAP_ADDRESS_BETA = "https://manager-test.example/webservicemanager.asmx";

            // One SOAP 1.1 request carries the single idutente property. With no stored id it
            // sends -1.
            SoapObject request = new SoapObject("http://tempuri.org/", OPERATION_NAME);
            request.addProperty("idutente",params[0]);

            // Create envelope
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Makes ksoap2 serialise the envelope in the .NET style expected by an asmx endpoint.
            envelope.dotNet = true;

            // Set output SOAP object
            envelope.setOutputSoapObject(request);
            // The stored beta flag selects the test or production endpoint. The preference is read
            // through the activity from the background thread, and nothing is sent once it is gone.
            ListRegistrationExpositorActivity activity = activityReference.get();
            if (activity == null) return null;
            boolean isBetaDatabase = activity.prefs.getBoolean("my_database_beta", false);
            String soapAddress;

            if (isBetaDatabase)
                soapAddress = SOAP_ADDRESS_BETA;
            else
                soapAddress = SOAP_ADDRESS_PRODUCTION;

            final HttpTransportSE httpTransportSE = new HttpTransportSE(soapAddress);

            // Any transport, fault or cast error falls through to return null, which onPostExecute
            // reports as a connection error.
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
            ListRegistrationExpositorActivity activity = activityReference.get();
            // A result arriving after the activity is gone is discarded.
            if (activity == null) return;

            if (result != null) {
                // The loading overlay is hidden and the export controls shown before parsing
                // starts.
                activity.relativeLayoutLoading.setVisibility(View.GONE);
                activity.exportLayout.setVisibility(View.VISIBLE);
                activity.fabAction.setVisibility(View.VISIBLE);

                // prelevo i dati necessari
                try {
                    // Each top-level property of the response is one record; for example, a count
                    // of 3 builds three Expositor objects.
                    Integer quanti = result.getPropertyCount();
                    List<Expositor> listExpositori = new ArrayList<>();

                    // With zero records the loop is skipped and showList binds the empty list.
                    if (quanti > 0) {
                        SoapObject itm = null;
                        Expositor expositor;
                        Integer Idextra;
                        String Ragionesociale;
                        String Nome;
                        String Cognome;
                        String Email;
                        String Telefono;
                        String Note;
                        String Cap;
                        String Siglaprovincia;
                        String Siglanazione;
                        String Codice20;

                        // Each property is cast to SoapObject and must contain every named field.
                        // A missing field or a failed cast throws, and the catch below then skips
                        // showList.
                        for (int i = 0; i < result.getPropertyCount(); i++) {
                            itm = (SoapObject) result.getProperty(i);
                            // A non-numeric Idextra throws NumberFormatException and takes the
                            // same path as a missing field.
                            Idextra = Integer.parseInt(itm.getProperty("Idextra").toString());
                            Ragionesociale = itm.getProperty("Ragionesociale").toString();
                            Nome = itm.getProperty("Nome").toString();
                            Cognome = itm.getProperty("Cognome").toString();
                            Email = itm.getProperty("Email").toString();
                            Telefono = itm.getProperty("Telefono").toString();
                            Note = itm.getProperty("Note").toString();
                            Cap = itm.getProperty("Cap").toString();
                            Siglaprovincia = itm.getProperty("Siglaprovincia").toString();
                            Siglanazione = itm.getProperty("Siglanazione").toString();
                            Codice20 = itm.getProperty("Codice20").toString();

                            // The arguments follow Expositor's parameter order, not the order the
                            // fields were read (Cap comes before Telefono, Siglanazione before
                            // Siglaprovincia), so a change to either side must keep them aligned.
                            expositor = new Expositor(Idextra, Ragionesociale, Nome, Cognome, Cap,
                                    Telefono, Siglanazione, Siglaprovincia, Email, Note, Codice20);

                            listExpositori.add(expositor);

                            // get(i) is the record just added, because each loop pass adds exactly
                            // one element.
                            Log.d("ESPOSITORI", listExpositori.get(i).getNome());
                        }
                    }

                    activity.showList(listExpositori);
                } catch (Exception e) {
                    // risposta non valida: l'elenco resta vuoto
                }
            } else {
                // A null response only shows the error_connection_courses toast, and the loading
                // overlay stays visible.
                Toast.makeText(activity, activity.getText(R.string.error_connection_courses), Toast.LENGTH_LONG).show();
            }
        }
    }
}
