/*
 * Runs the member journeys through the real screens: sign-in, password reset, registration, the
 * terms and privacy pages, and logout. It checks what the app stores in preferences, what it
 * shows, and what the web service returns afterwards. AppDriver starts activities and waits for
 * them, while alertAfter, fill and visibleText tap, type and read the forms as a member does. Some
 * tests change the server's data, by adding a member or closing an account, and each checks only
 * the state its own steps produce. closeAccount and serverGet call the service directly, not
 * through the app.
 */
package com.quavivia.mobile.rehau.memberservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.AppDriver;
import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.datatypes.EntryItem;
import com.quavivia.mobile.rehau.loading.LandingPage;
import com.quavivia.mobile.rehau.loading.LandingScan;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.quavivia.mobile.rehau.splashscreen.SplashActivity;
import com.quavivia.mobile.rehau.tabbar.EnterQRCodeManuallyFragment;
import com.quavivia.mobile.rehau.tabbar.ScanQRCodeSuccessFragment;
import com.quavivia.mobile.rehau.tabbar.TermsAndPrivacyFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MemberServicesTest {

    private static SharedPreferences prefs() {
        // Read through the application rather than a screen, so it works before any activity
        // starts and after the last one closes.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
    }

    private static String text(int id) {
        // Resolves the app's own string resources, so checks follow the resource text rather than
        // fixed wording.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Only sets the text. Where the form reacts to a field losing focus, fill is used instead.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Taps a button and lets the app and the server run until an alert shows; returns its text. */
    private static String alertAfter(AppDriver app, Activity screen, int button) {
        screen.findViewById(button).performClick();
        // Any showing AlertDialog ends the wait, so the limit is long enough to cover a server
        // round trip.
        assertTrue("an alert shows", app.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        }, 30000));
        String shown = AppDriver.dialogText();
        // Dismissing the alert makes the next call wait for a new alert, instead of finding this
        // one still showing and passing at once.
        ShadowDialog.getLatestDialog().dismiss();
        return shown;
    }

    /** J1: a member who signed in before starts the app: the splash syncs, and the app opens. */
    @Test
    public void signedInStartSyncsAndOpensMain() throws Exception {
        AppDriver.signIn("plumber@example.com", "plumber1");
        // The licence number is missing before the splash runs, so finding it afterwards proves
        // the splash's sync wrote it.
        assertFalse(prefs().contains(Constants.userPlumbingLicenseNumber));

        AppDriver app = AppDriver.start(SplashActivity.class);
        // The sync must finish before the main screen opens, so the wait is long.
        app.until(MainLayout.class, 60000);
        assertEquals("L12345", prefs().getString(Constants.userPlumbingLicenseNumber, ""));
        // the member's email record, which a profile change updates, not the mobile's
        JSONObject member = serverGet(Constants.webServiceURL() + "Authentication?emailAddress=plumber@example.com&password=plumber1")
                .getJSONObject("member");
        // The first entry of the member's email list is the record whose id must be stored.
        assertEquals(member.getJSONArray(Constants.dataJSONEmails).getJSONObject(0).getInt("id"),
                prefs().getInt(Constants.userEmailId, 0));
    }

    /** J3: sign in stores the member and opens the main screen. */
    @Test
    public void signInStoresMemberAndOpensMain() {
        MainLayout main = AppDriver.signIn("plumber@example.com", "plumber1");
        assertEquals(1002, prefs().getInt(Constants.userID, 0));
        assertEquals("Peter", prefs().getString(Constants.userFirstName, ""));
        assertEquals("plumber", prefs().getString(Constants.userType, ""));
        assertTrue(AppDriver.describe(main).contains("Welcome back, Peter!"));
        // the password is neither kept on the device nor written to the log
        assertFalse(prefs().contains(Constants.userPassword));
        // Every captured log line is checked, from any tag, so a password written anywhere in the
        // log fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("plumber1"));
        }
    }

    /** J3 checked mistakes: empty fields, wrong password, closed account; nothing is stored. */
    @Test
    public void signInRefusesMistakesAndClosedAccount() throws Exception {
        AppDriver app = AppDriver.start(LandingPage.class);
        app.top().findViewById(R.id.landing_button_sign_in).performClick();
        Login login = app.until(Login.class, 5000);

        // Each submit corrects one more mistake: empty fields give the email message, then the
        // missing password, then the wrong password gives the bad-login message.
        assertTrue(alertAfter(app, login, R.id.login_form_submit_button)
                .contains(text(R.string.login_form_validation_email_required)));
        type(login, R.id.login_form_field_email, "plumber@example.com");
        assertTrue(alertAfter(app, login, R.id.login_form_submit_button)
                .contains(text(R.string.login_form_validation_password_required)));
        type(login, R.id.login_form_field_password, "wrong1");
        assertTrue(alertAfter(app, login, R.id.login_form_submit_button)
                .contains(text(R.string.login_form_bad_login)));

        // The account is closed on the server after the screen is open, so the app only learns of
        // it from the sign-in answer. 1002 is the member id the sign-in test expects for this
        // email.
        closeAccount(1002);
        type(login, R.id.login_form_field_password, "plumber1");
        assertTrue(alertAfter(app, login, R.id.login_form_submit_button)
                .contains(text(R.string.login_account_closed)));
        // No member id stored and Login still on top mean that a refused sign-in leaves nothing
        // behind.
        assertFalse(prefs().contains(Constants.userID));
        assertTrue(app.top() instanceof Login);
    }

    /** The scheme closes an account (member status 4402, "C") through the service's member PUT. */
    private static void closeAccount(int memberId) throws Exception {
        // Sends only the status inside the values object, so no other field of the member changes.
        AppDriver.http("PUT", Constants.getMemberDetail + memberId, new JSONObject().put(Constants.dataJSONUserID, memberId)
                .put(Constants.dataJSONValues, new JSONObject().put(Constants.dataJSONMemberStatus, 4402)).toString());
    }

    /** J4: forgot password from Login: blank refused, unknown email fails, known email is sent. */
    @Test
    public void forgotPasswordTellsSentOrFailed() {
        AppDriver app = AppDriver.start(LandingPage.class);
        app.top().findViewById(R.id.landing_button_sign_in).performClick();
        app.until(Login.class, 5000).findViewById(R.id.signup_form_forgotPasswordLink).performClick();
        ForgotPassword forgot = app.until(ForgotPassword.class, 5000);

        // The email field starts empty, so the first tap checks the blank case.
        assertTrue(alertAfter(app, forgot, R.id.validateButton).contains(text(R.string.forgotten_password_message)));
        type(forgot, R.id.forgot_password_form_emailaddress, "nobody@example.com");
        assertTrue(alertAfter(app, forgot, R.id.validateButton).contains(text(R.string.forgotten_password_fail)));
        type(forgot, R.id.forgot_password_form_emailaddress, "plumber@example.com");
        assertTrue(alertAfter(app, forgot, R.id.validateButton).contains(text(R.string.forgotten_password_sent)));
    }

    private static String visibleText(Activity screen, int id) {
        View view = screen.findViewById(id);
        // A hidden label reads as "", so an equality check with "" means no error is showing, even
        // if the label keeps old text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** Types into a field and moves on to the next one, as a member does. */
    private static void fill(Activity screen, int field, String text, int next) {
        // Focusing the field first and the next one after means the field loses focus, as when a
        // member moves on, so its check runs.
        screen.findViewById(field).requestFocus();
        type(screen, field, text);
        screen.findViewById(next).requestFocus();
    }

    /** Fills the member's part of the registration form (the company part differs by role). */
    private static void fillMember(AppDriver app, Registration form, String email, String mobile) {
        fill(form, R.id.signup_form_firstname, "Rita", R.id.signup_form_lastname);
        fill(form, R.id.signup_form_lastname, "Newman", R.id.member_mobile);
        fill(form, R.id.member_mobile, mobile, R.id.signup_form_emailaddress);
        fill(form, R.id.signup_form_emailaddress, email, R.id.signup_form_password);
        fill(form, R.id.signup_form_password, "secret12", R.id.company_name);
        // The empty email skips the wait, since nothing is looked up. Otherwise the wait lasts
        // until the email lookup answered with no error and the field's mark is showing.
        assertTrue(email.isEmpty() || app.runUntil(() -> visibleText(form, R.id.signup_form_emailaddress_error).isEmpty()
                && form.findViewById(R.id.signup_form_emailaddress_image).getVisibility() == View.VISIBLE, 15000));
    }

    /** J5: a plumber signs up with the owner's name and mobile: member created, stored, main screen. */
    @Test
    public void registerAsPlumberCreatesMemberAndOpensMain() throws Exception {
        AppDriver app = AppDriver.start(LandingPage.class);
        app.top().findViewById(R.id.landing_button_register).performClick();
        Registration form = app.until(Registration.class, 5000);
        fillMember(app, form, "rita@example.com", "0431222333");
        fill(form, R.id.company_name, "Rita Plumbing", R.id.company_first_name);
        fill(form, R.id.company_first_name, "Owen", R.id.company_last_name);
        fill(form, R.id.company_last_name, "Owner", R.id.company_mobile);
        // Moving focus to the sign-up button lets the company mobile's own check run before the
        // click.
        fill(form, R.id.company_mobile, "0431444555", R.id.signup_button_click);
        form.findViewById(R.id.signup_button_click).performClick();

        app.until(MainLayout.class, 60000);
        assertEquals(1003, prefs().getInt(Constants.userID, 0));
        assertEquals("plumber", prefs().getString(Constants.userType, ""));
        // The member's mobile is the one stored, not the company owner's.
        assertEquals("0431222333", prefs().getString(Constants.userMobileNumber, ""));
        assertFalse(prefs().contains(Constants.userPassword));
        // The new account signs in on the server with the password typed into the form, so the
        // member really exists there.
        assertEquals("Success", serverGet(Constants.webServiceURL() + "Authentication?emailAddress=rita@example.com&password=secret12")
                .getString("status"));
    }

    /** J5: a principal signs up after scanning a code: the waiting purchase is registered for the new company. */
    @Test
    public void registerAsPrincipalRegistersTheWaitingScan() throws Exception {
        AppDriver app = AppDriver.start(LandingPage.class);
        app.top().findViewById(R.id.landing_button_scan).performClick();
        app.until(LandingScan.class, 5000).findViewById(R.id.manual_qrcode).performClick();
        Activity manual = app.until(EnterQRCodeManuallyFragment.class, 5000);
        type(manual, R.id.qrcode_textview, "PX1000004");
        manual.findViewById(R.id.qrcode_submit_button).performClick();
        // A successful manual code leads to the success screen, whose join layout opens the
        // registration form with the scan still waiting.
        app.until(ScanQRCodeSuccessFragment.class, 15000)
                .findViewById(R.id.join_rehau_layout).performClick();
        Registration form = app.until(Registration.class, 5000);
        // An empty email skips the email lookup wait in fillMember.
        fillMember(app, form, "", "0431666777");
        form.findViewById(R.id.signUp_layout).performClick();
        fill(form, R.id.company_name, "Rita Pipes", R.id.abn);
        fill(form, R.id.abn, "12 345 678 901", R.id.signup_button_click);
        // Waits for the ABN lookup to finish: the mark must be showing and its animation finished.
        assertTrue(app.runUntil(() -> form.findViewById(R.id.abn_image).getVisibility() == View.VISIBLE
                && form.findViewById(R.id.abn_image).getAnimation() == null, 15000));
        form.findViewById(R.id.signup_button_click).performClick();

        app.until(MainLayout.class, 60000);
        // the prompt counts the welcome card and the scan's card, which come a few seconds later
        assertTrue(app.runUntil(() -> AppDriver.dialogText().contains("revealed"), 15000));
        assertEquals("2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pointsValue)).getText().toString());
        app.untilCards("0431666777", 2);
        assertEquals("principal", prefs().getString(Constants.userType, ""));
        // The company id stored for the new principal is the key for the server's lucky-draw
        // lookup below.
        int company = prefs().getInt(Constants.userCompanyID, 0);
        assertEquals("Rita Pipes", prefs().getString(Constants.userCompanyName, ""));
        assertEquals("1", serverGet(Constants.luckyDrawURL + company).getString(Constants.regKeyValue));
    }

    /** What the web service answers now, read as another client would. */
    private static JSONObject serverGet(String url) throws Exception {
        // try-with-resources closes the stream even when the JSON does not parse. The body is
        // decoded as UTF-8 before parsing.
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** J5 checked mistakes: lookups mark taken values; required fields, invalid mobile, short password. */
    @Test
    public void registrationMarksTakenValuesAndMistakes() {
        AppDriver app = AppDriver.start(LandingPage.class);
        app.top().findViewById(R.id.landing_button_register).performClick();
        Registration form = app.until(Registration.class, 5000);

        // An empty submit shows the required messages; the empty mobile gets the invalid message,
        // since there is no separate required one.
        form.findViewById(R.id.signup_button_click).performClick();
        app.run(200);
        assertEquals(text(R.string.signup_form_firstname_required), visibleText(form, R.id.signup_form_firstname_error));
        assertEquals(text(R.string.signup_mobile_invalid_message), visibleText(form, R.id.member_mobile_error));
        assertEquals(text(R.string.signup_form_password_required), visibleText(form, R.id.signup_form_password_error));
        assertEquals(text(R.string.signup_form_company_name_required), visibleText(form, R.id.company_name_error));
        assertEquals(text(R.string.signup_form_company_first_name_required), visibleText(form, R.id.company_first_name_error));

        // Leaving the field with too few digits shows the invalid message without any submit.
        fill(form, R.id.member_mobile, "0412 34", R.id.signup_form_password);
        assertEquals(text(R.string.signup_mobile_invalid_message), visibleText(form, R.id.member_mobile_error));
        fill(form, R.id.signup_form_password, "abc", R.id.signup_form_emailaddress);
        assertEquals(text(R.string.signup_form_password_short_message), visibleText(form, R.id.signup_form_password_error));

        // These are values an existing member already holds. The mobile is filled again so its
        // lookup runs with a full number.
        fill(form, R.id.signup_form_emailaddress, "plumber@example.com", R.id.member_mobile);
        fill(form, R.id.member_mobile, "0423456789", R.id.company_name);
        form.findViewById(R.id.signUp_layout).performClick();
        fill(form, R.id.abn, "51 824 753 556", R.id.company_name);
        // The three lookups answer independently, so the wait lasts until all three taken messages
        // show at once.
        assertTrue(app.runUntil(() -> visibleText(form, R.id.signup_form_emailaddress_error).equals(text(R.string.signup_form_email_exists))
                && visibleText(form, R.id.member_mobile_error).equals(text(R.string.signup_form_mobile_exists))
                && visibleText(form, R.id.abn_error).equals(text(R.string.signup_form_abn_already_registered)), 15000));

        // signing up with the rest filled in keeps the taken mobile and ABN refused
        fill(form, R.id.signup_form_firstname, "Rita", R.id.signup_form_lastname);
        fill(form, R.id.signup_form_lastname, "Newman", R.id.signup_form_password);
        fill(form, R.id.signup_form_password, "secret12", R.id.company_name);
        fill(form, R.id.company_name, "Rita Pipes", R.id.signup_form_firstname);
        // A submit with the other fields valid must keep the taken messages, not clear them.
        form.findViewById(R.id.signup_button_click).performClick();
        assertEquals(text(R.string.signup_form_mobile_exists), visibleText(form, R.id.member_mobile_error));
        assertEquals(text(R.string.signup_form_abn_already_registered), visibleText(form, R.id.abn_error));

        // with a free mobile and ABN, the taken email is still refused at sign up, and nothing is sent
        fill(form, R.id.member_mobile, "0431666777", R.id.abn);
        fill(form, R.id.abn, "12345678901", R.id.company_name);
        // Waits until the new mobile and ABN are confirmed free and every lookup's animation has
        // stopped, so the submit below sees settled results.
        assertTrue(app.runUntil(() -> visibleText(form, R.id.member_mobile_error).isEmpty() && visibleText(form, R.id.abn_error).isEmpty()
                && form.findViewById(R.id.member_mobile_image).getAnimation() == null && form.findViewById(R.id.abn_image).getAnimation() == null
                && visibleText(form, R.id.signup_form_emailaddress_error).equals(text(R.string.signup_form_email_exists))
                && form.findViewById(R.id.signup_form_emailaddress_image).getAnimation() == null, 15000));
        form.findViewById(R.id.signup_button_click).performClick();
        assertTrue(app.runUntil(() -> visibleText(form, R.id.signup_form_emailaddress_error).equals(text(R.string.signup_form_email_exists)), 15000));
        // Gives any request the submit might start time to answer. With no dialog and no stored
        // id, nothing was sent.
        app.run(1000);
        assertEquals("", AppDriver.dialogText());
        assertFalse(prefs().contains(Constants.userID));
    }

    /** Picks an item of the terms-and-privacy popup that a tap on the link opened. */
    private static void pick(int item) {
        // The link's tap must have opened the popup. Its listener is called directly with the
        // chosen item, as a tap on that item would.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static String page(View root) {
        WebView web = (WebView) root.findViewById(R.id.terms_and_privacy_webView);
        // The data of the last loadDataWithBaseURL call is the HTML the screen put into its web
        // view.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** J6: the link on Login and Registration opens the terms or the privacy page, then the server's copy. */
    @Test
    public void termsAndPrivacyLinksShowThePages() {
        AppDriver app = AppDriver.start(LandingPage.class);
        app.top().findViewById(R.id.landing_button_sign_in).performClick();
        Login login = app.until(Login.class, 5000);
        login.findViewById(R.id.login_form_terms_and_privacy).performClick();
        pick(R.id.terms_privacy_popup_terms);
        TermsAndPrivacyDisplay terms = app.until(TermsAndPrivacyDisplay.class, 5000);
        assertEquals(text(R.string.main_tab_terms), terms.getActionBar().getTitle().toString());
        // The first page loaded may be the copy bundled with the app, so the wait lasts until the
        // server's text arrives.
        assertTrue(app.runUntil(() -> page(terms.getWindow().getDecorView()).contains("Members earn points"), 15000));
        assertTrue(page(terms.getWindow().getDecorView()).contains("src=\"page_banner.png\""));
        assertTrue(page(terms.getWindow().getDecorView()).contains("the purchase\nof genuine products"));
        // Finishing terms and then Login returns to the landing page for the second half.
        terms.finish();
        app.until(Login.class, 5000).finish();

        app.until(LandingPage.class, 5000).findViewById(R.id.landing_button_register).performClick();
        app.until(Registration.class, 5000).findViewById(R.id.signup_form_terms_privacy).performClick();
        pick(R.id.terms_privacy_popup_privacy);
        TermsAndPrivacyDisplay privacy = app.until(TermsAndPrivacyDisplay.class, 5000);
        assertEquals(text(R.string.privacy_page_title), privacy.getActionBar().getTitle().toString());
        assertTrue(app.runUntil(() -> page(privacy.getWindow().getDecorView()).contains("We keep your name"), 15000));
    }

    /** Opens the left drawer as a member does and taps the row with this title. */
    private static void drawerRow(AppDriver app, MainLayout main, int title) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opens the drawer directly rather than through the home button, as SocialTest does.
        drawer.openDrawer(Gravity.LEFT);
        assertTrue(app.runUntil(() -> drawer.isDrawerOpen(Gravity.LEFT), 5000));
        // Takes the first child of the drawer frame as the list, without searching deeper.
        ListView rows = (ListView) ((ViewGroup) main.findViewById(R.id.navigation_drawer_left)).getChildAt(0);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof EntryItem && main.getString(title).equals(((EntryItem) row).title)) {
                // Passes no row view and uses the position as the id.
                rows.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer row " + main.getString(title));
    }

    /** J6: the drawer offers the terms and the privacy page inside the main screen. */
    @Test
    public void drawerShowsTermsAndPrivacy() {
        AppDriver app = AppDriver.start(LandingPage.class);
        MainLayout main = app.signInFromLanding("plumber@example.com", "plumber1");
        drawerRow(app, main, R.string.main_tab_terms);
        // The page is shown as a fragment inside the main screen, not as a separate activity, and
        // must load the server's text.
        assertTrue(app.runUntil(() -> AppDriver.shown(main) instanceof TermsAndPrivacyFragment
                && page(AppDriver.shown(main).getView()).contains("Members earn points"), 15000));
        assertEquals(text(R.string.main_tab_terms), main.getActionBar().getTitle().toString());

        drawerRow(app, main, R.string.main_tab_privacy);
        assertTrue(app.runUntil(() -> AppDriver.shown(main) instanceof TermsAndPrivacyFragment
                && page(AppDriver.shown(main).getView()).contains("We keep your name"), 15000));
    }

    /** J26: logout from the drawer asks, then clears prefs, database and images and returns to the landing page. */
    @Test
    public void logoutAsksThenClearsEverything() {
        AppDriver app = AppDriver.start(LandingPage.class);
        MainLayout main = app.signInFromLanding("principal@example.com", "principal1");
        // Before logout there is company data and at least one image, so the checks after it prove
        // something was removed.
        assertFalse(Application.productDatasource.getCompany().isEmpty());
        assertTrue(images() > 0);

        drawerRow(app, main, R.string.logout_dialog_title);
        assertTrue(app.runUntil(() -> AppDriver.dialogText().contains(text(R.string.logout_dialog_message)), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        app.until(LandingPage.class, 5000);
        // All preferences are gone, not just the member's keys.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(Application.productDatasource.getCompany().isEmpty());
        assertEquals(0, images());

    }

    /** J1 after J26: a principal's synced start and sign-out, then a plumber's synced start keeps no company. */
    @Test
    public void signedInStartAfterAnotherMemberSignedOutStoresThePlumber() {
        // The principal's sign-in is stored before the splash starts, so the splash takes the
        // signed-in path.
        AppDriver.signIn("principal@example.com", "principal1");
        AppDriver app = AppDriver.start(SplashActivity.class);
        MainLayout main = app.until(MainLayout.class, 60000);
        assertEquals("principal", prefs().getString(Constants.userType, ""));
        drawerRow(app, main, R.string.logout_dialog_title);
        assertTrue(app.runUntil(() -> AppDriver.dialogText().contains(text(R.string.logout_dialog_message)), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.until(LandingPage.class, 5000);
        // Signing in from the landing page stores the plumber. The splash start below then syncs
        // as that member.
        app.signInFromLanding("plumber@example.com", "plumber1");

        AppDriver.start(SplashActivity.class).until(MainLayout.class, 60000);
        assertEquals("plumber", prefs().getString(Constants.userType, ""));
        // An empty company name shows that the principal's company did not survive into the
        // plumber's synced start.
        assertEquals("", prefs().getString(Constants.userCompanyName, ""));
    }

    /** The downloaded images (the landing page writes a .nomedia marker beside them). */
    private static int images() {
        // Only .png files count, so the .nomedia marker is never included in the total.
        return new File(Constants.IMAGE_PATH).list((dir, name) -> name.endsWith(".png")).length;
    }
}
