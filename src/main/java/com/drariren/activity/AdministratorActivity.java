/*
 * Lets the user choose between the production and beta server for later web service calls. The
 * stored boolean my_database_beta preselects one of two radio buttons, and Save writes the checked
 * choice back and opens the login screen. CounterActivity reads the same flag to pick the address
 * for each request.
 */
package com.drariren.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.drariren.R;

public class AdministratorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_administrator);

        Button btnSave = findViewById(R.id.button);
        RadioButton radioProduction = findViewById(R.id.productionRadioButton);
        RadioButton radioBeta = findViewById(R.id.betaRadioButton);

        final SharedPreferences prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        // A missing key reads as false, so a fresh install starts on production.
        boolean val = prefs.getBoolean("my_database_beta", false);
        if(val){
            radioBeta.setChecked(true);
        }else{
            radioProduction.setChecked(true);
        }
        btnSave.setOnClickListener(v -> {
            SharedPreferences.Editor editor = prefs.edit();
            if(radioBeta.isChecked()){
                editor.putBoolean("my_database_beta", true);
            }else{
                editor.putBoolean("my_database_beta", false);
            }
            // apply() stores the flag in the background; finish() then drops this screen so Back
            // from login does not return here.
            editor.apply();
            Intent intent = new Intent(AdministratorActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        });
    }
}
