/*
 * Checks the signed-out start. The splash must prepare the image directory and the database and
 * hand over to the landing page. Each of the landing page's three buttons must start its own
 * screen. A splash left with Back at once must start nothing.
 */
package com.quavivia.mobile.rehau.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import com.quavivia.mobile.rehau.AppDriver;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.memberservices.Login;
import com.quavivia.mobile.rehau.memberservices.Registration;
import com.quavivia.mobile.rehau.splashscreen.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutStartReachesLandingPageWithItsButtons() {
        AppDriver app = AppDriver.start(SplashActivity.class);
        assertTrue(new File(Constants.IMAGE_PATH).isDirectory());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("Rehau.db").exists());

        Activity landing = app.until(LandingPage.class, 5000);

        // Each row pairs a button id with the activity class its click must start.
        Object[][] buttons = {
                {R.id.landing_button_register, Registration.class},
                {R.id.landing_button_sign_in, Login.class},
                {R.id.landing_button_scan, LandingScan.class}};
        for (Object[] button : buttons) {
            ((Button) landing.findViewById((Integer) button[0])).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // intent its own click started.
            assertEquals(((Class<?>) button[1]).getName(),
                    shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        }

        // started again from another app's screen, the member goes Back at once: the app stays closed
        AppDriver again = AppDriver.start(SplashActivity.class);
        Activity splash = again.top();
        shadowOf(splash).setIsTaskRoot(false); // so Back closes it, as Android before 12 always did
        splash.onBackPressed();
        // Runs long enough for a delayed hand-over from the splash to fire if one were still
        // pending.
        again.run(3000);
        assertTrue(splash.isDestroyed());
        // null here means the splash started no activity after Back, not even a delayed one.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
