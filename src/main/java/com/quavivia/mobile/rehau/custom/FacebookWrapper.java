/*
 * Wraps the Facebook SDK session to log the user in and out and to post an entry to the user's own
 * feed, recording the login flag in the app's shared preferences. All state is static: the
 * Activity last passed to initialize or getInstance(Activity) is used for every toast, dialog and
 * session request, and one SessionStatusCallback receives each session state change and routes it
 * to the login, logout or reopen listener stored on it most recently. Login opens the session for
 * read with basic_info; on OPENED the callback asks for publish_actions, and the following
 * OPENED_TOKEN_UPDATED reports the login. publish checks the login, requests publish_actions if
 * missing, then posts the feed in a background task.
 */
package com.quavivia.mobile.rehau.custom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookWrapper {

	private static String LOG = "facebook";
	/**
	 * Set by initialize or getInstance(Activity) and read by every toast, dialog and session
	 * request, so one of those has to run before any other member is used.
	 */
	private static Activity mActivity;
	private static FacebookWrapper mInstance = null;
	/**
	 * Created by the private constructor; the static login, publish and openSession paths
	 * dereference it, so an instance must exist first.
	 */
	private static SessionStatusCallback mSessionStatusCallback = null;

	/**
	 * A feed handed to login and held until the default login listener reports a login, then
	 * posted and cleared.
	 */
	private static FacebookFeed facebookFeed;
	private static OnPublishListener publishListener;

	/**
	 * Default login listener: it keeps the userFacebookLoggedIn preference in step with the
	 * outcome, shows a toast, and posts any feed that login was asked to hold.
	 */
	public static OnLoginListener mOnLoginListener = new OnLoginListener() {

		@Override
		public void onNotAcceptingPermissions() {
			SharedPreferences settings = Application.globalApplicationContext
					.getSharedPreferences(Constants.USER_PREFS,
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(Constants.userFacebookLoggedIn, false);
			editor.commit();

			MainLayout.toastNow(mActivity.getString(R.string.facebook_permissions_rejected), mActivity);
		}

		@Override
		public void onThinking() {

		}

		@Override
		public void onException(Throwable throwable) {
			Log.e(LOG, "Bad thing happened", throwable);
		}

		@Override
		public void onFail(String reason) {
			Log.w(LOG, "Facebook Failed to login");
		}

		@Override
		public void onLogin() {
			SharedPreferences settings = Application.globalApplicationContext
					.getSharedPreferences(Constants.USER_PREFS,
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(Constants.userFacebookLoggedIn, true);
			editor.commit();

			MainLayout.toastNow(mActivity.getString(R.string.facebook_logged_in), mActivity);
			
			// post feed if it was waiting
			if(facebookFeed != null && publishListener != null){
				// The held feed and listener are copied and cleared before publishing, so a later
				// onLogin cannot post the same feed a second time.
				FacebookFeed tempFeed = facebookFeed;
				OnPublishListener tempListener = publishListener;
				facebookFeed = null;
				publishListener = null;
				FacebookWrapper.publish(tempFeed,tempListener);
			}

		}
	};

	/**
	 * Default logout listener, which clears the userFacebookLoggedIn preference and shows a toast.
	 */
	public static OnLogoutListener mOnLogoutListener = new OnLogoutListener() {

		@Override
		public void onLogout() {
			SharedPreferences settings = Application.globalApplicationContext
					.getSharedPreferences(Constants.USER_PREFS,
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(Constants.userFacebookLoggedIn, false);
			editor.commit();

			MainLayout.toastNow(mActivity.getString(R.string.facebook_logged_out),mActivity);
		}

		@Override
		public void onThinking() {

		}

		@Override
		public void onException(Throwable throwable) {
			Log.e(LOG, "Bad thing happened", throwable);
		}

		@Override
		public void onFail(String reason) {
			Log.w(LOG, "Failed to login");
		}
	};

	
	private ProgressDialog mProgress;
	private WebDialog mDialog = null;

	private FacebookWrapper() {
		mSessionStatusCallback = new SessionStatusCallback();
	}

	public static void initialize(Activity activity) {
		if (mInstance == null) {
			mInstance = new FacebookWrapper();
		}
		mActivity = activity;
	}

	public static FacebookWrapper getInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new FacebookWrapper();
		}
		mActivity = activity;
		return mInstance;
	}

	/**
	 * Returns null until initialize or getInstance(Activity) has run.
	 */
	public static FacebookWrapper getInstance() {
		return mInstance;
	}

	public void login(final OnLoginListener onLoginListener) {
		login(onLoginListener, null, null);

	}

	public void login(final OnLoginListener onLoginListener,FacebookFeed facebookFeed,OnPublishListener publishListener) {

		// Already logged in: onLogin fires at once, and the feed arguments are not stored on this
		// path.
		if (isLogin() == true) {

			if (onLoginListener != null) {
				onLoginListener.onLogin();
			}
		}

		else {
			sLog.w(LOG, "new login");

			Session session = Session.getActiveSession();

			// The active session is reused unless there is none or it is closed, in which case a
			// new one is built with the app id and made active.
			if (session == null || session.getState().isClosed()) {

				session = new Session.Builder(
						mActivity.getApplicationContext()).setApplicationId(
						Constants.FACEBOOK_APPID).build();
				Session.setActiveSession(session);
			}

			// The shared callback reports to this listener from now on, replacing any earlier one.
			mSessionStatusCallback.mOnLoginListener = onLoginListener;

			session.addCallback(mSessionStatusCallback);

			FacebookWrapper.facebookFeed = facebookFeed;
			FacebookWrapper.publishListener = publishListener;
			
			// A session that is already open, for example one reopened from a cached token,
			// reports the login directly instead of going through the callback.
			if (!session.isOpened()) {

				openSession(session, true);

			} else {
				if (onLoginListener != null) {
					onLoginListener.onLogin();
				}
			}
		}

	}

	public void logout(OnLogoutListener onLogoutListener) {

		if (isLogin() == true) {
			Session session = Session.getActiveSession();

			// With an open session the token is cleared, the shared callback detached, and the
			// listener notified here rather than through the callback's CLOSED case.
			if (session != null && !session.isClosed()) {
				sLog.w(LOG, "Session is open log out");
				mSessionStatusCallback.mOnLogoutListener = onLogoutListener;
				session.closeAndClearTokenInformation();
				session.removeCallback(mSessionStatusCallback);

				// Notify the listener directly once the session is cleared
				if (onLogoutListener != null) {
					onLogoutListener.onLogout();
				}
			} else {
				sLog.w(LOG, "Logout dammit");
				// Create a session just close and logout
				Session session1 = new Session(mActivity);
				Session.setActiveSession(session1);
				session1.closeAndClearTokenInformation();
			}
		} else {
			// Not logged in: the listener still gets onLogout, so callers see the same outcome
			// either way.
			if (onLogoutListener != null) {
				sLog.w(LOG, "not logged in 2 ?? onLogoutListener");
				onLogoutListener.onLogout();
			}
		}

	}

	/**
	 * Opens a session restored from a cached token: with basic_info already granted it opens for
	 * publish, otherwise for read; isLogin checks the same condition first, so from there the
	 * publish branch is taken.
	 */
	private static void reopenSession() {
		Session session = Session.getActiveSession();
		if (session != null
				&& session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {

			List<String> permissions = session.getPermissions();
			if (permissions.containsAll(Arrays.asList(BASIC_INFO_PERMISSION))) {
				openSession(session, false); // Publish open
			} else {
				openSession(session, true); // Read open
			}
		}
	}

	/**
	 * Counts an opened session, or one restored from a cached token that holds basic_info, as
	 * logged in. It builds and activates an empty session when none exists and an Activity is
	 * known, and it starts reopenSession in the restored case, returning true before the reopen
	 * finishes.
	 */
	public static boolean isLogin() {
		boolean isLogin = false;
		Session session = Session.getActiveSession();
		if (session == null) {
			if (mActivity != null) {
				session = new Session.Builder(
						mActivity.getApplicationContext()).setApplicationId(
						Constants.FACEBOOK_APPID).build();
				Session.setActiveSession(session);
			} else {
				return isLogin;
			}
		}
		if (session.isOpened()) {
			isLogin = true;
		} else {
			if (session.getState()
					.equals(SessionState.CREATED_TOKEN_LOADED)) {

				List<String> permissions = session.getPermissions();
				if (permissions.containsAll(Arrays.asList(BASIC_INFO_PERMISSION))) {
					FacebookWrapper.reopenSession();
					isLogin = true;
				}

			} else {
				isLogin = false;
			}
		}
		return isLogin;
	}

	/**
	 * Reports through the listener: onThinking before work starts, onLogout when not logged in,
	 * and onComplete, onFail or onException from the posting step.
	 */
	public static void publish(FacebookFeed feed,
			OnPublishListener onPublishListener) {

		if (isLogin() == true) {

			if (onPublishListener != null) {
				onPublishListener.onThinking();
			}

			if (!getOpenSessionPermissions()
					.contains("publish_actions")) {
				sLog.w(LOG, "publish don't have right permissions get them " + getOpenSessionPermissions().toString());

				// The reopen listener is read by the callback when the permission request returns:
				// OPENED_TOKEN_UPDATED posts the feed and OPENED reports the permission as
				// refused.
				mSessionStatusCallback.mOnReopenSessionListener = new OnReopenSessionListener() {

					@Override
					public void onSuccess() {

						sLog.w(LOG, "onSuccess publish feed");
						publishFeed(feed, onPublishListener);
					}

					@Override
					public void onNotAcceptingPermissions() {

						sLog.w(LOG, "Permissions Not Accepted");
						if (onPublishListener != null) {
							onPublishListener
									.onFail(mActivity
											.getString(R.string.facebook_permissions_not_accepted));
						}
					}
				};

				extendPublishPermissions();

			} else {
				sLog.w(LOG, "publish process feed");
				publishFeed(feed, onPublishListener);
			}
		} else {
			if (onPublishListener != null) {
				String reason = mActivity
						.getString(R.string.facebook_insufficient_permissions);
				sLog.w(LOG, reason);
				onPublishListener.onLogout();
			}
		}
	}

	/**
	 * Default publish listener: it shows a progress dialog while working, hides it on success,
	 * failure or exception, and awards share points after a successful post.
	 */
	public final OnPublishListener onPublishListener = new OnPublishListener() {

		@Override
		public void onComplete(String postId) {
			hideDialog();
			MainLayout.toastNow(mActivity.getString(R.string.facebook_published_successful),mActivity);
			MainLayout.earnPoints(Constants.SHARE_FACEBOOK);
		}

		@Override
		public void onFail(String reason) {
			hideDialog();
			sLog.w("Facebook", "Failed to publish");
		}

		@Override
		public void onLogout() {
			MainLayout.toastNow(mActivity.getString(R.string.facebook_not_logged_in),mActivity);
		}

		@Override
		public void onThinking() {
			showDialog();
		}

		@Override
		public void onException(Throwable throwable) {
			FacebookWrapper.this.hideDialog();
			sLog.e(LOG, "Bad thing happened", throwable);
		}
	};

	/**
	 * The hosting Activity has to forward its onActivityResult here so the login and permission
	 * dialogs can finish the open on the active session; returns false when there is none.
	 */
	public boolean onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		if (Session.getActiveSession() != null) {
			return Session.getActiveSession().onActivityResult(activity,
					requestCode, resultCode, data);
		} else {
			return false;
		}
	}

	/**
	 * Single status callback shared by login, logout and publish; its listener fields are
	 * overwritten by whichever call ran last.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {

		OnLoginListener mOnLoginListener = null;

		OnLogoutListener mOnLogoutListener = null;

		OnReopenSessionListener mOnReopenSessionListener = null;

		/**
		 * Set by a read open so that the first OPENED state triggers the publish_actions request
		 * instead of reporting the login.
		 */
		private boolean mAskPublishPermissions = false;

		/**
		 * Set when that publish request has been sent, so the next OPENED_TOKEN_UPDATED (or a
		 * repeated OPENED) reports the login exactly once.
		 */
		private boolean mDoOnLogin = false;

		public void askPublishPermissions() {
			mAskPublishPermissions = true;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {

			List<String> permissions = session.getPermissions();

			if (exception != null) {
				sLog.w(LOG, "SessionStatusCallback: exception=", exception);
				if (exception instanceof FacebookOperationCanceledException) {
					// A cancel with no permissions at all means the first login was refused, which
					// the login listener hears as onNotAcceptingPermissions; other exceptions go
					// to onException.
					if (permissions.size() == 0) {
						mOnLoginListener.onNotAcceptingPermissions();
					}
				} else {
					mOnLoginListener.onException(exception);
				}
			}

			switch (state) {
			case CLOSED:
				if (mOnLogoutListener != null)
					mOnLogoutListener.onLogout();
				break;

			case OPENING:
				if (mOnLoginListener != null)
					mOnLoginListener.onThinking();
				break;

			case OPENED:

				// A pending publish request that comes back as plain OPENED is taken as refused;
				// the listener is cleared so it fires only once.
				if (mOnReopenSessionListener != null) {
					mOnReopenSessionListener.onNotAcceptingPermissions();
					mOnReopenSessionListener = null;
					break;
				}

				// Read-login path: the first OPENED sends the publish_actions request and clears
				// the flag; the login is reported after the token update.
				if (mAskPublishPermissions
						&& session.getState().equals(SessionState.OPENED)) {

					if (mDoOnLogin) {
						mDoOnLogin = false;
						mOnLoginListener.onLogin();
					} else {
						mDoOnLogin = true;
						extendPublishPermissions();
						mAskPublishPermissions = false;
					}

				} else {
					if (mOnLoginListener != null) {
						mOnLoginListener.onLogin();
					}
				}

				break;

			// A granted permission request arrives here; a pending publish is resumed before the
			// deferred login is considered.
			case OPENED_TOKEN_UPDATED:

				if (mOnReopenSessionListener != null) {
					mOnReopenSessionListener.onSuccess();
					mOnReopenSessionListener = null;
					break;
				}

				if (mDoOnLogin) {
					mDoOnLogin = false;
					if (mOnLoginListener != null)
						mOnLoginListener.onLogin();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * A read open uses basic_info and suppresses single sign-on, and it arms the callback to ask
	 * for publish_actions next; a publish open asks for publish_actions directly and may use
	 * single sign-on with a fallback.
	 */
	private static void openSession(Session session, boolean isRead) {
		Session.OpenRequest request = new Session.OpenRequest(mActivity);
		if (request != null) {
			if (isRead == true) {
				request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO); // read
				request.setPermissions(Arrays.asList(BASIC_INFO_PERMISSION));
				mSessionStatusCallback.askPublishPermissions();
				session.openForRead(request);
			} else {
				request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				request.setPermissions(Arrays.asList(PUBLISH_ACTION_PERMISSION));
				session.openForPublish(request);
			}
		}

	}

	/**
	 * Asks the active session for publish_actions; the result comes back later through
	 * SessionStatusCallback.call, not through this method.
	 */
	private static void extendPublishPermissions() {
		sLog.w(LOG, "extendPublishPermissions");

		Session session = Session.getActiveSession();

		Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(
				mActivity, Arrays.asList(PUBLISH_ACTION_PERMISSION));
		session.requestNewPublishPermissions(request);

		sLog.w(LOG, "publish new permissions");

	}

	private static List<String> getOpenSessionPermissions() {
		return getOpenSession().getPermissions();
	}

	public static Session getOpenSession() {
		return Session.getActiveSession();
	}

	/**
	 * Posts the feed bundle to me/feed in a RequestAsyncTask, so the listener is called when the
	 * request completes, after this method has returned.
	 */
	private static void publishFeed(FacebookFeed feed,
			final OnPublishListener onPublishListener) {
		sLog.w(LOG, "publish feed");
		final Session session = getOpenSession();

		Request request = new Request(session, "me/feed", feed.getBundle(),
				HttpMethod.POST, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {

						GraphObject data = response.getGraphObject();
						// With a graph object the post id is read from its id field, left null if
						// that field is missing, and an error on the response still takes priority
						// over success.
						if (data != null) {
							JSONObject graphResponse = data.getInnerJSONObject();
							String postId = null;
							try {
								postId = graphResponse.getString("id");
							} catch (JSONException e) {
								sLog.w(LOG, "JSON error " + e);
							}
							FacebookRequestError error = response.getError();

							if (error != null) {
								sLog.w("Facebook",
										"Failed to publish "
												+ error.getException());
								if (onPublishListener != null) {
									onPublishListener.onException(error
											.getException());
								}
							} else {
								if (onPublishListener != null) {
									onPublishListener.onComplete(postId);
								}
							}
						} else if (response.getError() != null) {
							// A failed request comes back with an error and no graph object
							sLog.w("Facebook", "Failed to publish " + response.getError().getException());
							if (onPublishListener != null) {
								onPublishListener.onException(response.getError().getException());
							}
						} else {
							// No graph object returned; treat as completed
							String message = "The GraphObject in Response of publish action has null value. Response="
									+ response.toString();
							sLog.w(LOG, message);
							if (onPublishListener != null) {
								onPublishListener.onComplete("0");
							}
						}
					}
				});

		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	private interface OnReopenSessionListener {
		void onSuccess();

		void onNotAcceptingPermissions();
	}

	public interface OnErrorListener {
		void onException(Throwable throwable);

		void onFail(String reason);
	}

	public interface OnActionListener extends OnErrorListener {
		void onThinking();
	}

	public interface OnLoginListener extends OnActionListener {
		void onLogin();

		void onNotAcceptingPermissions();
	}

	public interface OnLogoutListener extends OnActionListener {
		void onLogout();
	}

	/**
	 * Publish listeners extend the logout listener, so publish can report "not logged in" through
	 * onLogout.
	 */
	public interface OnPublishListener extends OnLogoutListener {
		void onComplete(String postId);
	}

	/**
	 * Each call shows a new indeterminate, cancelable dialog and replaces the stored reference.
	 */
	private void showDialog() {

		mProgress = ProgressDialog.show(mActivity,
				mActivity.getString(R.string.facebook_waiting_title),
				mActivity.getString(R.string.facebook_waiting_message), true);
	}

	/**
	 * Does nothing when no dialog has been shown or it is already hidden.
	 */
	private void hideDialog() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.hide();
		}
	}

	/**
	 * Permission lists passed to the session open and permission requests.
	 */
	private static final String[] BASIC_INFO_PERMISSION = new String[] { "basic_info" };
	private static final String[] PUBLISH_ACTION_PERMISSION = new String[] { "publish_actions" };
}
