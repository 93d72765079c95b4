/*
 * Checks the startup route. With no stored user, the splash screen leads through the loading
 * screen to login. With a stored user, the loading screen opens the screen that matches the stored
 * type.
 */
package com.drariren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariren.activity.AdministratorActivity;
import com.drariren.activity.CounterActivity;
import com.drariren.activity.LoadingActivity;
import com.drariren.activity.LoginActivity;
import com.drariren.activity.ScanBarcodeActivity;
import com.drariren.activity.SplashTwoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppHost {

    @Test
    public void splashLeadsThroughLoadingToLoginWithNoStoredUser() throws Exception {
        launch(SplashTwoActivity.class);
        // Polls in real time instead of calling next once, so an activity that the splash screen
        // starts after a delay is still found.
        assertTrue(waitForNext() instanceof LoadingActivity);
        assertTrue(next() instanceof LoginActivity);
    }

    @Test
    public void loadingRoutesByStoredUserType() {
        // Each loggedIn call overwrites the stored id and type, so the three launches are
        // independent: type 100 opens the administrator screen, 107 the counter and 103 the
        // scanner.
        loggedIn(1, 100);
        launch(LoadingActivity.class);
        assertEquals(AdministratorActivity.class, next().getClass());
        loggedIn(4, 107);
        launch(LoadingActivity.class);
        assertEquals(CounterActivity.class, next().getClass());
        loggedIn(2, 103);
        launch(LoadingActivity.class);
        assertEquals(ScanBarcodeActivity.class, next().getClass());
    }
}
