package com.quavivia.mobile.rehau;

import android.app.Activity;

import com.quavivia.mobile.rehau.splashscreen.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host, Robolectric, from the launcher through the real
 * Application against the stand-in web service, and prints what each screen it reaches shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("web service stand-in: " + AppDriver.SERVER.baseURL);
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        while (screen != null) {
            System.out.println("screen: " + AppDriver.describe(screen));
            screen = AppDriver.follow(screen, 5000);
        }
    }
}
