package com.drariren.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.drariren.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashTwoActivity extends AppCompatActivity {

    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_two_layout);

        // Shows the splash layout for 1500 ms, then opens the loading screen and removes this one
        // from the back stack. Leaving the splash earlier cancels it.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startActivity(new Intent(getApplicationContext(), LoadingActivity.class));
                finish();
            }
        },1500);
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
