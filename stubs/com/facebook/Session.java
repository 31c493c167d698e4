/*
 * Stand-in for the Facebook SDK 3 (com.facebook.Session), which is not to be had here. A plain
 * sign-in service: opening a session (or asking for more permissions) grants the permissions
 * asked for at once, without a login screen; closing clears them. State changes reach the
 * StatusCallbacks later, through a Handler on the main looper, as the SDK's do.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private SessionState state = SessionState.CREATED;
	private List<String> permissions = new ArrayList<String>();

	/**
	 * The context is ignored here. The SDK's constructor reads the application id from the app's
	 * manifest metadata.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	public void openForPublish(OpenRequest request) {
		open(request);
	}

	/**
	 * There is no state check here, so a session that is already open is simply opened again. The
	 * SDK instead throws UnsupportedOperationException when asked to open a session that is
	 * already open.
	 */
	private void open(OpenRequest request) {
		changeState(SessionState.OPENING);
		permissions = new ArrayList<String>(request.permissions);
		changeState(SessionState.OPENED);
	}

	/** Grants the publish permissions asked for, adding them to the ones the session holds. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		changeState(SessionState.OPENED_TOKEN_UPDATED);
	}

	public void closeAndClearTokenInformation() {
		permissions = new ArrayList<String>();
		changeState(SessionState.CLOSED);
	}

	/** No login screen is ever started here, so there is no result to take. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Sets the state now and tells the callbacks that are added when the message runs. */
	private void changeState(final SessionState newState) {
		state = newState;
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<StatusCallback> current;
				synchronized (callbacks) {
					current = new ArrayList<StatusCallback>(callbacks);
				}
				for (StatusCallback callback : current) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}

	public static final class Builder {

		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/** The stand-in serves any application, so the id is not needed. */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static class OpenRequest {

		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {

		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}
}
