/*
 * Drives the app under Robolectric from its landing page through sign-in to the main screen, then
 * checks the What's Hot news list, the prize prompt dialog, the principal's header with its draw
 * countdown and points, and the contact-us intents. Each test calls start(), which sets touch mode
 * and launches LandingPage through AppDriver, then signs in and keeps the returned MainLayout in
 * main. The helpers shown and run poll the app until a fragment appears or a condition holds, and
 * fail after a 60000 limit. The list helpers read the static MainFragment.list, so they only work
 * once MainFragment has been shown. Feed and purchase changes go through AppDriver.SERVER and
 * AppDriver.purchaseElsewhere before the list is pulled.
 */
package com.quavivia.mobile.rehau.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.AppDriver;
import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.cameratest.CameraTestFragment;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.custom.GetAllImagesProcess;
import com.quavivia.mobile.rehau.datatypes.EntryItem;
import com.quavivia.mobile.rehau.datatypes.WhatsHot;
import com.quavivia.mobile.rehau.detail.ProductFragment;
import com.quavivia.mobile.rehau.loading.LandingPage;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 6: What's Hot, the prize prompt, the principal's header and points, contact us. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set afresh by start() in every test; all polling and fragment lookups go through it.
     */
    private AppDriver app;
    /**
     * Null until signInFromLanding returns, so helpers that look up views or pass main to
     * untilShown must run after sign-in.
     */
    private MainLayout main;

    @Test
    public void whatsHotListsTheNewsFiltersByCategoryShowsImagesAndOpensAnItem() {
        signIn("plumber@example.com", "plumber1");
        shown(MainFragment.class);
        // rows() skips header views, so these are only the six feed items, in the order the list
        // shows them.
        assertEquals("[Double points this month, Win a tool bag, New press-fit range, Trade night in Sydney,"
                + " Expansion tool service, Installing manifolds]", rows());
        // The saved store holds the same six items that the list shows.
        assertEquals(6, Application.productDatasource.getWhatsHot().size());
        // Waits for the image downloads to finish before checking the files on disk.
        run(() -> new GetAllImagesProcess(main).isComplete());
        for (String image : new String[] {"news_small_1.png", "news_small_2.png", "news_small_3.png"}) {
            assertTrue(image, new File(Constants.IMAGE_PATH + image).exists());
        }
        // firstRowImage reads adapter position 1, so this waits until that row has a drawable.
        run(() -> firstRowImage() != null);

        // Filtering happens asynchronously, so the next line polls rather than checking at once.
        main.getActionBar().setSelectedNavigationItem(1); // Offers
        run(() -> rows().equals("[Double points this month, Expansion tool service]"));
        main.getActionBar().setSelectedNavigationItem(3); // Events
        run(() -> rows().equals("[Trade night in Sydney]"));

        ListView list = MainFragment.list;
        // The child index is the position minus the first visible position; with the list at the
        // top (first visible 0) this is child 1, the only Events row.
        list.performItemClick(list.getChildAt(1 - list.getFirstVisiblePosition()), 1, 0);
        ProductFragment product = shown(ProductFragment.class);
        assertEquals("Trade night in Sydney", AppDriver.text(product, R.id.titleText));
        assertEquals("Join us for a trade night with product demonstrations.", AppDriver.text(product, R.id.descriptionText));
        assertNotNull(((ImageView) product.getView().findViewById(R.id.productImage)).getDrawable());
        // Opening the item records one read of it.
        assertEquals(1, Application.productDatasource.getSavedWhatsHotRead(2002).getCount());
    }

    @Test
    public void scrolledWhatsHotShowsNoPictureOfAnotherItem() throws Exception {
        // Only start() here, because the item has to be on the service before sign-in fetches the
        // feed.
        start();
        // the service has no picture for one item yet
        AppDriver.SERVER.publishNews(new JSONObject().put("title", "Tip without a picture").put("description", "<p>Tip</p>")
                .put("category", "News").put("categoryId", 1).put("channel", "all")
                .put("smallImage", "news_small_9.png").put("largeImage", "news_large_9.png").put("weighting", 0));
        main = app.signInFromLanding("plumber@example.com", "plumber1");
        shown(MainFragment.class);
        // Weighting 0 is the lowest, so the new item sorts last.
        assertTrue(rows(), rows().endsWith("Installing manifolds, Tip without a picture]"));
        ListView list = MainFragment.list;
        // Waits until images load, so rows have drawables that a reused row view could carry down
        // to the last item.
        run(() -> firstRowImage() != null);
        // At most 100 steps of 100 pixels, each followed by 100 of app time, and the loop stops
        // once the last item is visible.
        for (int step = 0; step < 100 && list.getLastVisiblePosition() < list.getCount() - 1; step++) { // scrolls down to it
            list.scrollListBy(100);
            app.run(100);
        }
        // Gives pending image loads time to finish, so a late load for another item would show up
        // in the check below.
        app.run(500);
        // For example, with 7 items and first visible position 3, the last item is child 3.
        View tip = list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
        assertNull(((ImageView) tip.findViewById(R.id.backgroundImage)).getDrawable());
    }

    @Test
    public void pullToRefreshFetchesTheNewsAndDrawEachTimeAndKeepsToOnePage() throws Exception {
        signIn("principal@example.com", "principal1");
        shown(MainFragment.class);
        // The principal starts with 3 draw entries.
        assertTrue(AppDriver.describe(main).contains("| 3 entries |"));

        publish("Summer catalogue", 9);
        AppDriver.purchaseElsewhere(1001, "PX1000001");
        // The purchase made at the service should raise the entries from 3 to 4 once the pull
        // refreshes.
        pull();
        // Weighting 9 is above every existing item, so the new item comes first.
        run(() -> rows().startsWith("[Summer catalogue, Double points") && AppDriver.describe(main).contains("| 4 entries |"));

        for (int i = 1; i <= 5; i++) {
            // Weightings 11 to 15; higher weightings sort first, so Tip 5 leads.
            publish("Tip " + i, 10 + i);
        }
        AppDriver.purchaseElsewhere(1001, "PX1000002");
        pull();
        run(() -> rows().startsWith("[Tip 5, Tip 4, Tip 3, Tip 2, Tip 1, Summer catalogue")
                && AppDriver.describe(main).contains("| 5 entries |"));
        // one page of newsItemsPerPage: the two last items of the feed are gone
        assertEquals("[Tip 5, Tip 4, Tip 3, Tip 2, Tip 1, Summer catalogue, Double points this month,"
                + " Win a tool bag, New press-fit range, Trade night in Sydney]", rows());
        // Twelve items were published; the page keeps ten, so the two lowest weighted items are
        // dropped from both the list and the store.
        assertEquals(10, Application.productDatasource.getWhatsHot().size());
    }

    @Test
    public void pullKeepsTheSavedNewsAndImagesWhenAnItemOfAnotherChannelComesFirst() throws Exception {
        signIn("principal@example.com", "principal1");
        shown(MainFragment.class);
        run(() -> new GetAllImagesProcess(main).isComplete());
        File image = new File(Constants.IMAGE_PATH + "news_small_1.png");
        // The modification time shows later whether the pull downloaded this file again.
        long saved = image.lastModified();

        // The channel is "web", not "all", and weighting 9 would put the item at the top if it
        // were kept.
        AppDriver.SERVER.publishNews(new JSONObject().put("title", "On the website").put("description", "<p>On the website</p>")
                .put("category", "News").put("categoryId", 1).put("channel", "web")
                .put("smallImage", "news_small_2.png").put("largeImage", "news_large_2.png").put("weighting", 9));
        AppDriver.purchaseElsewhere(1001, "PX1000001");
        pull();
        // Reaching 4 entries shows that the pull has completed.
        run(() -> AppDriver.describe(main).contains("| 4 entries |") && new GetAllImagesProcess(main).isComplete());
        // An unchanged time means the saved image was kept, not fetched again.
        assertEquals(saved, image.lastModified());
        // Still six: the other channel's item is not stored.
        assertEquals(6, Application.productDatasource.getWhatsHot().size());
    }

    @Test
    public void prizePromptCountsUnrevealedPrizesAfterSignInAndScanAndLeadsToPrizesOrMain() throws Exception {
        // Only start(), because the purchases must exist before sign-in counts the prizes.
        start();
        AppDriver.purchaseElsewhere(1002, "PX1000001");
        AppDriver.purchaseElsewhere(1002, "PX1000002");
        // Waits until the service holds two cards for this number, so the prompt has both to
        // count.
        app.untilCards("0423456789", 2);
        main = app.signInFromLanding("plumber@example.com", "plumber1");
        run(() -> AppDriver.dialogText().contains("revealed"));
        // prompt() joins header, count and text, each preceded by " | ".
        assertEquals(" | Welcome back! | 2 | prizes are waiting to be revealed.", prompt());
        ShadowDialog.getLatestDialog().findViewById(R.id.myPrizeButton).performClick();
        shown(PrizesFragment.class);

        // bottomtButton2 leads to the scanning screen.
        main.findViewById(R.id.bottomtButton2).performClick();
        shown(CameraTestFragment.class);
        main.findViewById(R.id.manual_qrcode).performClick();
        shown(LoggedInQRCodeManualFragment.class);
        ((EditText) main.findViewById(R.id.qrcode_textview)).setText("PX1000003");
        main.findViewById(R.id.qrcode_submit_button).performClick();
        shown(ScanValidatedFragment.class);
        // Waits for the screen dialog to close and a company to be selected before confirming.
        run(() -> !MainLayout.screenDialog.isShowing() && ScanValidatedFragment.selectedCompany != null);
        main.findViewById(R.id.confirmScanButton).performClick();
        run(() -> AppDriver.dialogText().contains("revealed"));
        // the stored two and the card that the purchase brings a few seconds later
        assertEquals(" | Thanks for scanning! | 3 | prizes are waiting to be revealed.", prompt());
        // Waits for that third card to exist before the dialog is closed.
        app.untilCards("0423456789", 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.closeButton).performClick();
        shown(MainFragment.class);
    }

    @Test
    public void principalHeaderShowsTheServersDrawAndPointsAreRefreshed() throws Exception {
        signIn("principal@example.com", "principal1");
        shown(MainFragment.class);
        // For example, a draw three days away gives "3 days", and one exactly a day away gives "1
        // day".
        long days = ChronoUnit.DAYS.between(LocalDate.now(), nextDraw());
        String header = AppDriver.describe(main);
        assertTrue(header, header.contains("| 3 entries | Next draw | " + days + (days == 1 ? " day" : " days") + " to the next draw |"));

        AppDriver.purchaseElsewhere(1001, "PX1000004"); // points earned at the service
        // String.format with %,d groups digits in the default locale; 12345 becomes "12,345
        // Points" where commas are the separator.
        String points = String.format("%,d Points", new JSONObject(AppDriver.http("GET", Constants.webServiceUserURL + 1001, null))
                .getJSONObject("balance").getInt(Constants.dataJSONbalanceAward));
        // Opening the profile refreshes the points; the drawer is reopened only after its dialog
        // closes.
        openFromDrawer("Paula Principal", MemberProfile.class);
        run(() -> !MainLayout.screenDialog.isShowing());
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        run(() -> drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(AppDriver.describe(main).contains(points));
    }

    @Test
    public void contactUsRowsDialSendAndViewWithTheConfiguredValues() {
        signIn("plumber@example.com", "plumber1");
        // With telephony present, the phone rows start a dial intent.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true); // a phone
        openFromDrawer(main.getString(R.string.title_activity_contact_us), ContactUsFragment.class);

        Intent dial = click(R.id.contactUsPhone);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + main.getString(R.string.contactUsTel), dial.getDataString());
        assertEquals("tel:" + main.getString(R.string.contactUsTel2), click(R.id.contactUsPhoneIcon2).getDataString());
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = click(R.id.contactUsEmail2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.contactUsEmail2), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(main.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent view = click(R.id.contactUsURLIcon);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(main.getString(R.string.contactUsURL), view.getDataString());

        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // Without telephony, the phone rows start nothing, so click returns null.
        assertNull(click(R.id.contactUsPhone));
        assertNull(click(R.id.contactUsPhoneIcon2));
    }

    // ------------------------------------------------------------------ the member's way there

    private void signIn(String email, String password) {
        start();
        main = app.signInFromLanding(email, password);
    }

    /** The app starts on a phone worked by touch: its windows are in touch mode, as on Android. */
    private void start() {
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        // Every test begins at LandingPage; signInFromLanding moves on from there.
        app = AppDriver.start(LandingPage.class);
    }

    private <T extends Fragment> T shown(Class<T> screen) {
        // Polls up to 60000 for the fragment on main and returns it, so tests can read its views.
        return app.untilShown(main, screen, 60000);
    }

    private void run(BooleanSupplier condition) {
        // Fails the test with "timed out" if the condition never holds within 60000.
        assertTrue("timed out", app.runUntil(condition, 60000));
    }

    /** Opens the left drawer as a member does and taps the row of this screen. */
    private <T extends Fragment> T openFromDrawer(String title, Class<T> screen) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        run(() -> drawer.isDrawerOpen(Gravity.LEFT));
        View drawerView = main.findViewById(R.id.navigation_drawer_left); // the fragment's view, wrapped
        // The drawer's view is either the ListView itself or a wrapper whose first child is the
        // ListView.
        ListView rows = (ListView) (drawerView instanceof ListView ? drawerView : ((ViewGroup) drawerView).getChildAt(0));
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            // Only EntryItem rows carry a title; any other row type is skipped.
            if (row instanceof EntryItem && title.equals(((EntryItem) row).title)) {
                // No row view is passed; position and id are both the index.
                rows.performItemClick(null, i, i);
                return shown(screen);
            }
        }
        // Reached only when no row has this title.
        throw new AssertionError("no drawer row");
    }

    /** Taps the view and returns the activity it started, or null. */
    private Intent click(int id) {
        main.findViewById(id).performClick();
        // Robolectric's getNextStartedActivity removes the intent from its queue, so each click
        // sees only its own intent, or null if it started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    // ------------------------------------------------------------------ what shows

    /** The titles of the What's Hot rows. */
    private static String rows() {
        ListView list = MainFragment.list;
        List<String> titles = new ArrayList<>();
        // Starts after the header views; null adapter items are listed as "empty".
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            WhatsHot item = (WhatsHot) list.getAdapter().getItem(i);
            titles.add(item == null ? "empty" : item.getTitle());
        }
        return titles.toString();
    }

    private static Object firstRowImage() {
        ListView list = MainFragment.list;
        // Null until position 1 is laid out, so run() keeps polling instead of failing.
        View row = list.getChildAt(1 - list.getFirstVisiblePosition());
        return row == null ? null : ((ImageView) row.findViewById(R.id.backgroundImage)).getDrawable();
    }

    /** Pulls the list down past its header and lets go, as a finger does. */
    private static void pull() {
        ListView list = MainFragment.list;
        // A down at y 10, a move to 1500 and an up, 10 apart in time, make one long drag past the
        // header.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 1500, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 1500, 0));
    }

    private static String prompt() {
        // The root of the latest dialog is reached through one of its known views, then the three
        // text views are read from it.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.textSubHeader03).getRootView();
        return " | " + ((TextView) dialog.findViewById(R.id.textSubHeader03)).getText()
                + " | " + ((TextView) dialog.findViewById(R.id.pointsValue)).getText()
                + " | " + ((TextView) dialog.findViewById(R.id.textView3)).getText();
    }


    // ------------------------------------------------------------------ the service meanwhile

    /** The service's editors publish a news item. */
    private static void publish(String title, int weighting) throws Exception {
        // All published items use the first image names and channel "all", so only title and
        // weighting differ between them.
        AppDriver.SERVER.publishNews(new JSONObject().put("title", title).put("description", "<p>" + title + "</p>")
                .put("category", "News").put("categoryId", 1).put("channel", "all")
                .put("smallImage", "news_small_1.png").put("largeImage", "news_large_1.png").put("weighting", weighting));
    }

    /** The service's next draw: the first of its draw dates not before today. */
    private static LocalDate nextDraw() throws Exception {
        // The service returns a JSON array of draw records, each with its date under
        // values.drawDate.
        JSONArray dates = new JSONArray(AppDriver.http("GET", Constants.getNextLuckyDrawDate, null));
        for (int i = 0; i < dates.length(); i++) {
            // The first 10 characters are the yyyy-MM-dd part that LocalDate.parse takes.
            LocalDate date = LocalDate.parse(dates.getJSONObject(i).getJSONObject("values").getString("drawDate").substring(0, 10));
            // A draw dated today still counts, which gives 0 days in the header.
            if (!date.isBefore(LocalDate.now())) {
                return date;
            }
        }
        throw new AssertionError("no next draw");
    }

}
