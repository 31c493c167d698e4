/*
 * Robolectric tests that sign in through the landing page and drive the main layout the way a
 * member would. The helpers open the left drawer with the home menu item, read row titles from the
 * drawer's adapter views, and tap rows. `opens` then waits until the target fragment sits in the
 * container with its view built, the drawer hidden and the shared `MainLayout.screenDialog` not
 * showing. Every screen class reached is added to an insertion-ordered set, so the main walk can
 * count distinct screens. Screens that no row reaches are pushed through MainLayout's static
 * `loadFragment` and `pushToFragmentWithBackFeature`. A separate test walks the activities from
 * the splash screen to manual QR entry and the scanner.
 */
package com.quavivia.mobile.rehau.primarylayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quavivia.mobile.rehau.AppDriver;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.cameratest.CameraTestFragment;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.datatypes.Invite;
import com.quavivia.mobile.rehau.datatypes.InviteParcel;
import com.quavivia.mobile.rehau.datatypes.Prize;
import com.quavivia.mobile.rehau.datatypes.PrizeDraw;
import com.quavivia.mobile.rehau.datatypes.PrizeDrawParcel;
import com.quavivia.mobile.rehau.datatypes.PrizeParcel;
import com.quavivia.mobile.rehau.datatypes.ProductParcel;
import com.quavivia.mobile.rehau.datatypes.TermsAndPrivacy;
import com.quavivia.mobile.rehau.datatypes.TermsAndPrivacyParcel;
import com.quavivia.mobile.rehau.detail.MyCompanyDetail;
import com.quavivia.mobile.rehau.detail.PendingCompanyDetail;
import com.quavivia.mobile.rehau.detail.PendingPlumberFragment;
import com.quavivia.mobile.rehau.detail.PlumberFragment;
import com.quavivia.mobile.rehau.detail.PrizeDetail;
import com.quavivia.mobile.rehau.detail.PrizeItemFragment;
import com.quavivia.mobile.rehau.detail.Product;
import com.quavivia.mobile.rehau.detail.ProductFragment;
import com.quavivia.mobile.rehau.detail.ProductMap;
import com.quavivia.mobile.rehau.loading.LandingPage;
import com.quavivia.mobile.rehau.loading.LandingScan;
import com.quavivia.mobile.rehau.memberservices.BarcodeScannerActivity;
import com.quavivia.mobile.rehau.memberservices.FacebookSplash;
import com.quavivia.mobile.rehau.memberservices.ForgotPassword;
import com.quavivia.mobile.rehau.memberservices.Login;
import com.quavivia.mobile.rehau.memberservices.Registration;
import com.quavivia.mobile.rehau.memberservices.TermsAndPrivacyDisplay;
import com.quavivia.mobile.rehau.splashscreen.SplashActivity;
import com.quavivia.mobile.rehau.tabbar.AddCompanyFragment;
import com.quavivia.mobile.rehau.tabbar.ChangePassword;
import com.quavivia.mobile.rehau.tabbar.ContactUsFragment;
import com.quavivia.mobile.rehau.tabbar.EnterQRCodeManuallyFragment;
import com.quavivia.mobile.rehau.tabbar.InvitePlumberFragment;
import com.quavivia.mobile.rehau.tabbar.LoggedInQRCodeManualFragment;
import com.quavivia.mobile.rehau.tabbar.MainFragment;
import com.quavivia.mobile.rehau.tabbar.MemberProfile;
import com.quavivia.mobile.rehau.tabbar.MyCompaniesFragment;
import com.quavivia.mobile.rehau.tabbar.PendingCompaniesFragment;
import com.quavivia.mobile.rehau.tabbar.PendingPlumbersFragment;
import com.quavivia.mobile.rehau.tabbar.PlumbersScanningFragment;
import com.quavivia.mobile.rehau.tabbar.PostalViewFragment;
import com.quavivia.mobile.rehau.tabbar.PrizeDrawsFragment;
import com.quavivia.mobile.rehau.tabbar.PrizesFragment;
import com.quavivia.mobile.rehau.tabbar.RehauGenuineNewsFragment;
import com.quavivia.mobile.rehau.tabbar.ScanQRCodeSuccessFragment;
import com.quavivia.mobile.rehau.tabbar.ScanValidatedFragment;
import com.quavivia.mobile.rehau.tabbar.TermsAndPrivacyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The main screen's shell (drawer, bottom tabs, back) and every screen of the app opening in it. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private static DrawerLayout drawer(MainLayout main) {
        // The drawer is looked up again on every call, so the checks inside `runUntil` lambdas
        // read the current view each time they are polled.
        return (DrawerLayout) main.findViewById(R.id.drawer_layout);
    }

    /** Taps the action bar's home button, which toggles the left drawer, and lets it slide open. */
    private static ListView openDrawer(AppDriver app, MainLayout main) {
        // The tap only happens while the drawer is closed. Because home toggles the drawer,
        // calling this helper on an already open drawer leaves it open instead of shutting it.
        if (!drawer(main).isDrawerOpen(Gravity.LEFT)) {
            shadowOf(main).clickMenuItem(android.R.id.home);
        }
        // The test fails here if `runUntil` reports that the drawer never opened within the 5000
        // limit.
        assertTrue(app.runUntil(() -> drawer(main).isDrawerOpen(Gravity.LEFT), 5000));
        // The row list is taken to be the first child of the left navigation container; the cast
        // throws if that child is not a ListView.
        return (ListView) ((ViewGroup) main.findViewById(R.id.navigation_drawer_left)).getChildAt(0);
    }

    /** The titles of the drawer's rows, as they are drawn. */
    private static List<String> rows(ListView list) {
        // A row view is built from the adapter for every position, so titles off screen are read
        // too, and the list's order matches adapter positions that `choose` can use.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.fullName);
            // Item rows carry `fullName`; other rows fall back to `headerTextView`. A row with
            // neither leaves `title` null, and the next line throws.
            if (title == null) {
                title = (TextView) row.findViewById(R.id.headerTextView);
            }
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Opens the drawer and taps the row with the title as a finger would. */
    private static void choose(AppDriver app, MainLayout main, String title) {
        ListView list = openDrawer(app, main);
        // `indexOf` takes the first row with this title, so with duplicate titles the first one is
        // tapped. A missing title gives -1 and fails the assertion.
        int position = rows(list).indexOf(title);
        assertTrue(title + " in the drawer", position >= 0);
        // The row is scrolled into view, and the short run lets the list lay out, before the child
        // is looked up.
        list.setSelection(position);
        app.run(100);
        // Children are counted from the first visible row: position 12 with first visible position
        // 9 is child 3.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // A row with its own click listener gets a real click. Otherwise the list's item click is
        // fired for that position.
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
    }

    /**
     * Runs until the container shows a screen of the class with its view, the drawer closed and no
     * loading dialog blocking the screen, as a member sees it before the next tap.
     */
    private static Fragment opens(AppDriver app, MainLayout main, Class<? extends Fragment> screen,
            Set<Class<?>> opened) {
        // All four conditions must hold together within 15000. Otherwise the assertion names the
        // screen that never settled.
        assertTrue(screen.getSimpleName() + " shown", app.runUntil(() -> screen.isInstance(AppDriver.shown(main))
                && AppDriver.shown(main).getView() != null && !drawer(main).isDrawerVisible(Gravity.LEFT)
                && !MainLayout.screenDialog.isShowing(), 15000));
        // After a short extra run the class is checked again, which catches a screen that shows
        // for a moment and is then replaced.
        app.run(300);
        assertTrue(screen.getSimpleName() + " still shown", screen.isInstance(AppDriver.shown(main)));
        opened.add(screen);
        return AppDriver.shown(main);
    }

    /** Taps the list's first row below any header. */
    private static void tapFirstRow(AppDriver app, ListView list) {
        // Positions below the header count are headers, so the first data row sits at the header
        // count.
        int first = list.getHeaderViewsCount();
        assertTrue("rows listed", app.runUntil(() -> list.getChildCount() > first, 10000));
        // Child index and adapter position are treated as equal here, which holds while the list
        // is scrolled to its top.
        list.performItemClick(list.getChildAt(first), first, list.getItemIdAtPosition(first));
    }

    /** Puts a screen into the container with the app's own calls, as its screens do. */
    private static void push(Fragment fragment, String key, Parcelable argument) {
        // With a null key no arguments Bundle is set at all; otherwise it holds just this one
        // parcelable.
        if (key != null) {
            Bundle args = new Bundle();
            args.putParcelable(key, argument);
            fragment.setArguments(args);
        }
        // `loadFragment` is shared static state read by the push call, so it has to be set first.
        MainLayout.loadFragment = fragment;
        MainLayout.pushToFragmentWithBackFeature();
    }

    private static void clickDialogButton(int which) {
        // The latest dialog of any kind is cast, so this throws if the newest one is not an
        // AlertDialog. `which` is one of the `DialogInterface.BUTTON_*` constants.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
    }

    @Test
    public void plumberShellDrawerTabsAndQuit() {
        AppDriver app = AppDriver.start(LandingPage.class);
        MainLayout main = app.signInFromLanding("plumber@example.com", "plumber1");
        Set<Class<?>> opened = new LinkedHashSet<>();
        opens(app, main, MainFragment.class, opened);

        List<String> rows = rows(openDrawer(app, main));
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Peter Plumber", "What's Hot", "Scan QR Code",
                "My Prizes", "My Companies", "Add a Company", "Pending Companies", "Contact Us", "Facebook",
                "Twitter", "Log out")));
        // This role's drawer lacks the draw and plumber rows that the principal test finds.
        assertFalse(rows.contains("Prize Draws") || rows.contains("My Plumbers") || rows.contains("Invite a Plumber"));
        // the rows are drawn in the app's font
        ListView drawerRows = openDrawer(app, main);
        // The row index comes from the titles list, minus the first visible position, to get the
        // on-screen child.
        View whatsHot = drawerRows.getChildAt(rows.indexOf("What's Hot") - drawerRows.getFirstVisiblePosition());
        assertEquals(Typeface.createFromAsset(main.getAssets(), Constants.Application_Font_Name),
                ((TextView) whatsHot.findViewById(R.id.fullName)).getTypeface());
        // the member taps the profile picture, and the picker comes back without a photo
        drawerRows.getChildAt(rows.indexOf("Peter Plumber") - drawerRows.getFirstVisiblePosition())
                .findViewById(R.id.list_image).performClick();
        // Tapping the picture starts an activity for a result; the started intent is taken from
        // the activity's shadow.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A cancelled result whose `data` extra is null is sent back, and the short run lets the
        // activity handle it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, new Intent().putExtra("data", (Parcelable) null));
        app.run(200);

        choose(app, main, "Pending Companies");
        opens(app, main, PendingCompaniesFragment.class, opened);
        // The bottom buttons are hidden on this screen and shown again on the prizes screen below.
        assertEquals(View.GONE, main.findViewById(R.id.bottomButtons).getVisibility());

        choose(app, main, "My Prizes");
        opens(app, main, PrizesFragment.class, opened);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomButtons).getVisibility());
        // Each button is checked by the screen it opens: button 2 the camera screen, button 1 the
        // main screen, button 3 the prizes screen.
        main.findViewById(R.id.bottomtButton2).performClick();
        opens(app, main, CameraTestFragment.class, opened);
        main.findViewById(R.id.bottomtButton1).performClick();
        opens(app, main, MainFragment.class, opened);
        main.findViewById(R.id.bottomtButton3).performClick();
        opens(app, main, PrizesFragment.class, opened);

        // a screen that switches screens by itself (drawer closed) still switches
        MainLayout.navigationItemSelected(R.id.NAVIGATION_MAIN);
        opens(app, main, MainFragment.class, opened);

        // Back on the main screen asks before quitting. The negative button keeps the activity;
        // the positive one finishes it.
        main.onBackPressed();
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("Are you sure you want to quit?"));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        app.run(300);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.run(300);
        assertTrue(main.isFinishing());
    }

    @Test
    public void everyFragmentOpensInTheMainScreen() {
        AppDriver app = AppDriver.start(LandingPage.class);
        MainLayout main = app.signInFromLanding("principal@example.com", "principal1");
        Set<Class<?>> opened = new LinkedHashSet<>();
        opens(app, main, MainFragment.class, opened);

        List<String> rows = rows(openDrawer(app, main));
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Paula Principal", "What's Hot", "Scan QR Code",
                "My Prizes", "Prize Draws", "Harbour Plumbing", "My Companies", "Add a Company", "My Plumbers",
                "Invite a Plumber", "Pending Plumbers", "Contact Us", "Facebook", "Twitter", "Log out")));
        // The principal's drawer has no pending companies row, which the plumber's drawer does
        // have.
        assertFalse(rows.contains("Pending Companies"));
        shadowOf(main).clickMenuItem(android.R.id.home); // closes the drawer again

        // What's Hot: an article
        tapFirstRow(app, MainFragment.list);
        // `MainFragment.list` is a static field of that screen; its first article row leads to the
        // product screen.
        opens(app, main, ProductFragment.class, opened);

        choose(app, main, "Paula Principal");
        opens(app, main, MemberProfile.class, opened);
        main.findViewById(R.id.changePasswordLayout).performClick();
        opens(app, main, ChangePassword.class, opened);

        choose(app, main, "Scan QR Code");
        opens(app, main, CameraTestFragment.class, opened);
        main.findViewById(R.id.manual_qrcode).performClick();
        opens(app, main, LoggedInQRCodeManualFragment.class, opened);
        ((EditText) main.findViewById(R.id.qrcode_textview)).setText("PX1000001");
        main.findViewById(R.id.qrcode_submit_button).performClick();
        opens(app, main, ScanValidatedFragment.class, opened);

        choose(app, main, "My Prizes");
        opens(app, main, PrizesFragment.class, opened);
        choose(app, main, "Prize Draws");
        opens(app, main, PrizeDrawsFragment.class, opened);
        choose(app, main, "My Companies");
        opens(app, main, MyCompaniesFragment.class, opened);
        // The first company and the first plumber rows open their detail screens.
        tapFirstRow(app, (ListView) main.findViewById(R.id.myCompanyListActive));
        opens(app, main, MyCompanyDetail.class, opened);
        choose(app, main, "Add a Company");
        opens(app, main, AddCompanyFragment.class, opened);
        choose(app, main, "My Plumbers");
        opens(app, main, PlumbersScanningFragment.class, opened);
        tapFirstRow(app, (ListView) main.findViewById(R.id.plumbersListActive));
        opens(app, main, PlumberFragment.class, opened);
        choose(app, main, "Invite a Plumber");
        opens(app, main, InvitePlumberFragment.class, opened);
        choose(app, main, "Pending Plumbers");
        opens(app, main, PendingPlumbersFragment.class, opened);
        choose(app, main, "Contact Us");
        opens(app, main, ContactUsFragment.class, opened);
        choose(app, main, "Facebook");
        opens(app, main, FacebookSplash.class, opened);

        // Screens that need a pending link, a won prize, or that nothing opens: the app's own calls.
        Invite invite = new Invite();
        invite.setId(77);
        invite.setInviteFromCompanyId(501);
        invite.setInviteFromCompanyName("Harbour Plumbing");
        invite.setInviteFromFirstName("Paula");
        invite.setInviteFromLastName("Principal");
        invite.setInviteFromEmail("principal@example.com");
        invite.setInviteFromMobile("0412345678");
        invite.setInviteFromAssociationType("principal");
        invite.setInviteToMemberId(1002);
        invite.setInviteToFirstName("Peter");
        invite.setInviteToLastName("Plumber");
        invite.setInviteToEmail("plumber@example.com");
        invite.setInviteToMobile("0423456789");
        invite.setInviteToAssociationType("plumber");
        invite.setInviteToCompanyId(501);
        invite.setInviteToCompanyName("Harbour Plumbing");
        InviteParcel inviteParcel = new InviteParcel();
        inviteParcel.setInvite(invite);

        Prize prize = new Prize();
        prize.setId(1);
        prize.setOrderId(9001);
        prize.setScratchCardId(8001);
        prize.setScratchCardStatus(4466);
        prize.setPrizeName("Fuel card 20 dollars");
        prize.setPrizeDescription("A prepaid fuel card worth 20 dollars.");
        prize.setTermsAndConditions("Not redeemable for cash.");
        prize.setClaimInstructions("Enter your postal address.");
        prize.setShippingChannel("Physical");
        prize.setPartnerLinkURL("");
        prize.setRedemptionCode("");
        prize.setRedeemByDate("2099-12-31T00:00:00");
        prize.setPrizeExpiryDate("2099-12-31T00:00:00");
        prize.setScratchCardExpiryDate("2099-12-31T00:00:00");
        prize.setImageUrl("prize_fuel.png");
        prize.setMobileImageUrl("prize_fuel_mobile.png");
        prize.setLatitude(-33.8688);
        prize.setLongitude(151.2093);
        prize.setCompanyName("Harbour Plumbing");
        PrizeParcel prizeParcel = new PrizeParcel();
        prizeParcel.setPrize(prize);

        Product product = new Product();
        product.setEntryType("Offers");
        product.setName("Fuel card 20 dollars");
        product.setLatitude("-33.8688");
        product.setLongitude("151.2093");
        ProductParcel productParcel = new ProductParcel();
        productParcel.setProduct(product);

        TermsAndPrivacy terms = new TermsAndPrivacy();
        terms.setFileType("terms");
        terms.setDisplayPage(Constants.filenameForTerms);
        terms.setDisplayURL(Constants.downloadURLForTerms);
        TermsAndPrivacyParcel termsParcel = new TermsAndPrivacyParcel();
        termsParcel.setTermsAndPrivacy(terms);

        PrizeDraw draw = new PrizeDraw();
        draw.setPrizeDrawTitle("Ute draw");
        draw.setDateOfDraw("31 December");
        draw.setPrizeDrawImage("draw.png");
        PrizeDrawParcel drawParcel = new PrizeDrawParcel();
        drawParcel.setPrizeDraw(draw);

        // Each entry holds a fresh fragment, its argument key and its parcel; a null key means the
        // fragment is pushed with no arguments.
        Object[][] pushed = {
                {new PendingCompaniesFragment(), null, null},
                {new PendingCompanyDetail(), "invite", inviteParcel},
                {new PendingPlumberFragment(), "invite", inviteParcel},
                {new PrizeDetail(), "prize", prizeParcel},
                {new PostalViewFragment(), "prize", prizeParcel},
                {new ProductMap(), "product", productParcel},
                {new TermsAndPrivacyFragment(), "TermsAndPrivacy", termsParcel},
                {new RehauGenuineNewsFragment(), null, null},
                {new PrizeItemFragment(), "prizeDraw", drawParcel}};
        for (Object[] screen : pushed) {
            push((Fragment) screen[0], (String) screen[1], (Parcelable) screen[2]);
            // The runtime class of the pushed fragment is what `opens` waits for.
            opens(app, main, ((Fragment) screen[0]).getClass(), opened);
        }

        // The drawer walk adds 18 distinct classes and the pushed screens add 9; the set drops
        // repeats such as the main and prizes screens.
        assertEquals(27, opened.size());
    }

    @Test
    public void everyActivityOpens() {
        AppDriver app = AppDriver.start(SplashActivity.class);
        // `until` returns the activity once it is running, so the next lookup is done on it.
        Activity landing = app.until(LandingPage.class, 10000);

        landing.findViewById(R.id.landing_button_sign_in).performClick();
        app.until(Login.class, 5000).findViewById(R.id.signup_form_forgotPasswordLink).performClick();
        app.until(ForgotPassword.class, 5000).finish();
        app.until(Login.class, 5000).finish();

        app.until(LandingPage.class, 5000).findViewById(R.id.landing_button_register).performClick();
        app.until(Registration.class, 5000).findViewById(R.id.signup_form_terms_privacy).performClick();
        // The popup's item listener is called directly with the terms item, as a tap on that menu
        // entry would do.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.terms_privacy_popup_terms));
        app.until(TermsAndPrivacyDisplay.class, 5000).finish();
        app.until(Registration.class, 5000).finish();

        app.until(LandingPage.class, 5000).findViewById(R.id.landing_button_scan).performClick();
        app.until(LandingScan.class, 5000).findViewById(R.id.manual_qrcode).performClick();
        Activity manual = app.until(EnterQRCodeManuallyFragment.class, 5000);
        ((EditText) manual.findViewById(R.id.qrcode_textview)).setText("PX1000002");
        manual.findViewById(R.id.qrcode_submit_button).performClick();
        // The success screen is awaited here as an activity, with a longer 15000 limit.
        assertNotNull(app.until(ScanQRCodeSuccessFragment.class, 15000).getWindow().getDecorView());

        // nothing in the app starts the barcode scanner screen
        Activity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class).setup().get();
        assertFalse(scanner.isFinishing());
        assertNotNull(scanner.findViewById(android.R.id.content));
    }
}
