/*
 * Tests the Facebook and Twitter parts of the drawer end to end. Each test starts at the landing
 * page, signs in, then uses the drawer's rows as a member would. It checks the preferences, toasts
 * and dialogs, the posts Request.getPosts() lists, and the statuses the Twitter service holds. One
 * Twitter service lives in a static field and is shared by every test here. The Facebook session
 * is process-wide, so each Facebook test clears it first. A drawer row can be selected as a list
 * item or its view can be clicked, and the two lead to different screens.
 */
package com.quavivia.mobile.rehau.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Session;
import com.quavivia.mobile.rehau.AppDriver;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.datatypes.EntryItem;
import com.quavivia.mobile.rehau.datatypes.Item;
import com.quavivia.mobile.rehau.loading.LandingPage;
import com.quavivia.mobile.rehau.memberservices.FacebookSplash;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import twitter.TwitterService;

/** J24 Facebook and J25 Twitter: the drawer's switches, sign-in, posting with points, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * Built once, when the class loads. If it fails to start, class initialisation fails, and so
     * does every test in the class.
     */
    private static final TwitterService TWITTER = startTwitter();

    private static TwitterService startTwitter() {
        try {
            // The checked IOException is wrapped because a static field initialiser cannot throw
            // it.
            return TwitterService.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(MainLayout main) {
        // This is the preference file the app writes its sign-in flags and tokens into. The wait
        // lambdas call this on each poll, so they see values written after the wait began.
        return main.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
    }

    private static String toast() {
        // Only the latest toast in the process counts, so a check also passes if an earlier toast
        // had the same text.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the left drawer with the action bar's home button; returns the position of the row. */
    private static int openDrawerAt(AppDriver app, MainLayout main, int title) {
        // The action bar's home item is what opens the drawer. The wait below keeps the rows from
        // being read before the drawer reports itself open.
        shadowOf(main).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertTrue(app.runUntil(() -> drawer.isDrawerOpen(Gravity.LEFT), 3000));
        ListView list = drawer(main);
        // Rows that are not EntryItem, such as section headers, are skipped. The first title equal
        // to the resource string wins, so if two rows share a title, the lower position is
        // returned.
        for (int i = 0; i < list.getCount(); i++) {
            Item item = (Item) list.getAdapter().getItem(i);
            if (item instanceof EntryItem && ((EntryItem) item).title.equals(main.getString(title))) {
                return i;
            }
        }
        // A missing row fails the test here, naming the text that was looked for, rather than
        // failing later with a bad position.
        throw new AssertionError("no drawer row " + main.getString(title));
    }

    private static ListView drawer(MainLayout main) {
        // The fragment's ListView sits in the frame that the support library wraps it in.
        View view = main.findViewById(R.id.navigation_drawer_left);
        // Follows first children down until it reaches the ListView, however many wrapping layouts
        // sit above it.
        while (!(view instanceof ListView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return (ListView) view;
    }

    private static View row(ListView list, int position) {
        // A ListView's children are only the rows laid out on screen, so the position is made
        // relative to the first visible one. For example, with first visible position 3, position
        // 5 is child 2. A row that is off screen gives null, and a fresh view is built from the
        // adapter instead.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

    /** Selects the drawer row as the list does (a tap on a row without its own click listener). */
    private static void selectDrawerRow(AppDriver app, MainLayout main, int title) {
        int position = openDrawerAt(app, main, title);
        ListView list = drawer(main);
        // performItemClick goes to the list's item-click listener with the row's view, position
        // and id, the way a selection in the list arrives. It does not go to any click listener on
        // the row view itself.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void facebookSwitchLogsInPostsWithPointsAndLogsOut() {
        // The Facebook stand-in keeps its session for the whole process: start signed out.
        Session.setActiveSession(null);
        AppDriver app = AppDriver.start(LandingPage.class);
        MainLayout main = app.signInFromLanding("plumber@example.com", "plumber1");
        FacebookFeed feed = new FacebookFeed.Builder().setName("Rehau").setMessage("I registered a Rehau product").build();

        // Not connected: publishing tells the member so and posts nothing.
        int posts = Request.getPosts().size();
        // Nothing is signed in yet, so this publish must end in the not-logged-in toast, and the
        // post count must stay as it was.
        FacebookWrapper.publish(feed, FacebookWrapper.getInstance(main).onPublishListener);
        // Lets the publish path run long enough to show its toast before the toast is read.
        app.run(200);
        assertEquals(main.getString(R.string.facebook_not_logged_in), toast());
        assertEquals(posts, Request.getPosts().size());

        // The drawer's Facebook switch, selected in the list (a key press selects it; a touch on the
        // row opens the Facebook screen instead, see below): read, then publish permissions.
        selectDrawerRow(app, main, R.string.custom_more_activity_facebook_title);
        // The flag in preferences is the sign-in's last visible effect, so the wait ends only once
        // the whole sign-in has finished.
        assertTrue(app.runUntil(() -> prefs(main).getBoolean(Constants.userFacebookLoggedIn, false), 5000));
        assertEquals(main.getString(R.string.facebook_logged_in), toast());
        // The publish_actions permission is only present if the second, publish request ran after
        // the read sign-in.
        assertTrue(FacebookWrapper.getOpenSession().getPermissions().contains("publish_actions"));

        // Posting: the feed reaches the service, a toast and the points alert show.
        FacebookWrapper.publish(feed, FacebookWrapper.getInstance(main).onPublishListener);
        // posts was counted before anything was published, so posts + 1 means exactly one new
        // post. get(posts) below is that post, whatever earlier tests left in the list.
        assertTrue(app.runUntil(() -> Request.getPosts().size() == posts + 1, 5000));
        // Gives the success toast and the points alert time to appear after the post reaches the
        // list.
        app.run(200);
        Bundle post = Request.getPosts().get(posts);
        assertEquals("me/feed", post.getString(Request.GRAPH_PATH));
        assertEquals("I registered a Rehau product", post.getString("message"));
        assertEquals(main.getString(R.string.facebook_published_successful), toast());
        String alert = AppDriver.dialogText();
        assertTrue(alert, alert.contains(main.getString(R.string.productShareFacebook))
                && alert.contains(main.getString(R.string.productSocialPointsEarnedMessage) + " " + Constants.FACEBOOK_POINTS + " Points"));

        // The switch again logs out.
        selectDrawerRow(app, main, R.string.custom_more_activity_facebook_title);
        // true is the default here, so a missing key counts as still signed in. The wait only ends
        // once the flag is actually written as false.
        assertTrue(app.runUntil(() -> !prefs(main).getBoolean(Constants.userFacebookLoggedIn, true), 5000));
        assertEquals(main.getString(R.string.facebook_logged_out), toast());
        assertFalse(FacebookWrapper.getOpenSession().isOpened());
    }

    @Test
    public void facebookSplashButtonLogsIn() {
        // The Facebook stand-in keeps its session for the whole process: start signed out.
        Session.setActiveSession(null);
        AppDriver app = AppDriver.start(LandingPage.class);
        MainLayout main = app.signInFromLanding("plumber@example.com", "plumber1");

        // A tap on the drawer's Facebook row opens the Facebook screen; its button logs in.
        row(drawer(main), openDrawerAt(app, main, R.string.custom_more_activity_facebook_title)).performClick();
        // The container holding a FacebookSplash shows that the row click opened the Facebook
        // screen instead of toggling the sign-in.
        assertTrue(app.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FacebookSplash, 3000));
        main.findViewById(R.id.buttonLoginLogout).performClick();
        assertTrue(app.runUntil(() -> "You are logged in".equals(toast()), 5000));
        // As with the drawer switch, the button's sign-in must end with publish permission and the
        // stored flag.
        assertTrue(FacebookWrapper.getOpenSession().getPermissions().contains("publish_actions"));
        assertTrue(prefs(main).getBoolean(Constants.userFacebookLoggedIn, false));
    }

    @Test
    public void twitterSwitchSignsInTweetsWithPointsAndLogsOut() throws IOException {
        AppDriver app = AppDriver.start(LandingPage.class);
        MainLayout main = app.signInFromLanding("plumber@example.com", "plumber1");
        // The wrapper reads twitter4j's settings when it is built: build it against the stand-in.
        TwitterWrapper.getInstance().reset();

        // The drawer's Twitter switch shows Twitter's authorize page in the web view.
        selectDrawerRow(app, main, R.string.custom_more_activity_twitter_title);
        WebView web = (WebView) main.findViewById(R.id.twitterWebView);
        // The web view turns visible once the app has an authorize URL to load, which takes a
        // round trip to the service, so the wait is 10000.
        assertTrue(app.runUntil(() -> web.getVisibility() == View.VISIBLE, 10000));
        String page = shadowOf(web).getLastLoadedUrl();
        // The URL must use this class's Twitter service, carry a request token, and end with
        // force_login=true.
        assertTrue(page, page.startsWith(TWITTER.baseURL + "oauth/authenticate?oauth_token=") && page.endsWith("&force_login=true"));

        // The page sends the browser to the app's callback; the web view's client takes it over.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are turned off so the 302 and its Location header, the callback address, can
        // be read instead of followed.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String callback = connection.getHeaderField("Location");
        assertTrue(callback, callback.startsWith(Constants.TWITTER_CALLBACK_URL));
        // Handing the callback to the app's WebViewClient is what the WebView does when a page
        // redirects, so the app's own client finishes the sign-in from here.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        assertTrue(app.runUntil(() -> prefs(main).getBoolean(Constants.userTwitterLoggedIn, false), 10000));
        app.run(200);
        assertEquals(main.getString(R.string.twitter_logged_in), toast());
        // After sign-in the web view is hidden again; GONE means it also takes no space in the
        // layout.
        assertEquals(View.GONE, web.getVisibility());
        // The "" default makes a missing token fail the prefix check, rather than throwing.
        assertTrue(prefs(main).getString(Constants.userTwitterOauthToken, "").startsWith(TwitterService.USER_ID + "-access-"));

        // A tweet is posted with the stored token; a toast and the points alert show.
        TwitterWrapper.getInstance().new Tweet().execute("I registered a Rehau product");
        // The service's list of statuses shows the tweet arrived there, independent of what the
        // app shows.
        assertTrue(app.runUntil(() -> TWITTER.statuses().contains("I registered a Rehau product"), 10000));
        assertTrue(app.runUntil(() -> main.getString(R.string.twitter_tweet_successful).equals(toast()), 5000));
        String alert = AppDriver.dialogText();
        assertTrue(alert, alert.contains(main.getString(R.string.productShareTwitter))
                && alert.contains(Constants.TWITTER_POINTS + " Points"));

        // The switch again logs out and clears the tokens.
        selectDrawerRow(app, main, R.string.custom_more_activity_twitter_title);
        // Logout must remove the token keys, not just blank them, so contains is checked instead
        // of a value.
        assertTrue(app.runUntil(() -> !prefs(main).contains(Constants.userTwitterOauthToken), 5000));
        assertFalse(prefs(main).contains(Constants.userTwitterOauthSecret));
        assertFalse(prefs(main).getBoolean(Constants.userTwitterLoggedIn, false));
        assertEquals(main.getString(R.string.twitter_successful_logout_message), toast());
    }
}
