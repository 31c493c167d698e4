/*
 * Drives the app under Robolectric as a member would, through AppDriver, to check the prizes tab,
 * the prize detail and the prize draws screen. Each test starts at the landing page, registers
 * purchase codes elsewhere, waits for their scratch cards and then signs in. The helpers tap tabs,
 * reveal rows, pull to refresh and open drawer rows, while run and shown poll the simulated app
 * for up to sixty seconds. The app and main fields hold the state of the current test and are set
 * again by signInWithPurchases or by the draws test. localStatus reads the app's stored prizes and
 * serverPrize asks the service over HTTP, so assertions can compare both sides of a change.
 */
package com.quavivia.mobile.rehau.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.quavivia.mobile.rehau.AppDriver;
import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.datatypes.EntryItem;
import com.quavivia.mobile.rehau.datatypes.Prize;
import com.quavivia.mobile.rehau.detail.PrizeDetail;
import com.quavivia.mobile.rehau.detail.ProductMap;
import com.quavivia.mobile.rehau.loading.LandingPage;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.quavivia.mobile.rehau.progressarc.ProgressArc;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.function.BooleanSupplier;

/** Issue 7: the prizes tab, the prize detail with its redemptions and map, and the prize draws. */
@RunWith(RobolectricTestRunner.class)
public class PrizesTest {

    /**
     * Assigned at the start of every test; shown and run dereference it, so no helper works before
     * a test has started the app.
     */
    private AppDriver app;
    /**
     * The signed-in main screen; every view lookup in the helpers goes through it.
     */
    private MainLayout main;

    @Test
    public void prizesTabRevealsOpensTheTappedRowAndRefreshes() throws Exception {
        // Two codes give two cards. Unrevealed lists both by prize name, and Available shows a
        // single placeholder that rows() prints as "empty".
        signInWithPurchases("PX1000001", "PX1000002");
        shown(PrizesFragment.class);
        assertEquals("[Fuel card 20 dollars, Cinema ticket]", rows());
        tab(R.id.prizesAvailable);
        assertEquals("[empty]", rows());
        tab(R.id.prizesUnrevealed);

        reveal(0);
        // The reveal is asynchronous, so this polls until card 8001 reads status 4466 both in the
        // local store and on the service.
        run(() -> localStatus(8001) == 4466 && serverPrize(8001).optInt(Constants.dataJSONPrizesScratchCardStatus) == 4466);
        tab(R.id.prizesAvailable);
        // Only the revealed card moves to Available.
        assertEquals("[Fuel card 20 dollars]", rows());
        // back from What's Hot the screen chooses Unrevealed, and a pull keeps it though Available was tapped last
        main.findViewById(R.id.bottomtButton1).performClick();
        shown(MainFragment.class);
        run(() -> !MainLayout.screenDialog.isShowing());
        main.findViewById(R.id.bottomtButton3).performClick();
        shown(PrizesFragment.class);
        // Unrevealed now holds only the cinema ticket, because the fuel card was revealed earlier.
        assertEquals("[Cinema ticket]", rows());
        pull();
        assertEquals("[Cinema ticket]", rows());
        // The white text colour marks Unrevealed as the chosen tab, even after the pull.
        assertEquals(main.getResources().getColor(R.color.white_opaque),
                ((Button) main.findViewById(R.id.prizesUnrevealed)).getCurrentTextColor());
        // Row 0 is now the cinema ticket, card 8002.
        reveal(0);
        run(() -> localStatus(8002) == 4466);
        // The click position counts the list's header views, which rows() skips; the title check
        // below confirms which prize opened.
        list().performItemClick(null, 1, 0);
        PrizeDetail detail = shown(PrizeDetail.class);
        assertEquals("Cinema ticket", AppDriver.text(detail, R.id.titleText));

        main.getSupportFragmentManager().popBackStack();
        shown(PrizesFragment.class);
        // meanwhile the fuel card is used elsewhere; a pull fetches prizes and the draw again
        AppDriver.http("PUT", Constants.getScratchcardURL + 8001, "{\"values\":{\"status\":4468}}");
        pull();
        // The pull also fetches the draw again, so the entry count must rise to 5 together with
        // the new status.
        run(() -> localStatus(8001) == 4468 && AppDriver.describe(main).contains("5 entries"));
        tab(R.id.prizedUsed);
        assertEquals("[Fuel card 20 dollars]", rows());
        // and another purchase is registered elsewhere: once its card has come, the next pull brings it too
        AppDriver.purchaseElsewhere(1001, "PX1000003");
        // Waiting for the third card first keeps the pull from running before the service holds
        // it.
        app.untilCards("0412345678", 3);
        pull();
        // The new card arrives with status 4465 and raises the draw to 6 entries.
        run(() -> localStatus(8003) == 4465 && AppDriver.describe(main).contains("6 entries"));
    }

