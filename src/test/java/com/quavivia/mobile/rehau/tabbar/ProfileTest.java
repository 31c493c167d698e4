/*
 * Signs in through the landing page and drives the member profile and change-password screens from
 * the drawer, checking what the server keeps. Each test builds its own AppDriver and MainLayout.
 * openProfile waits for a newly shown, resumed MemberProfile with its loading dialog closed. edit
 * focuses a field before setting its text, so checks tied to focus changes run on the field that
 * was left. tapSave goes through the action bar's save item and asserts it can be tapped; every
 * wait uses runUntil with its own timeout.
 */
package com.quavivia.mobile.rehau.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.AppDriver;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.loading.LandingPage;
import com.quavivia.mobile.rehau.memberservices.Login;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J21 member profile and J22 change password, from sign-in through the drawer's profile row. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void editedProfileIsSavedOnTheServerAndShownAfterReload() {
        AppDriver app = AppDriver.start(LandingPage.class);
        MainLayout main = app.signInFromLanding("plumber@example.com", "plumber1");
        openProfile(app, main);
        assertEquals("plumber@example.com", text(main, R.id.member_emailaddress));
        assertEquals("0423 456 789", text(main, R.id.member_mobile));

        edit(main, R.id.member_emailaddress, "peter.new@example.com");
        // Moving focus off the email field triggers its check before the next field is edited.
        main.findViewById(R.id.member_license).requestFocus();
        edit(main, R.id.member_license, "PL-777");
        edit(main, R.id.member_electric_license, "EL-555");
        edit(main, R.id.member_rain_number, "RN-333");
        // Tapping the layout toggles the comms checkbox, which is later seen unchecked.
        main.findViewById(R.id.member_comms_layout).performClick();
        edit(main, R.id.member_mobile, "0499 888 777");
        // Two seconds let the lookups started by the edits answer before Save runs.
        app.run(2000);
        tapSave(main);
        assertTrue(app.runUntil(() -> AppDriver.dialogText().contains("Your profile has been updated."), 20000));

        // OK reloads the member, email and mobile from the server
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button starts a reload; values read after its loading dialog closes come
        // from the server.
        app.runUntil(() -> !MainLayout.screenDialog.isShowing(), 20000);
        assertEquals("peter.new@example.com", text(main, R.id.member_emailaddress));
        assertEquals("0499 888 777", text(main, R.id.member_mobile));
        assertEquals("PL-777", text(main, R.id.member_license));
        assertEquals("EL-555", text(main, R.id.member_electric_license));
        assertEquals("RN-333", text(main, R.id.member_rain_number));
        assertEquals(R.drawable.checkbox_unchecked,
                shadowOf(((android.widget.ImageView) main.findViewById(R.id.member_comms)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void profileMistakesAreShownAndNothingReachesTheServer() {
        AppDriver app = AppDriver.start(LandingPage.class);
        MainLayout main = app.signInFromLanding("plumber@example.com", "plumber1");
        openProfile(app, main);

        edit(main, R.id.member_emailaddress, "not-an-email");
        tapSave(main);
        app.run(1000);
        // A malformed email is reported locally, without a server answer.
        assertEquals("Please enter a valid email address.", text(main, R.id.member_emailaddress_error));

        edit(main, R.id.member_emailaddress, "principal@example.com");
        main.findViewById(R.id.member_license).requestFocus();
        // Leaving the field starts a lookup; the error text appears once the server answers.
        app.runUntil(() -> text(main, R.id.member_emailaddress_error).length() > 0, 10000);
        tapSave(main);
        // Save shows a loading dialog; once it closes, the duplicate email error is still shown.
        assertTrue(app.runUntil(() -> !MainLayout.screenDialog.isShowing(), 10000));
        assertEquals("This email address is already registered.", text(main, R.id.member_emailaddress_error));
        edit(main, R.id.member_emailaddress, "plumber@example.com");

        edit(main, R.id.member_mobile, "0412 345 678");
        tapSave(main);
        app.runUntil(() -> text(main, R.id.member_mobile_error).length() > 0, 10000);
        // Both the edit and Save start a lookup, so this waits for the later answer to settle.
        app.run(2000); // the lookups of the edit and of Save both answer
        assertEquals("This mobile number is already registered.", text(main, R.id.member_mobile_error));
        edit(main, R.id.member_mobile, "0312");
        tapSave(main);
        // A number this short is rejected at once, with no wait.
        assertEquals("Please enter a valid mobile number.", text(main, R.id.member_mobile_error));
        edit(main, R.id.member_mobile, "");
        tapSave(main);
        assertEquals("Please enter your mobile number.", text(main, R.id.member_mobile_error));

        // back to the stored values: Save has nothing to send
        edit(main, R.id.member_mobile, "0423 456 789");
        tapSave(main);
        app.run(2000);
        // An empty dialogText shows that Save raised neither a success nor an error dialog.
        assertEquals("", AppDriver.dialogText());

        // the server kept the seed: the profile reloads it
        openProfile(app, main);
        assertEquals("plumber@example.com", text(main, R.id.member_emailaddress));
        assertEquals("0423 456 789", text(main, R.id.member_mobile));
    }

    @Test
    public void changedPasswordSignsInAndTheOldOneNoLonger() {
        AppDriver app = AppDriver.start(LandingPage.class);
        MainLayout main = app.signInFromLanding("plumber@example.com", "plumber1");
        openProfile(app, main);
        main.findViewById(R.id.changePasswordLayout).performClick();
        assertTrue(app.runUntil(() -> main.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof ChangePassword, 5000));
        // The save item is fetched once and reused, so its enabled state can be read after the
        // edits.
        MenuItem save = MainLayout.actionBarMenu.findItem(R.id.action_save_button);

        edit(main, R.id.current_password, "plumber1");
        edit(main, R.id.new_password, "ab1");
        assertEquals("Your password is too short.", text(main, R.id.new_password_error));
        edit(main, R.id.new_password, "password");
        assertEquals("Your password is too short.", text(main, R.id.new_password_error));
        // Both passwords are rejected with the same message, and Save stays disabled.
        assertFalse(save.isEnabled());

        edit(main, R.id.current_password, "wrongpass9");
        edit(main, R.id.new_password, "newpass22");
        tapSave(main);
        // With a valid new password Save is enabled; the wrong current password is reported only
        // after the server answers.
        assertTrue(app.runUntil(() -> text(main, R.id.current_password_error).length() > 0, 10000));
        assertEquals("The current password is incorrect.", text(main, R.id.current_password_error));

        edit(main, R.id.current_password, "plumber1");
        tapSave(main);
        assertTrue(app.runUntil(() -> AppDriver.dialogText().contains("Your password has been changed."), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(app.runUntil(() -> main.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof MemberProfile, 5000));

        // log out through the drawer, then sign in: the old password fails, the new one works
        shadowOf(main).clickMenuItem(android.R.id.home);
        app.run(1000);
        ListView drawer = (ListView) ((ViewGroup) main.findViewById(R.id.navigation_drawer_left)).getChildAt(0);
        // Logout is taken as the second-to-last drawer row, so this depends on the drawer's row
        // order.
        int logout = drawer.getAdapter().getCount() - 2;
        // getView builds the row view that the click passes to the listener.
        drawer.performItemClick(drawer.getAdapter().getView(logout, null, drawer), logout, 0);
        app.runUntil(() -> AppDriver.dialogText().contains("Are you sure"), 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.until(LandingPage.class, 10000);
        app.top().findViewById(R.id.landing_button_sign_in).performClick();
        Activity login = app.until(Login.class, 5000);
        ((EditText) login.findViewById(R.id.login_form_field_email)).setText("plumber@example.com");
        submitPassword(login, "plumber1");
        // The old password is refused; the dialog is dismissed so the retry's result can be read.
        assertTrue(app.runUntil(() -> AppDriver.dialogText().contains("The email address or password is incorrect."), 10000));
        ShadowDialog.getLatestDialog().dismiss();
        submitPassword(login, "newpass22");
        // Reaching MainLayout shows that the new password signs in.
        app.until(MainLayout.class, 60000);
    }

    /** Opens the drawer and taps its profile row; returns once the new profile has loaded. */
    private static void openProfile(AppDriver app, MainLayout main) {
        // Recorded so the wait below accepts only a newly shown profile, not the one already
        // there.
        Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.container);
        shadowOf(main).clickMenuItem(android.R.id.home);
        app.run(1000);
        ListView drawer = (ListView) ((ViewGroup) main.findViewById(R.id.navigation_drawer_left)).getChildAt(0);
        // Row 0 of the drawer is taken as the profile row.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        assertTrue(app.runUntil(() -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            // A resumed fragment with its loading dialog closed shows that the fields hold loaded
            // values.
            return shown instanceof MemberProfile && shown != before && shown.isResumed()
                    && !MainLayout.screenDialog.isShowing();
        }, 20000));
    }

    private static void submitPassword(Activity login, String password) {
        ((EditText) login.findViewById(R.id.login_form_field_password)).setText(password);
        login.findViewById(R.id.login_form_submit_button).performClick();
    }

    private static void tapSave(MainLayout main) {
        MenuItem save = MainLayout.actionBarMenu.findItem(R.id.action_save_button);
        // A hidden or disabled Save fails the test instead of doing nothing.
        assertTrue(save.isVisible() && save.isEnabled());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, save);
    }

    private static void edit(MainLayout main, int field, String value) {
        EditText editText = (EditText) main.findViewById(field);
        // Focusing first lets the previous field's focus-change checks run before the text
        // changes.
        editText.requestFocus();
        editText.setText(value);
    }

    private static String text(MainLayout main, int view) {
        return ((TextView) main.findViewById(view)).getText().toString();
    }
}
