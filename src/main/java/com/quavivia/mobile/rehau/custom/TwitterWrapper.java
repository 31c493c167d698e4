/*
 * Keeps one shared Twitter client set up with the app's consumer key and drives OAuth sign-in,
 * logout and status posting through it. TwitterAuthenticateTask fetches a request token and opens
 * its sign-in page in the app's Twitter view. TwitterGetAccessTokenTask then trades that same
 * cached request token and the verifier for an access token, which it stores in the user
 * preferences. Tweet rebuilds a client from those stored values for each post. A message handed to
 * the first task is kept in a static field and sent automatically once sign-in succeeds.
 */
package com.quavivia.mobile.rehau.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterWrapper {
	private String LOG = "Twitter";

	/**
	 * Created when the class loads; reset() swaps in a new object, so a reference taken before a
	 * reset still points at the old wrapper and its old request token.
	 */
	static TwitterWrapper instance = new TwitterWrapper();
	private TwitterFactory twitterFactory = null;
	private RequestToken requestToken = null;
	private Twitter twitter;
	/**
	 * Static, so a message queued before sign-in survives reset() and is read by
	 * TwitterGetAccessTokenTask.onPostExecute.
	 */
	private static String statusMessage;

	public static TwitterWrapper getInstance() {
		return instance;
	}

	/**
	 * The client built here has only consumer credentials and no access token, which is enough to
	 * ask for a request token.
	 */
	public TwitterWrapper() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(Constants.TWITTER_CONSUMER_KEY);
		builder.setOAuthConsumerSecret(Constants.TWITTER_CONSUMER_SECRET);

		Configuration configuration = builder.build();
		twitterFactory = new TwitterFactory(configuration);
		twitter = twitterFactory.getInstance();
	}
	
	/**
	 * Reset the class to clear the links to the twitter API
	 */
	public void reset() {
		// Only the static reference changes; this object keeps its fields, and the next
		// getInstance() call gets a fresh client with no cached request token.
		instance = new TwitterWrapper();
	}

	/**
	 * @return the twitterFactory
	 */
	public TwitterFactory getTwitterFactory() {
		return twitterFactory;
	}

	/**
	 * @param accessToken
	 *            the access token used to create the twitter instance
	 */
	public void setTwitterFactory(AccessToken accessToken) {
		// Replaces the client with one bound to the given access token; the factory itself is left
		// unchanged.
		this.twitter = this.twitterFactory.getInstance(accessToken);
	}

	public Twitter getTwitter() {
		return twitter;
	}

	public RequestToken getRequestToken() {
		// The token is fetched once and cached, so the verifier exchange later uses the token
		// whose sign-in page was shown. If the fetch throws, it stays null and the next call tries
		// again.
		if (requestToken == null) {
			try {
				requestToken = twitterFactory.getInstance()
						.getOAuthRequestToken(Constants.TWITTER_CALLBACK_URL);
			} catch (TwitterException e) {
				sLog.w(LOG, "RequestToken Error= " + e);
			}
		}
		return requestToken;
	}

	public void logout() {
		// The stored token, secret and logged-in flag are removed before the client is shut down,
		// so isTwitterLoggedInAlready() reports false afterwards.
		SharedPreferences settings = MainLayout.activity
				.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(Constants.userTwitterLoggedIn);
		editor.remove(Constants.userTwitterOauthToken);
		editor.remove(Constants.userTwitterOauthSecret);
		editor.commit();

		twitter.setOAuthAccessToken(null);
		twitter.shutdown();
		reset();

		MainLayout.toastNow(MainLayout.activity
				.getString(R.string.twitter_successful_logout_message),
				MainLayout.activity);
	}

	public boolean isTwitterLoggedInAlready() {
        // return twitter login status from Shared Preferences
    	SharedPreferences settings = MainLayout.activity
				.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        return settings.getBoolean(Constants.userTwitterLoggedIn, false);
	}

	public class TwitterAuthenticateTask extends
			AsyncTask<String, String, RequestToken> {

		@Override
		protected RequestToken doInBackground(String... params) {
			// Only a non-empty first argument replaces the pending message; with no argument an
			// earlier pending message is kept.
			if (params.length != 0 && params[0] != null && params[0].length() > 0)
				statusMessage = params[0].toString();
			return TwitterWrapper.getInstance().getRequestToken();
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			// No request token could be obtained
			if (requestToken == null) {
				return;
			}
			// force_login=true is added so the sign-in page asks for credentials even if a session
			// exists.
			String url = requestToken.getAuthenticationURL() + "&force_login=true";
			MainLayout.loadURLTwitterView(url);
			MainLayout.showTwitterView();
		}
	}

	// Attempt to get the access token from the authenticate webivew
	public class TwitterGetAccessTokenTask extends
			AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			Twitter twitter = TwitterWrapper.getInstance().getTwitter();
			RequestToken requestToken = TwitterWrapper.getInstance()
					.getRequestToken();

			// The first argument is passed to twitter4j as the OAuth verifier for the cached
			// request token.
			if (params[0].toString() != null && params[0].toString() != "") {
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(
							requestToken, params[0]);

					// Save the access token for ongoing use
					SharedPreferences settings = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(Constants.userTwitterOauthToken, accessToken.getToken());
					editor.putString(Constants.userTwitterOauthSecret,	accessToken.getTokenSecret());
					editor.putBoolean(Constants.userTwitterLoggedIn, true);
					editor.commit();
	
					return MainLayout.activity.getString(R.string.twitter_logged_in);
					
				} catch (TwitterException e) {
					sLog.w("twitter", "TwitterGetAccessTokenTask Error= " + e);
				}
			}
			return MainLayout.activity.getString(R.string.twitter_logged_in_failed);
		}

		@Override
		protected void onPostExecute(String response) {
			MainLayout.toastNow(response, MainLayout.activity);

			// If we have a pending message to publish, send it
			if (statusMessage != null && statusMessage.length() > 0) {
				// The field is cleared before the Tweet starts, so the message is posted once even
				// if this method runs again.
				String tempMessage = statusMessage;
				statusMessage = null;
				TwitterWrapper.getInstance().new Tweet().execute(tempMessage);
			}
		}
	}

	public class Tweet extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				SharedPreferences settings = Application.globalApplicationContext
						.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
				String accessTokenString = settings.getString(
						Constants.userTwitterOauthToken, "");
				String accessTokenSecret = settings.getString(
						Constants.userTwitterOauthSecret, "");

				if (accessTokenString != "" && accessTokenSecret != "") {
					AccessToken accessToken = new AccessToken(
							accessTokenString, accessTokenSecret);

					// A new client is built from the stored token for each post, rather than using
					// the wrapper's own client.
					Twitter twitter = TwitterWrapper.getInstance()
							.getTwitterFactory().getInstance(accessToken);
					twitter.updateStatus(params[0]);

					return true;
				}
			} catch (TwitterException e) {
				sLog.w("Twitter", "Tweeting Error = " + e);
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				MainLayout.toastNow(MainLayout.activity
						.getString(R.string.twitter_tweet_successful),
						MainLayout.activity);

				// Points are awarded only when updateStatus returned without throwing.
				MainLayout.earnPoints(Constants.SHARE_TWITTER);
			} else {
				MainLayout.toastNow(MainLayout.activity
						.getString(R.string.twitter_tweet_failed),
						MainLayout.activity);
			}
		}
	}

}
