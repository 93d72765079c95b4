/*
 * Holds the app's shared constants: SOAP method names with their matching action strings, two
 * service endpoints, SharedPreferences key names and the file they live in, local table and column
 * names, and three numeric user-type codes. The only behaviour is requestPermissions, which asks
 * for camera and external-storage access in one request when either is missing. Other classes read
 * these values directly, as Tool.logout does with the preference keys.
 */
package com.drariren.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Helper {

    public static final String URL_BERNINA = "https://service.example/webservicemanager.asmx";

    public static final String URLBETA_BERNINA = "https://service-test.example/webservicemanager.asmx";

    public static final String NAMESPACE = "http://tempuri.org/";

    /**
     * Each SOAP action below is NAMESPACE followed by its method name; for example SendOffline
     * pairs with NAMESPACE + "SendOffline". The action strings are written out in full rather than
     * built from NAMESPACE, so renaming a method or changing NAMESPACE means editing both
     * constants of the pair by hand.
     */
    public static final String METHOD_SENDOFFLINE = "SendOffline";
    public static final String SOAP_ACTION_SENDOFFLINE = "http://tempuri.org/SendOffline";

    public static final String METHOD_GETUTENTE = "Getutente";
    public static final String SOAP_ACTION_GETUTENTE = "http://tempuri.org/Getutente";

    public static final String METHOD_GETMANIFESTAZIONI = "GetManifestazioni";
    public static final String SOAP_ACTION_GETMANIFESTAZIONI = "http://tempuri.org/GetManifestazioni";

    public static final String METHOD_GETCORSI = "GetCorsi";
    public static final String SOAP_ACTION_GETCORSI = "http://tempuri.org/GetCorsi";

    public static final String METHOD_CHECKMANAGER = "CheckManager";
    public static final String SOAP_ACTION_CHECKMANAGER = "http://tempuri.org/CheckManager";

    public static final String METHOD_HISTORY = "History";
    public static final String SOAP_ACTION_HISTORY = "http://tempuri.org/History";

    public static final String METHOD_SETUTENTEAPP = "Setutenteapp";
    public static final String SOAP_ACTION_SETUTENTEAPP = "http://tempuri.org/Setutenteapp";

    public static final String METHOD_GETVISITATORI = "GetVisitatori";
    public static final String SOAP_ACTION_GETVISITATORI = "http://tempuri.org/GetVisitatori";

    public static final String METHOD_GET_COUNTER = "GetCounter";
    public static final String SOAP_GET_COUNTER = "http://tempuri.org/GetCounter";

    public static final String METHOD_SET_COUNTER = "SetCounter";
    public static final String SOAP_SET_COUNTER = "http://tempuri.org/SetCounter";

    public static final String METHOD_GET_UTENTE_EXTRA = "GetUtenteExtra";
    public static final String SOAP_DETAIL_USER = "http://tempuri.org/GetUtenteExtra";

    public static final String METHOD_GET_UTENTE_EXTRA_20 = "GetUtenteExtraByCode20";
    public static final String SOAP_GET_UTENTE_EXTRA_20 = "http://tempuri.org/GetUtenteExtraByCode20";

    public static final String METHOD_GET_USER_EXTRAS = "GetUsersExtra";
    public static final String SOAP_LIST_EXPOSITOR = "http://tempuri.org/GetUsersExtra";

    public static final String METHOD_LOGOUTUTENTE = "LogoutUtente";
    public static final String METHOD_LOGINUTENTE = "LoginUtente";
    public static final String SOAP_ACTION_LOGOUTUTENTE = "http://tempuri.org/LogoutUtente";
    public static final String SOAP_ACTION_LOGINUTENTE = "http://tempuri.org/LoginUtente";

    /**
     * Keys within the MY_PREFS_NAME preferences file. Tool.logout resets the user id, user type
     * and the manifestation and course values to -1, their names to empty, and the entrance value
     * and visitors count to 0. It also sets offline mode to false. It does not touch
     * PREFS_USERNAME or PREFS_DATABASE_BETA, so those keep their values across a logout.
     */
    public static final String PREFS_USER_ID = "my_user_id";
    public static final String PREFS_USERNAME = "my_email";
    public static final String PREFS_MANIFESTATION_NAME = "my_manifestation_name";
    public static final String PREFS_MANIFESTATION_VALUE = "my_manifestation_value";
    public static final String PREFS_COURSE_NAME = "my_course_name";
    public static final String PREFS_COURSE_VALUE = "my_course_value";
    public static final String PREFS_ENTRANCE_VALUE = "my_entry_value";
    public static final String PREFS_USER_TYPE = "my_user_type";
    public static final String PREFS_VISITORS_COUNT = "my_visitors_count";
    public static final String PREFS_OFFLINE_ENABLED = "my_offline_enabled";
    public static final String PREFS_DATABASE_BETA = "my_database_beta";

    public static final String MY_PREFS_NAME = "my_prefs";


    public static final String COLUMN_IDUTILIZZATORE ="idutilizzatore";
    public static final String COLUMN_IDMANIFESTAZIONE = "idManifestazione";
    public static final String COLUMN_IDCORSO ="idCorso";
    public static final String COLUMN_CODICE20 = "codice20";
    public static final String COLUMN_DATAORA = "dataora";
    public static final String COLUMN_KEY_ID = "key_id";
    public static final String COLUMN_ENTRY_VALUE = "entryValue";

    public static final String TABLE_ENTRY = "EntryOffline";

    public static final String COLUMN_STATE_NAME = "state_name";
    public static final String COLUMN_STATE_CODE = "state_code";

    public static final String TABLE_STATE = "State";

    public static final String COLUMN_PROVINCE_NAME = "province_name";
    public static final String COLUMN_PROVINCE_CODE = "province_code";

    public static final String TABLE_PROVINCE = "Province";

    /**
     * Numeric user-type codes. The -1 that Tool.logout stores under PREFS_USER_TYPE equals none of
     * 100, 106 or 107, so a logged-out state never matches one of these types.
     */
    public static final int ADMINISTRATOR_TYPE = 100;
    public static final int EXPOSITOR_TYPE = 106;
    public static final int CONTA_INGRESSI_TYPE = 107;

    /**
     * Requests CAMERA and WRITE_EXTERNAL_STORAGE together unless both are already granted, so if
     * only one is missing, both still appear in the request. The call returns at once; the user's
     * answer arrives later in the activity's onRequestPermissionsResult with request code 200,
     * which that handler must match. When both are granted, the empty if branch means nothing
     * happens.
     */
    public static void requestPermissions(Activity activity) {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        }

    }

}
