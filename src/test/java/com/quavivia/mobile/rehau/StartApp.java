/*
 * Starts the app from its splash activity and prints each activity that comes to the top, in
 * order, as a walk-through. It asserts nothing, so it passes whatever screens appear.
 */
package com.quavivia.mobile.rehau;

import android.app.Activity;

import com.quavivia.mobile.rehau.splashscreen.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host, Robolectric, from the launcher through the real
 * Application against the stand-in web service, and prints what each screen it reaches shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        System.out.println("web service stand-in: " + AppDriver.SERVER.baseURL);
        AppDriver app = AppDriver.start(SplashActivity.class);
        Activity shown = app.top();
        while (shown != null) {
            System.out.println("screen: " + AppDriver.describe(shown));
            Activity current = shown;
            // A screen that stays on top for the whole 5000 limit ends the walk: runUntil then
            // returns false, and shown becomes null.
            shown = app.runUntil(() -> app.top() != current, 5000) ? app.top() : null;
        }
    }
}
