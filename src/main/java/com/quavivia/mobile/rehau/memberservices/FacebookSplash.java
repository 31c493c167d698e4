/*
 * Shows a Facebook login button and reacts to the outcome of a login started through the shared
 * FacebookWrapper. onCreateView inflates the layout and makes the button call login with the
 * mOnLoginListener callbacks. onResume fetches the wrapper again, this time passing the host
 * activity. Activity results delivered to this fragment go to the wrapper first and then to the
 * default handling. A successful login stores a true flag in the user preferences and shows a
 * toast, while failures and exceptions are only logged.
 */
package com.quavivia.mobile.rehau.memberservices;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.FacebookWrapper;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.facebook.UiLifecycleHelper;

public class FacebookSplash extends Fragment {

    private String LOG = "Facebook";
    private FacebookWrapper facebookWrapper;
    private UiLifecycleHelper uiHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.facebook_splash, container, false);

        // Fetched here without a context, then replaced in onResume by the activity-aware
        // getInstance. The click handler reads the field when tapped, so it uses whichever
        // instance was stored last.
        facebookWrapper = FacebookWrapper.getInstance();

        Button buttonLoginLogout = (Button) view.findViewById(R.id.buttonLoginLogout);
        buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                sLog.w("facebook", "click");
                // Field initialisers run when the fragment is constructed, before onCreateView, so
                // mOnLoginListener is already set by the time a click can happen.
                facebookWrapper.login(mOnLoginListener);
            }
        });

        return view;
    }

    public void onResume() {
        super.onResume();
        // Between onResume and onPause the fragment is attached, so getActivity() returns the host
        // activity here.
        facebookWrapper = FacebookWrapper.getInstance(getActivity());
    }

    private FacebookWrapper.OnLoginListener mOnLoginListener = new FacebookWrapper.OnLoginListener() {
        @Override
        public void onFail(String reason)
        {
            sLog.w("facebook", "Failed to login");
        }

        @Override
        public void onException(Throwable error)
        {
            sLog.e("facebook", "Bad thing happened", error);
        }

        @Override
        public void onThinking()
        {
        }

        @Override
        public void onNotAcceptingPermissions()
        {
            MainLayout.toastNow("You didn't accept read permissions", getActivity());
        }

        @Override
        public void onLogin()
        {
            // Stored as the drawer's Facebook switch does, so the switch and the app's logout see it.
            getActivity().getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(Constants.userFacebookLoggedIn, true).commit();
            // commit() writes the preference synchronously, so the flag is stored before the toast
            // appears.
            MainLayout.toastNow("You are logged in", getActivity());
        }
    };

    /**
     * Logout callbacks mirror the login ones: failures and exceptions are logged under the LOG
     * tag, and a completed logout shows a toast.
     */
    private FacebookWrapper.OnLogoutListener mOnLogoutListener = new FacebookWrapper.OnLogoutListener() {

        @Override
        public void onFail(String reason)
        {
            sLog.w(LOG, "Failed to login");
        }

        @Override
        public void onException(Throwable error)
        {
            sLog.e(LOG, "Bad thing happened", error);
        }

        @Override
        public void onThinking()
        {
        }

        @Override
        public void onLogout()
        {
            MainLayout.toastNow("You are logged out", getActivity());
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The wrapper receives the host activity along with the request code, result code and
        // data, before the fragment's default handling runs.
        facebookWrapper.onActivityResult(getActivity(), requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
