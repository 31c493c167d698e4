/*
 * Asks for an email address, posts it to the password-reset endpoint, and then tells the user
 * whether the reset message was sent or failed. onCreate sets up the action bar and views, and it
 * hooks a format check of the field to the Done key and to loss of focus; that check only changes
 * the field's error styling. The validate button checks connectivity and emptiness, shows a
 * spinner, and sends a Volley POST with the trimmed, URL-encoded address appended to the endpoint
 * URL. On success, webSuccess dismisses the spinner and picks a message from the reply's status
 * flag. On error, the spinner is dismissed and a no-connection alert is shown. onStart reports a
 * screen view to analytics.
 */
package com.quavivia.mobile.rehau.memberservices;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgotPassword extends Activity {

    private String LOG = "ForgotPassword";
    private Context context;
    private TextView emailAddressError;
    private EditText emailAddress;
    private TextView emailAddressLabel;
    private ImageView emailAddress_image;
    private ScreenDialog screenDialog;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field so the anonymous listeners and Volley callbacks can reach this activity
        // as a Context.
        context = this;
        setContentView(R.layout.fragment_forgot_password);

        // set up action bar with a title and back icon
        ActionBar actionbar = getActionBar();
        actionbar.setTitle(R.string.forgot_password_title);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setBackgroundDrawable(null);

        LinearLayout emailaddress_linearlayout = (LinearLayout) findViewById(R.id.emailaddress_linearlayout_outer);
        CoreMethods.setAllTypeface(this, emailaddress_linearlayout);

        emailAddressLabel = (TextView) findViewById(R.id.email_label_text_view);
        emailAddress = (EditText) findViewById(R.id.forgot_password_form_emailaddress);
        emailAddressError = (TextView) findViewById(R.id.forgot_password_form_emailaddress_error);
        // The error text starts GONE, taking no space, and the check image starts INVISIBLE,
        // keeping its space, until isValidEmail sets them.
        emailAddressError.setVisibility(View.GONE);
        emailAddress_image = (ImageView) findViewById(R.id.forgot_password_form_emailaddress_image);
        emailAddress_image.setVisibility(View.INVISIBLE);

        emailAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    isValidEmail();
                }
                // Returning false marks the action as unhandled, so the editor's default behaviour
                // for Done still runs after the check.
                return false;
            }
        });
        emailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Leaving the field also runs the check, so a badly formed address is flagged
                    // even when Done is never pressed.
                    isValidEmail();
                }
            }
        });

        Button validateButton = (Button) findViewById(R.id.validateButton);
        validateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An offline tap stops here with a dialog, and no spinner or request is created.
                if (!CoreMethods.isDeviceOnline(context)) {
                    CoreMethods.showOfflineDialog(context);
                } else {
                    // Only emptiness is checked here. An address of only spaces counts as empty;
                    // any other text is sent trimmed and encoded, without the format check.
                    if (emailAddress.getText().toString().trim().length() == 0) {
                        CoreMethods.showAlert(ForgotPassword.this, "", getString(R.string.forgotten_password_message),
                                getString(R.string.ok_button));
                    } else {
                        // show spinner
                        screenDialog = new ScreenDialog(context, R.string.spinner_wait);
                        // Exactly one of the two response callbacks below dismisses this dialog.
                        screenDialog.show();

                        String forgotURL = Constants.getGeneratedPasswordURL;
                        String forgotParam = Uri.encode(emailAddress.getText().toString().trim());

                        sLog.w(LOG, "forgot URL=" + forgotURL + forgotParam);

                        // The request queue is built on the first tap and reused by later ones.
                        if (queue == null) queue = Volley.newRequestQueue(context);
                        // The JSON body is null, so the address travels only in the URL.
                        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, forgotURL
                                + forgotParam, (JSONObject) null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                sLog.w(LOG, "onResponse");
                                webSuccess(response);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // hide spinner
                                screenDialog.dismiss();
                                sLog.w(LOG, "onErrorResponse" + error.toString());
                                String errorFail = getString(R.string.login_form_no_connection);
                                CoreMethods.showAlert(context, "", errorFail, getString(R.string.ok_button));
                            }
                        }) {
                            @Override
                            public Map<String, String> getParams() throws AuthFailureError {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("Content-Type", "application/json");
                                return params;
                            }
                        };
                        // Each attempt may wait 30000 ms, and one retry is allowed. With the
                        // default backoff multiplier of 1, the retry waits 60000 ms, so an
                        // unreachable server reaches the error listener after about 90 seconds.
                        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // A queue made by Volley.newRequestQueue delivers responses on the main
                        // thread, so both listeners can touch the dialog and alerts directly.
                        queue.add(jsObjRequest);

                    }
                }

            }
        });
    }

    private void webSuccess(JSONObject jsonObject) {
        // hide spinner
        screenDialog.dismiss();

        // status stays false when the key is missing or cannot be read as a boolean. So
        // {"status":true} shows the sent message, while {} or {"status":"x"} shows the fail
        // message.
        boolean status = false;
        try {
            status = jsonObject.getBoolean("status");
        } catch (Exception e) {
            sLog.w(LOG, "webSuccess error=" + e.toString());
        }
        int forgotMessage = R.string.forgotten_password_fail;
        if (status) {
            forgotMessage = R.string.forgotten_password_sent;
        }

        CoreMethods.showAlert(context, null, forgotMessage, R.string.ok_button);

    }

    /**
     * Returns true and clears the error styling when CoreMethods.isValidEmail accepts the raw
     * field text. Otherwise it shows the error text, colours the label and sets the error border.
     * Here the text is not trimmed, unlike on the send path, and both listeners ignore the
     * returned value.
     */
    public boolean isValidEmail() {
        boolean result = false;
        String emailStr = emailAddress.getText().toString();
        if (!CoreMethods.isValidEmail(emailStr)) {
            emailAddressError.setText(getResources().getString(R.string.forgotten_password_message));
            emailAddressError.setTextColor(getResources().getColor(R.color.errorTextColor));
            emailAddressError.setVisibility(View.VISIBLE);
            emailAddress_image.setVisibility(View.INVISIBLE);
            CoreMethods.setBackground(emailAddress, R.drawable.edit_text_error_border);
            emailAddressLabel.setVisibility(View.VISIBLE);
            emailAddressLabel.setTextColor(getResources().getColor(R.color.errorTextColor));

        } else {
            // all valid. clear the error state
            emailAddressError.setText("");
            emailAddress_image.setVisibility(View.VISIBLE);
            emailAddressError.setVisibility(View.INVISIBLE);
            CoreMethods.setBackground(emailAddress, R.drawable.edit_text_border);
            // In the valid state the label is removed from layout, while the invalid branch shows
            // it in the error colour.
            emailAddressLabel.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close current screen
                finish();
                // Returning true marks the home item as handled, so no other handler receives it.
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    @Override
    public void onStart() {
        // The screen name and view are sent on every start, so coming back to this screen counts
        // as another view.
        super.onStart();

        // Set the screen name for Google Analytics.
        MainLayout.easyTracker.set(Constants.screenNameKey, Constants.forgotPasswordScreen);

        // Send a screen view.
        MainLayout.easyTracker.send(MapBuilder
                .createAppView().build());

    }

}
