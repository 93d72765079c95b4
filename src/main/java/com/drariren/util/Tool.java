/*
 * Ends the user's session by clearing the stored session values and sending the user back to the
 * login screen.
 */
package com.drariren.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drariren.activity.LoginActivity;

public class Tool {

    //metodo per fare il logout dell'utente
    public static void logout(Activity activity) {

        // Writes are queued with apply, which updates the in-memory preferences at once, so the
        // LoginActivity started below already reads the reset values even if the disk write has
        // not finished.
        SharedPreferences prefs = activity.getSharedPreferences(Helper.MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Helper.PREFS_USER_ID, -1);
        editor.putString(Helper.PREFS_MANIFESTATION_NAME, "");
        editor.putInt(Helper.PREFS_MANIFESTATION_VALUE, -1);
        editor.putString(Helper.PREFS_COURSE_NAME, "");
        editor.putInt(Helper.PREFS_COURSE_VALUE, -1);
        editor.putInt(Helper.PREFS_ENTRANCE_VALUE, 0);
        editor.putInt(Helper.PREFS_USER_TYPE, -1);
        editor.putInt(Helper.PREFS_VISITORS_COUNT, 0);
        editor.putBoolean(Helper.PREFS_OFFLINE_ENABLED, false);
        editor.apply();

        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);

        // Finishing the caller removes it from the back stack, so pressing back on the login
        // screen does not return to it.
        activity.finish();

    }

}
