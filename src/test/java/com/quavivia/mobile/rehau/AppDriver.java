package com.quavivia.mobile.rehau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import server.WebService;

/**
 * Runs the app as Android does, against the stand-in web service, started once on the port of the
 * app's base-URL setting (the build reserves a free one).
 */
public final class AppDriver {
    public static final WebService SERVER = startServer();

    private static WebService startServer() {
        try {
            return WebService.start(URI.create(
                    System.getProperty("rehau.webServiceURL", "http://127.0.0.1:8080/api/")).getPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private AppDriver() { }

    /** Lets the main looper, background threads and the server run until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Waits for the activity to start another one and starts it as Android would. */
    public static Activity follow(Activity from, long timeoutMs) throws ClassNotFoundException {
        final Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        if (next[0] == null) {
            return null;
        }
        Class<? extends Activity> target = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(target, next[0]).setup().get();
    }

    /** The activity's class, title and the texts of its visible views, as a person sees them. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName())
                .append(" \"").append(activity.getTitle()).append("\"");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