    @Test
    public void prizeDetailForwardsTheVoucherShowsTheMapAndRedeemsByPost() throws Exception {
        signInWithPurchases("PX1000001"); // the fuel card: sent by post, placed in Sydney
        shown(PrizesFragment.class);
        reveal(0);
        run(() -> localStatus(8001) == 4466);
        tab(R.id.prizesAvailable);
        list().performItemClick(null, 1, 0);
        PrizeDetail detail = shown(PrizeDetail.class);

        detail.getView().findViewById(R.id.forwardVoucherLayout).performClick();
        // The shadow records the ACTION_SEND intent instead of launching a chooser.
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Rehau - Fuel card 20 dollars", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The first ten characters of the service's expiry are a yyyy-MM-dd date; they are
        // reformatted as day, full month name and year to match the voucher text.
        String expiry = serverPrize(8001).getString(Constants.dataJSONPrizesPrizeExpiryDate).substring(0, 10);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Valid until: "
                + new SimpleDateFormat("dd MMMM yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(expiry))));

        SupportMapFragment mini = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapContainer);
        // The mini map loads asynchronously, so the test waits until its map exists and holds
        // exactly one marker.
        run(() -> mini.getMap() != null && mini.getMap().getMarkers().size() == 1);
        mini.getView().performClick();
        shown(ProductMap.class);
        Marker marker = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapkit_productMap))
                .getMap().getMarkers().get(0);
        assertEquals("Fuel card 20 dollars", marker.getTitle());
        // A tolerance of 1e-4 absorbs floating-point rounding in the stored coordinates.
        assertEquals(-33.8688, marker.getPosition().latitude, 1e-4);
        assertEquals(151.2093, marker.getPosition().longitude, 1e-4);

        main.getSupportFragmentManager().popBackStack();
        detail = shown(PrizeDetail.class);
        detail.getView().findViewById(R.id.prizeUseLayout).performClick();
        PostalViewFragment postal = shown(PostalViewFragment.class);
        postal.getView().findViewById(R.id.postal_ok_button).performClick();
        // Submitting the empty form must show the house number error and stay on the form.
        assertEquals(View.VISIBLE, postal.getView().findViewById(R.id.postal_form_house_number_error).getVisibility());
        ((EditText) postal.getView().findViewById(R.id.postal_form_house_number)).setText("12");
        ((EditText) postal.getView().findViewById(R.id.postal_form_street)).setText("George Street");
        ((EditText) postal.getView().findViewById(R.id.postal_form_town_city)).setText("Sydney");
        ((Spinner) postal.getView().findViewById(R.id.spinner1)).setSelection(2); // NSW
        ((EditText) postal.getView().findViewById(R.id.postal_form_postcode)).setText("2000");
        // The short run lets the spinner selection and text changes settle before OK is tapped.
        app.run(200);
        postal.getView().findViewById(R.id.postal_ok_button).performClick();
        run(() -> AppDriver.dialogText().contains(main.getString(R.string.prizePostalSuccessMessage)));
        shown(PrizesFragment.class);
        // A postal redemption marks the card 4468 both locally and on the service.
        assertEquals(4468, localStatus(8001));
        assertEquals(4468, serverPrize(8001).getInt(Constants.dataJSONPrizesScratchCardStatus));
    }

    @Test
    public void prizeDetailRedeemsByEmailWithItsCheckAndMarksUsed() throws Exception {
        signInWithPurchases("PX1000001", "PX1000002"); // the second is a cinema ticket, sent by email
        shown(PrizesFragment.class);
        reveal(1);
        run(() -> localStatus(8002) == 4466);
        tab(R.id.prizesAvailable);
        list().performItemClick(null, 1, 0);
        PrizeDetail detail = shown(PrizeDetail.class);
        EditText email = (EditText) detail.getView().findViewById(R.id.emailAddressEditText);
        // The field is prefilled with the signed-in member's email.
        assertEquals("principal@example.com", email.getText().toString());

        // A malformed address is caught before any request; the dialog is dismissed so the next
        // dialogText reads the new one.
        email.setText("paula at example");
        detail.getView().findViewById(R.id.prizeSubmitButton).performClick();
        assertTrue(AppDriver.dialogText().contains(main.getString(R.string.login_form_validation_email_not_valid)));
        ShadowDialog.getLatestDialog().dismiss();
        email.setText("paula@example.com");
        detail.getView().findViewById(R.id.prizeSubmitButton).performClick();
        // On success the app returns to the prizes tab with the confirmation dialog over it.
        run(() -> AppDriver.dialogText().contains(main.getString(R.string.prize_detail_send_price_by_email_message)));
        shown(PrizesFragment.class);
        ShadowDialog.getLatestDialog().dismiss();

        // After the email send the card is still listed under Available, so it can be opened again
        // and rejected.
        tab(R.id.prizesAvailable);
        list().performItemClick(null, 1, 0);
        detail = shown(PrizeDetail.class);
        detail.getView().findViewById(R.id.rejectPrize).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(() -> localStatus(8002) == 4468);
        shown(PrizesFragment.class);
        assertEquals(4468, serverPrize(8002).getInt(Constants.dataJSONPrizesScratchCardStatus));
    }

    @Test
    public void prizeDrawsShowsTheServersDrawAndTheCachedPageOffline() throws Exception {
        // No purchases are registered before sign-in here, so no prize prompt needs to be
        // dismissed.
        app = AppDriver.start(LandingPage.class);
        main = app.signInFromLanding("principal@example.com", "principal1");
        // Made after sign-in, this purchase reaches the screen only if the draws screen fetches
        // the count itself, which gives 4.
        AppDriver.purchaseElsewhere(1001, "PX1000001"); // one more entry since the sign-in
        PrizeDrawsFragment draws = openFromDrawer(R.string.prizeDrawsTitle, PrizeDrawsFragment.class);
        // The loading dialog must close before the arc and labels hold fetched values.
        run(() -> !MainLayout.screenDialog.isShowing());
        LocalDate today = LocalDate.now();
        LocalDate draw = nextDraw(today);
        // Start of the current quarter: for month 8, (8 - 1) / 3 * 3 + 1 = 7, so the first of
        // July.
        LocalDate quarter = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
        // Days since the quarter began as a share of the quarter-to-draw span, in degrees; 45 of
        // 90 days gives 180.
        float elapsed = ChronoUnit.DAYS.between(quarter, today) * 360f / ChronoUnit.DAYS.between(quarter, draw);
        // The tolerance of 1.5 degrees covers the integer the arc stores.
        assertEquals(elapsed, arc(draws), 1.5);
        assertEquals("4", AppDriver.text(draws, R.id.prizeEntryCount));
        assertTrue(AppDriver.describe(main).contains("| 4 entries |"));
        // The draw date is shown as dd MMM yyyy in upper case.
        assertEquals(draw.format(DateTimeFormatter.ofPattern("dd MMM yyyy")).toUpperCase(), AppDriver.text(draws, R.id.prizeDrawDate));
        WebView page = (WebView) draws.getView().findViewById(R.id.webView);
        // Online, the page loads from the service URL.
        assertEquals(Constants.getPrizeContent, shadowOf(page).getLastLoadedUrl());
        File cached = new File(Constants.ROOT_PATH + "app_files/" + Constants.filenameForPrizeDrawWebviewContent);
        run(() -> cached.exists());
        // the page's stylesheet is kept beside it, and its script keeps its lines
        run(() -> new File(Constants.ROOT_PATH + "app_files/prize_draw.css").exists());
        assertTrue(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8)
                .contains("// the draw month, for the page's readers\nvar drawMonth"));

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the app treat the device as offline on the next open.
        shadowOf(network).setActiveNetworkInfo(null);
        draws = openFromDrawer(R.string.prizeDrawsTitle, PrizeDrawsFragment.class);
        assertTrue(AppDriver.dialogText().contains(main.getString(R.string.offlineLoggedIn)));
        // Offline, the count still shows 4 and the page is rendered from the cached HTML through
        // loadDataWithBaseURL.
        assertEquals("4", AppDriver.text(draws, R.id.prizeEntryCount));
        page = (WebView) draws.getView().findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Every purchase registered against your company"));
    }

    // ------------------------------------------------------------------ the member's way there

    /**
     * The principal registers each code on another device and, once their cards have come, signs
     * in; the prompt leads to My Prizes.
     */
    private void signInWithPurchases(String... codes) throws Exception {
        app = AppDriver.start(LandingPage.class);
        for (String code : codes) {
            AppDriver.purchaseElsewhere(1001, code);
        }
        // One card per code must exist for this phone number before sign-in, so the prompt counts
        // them all.
        app.untilCards("0412345678", codes.length);
        main = app.signInFromLanding("principal@example.com", "principal1");
        // The sign-in prompt mentions revealed cards; its myPrizeButton leads to the prizes tab.
        run(() -> AppDriver.dialogText().contains("revealed"));
        ShadowDialog.getLatestDialog().findViewById(R.id.myPrizeButton).performClick();
    }

    private <T extends Fragment> T shown(Class<T> screen) {
        // Waits up to 60000 ms for a fragment of this class to be shown and returns it.
        return app.untilShown(main, screen, 60000);
    }

    private void run(BooleanSupplier condition) {
        // Fails with "timed out" unless the condition holds within 60000 ms of simulated running.
        assertTrue("timed out", app.runUntil(condition, 60000));
    }

    // ------------------------------------------------------------------ prizes tab

    private ListView list() {
        // One ListView serves all three tabs; a tab click only changes what its adapter holds.
        return (ListView) main.findViewById(R.id.prizeListUnrevealed1);
    }

    /** The prize names of the rows shown. */
    private String rows() {
        ListView list = list();
        StringBuilder out = new StringBuilder("[");
        // Counting starts past the header views; two prizes give "[A, B]", with a separator only
        // once out holds more than "[".
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            Prize prize = (Prize) list.getAdapter().getItem(i);
            // Id -1 marks the placeholder row that a tab shows when it has no prizes.
            out.append(out.length() > 1 ? ", " : "").append(prize.getId() == -1 ? "empty" : prize.getPrizeName());
        }
        return out.append("]").toString();
    }

    private void tab(int button) {
        main.findViewById(button).performClick();
        // 200 ms lets the adapter refresh after the tab change.
        app.run(200);
    }

    /** Taps the scratch card of a row of the unrevealed tab. */
    private void reveal(int row) {
        ListView list = list();
        // Scrolling to the row ensures it is laid out. Its child index is the adapter position
        // minus the first visible one: row 1 with one header scrolls to position 2, which becomes
        // first visible, so the child is 0.
        list.setSelection(row + list.getHeaderViewsCount());
        app.run(200);
        View rowView = list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        rowView.findViewById(R.id.list_flipper_view).performClick();
        app.run(200);
    }

    /**
     * Drags the list to its top and on down past its header and lets go, as a finger does; waits
     * while its spinner turns.
     */
    private void pull() {
        ListView list = list();
        // Touch down at y 10, moves to 200 and then 1500, and release at 1500: far enough past the
        // header to start a refresh.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 1500, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 1500, 0));
        View spinner = list.findViewById(R.id.pull_to_refresh_progress);
        // The spinner must be visible right after release, which proves a refresh started; the
        // test then waits for it to hide.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        run(() -> spinner.getVisibility() != View.VISIBLE);
    }


    /** Opens the left drawer as a member does and taps the row with this title. */
    private <T extends Fragment> T openFromDrawer(int title, Class<T> screen) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        run(() -> drawer.isDrawerOpen(Gravity.LEFT));
        ListView rows = listIn(main.findViewById(R.id.navigation_drawer_left));
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof EntryItem && main.getString(title).equals(((EntryItem) row).title)) {
                // The current fragment is recorded so that the wait ends only when a different one
                // has replaced it.
                Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.container);
                rows.performItemClick(null, i, i);
                run(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != before);
                return shown(screen);
            }
        }
        // Reached when no EntryItem row carries the title; rows of other types are skipped.
        throw new AssertionError("no drawer row " + main.getString(title));
    }

    private static ListView listIn(View view) {
        // Depth-first search that returns the first ListView found; a view that is not a ViewGroup
        // ends the loop at once, giving null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The degrees the progress arc was given (it only draws them). */
    private static float arc(Fragment draws) throws Exception {
        // Reads the arc's private int field "progress" by reflection.
        Field progress = ProgressArc.class.getDeclaredField("progress");
        progress.setAccessible(true);
        return progress.getInt(draws.getView().findViewById(R.id.progressBar));
    }

    /** The service's next draw: the first of its draw dates not before today. */
    private static LocalDate nextDraw(LocalDate today) throws Exception {
        // Dates are taken in the order the service returns them; if none is today or later, the
        // test fails.
        JSONArray dates = new JSONArray(AppDriver.http("GET", Constants.getNextLuckyDrawDate, null));
        for (int i = 0; i < dates.length(); i++) {
            // The first ten characters of drawDate are a yyyy-MM-dd date.
            LocalDate date = LocalDate.parse(dates.getJSONObject(i).getJSONObject("values").getString("drawDate").substring(0, 10));
            if (!date.isBefore(today)) {
                return date;
            }
        }
        throw new AssertionError("no next draw");
    }

    // ------------------------------------------------------------------ stored state

    private static int localStatus(int prizeId) {
        for (Prize prize : Application.productDatasource.getPrizeList()) {
            if (prize.getId() == prizeId) {
                return prize.getScratchCardStatus();
            }
        }
        // -1 when the prize is not stored yet; it never equals a status the tests wait for, so run
        // keeps polling.
        return -1;
    }

    /** The prize as the service holds it for the principal. */
    private static JSONObject serverPrize(int scratchCardId) {
        try {
            // Errors are wrapped unchecked so that BooleanSupplier lambdas, which cannot throw
            // checked exceptions, can call this.
            JSONArray items = new JSONObject(AppDriver.http("GET", Constants.getPrizes + "0412345678", null))
                    .getJSONArray(Constants.dataJSONUserItems);
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getInt(Constants.dataJSONPrizesScratchCardId) == scratchCardId) {
                    return items.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // With an empty object, optInt gives 0 and keeps a wait polling, while getInt would throw.
        return new JSONObject();
    }
}
