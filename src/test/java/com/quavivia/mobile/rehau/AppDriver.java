/*
 * Plays the device around the app under Robolectric, keeping its own stack of ActivityControllers.
 * Each step advances the main looper, launches an activity the top one started in the app's own
 * package, or destroys a finishing top and resumes the one below, then gives DrawerLayouts their
 * animation frames. SERVER starts once when the class loads and is reset by every start, so each
 * test begins from the service's seed data. Tests wait on the UI with until, untilShown and
 * runUntil, change server state outside the app with http, purchaseElsewhere and untilCards, and
 * read the screen with text, dialogText and describe.
 */
package com.quavivia.mobile.rehau;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.custom.GetAllImagesProcess;
import com.quavivia.mobile.rehau.loading.LandingPage;
import com.quavivia.mobile.rehau.memberservices.Login;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import server.WebService;

/**
 * The host's part: runs the app as Android does (an activity stack, started intents, finished
 * activities, the main looper, drawer frames) against the stand-in web service, started once on the
 * port of the app's base-URL setting (the build reserves a free one).
 */
public final class AppDriver {
    /**
     * Started in the class initializer, so one server serves every test in the JVM. If it cannot
     * start, the IOException becomes an IllegalStateException and the class fails to load.
     */
    public static final WebService SERVER = startServer();

