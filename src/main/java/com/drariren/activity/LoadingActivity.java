/*
 * Chooses the first real screen from the user type stored in the shared preferences and closes
 * itself. With no stored type (-1) it opens LoginActivity; otherwise it maps the type to the
 * scanner, counter or administrator screen, and any unmatched type falls back to
 * ScanBarcodeActivity.
 */
package com.drariren.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.drariren.util.Helper;

public class LoadingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);

        Intent intent;
        int userType = prefs.getInt("my_user_type", -1);

        if(userType != -1) {
            switch (userType) {
                // Separate case labels in one switch must hold distinct constant values, so
                // Helper.EXPOSITOR_TYPE is not 103.
                case 103:
                    intent = new Intent(this, ScanBarcodeActivity.class);
                    break;

                case Helper.EXPOSITOR_TYPE:
                    intent = new Intent(this, ScanBarcodeActivity.class);
                    break;

                case Helper.CONTA_INGRESSI_TYPE:
                    intent = new Intent(this, CounterActivity.class);
                    break;

                case Helper.ADMINISTRATOR_TYPE:
                    intent = new Intent(this, AdministratorActivity.class);
                    break;

                default:
                    intent = new Intent(this, ScanBarcodeActivity.class);
                    break;
            }
        } else {
            intent = new Intent(this, LoginActivity.class);
        }

        startActivity(intent);
        // Calling finish removes this screen from the back stack, so Back from the chosen screen
        // does not return here.
        finish();
    }
}
