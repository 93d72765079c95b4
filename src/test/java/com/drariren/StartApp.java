package com.drariren;

import android.app.Activity;

import com.drariren.activity.SplashTwoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the launcher activity against the web service stand-in,
 * follows the screens that it opens, and prints the one that is up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHost {
    @Test
    public void start() throws Exception {
        Activity screen = launch(SplashTwoActivity.class);
        for (Activity next = waitForNext(); next != null; next = next()) {
            screen = next;
        }
        System.out.println("Screen up: " + screen.getClass().getSimpleName());
    }
}