    /**
     * push and peek both use the head of the deque, so peek returns the top screen.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    private static WebService startServer() {
        try {
            // Only the port of the base URL is used. The default URL applies when the property is
            // unset, and a URL without an explicit port would give -1.
            return WebService.start(URI.create(
                    System.getProperty("rehau.webServiceURL", "http://127.0.0.1:8080/api/")).getPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private AppDriver() { }

    /** Starts the app's screen as the launcher or another app would, the service at its seed. */
    public static AppDriver start(Class<? extends Activity> screen) {
        try {
            SERVER.reset();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        AppDriver app = new AppDriver();
        // setup() takes the activity through create, start and resume, so it is on screen when
        // returned.
        app.stack.push(Robolectric.buildActivity(screen).setup());
        return app;
    }

    /** Starts the app at its landing page and signs in as a member does; returns the main screen. */
    public static MainLayout signIn(String email, String password) {
        return start(LandingPage.class).signInFromLanding(email, password);
    }

    /**
     * Signs in from the landing page on top as a member does; returns the main screen once it has
     * settled, its image downloads done.
     */
    public MainLayout signInFromLanding(String email, String password) {
        AppDriver app = this;
        app.top().findViewById(R.id.landing_button_sign_in).performClick();
        // The landing page's click must start Login, which step then launches, within 5 s.
        Activity login = app.until(Login.class, 5000);
        ((EditText) login.findViewById(R.id.login_form_field_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_form_field_password)).setText(password);
        login.findViewById(R.id.login_form_submit_button).performClick();
        // Sign-in goes through the service, hence the longer 60 s wait.
        MainLayout main = app.until(MainLayout.class, 60000);
        assertTrue("images downloaded", app.runUntil(() -> !new GetAllImagesProcess(main).isRunning(), 60000));
        // An extra half second for work posted after the downloads end.
        app.run(500);
        return main;
    }

    public Activity top() {
        // Returns null once every activity has been destroyed.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs until the top activity is of the class, and returns it. */
    public <T extends Activity> T until(Class<T> screen, long timeoutMs) {
        assertTrue("expected " + screen.getSimpleName() + " on top",
                runUntil(() -> screen.isInstance(top()), timeoutMs));
        return screen.cast(top());
    }

    /** Lets the app, its threads and the server run until the condition holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        // A wall-clock deadline. The condition is checked after each step, so it is tried at least
        // once even with a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets the app run for a while. */
    public void run(long ms) {
        // The condition is never true, so this always runs for the full time.
        runUntil(() -> false, ms);
    }

    private void step() {
        // Advances the looper's clock by 20 ms, running the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Activity top = top();
        if (top == null) {
            return;
        }
        // Each call consumes the oldest recorded intent, so one start launches one activity.
        Intent next = shadowOf(top).getNextStartedActivity();
        // Implicit intents and intents for other packages are never launched.
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(top.getPackageName())) {
            try {
                Class<? extends Activity> screen =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // A top that is already finishing is not paused or stopped here.
                if (!top.isFinishing()) {
                    stack.peek().pause().stop();
                }
                // Built with the intent, so the new screen sees its extras.
                stack.push(Robolectric.buildActivity(screen, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else if (top.isFinishing()) {
            // A finished top is destroyed, and the one beneath is restarted and resumed, as on
            // Back.
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
        }
        // top() is read again, so the frames go to whichever screen is on top after any push or
        // pop.
        for (Activity activity : new Activity[] {top()}) {
            if (activity != null) {
                frames(activity.getWindow().getDecorView());
            }
        }
        // Runs whatever the launch, the lifecycle calls and the frames posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric draws nothing: give sliding drawers the frames that move them. */
    private static void frames(View view) {
        if (view instanceof DrawerLayout) {
            // Each call moves an opening or closing drawer on by one frame, so repeated steps
            // finish the slide; MainLayout waits for the close before it shows a screen.
            view.computeScroll();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                frames(group.getChildAt(i));
            }
        }
    }

    /** The screen that the main screen shows in its container. */
    public static Fragment shown(MainLayout main) {
        // Returns null while the container holds no fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs until the main screen shows a screen of the class, lets it settle, and returns it. */
    public <T extends Fragment> T untilShown(MainLayout main, Class<T> screen, long timeoutMs) {
        assertTrue("expected " + screen.getSimpleName() + " shown",
                runUntil(() -> screen.isInstance(shown(main)), timeoutMs));
        // Gives the fragment time to settle after it appears.
        run(200);
        return screen.cast(shown(main));
    }

    /** A call to the service as another of the member's devices makes it; the answer's text. */
    public static String http(String method, String url, String body) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            // A null body sends no content and no Content-Type.
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws IOException on an error status, which ends up as an
            // IllegalStateException.
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The member registers a purchase for company 501 on another device. */
    public static void purchaseElsewhere(int memberId, String code) throws JSONException {
        // A purchase registration for the code, dated today at midnight, with one relationship
        // naming instance 501.
        JSONObject body = new JSONObject()
                .put(Constants.dataJSONDefinition, Constants.regKeyPurchaseRegistration)
                .put(Constants.regKeyValues, new JSONObject().put(Constants.dataJSONQRCode, code)
                        .put(Constants.dataJSONStartDate, LocalDate.now() + "T00:00:00"))
                .put(Constants.regKeyRelationships, new JSONArray().put(new JSONObject()
                        .put(Constants.regKeyInstanceID, 501).put(Constants.regKeyName, Constants.regKeyCompany)));
        // The URL is built from getPurchaseURL, then the member id, then getPurchaseRegistration.
        http("POST", Constants.getPurchaseURL + memberId + Constants.getPurchaseRegistration, body.toString());
    }

    /** Waits, as the member does, until the service has issued this many prize cards to the mobile. */
    public void untilCards(String mobile, int count) {
        assertTrue(count + " cards issued", runUntil(() -> {
            try {
                // Polls the prizes endpoint on every step for up to 30 s. The count must match
                // exactly, so an overshoot keeps failing until the timeout.
                return new JSONObject(http("GET", Constants.getPrizes + mobile, null))
                        .getJSONArray(Constants.dataJSONUserItems).length() == count;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }, 30000));
    }

    /** The text of the fragment's view with this id. */
    public static String text(Fragment fragment, int id) {
        // Throws if the fragment has no view or the view is not a TextView.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString().trim();
    }

    /** The texts of the dialog on top, or "" when none shows. */
    public static String dialogText() {
        // getLatestDialog can return a dismissed dialog, hence the isShowing check.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        texts(dialog.getWindow().getDecorView(), out);
        if (dialog instanceof AlertDialog) {
            // The AlertDialog's message is added after the texts of its views.
            out.append(" | ").append(shadowOf((AlertDialog) dialog).getMessage());
        }
        return out.toString();
    }

    /** The activity's class, title and the texts of its visible views, as a person sees them. */
    public static String describe(Activity activity) {
        // The output is the class name, then the title in quotes, then " | " before each text, in
        // view-tree order.
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName())
                .append(" \"").append(activity.getTitle()).append("\"");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so labels and typed text both appear; empty
        // texts are left out.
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

    /** The member leaves the app (Home) and comes back to the screen on top. */
    public void leaveAndReturn() {
        // Pauses and stops as when Home is pressed. The 500 ms lets threads and the server keep
        // running while the screen is in the background.
        stack.peek().pause().stop();
        run(500);
        stack.peek().restart().resume();
        run(200);
    }
}
