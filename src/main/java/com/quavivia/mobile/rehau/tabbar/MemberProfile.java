/*
 * Shows and edits the signed-in member's profile: email, mobile, three number fields and a
 * communications checkbox, filled from SharedPreferences and refreshed from the web service.
 * Loading is a chain of Volley callbacks: member detail, then the email record, then the mobile
 * record, then preferences are rewritten and the views refilled. Saving runs a mobile lookup, then
 * an EmailCheckerProcess check polled through a Handler, then PUTs for details, email and mobile
 * in that order, each skipped when its changed flag is false. Boolean fields shared by listeners
 * and callbacks carry the progress, and MainLayout.screenDialog is the spinner.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.AlertDialogBuilder;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.EmailCheckerProcess;
import com.quavivia.mobile.rehau.datatypes.User;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A support-library Fragment with its own options menu. It keeps references to its views, the last
 * server responses and a set of flags, so listeners and network callbacks all read and write the
 * same instance state. Volley delivers its listeners on the main thread, which is why the
 * callbacks below can touch the views directly.
 */
public class MemberProfile extends Fragment {
   
    public Context context;
    public String emailAddress;
    public String emailUrl;
    /**
     * Last email record fetched by getEmailAddress. When it is non-empty,
     * sendEmailAddressToWebService edits its first item in place and sends that item back.
     */
    public JSONObject emailResponse;
    /**
     * Set in getMemberDetail's callback and read by saveDetailsToPersistenceStore at the end of
     * the load chain, so it is always filled before that method runs.
     */
    public JSONObject memberDetailResponse;
    public Activity activity;
    public EditText emailField, passwordField;
    public TextView mobileNumberLabel;
    public EditText mobileNumberField;
    public String mobileNumber;
    public String mobileUrl;
    /**
     * Last mobile record fetched by getMobileNumber, reused and edited in place by
     * sendMobileAddressToWebService in the same way as emailResponse.
     */
    public JSONObject mobileResponse;
    private TextView profileDisplayName, profileMemberNumber, emailAddressLabel;
    /**
     * Snapshots of the stored preferences, refreshed by getMemberView, updateUIField and the email
     * listeners. validateEmail, lookupEmailSuccess, preCheck and validateMobile compare the fields
     * against these values.
     */
    private String savedEmail, savedFirstName, savedMobileNumber;
    public RelativeLayout memberView;
    private EditText memberLicenseField, memberElectricLicenseField, memberRainMemberNumberField;
    private TextView memberLicenseLabel, memberElectricLicenseLabel, memberRainNumberLabel;
    private TextView memberLicenseErrorField, memberElectricLicenseErrorField, memberRainNumberErrorField;
    private ImageView memberLicenseImage, memberElectricLicenseImage, memberRainNumberImage;
    /**
     * Id of the email record from parseEmailJsonObject, written to preferences as userEmailId by
     * saveDetailsToPersistenceStore and sent when a new email record is built.
     */
    public int emailAddressId;
    /**
     * Id of the mobile record from parseMobileJsonObject, stored as userMobileNumberId and sent
     * when a new mobile record is built.
     */
    public int mobileNumberId;
    private LinearLayout memberCommsLayout;
    public boolean isInEditMode = true;
    /**
     * Checkbox state. It starts from the stored opt-in in getMemberView, flips on each tap of
     * memberCommsLayout, and is sent as 1 or 0 in the detail PUT.
     */
    private boolean commsState = true;
    private ImageView  emailAddressImage, mobileImage, commsButton;
    /**
     * Trimmed email text captured by the email listeners. lookupEmailSuccess clears it on a
     * rejected check, and emailCheckHandler copies it into checkedEmail once a check passes.
     */
    private String currentEmail = "";
    /**
     * De-formatted mobile captured on save or when the field loses focus. lookupMobileSuccess
     * clears it when the lookup returns a match.
     */
    private String currentMobile = "";
    private TextView mobileErrorField, emailErrorField;
    /**
     * Result of the last completed EmailCheckerProcess check, copied from isValid() in
     * emailCheckHandler.
     */
    private boolean validatedEmail = false;
    private boolean validatedMobile = false;
    /**
     * Guard checked before a save starts and before preCheck or the handler send the detail PUT. A
     * finished mobile lookup and displaySuccessMessage reset it to false.
     */
    private boolean webServicesCalled = false;
    /**
     * Changed flags recomputed by checkFormFieldChange. Each one decides whether its PUT in the
     * save chain is sent or skipped. getMemberDetail, displayError and displaySuccessMessage all
     * clear them.
     */
    private boolean changedEmail = false;
    private boolean changedDetails = false;
    private boolean changedPassword = false;
    private boolean changedMobile = false;
    /**
     * True when preCheck finds that the current email needs no server check, because it matches
     * checkedEmail or savedEmail, or is empty.
     */
    private boolean emailBeenChecked = false;
    /**
     * True while a save is in progress, set by preCheck and by a clean mobile lookup. False when
     * the check was started by leaving or editing the email field. emailCheckHandler submits the
     * save only when it is true.
     */
    private boolean saveButton = false;
    /**
     * Last email that passed the server check, or the email present at a save with nothing
     * changed. preCheck skips a new check while the field still matches it.
     */
    private String checkedEmail = "";
    /**
     * Static, so it is shared by every instance of this fragment. Each run only posts a message to
     * emailCheckHandler and ends. A new Thread object is created whenever it must run again,
     * because a Java Thread can be started only once.
     */
    private static Thread emailThread;
    /**
     * Set when the save action starts a save. lookupMobileSuccess reads it to decide whether to
     * continue into preCheck, and emailCheckHandler reads it to choose between sending and
     * re-running preCheck. Network errors and any edit of the mobile field clear it.
     */
    private boolean isMainProcessRunning = false;
    public LinearLayout changePasswordLayout;
    private EmailCheckerProcess emailCheckerProcess;
    /**
     * Static copy of the last email accepted by lookupEmailSuccess; it becomes null after a
     * rejection.
     */
    public static String validateEmailAddress;
    private String LOG = "memberProfile";


    /**
     * Captures the host activity and creates the EmailCheckerProcess used by the save flow. It
     * then loads the profile when the device is online, or shows the offline dialog otherwise.
     * updateUIField at the end of the load chain writes into views that onCreateView creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        activity = getActivity();
        emailCheckerProcess = new EmailCheckerProcess(activity);
        if (MainLayout.activity != null) {
            // Has the host rebuild its action bar so that onCreateOptionsMenu sets up this
            // screen's menu.
            MainLayout.activity.invalidateOptionsMenu();
        }
        setHasOptionsMenu(true);
        if (!CoreMethods.isDeviceOnline(context)) {
            CoreMethods.showOfflineDialog(context);
        } else {
            // Passing true also refreshes points through MainLayout.getPoints before the member
            // detail request is queued.
            getMemberDetail(true);
        }
        sLog.w(LOG, "init email Thread");
        // Created but not started, so onOptionsItemSelected and preCheck can call isAlive on it
        // before any check has run. A new, unstarted Thread reports false.
        emailThread = new Thread(emailRunnable);
    }


    /**
     * Hands menu setup to MainLayout.setupActionBar with this screen's title string and a fixed
     * set of flags.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MainLayout.setupActionBar(menu, inflater, R.string.member_profile_title, false, false, false, false, true);
    }


    /**
     * Rebuilds the view from the stored preferences each time a view is needed. The inflater
     * argument is not used, because getMemberView inflates through MainLayout.activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        memberView = getMemberView();
        return memberView;
    }


    /**
     * Starts a save when the save action is tapped. It proceeds only when the device is online,
     * some field differs from the stored values, the guard is clear and no email check thread is
     * alive; otherwise the tap does nothing. The mobile is handled first because a changed number
     * needs a lookup, and a clean lookup then resumes the flow in preCheck.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_button) {
            if (CoreMethods.isDeviceOnline(context)) {
                if (checkFormFieldChange()) {
                    if (!webServicesCalled) {
                        if (!emailThread.isAlive()) {
                            SharedPreferences settings;
                            settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
                            // Reads the stored number again here, so the comparison sees whatever
                            // the last save or load wrote.
                            mobileNumber = settings.getString(Constants.userMobileNumber, "");
                            currentMobile = CoreMethods.deformatAusMobile(mobileNumberField.getText().toString());
                            // Marks the save as active before the asynchronous lookup, so
                            // lookupMobileSuccess knows it should continue into preCheck.
                            isMainProcessRunning = true;
                            // A valid number that differs from the stored one is looked up first.
                            // An unchanged number is shown as accepted, and preCheck follows at
                            // once. A changed but invalid number matches neither case, so the save
                            // stops with the error already shown by validateMobile.
                            if (validateMobile() && !mobileNumber.equalsIgnoreCase(currentMobile)) {
                                lookupMobile(currentMobile);
                            } else if (mobileNumber.equalsIgnoreCase(currentMobile)) {
                                mobileErrorField.setText("");
                                mobileNumberLabel.setTextColor(getResources().getColor(R.color.rehauFontGrey));
                                mobileImage.setVisibility(View.VISIBLE);
                                // When both the stored and current numbers are empty, they count
                                // as unchanged; the icon is made visible but gets no tick
                                // drawable.
                                if (currentMobile.length() > 0) {
                                    mobileImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_tick_01));
                                }
                                CoreMethods.setBackground(mobileNumberField, R.drawable.edit_text_border);
                                mobileErrorField.setVisibility(View.GONE);
                                preCheck();
                            }
                        }
                    }
                }
            }
        } else {
            // Other items go to the default handling, but the method still returns true, so every
            // item counts as handled.
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Second stage of a save. It checks the email format, shows the spinner, recomputes the
     * changed flags, and then takes one of two paths. If the email needs no server check, it sends
     * the updates directly. Otherwise it starts the check and lets emailCheckHandler resume the
     * flow. When nothing has changed, it shows a notice. A malformed email only dismisses the
     * spinner, because validateEmail has already styled the error.
     */
    public void preCheck() {

        if (validateEmail()) {
            MainLayout.screenDialog.start();

            // Tells emailCheckHandler that this check belongs to a save, so a passing result goes
            // on to sendMemberDetailToWebService.
            saveButton = true;

            boolean checkFields = checkFormFieldChange();
            sLog.w(LOG, "preCheck() checkFields= " + checkFields);
            String email = emailField.getText().toString().trim();

            // checkFormFieldChange has also set changedEmail, changedMobile and changedDetails
            // here; the send chain reads those flags later.
            if (checkFields) {
                emailBeenChecked = false;
                // The email counts as settled only when no check is in flight and the text matches
                // the last accepted email or the stored one, ignoring case, or is empty. For
                // example, a field that differs from the stored email only in letter case needs no
                // check.
                if (emailCheckerProcess.isComplete()) {
                    sLog.w(LOG, "emailCheckerProcess.isComplete()");
                    if (checkedEmail.equalsIgnoreCase(email)) {
                        sLog.w(LOG, "checkedEmail.equalsIgnoreCase(currentEmail)");
                        emailBeenChecked = true;
                    } else if (savedEmail.equalsIgnoreCase(email)) {
                        sLog.w(LOG, "checkedEmail.equalsIgnoreCase(currentEmail)");
                        emailBeenChecked = true;
                    } else if (email.length() == 0) {
                        sLog.w(LOG, "currentEmail.length() == 0");
                        emailBeenChecked = true;
                    }
                }
                sLog.w(LOG, "checkedEmail= " + checkedEmail);
                if (!emailBeenChecked) {
                    validatedEmail = false;
                    sLog.w(LOG, "!emailBeenChecked ");
                    sLog.w(LOG, "emailCheckerProcess.isValid() " + emailCheckerProcess.isValid());
                    // A new server lookup starts only when the previous one has completed;
                    // otherwise the handler keeps polling the lookup that is already running.
                    if (emailCheckerProcess.isComplete()) {
                        emailCheckerProcess.lookupEmail(email, emailAddressImage);
                        sLog.w(LOG, "start process");
                    }
                    sLog.w(LOG, "emailThread.getState()= " + emailThread.getState());
                    // The runnable only posts a message, so the interrupt has little to stop. What
                    // matters is that a fresh Thread is started, which makes emailCheckHandler
                    // begin polling.
                    if (emailThread.isAlive()) {
                        sLog.w(LOG, "Kill email Thread");
                        emailThread.interrupt();
                    }
                    sLog.w(LOG, "Start email Thread");
                    emailThread = new Thread(emailRunnable);
                    emailThread.start();
                    sLog.w(LOG, "emailThread.isAlive()= " + emailThread.isAlive());
                } else {
                    // The email is already settled, so the flow goes straight to the PUT chain,
                    // unless the guard is set.
                    if (!webServicesCalled) {
                        sendMemberDetailToWebService();
                    }
                }
            } else {
                // Nothing differs from the stored values. The current email is remembered as
                // checked, so a later save with the same text skips the server check.
                CoreMethods.showAlert(context, "", getString(R.string.member_profile_no_fields_changed), getString(R.string.ok_button));
                checkedEmail = email;
                MainLayout.screenDialog.dismiss();
            }
        } else {
            MainLayout.screenDialog.dismiss();
        }
    }

    /**
     * Built with the no-argument constructor in a field initializer, so it handles messages on the
     * Looper of the thread that constructs the fragment, even though emailThread posts from its
     * own thread. While EmailCheckerProcess is incomplete, it schedules another thread start one
     * second later. Once the check completes, it shows the result and, during a save, continues
     * the chain.
     */
    Handler emailCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Polling example: a check that takes 2.5 s is found incomplete at about 0 s, 1 s and
            // 2 s. It is handled as complete on the poll near 3 s, because each retry is scheduled
            // 1000 ms after the previous one was handled.
            if (!emailCheckerProcess.isComplete()) {
                Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        // Timer tasks run on the Timer's own thread, so the restart is moved onto
                        // the UI thread before emailThread is read and replaced.
                        MemberProfile.this.activity.runOnUiThread(new Runnable() {
                            public void run() {

                                // Skips the restart when preCheck or the email focus listener has
                                // already started a new thread in the meantime.
                                if (!emailThread.isAlive()) {
                                    emailThread = new Thread(emailRunnable);
                                    emailThread.start();
                                }
                            }
                        });
                    }
                }, 1000);
            } else {
                validatedEmail = emailCheckerProcess.isValid();
                lookupEmailSuccess(validatedEmail);
                // A passing check during a save records the email as checked. It then sends the
                // updates if the save is still active; otherwise it runs preCheck again, which can
                // now treat the email as settled.
                if (validatedEmail && saveButton) {
                    checkedEmail = currentEmail;
                    sLog.w(LOG, "preCheck() && save");
                    if (isMainProcessRunning && !webServicesCalled) {
                        sendMemberDetailToWebService();
                    } else {
                        preCheck();
                    }
                } else if (!validatedEmail) {
                    try {
                        MainLayout.screenDialog.dismiss();
                    } catch (Exception ex) {
                        sLog.w(LOG, "Spinner not running");
                    }
                    emailBeenChecked = false;
                    emailField.requestFocus();
                } else {
                    checkedEmail = currentEmail;
                }
            }
        }
    };

    /**
     * Body of every emailThread. It only posts an empty message, so all of the work happens in
     * emailCheckHandler.
     */
    Runnable emailRunnable = new Runnable() {

        @Override
        public void run() {
            emailCheckHandler.sendEmptyMessage(0);
        }
    };


    /**
     * First PUT of the save chain, sent only when changedDetails is set. It writes the whole
     * values object to the member detail URL of the stored user id. If validationError.isValid is
     * true, it moves on to sendEmailAddressToWebService; an invalid result, a parse failure or a
     * network error goes to displayError, and the chain stops there. With no detail change it goes
     * straight to the email step.
     */
    public void sendMemberDetailToWebService() {
        webServicesCalled = false;
        sLog.w(LOG, "changedEmail=" + changedEmail + ", changedDetails=" + changedDetails + ", changedMobile=" + changedMobile + ", changedPassword="+changedPassword);
        if (changedDetails) {
            SharedPreferences settings;
            settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
            try {
                JSONObject memberObject = new JSONObject();
                // The user id comes from preferences and defaults to 0 when none is stored. It is
                // sent both at the top level and inside values.
                memberObject.put(Constants.dataJSONUserID, settings.getInt(Constants.userID, 0));
                memberObject.put(Constants.dataJSONDefinition, Constants.dataJSONMemberDefintion);
                JSONObject valuesObject = new JSONObject();
                valuesObject.put(Constants.dataJSONUserID, settings.getInt(Constants.userID, 0));
                valuesObject.put(Constants.dataJSONMemberStatus, settings.getString(Constants.userMemberStatus, ""));
                // A checked box is sent as 1. saveDetailsToPersistenceStore reads 1 back as true,
                // so the checkbox state survives the reload that follows a successful save.
                valuesObject.put(Constants.dataJSONRehauCommunicationOptOut, commsState ? 1 : 0);
                valuesObject.put(Constants.dataJSONPlumbingLicenseNumber, memberLicenseField.getText().toString());
                valuesObject.put(Constants.dataJSONRainMemberNumber, memberRainMemberNumberField.getText().toString());
                valuesObject.put(Constants.dataJSONElectricityLicenceNumber, memberElectricLicenseField.getText().toString());
                // Member card and status are sent back unchanged from preferences, alongside the
                // edited fields.
                valuesObject.put("memberCard", settings.getString(Constants.userMemberCard, ""));
                memberObject.put(Constants.dataJSONValues, valuesObject);
                String memberDetailUrl = Constants.getMemberDetail + settings.getInt(Constants.userID, 0);

                sLog.w(LOG, "memberObject=" + memberObject.toString());
                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.PUT, memberDetailUrl, memberObject, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                sLog.w(LOG, "response= " + response);
                                try {
                                    boolean valid = response.getJSONObject("validationError").getBoolean("isValid");
                                    sLog.w(LOG, "memberDetailResponse= " + response);
                                    if (valid) {
                                        sendEmailAddressToWebService();
                                    } else {
                                        displayError();
                                    }

                                } catch (Exception e) {
                                    sLog.w(LOG, "member details response error = " + e);
                                    displayError();
                                    isMainProcessRunning = false;
                                }
                            }

                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sLog.w(LOG, "member details response error = " + error);
                        displayError();
                        isMainProcessRunning = false;
                    }
                }
                        ) {
                    @Override
                    public Map<String, String> getParams() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json");
                        return headers;
                    }
                };
                RequestQueue queue = Volley.newRequestQueue(getActivity());
                // Sets a 30 s timeout with one retry. With Volley's default backoff multiplier of
                // 1, the retry waits 30000 + 30000 × 1 = 60000 ms, so one call can take up to
                // about 90 s. The other requests use the same policy.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(jsObjRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            sendEmailAddressToWebService();
        }
    }

    /**
     * Second step of the chain. When changedEmail is set and the trimmed field differs from the
     * stored email, it PUTs the email record to the member's Email URL; otherwise it passes
     * straight to the mobile step. A valid response stores the new email in preferences before the
     * mobile step begins.
     */
    public void sendEmailAddressToWebService() {
        if (changedEmail) {
            SharedPreferences settings;
            settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
            String emailSaved = settings.getString(Constants.userEmail, "");
            String emailForm = emailField.getText().toString().trim();
            int userId = settings.getInt(Constants.userID, 0);

            if (!emailSaved.equalsIgnoreCase(emailForm)) {

                // Builds the URL from the user id, replacing the relationship link that
                // getMemberDetail stored in emailUrl.
                emailUrl = Constants.getMemberDetail + userId + "/Email";

                int sendType = Request.Method.PUT;

                final String emailType = Constants.regKeyEmailTypeValue;
                JSONObject emailObject = null;
                try {
                    // Reuses the loaded record by editing its first item in place, so
                    // emailResponse itself now holds the new value.
                    if (emailResponse != null && emailResponse.length() > 0) {
                        sLog.w(LOG, "emailResponse= " + emailResponse);
                        emailObject = emailResponse.getJSONArray("items").getJSONObject(0);
                        JSONObject values = emailObject.getJSONObject("values");
                        sendType = Request.Method.PUT;
                        values.put(Constants.dataJSONEmailsValue, emailForm);

                    } else {
                        // No record was loaded, so a new one is built with fixed flags. It uses
                        // the stored email id, which defaults to 0 when none was saved.
                        if (emailForm.trim().length() > 0) {
                            emailObject = new JSONObject();
                            emailObject.put(Constants.regKeyDefinition, "email");
                            emailObject.put(Constants.regKeyId, settings.getInt(Constants.userEmailId, 0));
                            JSONObject emailValues = new JSONObject();
                            emailValues.put(Constants.regKeyCustomerId, Constants.regKeyCustomerIdValue);
                            emailValues.put(Constants.regKeyType, emailType);
                            emailValues.put(Constants.regKeyValue, emailForm);
                            emailValues.put(Constants.regKeyValidFlag, 1);
                            emailValues.put(Constants.regKeyPrimary, 1);
                            emailValues.put(Constants.regKeyAllow, 1);
                            // Integer.parseInt throws NumberFormatException for a non-numeric
                            // clientID; the outer catch then only logs it, and no request is
                            // queued.
                            emailValues.put(Constants.regKeyClientId, Integer.parseInt(Constants.clientID));
                            emailValues.put(Constants.regKeyId, settings.getInt(Constants.userEmailId, 0));
                            emailObject.put(Constants.regKeyValues, emailValues);
                            sendType = Request.Method.PUT;
                        }
                    }

                    sLog.w(LOG, "EmailURL = " + emailUrl);
                    sLog.w(LOG, "emailObject= " + emailObject);
                    final JsonObjectRequest jsObjRequest = new JsonObjectRequest
                            (sendType, emailUrl, emailObject, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        sLog.w(LOG, "email response= " + response);
                                        boolean valid = response.getJSONObject("validationError").getBoolean("isValid");
                                        if (valid) {
                                            SharedPreferences settings;
                                            settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
                                            SharedPreferences.Editor settingEditor;
                                            settingEditor = settings.edit();
                                            settingEditor.putString(Constants.userEmail, emailForm);
                                            // commit writes synchronously, so the stored email is
                                            // already updated when the mobile step and later
                                            // change checks read preferences.
                                            settingEditor.commit();
                                            sendMobileAddressToWebService();
                                        } else {
                                            displayError();
                                        }
                                    } catch (Exception e) {
                                        sLog.w(LOG, "email error= " + e);
                                        displayError();
                                        isMainProcessRunning = false;
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    displayError();
                                    isMainProcessRunning = false;
                                }
                            }) {
                        @Override
                        public Map<String, String> getParams() throws AuthFailureError {
                            final HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Content-Type", "application/json");
                            return headers;
                        }
                    };
                    RequestQueue queue = Volley.newRequestQueue(getActivity());
                    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(jsObjRequest);
                } catch (Exception ex) {
                    sLog.w(LOG, "email error " + ex);

                }
            } else {
                sendMobileAddressToWebService();
            }
        } else {
            sendMobileAddressToWebService();
        }
    }

    /**
     * Last step of the chain. It follows the email step's pattern for the mobile record, comparing
     * the de-formatted field with the stored number. A valid response stores the trimmed number
     * and shows the success dialog. When the number is unchanged, it goes straight to the dialog.
     */
    public void sendMobileAddressToWebService() {
        if (changedMobile) {
            SharedPreferences settings;
            settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
            String mobileSaved = settings.getString(Constants.userMobileNumber, "");
            // De-formatting puts the displayed number, which getMemberView and updateUIField
            // format, into the same form as the stored one.
            String mobileForm = CoreMethods.deformatAusMobile(mobileNumberField.getText().toString().trim());

            if (!mobileSaved.equalsIgnoreCase(mobileForm)) {
                int userid = settings.getInt(Constants.userID, 0);

                mobileUrl = Constants.getMemberDetail + userid + "/Mobile";

                final String mobileType = Constants.regKeyMobileTypeValue;

                int sendType = Request.Method.PUT;
                JSONObject mobileObject = null;

                try {
                    if (mobileResponse != null && mobileResponse.length() > 0) {
                        // Edits the loaded record's first item in place, as the email step does.
                        mobileObject = mobileResponse.getJSONArray("items").getJSONObject(0);
                        JSONObject values = mobileObject.getJSONObject("values");
                        values.put(Constants.dataJSONMemberMobileProfile, mobileForm);
                        sendType = Request.Method.PUT;
                    } else {
                        if (mobileForm.trim().length() > 0) {
                            mobileObject = new JSONObject();
                            try {
                                mobileObject.put(Constants.regKeyDefinition, "mobile");
                                JSONObject mobileValues = new JSONObject();
                                mobileValues.put(Constants.regKeyId, settings.getInt(Constants.userMobileNumberId, 0));
                                mobileValues.put(Constants.regKeyCustomerId, Constants.regKeyCustomerIdValue);
                                mobileValues.put(Constants.regKeyType, mobileType);
                                mobileValues.put(Constants.regKeyValue, mobileForm);
                                mobileValues.put(Constants.regKeyValidFlag, 1);
                                mobileValues.put(Constants.regKeyPrimary, 1);
                                mobileValues.put(Constants.regKeyAllow, 1);
                                mobileValues.put(Constants.regKeyClientId, Integer.parseInt(Constants.clientID));

                                mobileObject.put(Constants.regKeyValues, mobileValues);
                                mobileObject.put(Constants.regKeyId, settings.getInt(Constants.userMobileNumberId, 0));
                                sendType = Request.Method.PUT;
                            } catch (Exception exAll) {
                                return;
                            }
                        }
                    }
                    sLog.w(LOG, "mobileObject= " + mobileObject);
                    sLog.w(LOG, "mobileResponseURL= " + mobileUrl);
                    final JsonObjectRequest jsObjRequest = new JsonObjectRequest
                            (sendType, mobileUrl, mobileObject, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        sLog.w(LOG, "mobile response= " + response);
                                        boolean valid = response.getJSONObject("validationError").getBoolean("isValid");
                                        if (valid) {
                                            SharedPreferences settings;
                                            settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
                                            SharedPreferences.Editor settingEditor;
                                            settingEditor = settings.edit();
                                            settingEditor.putString(Constants.userMobileNumber, mobileForm.trim());
                                            settingEditor.commit();

                                            displaySuccessMessage();

                                        } else {
                                            displayError();
                                            isMainProcessRunning = false;
                                        }
                                    } catch (Exception ex) {
                                        displayError();
                                        isMainProcessRunning = false;
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A network failure here shows the alert and stops the spinner
                                    // directly instead of calling displayError, so the changed
                                    // flags keep their values.
                                    sLog.w(LOG, "email error= " + error);
                                    CoreMethods.showAlert(context, null, R.string.onlineErrorMessage, R.string.ok_button);
                                    isMainProcessRunning = false;
                                    MainLayout.screenDialog.dismiss();
                                }
                            }) {
                        @Override
                        public Map<String, String> getParams() throws AuthFailureError {
                            final HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Content-Type", "application/json");
                            return headers;
                        }
                    };
                    RequestQueue queue = Volley.newRequestQueue(getActivity());
                    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(jsObjRequest);
                } catch (Exception ex) {

                }
            } else {
                displaySuccessMessage();
            }
        } else {
            displaySuccessMessage();
        }
    }

    /**
     * When changedPassword is set, it POSTs the password field as newPassword to the
     * change-password service for the stored user id. It shows the success dialog when the
     * response's passwordUpdated flag is true. With nothing to change, it shows the dialog
     * directly.
     */
    public void sendNewPasswordToWebService(){
    	sLog.w(LOG, "sendNewPasswordToWebService changedPassword="+changedPassword);
    	if(changedPassword){
	    	SharedPreferences settings;
            settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);

            String passwordURL = Constants.webServiceRoot + "changePassword.cfm/"+ settings.getInt(Constants.userID, 0);

	    	sLog.w(LOG, "passwordURL= " + passwordURL);
	    	try{
	    		
	    		JSONObject passwordJson = new JSONObject();
	    		passwordJson.put("newPassword", passwordField.getText().toString());
	    		
	    		// The body is passed as a prebuilt JSON string, while the response must still
	    		// parse as a JSON object for the listener.
	    		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, passwordURL, passwordJson.toString(), new Response.Listener<JSONObject>() {
	                @Override
	                public void onResponse(JSONObject response) {
	                    sLog.w(LOG, "passwordResponse= " + response.toString());
	                    boolean valid = CoreMethods.getJSONboolean( response, "passwordUpdated");
	                    if(valid){
	                    	
	                    	displaySuccessMessage();
	                    	
	                    }else{
                    		
                    		displayError();
                    		isMainProcessRunning = false;
	                    }
	                }
	            }, new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	sLog.w(LOG, "password volley error:"+error.toString());
	                	displayError();
	                    }
	            });
	            
		        RequestQueue queue = Volley.newRequestQueue(getActivity());
		        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		        queue.add(jsObjRequest);
		        
	    	} catch (Exception ex) {
	    		sLog.w(LOG, "Change password Error = "+ ex);
            }
       }else{
       		displaySuccessMessage();
       }
    }

    /**
     * Optionally refreshes points through MainLayout, then starts the profile load.
     */
    public void getMemberDetail(boolean points) {
        if (points) {
            MainLayout.getPoints();
        }
        getMemberDetail();
    }


    /**
     * Starts the load chain. It clears the changed flags, shows the spinner if it is not already
     * showing, and GETs the member detail for the stored user id. The callback keeps the response,
     * finds the Email and Mobile relationship links, starts the email fetch, and stores the three
     * number fields in preferences. A missing key throws; the error is caught and reported through
     * displayError.
     */
    public void getMemberDetail() {
    	changedEmail = false;
    	changedDetails = false;
    	changedMobile = false;
    	changedPassword = false;

        SharedPreferences settings;
        settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);

        String memberDetailUrl = Constants.getMemberDetail + settings.getInt(Constants.userID, 0);
        if (!MainLayout.screenDialog.isShowing()) {
            MainLayout.screenDialog.start();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, memberDetailUrl, "", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            memberDetailResponse = response;
                            sLog.w(LOG, "response= " + memberDetailResponse.toString());
                            
                            //get email url
                            JSONArray linksArray = response.getJSONArray("relationships");
                            // Each relationship named Email or Mobile supplies the link at index 1
                            // of its links array. A relationship with fewer than two links throws,
                            // and the whole response is then treated as an error.
                            for (int i = 0; i < linksArray.length(); i++) {
                                JSONObject relationShipType = (JSONObject) linksArray.get(i);
                                String name = relationShipType.getString("name");
                                if (name.equalsIgnoreCase("Email")) {
                                    JSONObject url = relationShipType.getJSONArray("links").getJSONObject(1);
                                    emailUrl = url.getString("uri");

                                } else if (name.equalsIgnoreCase("Mobile")) {
                                    JSONObject url = relationShipType.getJSONArray("links").getJSONObject(1);
                                    mobileUrl = url.getString("uri");
                                }
                            }
                            // Queued before the numbers below are saved. Volley delivers responses
                            // on the main thread, so this callback, including its commit, finishes
                            // before the email response is handled.
                            getEmailAddress(emailUrl);
                            JSONObject values = response.getJSONObject(Constants.regKeyValues);
                            String plumbingLicense = CoreMethods.getJSONstring(values,Constants.dataJSONPlumbingLicenseNumber);
                            String rainNumber = CoreMethods.getJSONstring(values,Constants.dataJSONRainMemberNumber);
                            String electricityLicense = CoreMethods.getJSONstring(values,Constants.dataJSONElectricityLicenceNumber);

                            //save values  
                            SharedPreferences userObj;
                            userObj = getActivity().getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor;
                            editor = userObj.edit();
                            // saveDetailsToPersistenceStore writes these keys again later from the
                            // same response, at the end of the chain.
                            editor.putString(Constants.userPlumbingLicenseNumber, plumbingLicense);
                            editor.putString(Constants.userElectricityLicenceNumber, electricityLicense);
                            editor.putString(Constants.userRainMemberNumber, rainNumber);
                            editor.commit();

                            
                        } catch (Exception e) {
                            e.printStackTrace();
                            displayError();
                        }
                        
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError();
            }
        }
                ) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsObjRequest);
    }

    /**
     * Second link of the load chain: fetches the email record from the relative link and hands on
     * to getMobileNumber. The parse never throws, so the chain continues even when the record is
     * missing; only a network error stops it, through displayError.
     */
    public void getEmailAddress(String url) {
        String getEmailUrl = Constants.webServiceURL + url;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, getEmailUrl, "", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        emailResponse = response;
                        parseEmailJsonObject(response);
                        getMobileNumber(mobileUrl);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError();
            }
        }
                ) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsObjRequest);
    }

    /**
     * Third link of the load chain: fetches the mobile record, parses it, then writes everything
     * to preferences and refreshes the views.
     */
    public void getMobileNumber(String url) {
        String getMobileUrl = Constants.webServiceURL + url;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, getMobileUrl, "", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mobileResponse = response;
                        parseMobileJsonObject(response);
                        saveDetailsToPersistenceStore();
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError();
            }
        }
                ) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsObjRequest);
    }

    /**
     * Reads value and id from the first item's values. A missing structure, or the literal text
     * null, leaves emailAddress empty. When the read throws, emailAddressId keeps its previous
     * value.
     */
    public void parseEmailJsonObject(JSONObject jsonObject) {
        try {
            JSONObject values = jsonObject.getJSONArray("items").getJSONObject(0).getJSONObject("values");

            emailAddress = values.getString("value");
            emailAddressId = values.getInt("id");
           
            if (emailAddress == null || emailAddress.equalsIgnoreCase("null")) {
                emailAddress = "";
            }
        } catch (Exception ex) {
            emailAddress = "";
        }

    }

    /**
     * Uses the same rules as parseEmailJsonObject to fill mobileNumber and mobileNumberId from the
     * first item's values.
     */
    public void parseMobileJsonObject(JSONObject jsonObject) {
        try {
            JSONObject values = jsonObject.getJSONArray("items").getJSONObject(0).getJSONObject("values");

            mobileNumber = values.getString("value");
            mobileNumberId = values.getInt("id");
           
            if (mobileNumber == null || mobileNumber.equalsIgnoreCase("null")) {
                mobileNumber = "";
            }
        } catch (Exception ex) {
            mobileNumber = "";
        }

    }


    /**
     * Builds the profile layout from the stored preferences and wires up every listener. Field
     * texts are set before their TextWatchers are added, so filling them here triggers no
     * validation. A stored literal null is shown as an empty field.
     */
    public RelativeLayout getMemberView() {
        SharedPreferences userObj;
        userObj = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        savedEmail = userObj.getString(Constants.userEmail, "");
        savedFirstName = userObj.getString(Constants.userFirstName, "");
        savedMobileNumber = userObj.getString(Constants.userMobileNumber, "");
        String lastName = userObj.getString(Constants.userLastName, "");
        String memberCard = userObj.getString(Constants.userMemberCard, "");
        String license = userObj.getString(Constants.userPlumbingLicenseNumber, "");
        String electricLicense = userObj.getString(Constants.userElectricityLicenceNumber, "");
        String rainNumber = userObj.getString(Constants.userRainMemberNumber, "");


        if (memberCard.equals("null")) {
            memberCard = "";
        }
        // Defaults to unchecked when no opt-in has been stored yet.
        commsState = userObj.getBoolean(Constants.userCommsOptIn, false);

        memberView = (RelativeLayout) MainLayout.activity.getLayoutInflater().inflate(R.layout.fragment_member_profile, null, false);

        changePasswordLayout = (LinearLayout) memberView.findViewById(R.id.changePasswordLayout);

        memberCommsLayout = (LinearLayout) memberView.findViewById(R.id.member_comms_layout);

        emailField = (EditText) memberView.findViewById(R.id.member_emailaddress);
        emailField.setText(savedEmail);
        emailAddressLabel = (TextView)memberView.findViewById(R.id.email_label_text_view);
        emailField.setCompoundDrawables(null, null, getResources().getDrawable(R.drawable.ico_tick), null);
        emailErrorField = (TextView) memberView.findViewById(R.id.member_emailaddress_error);
        emailErrorField.setText("");
        emailAddressImage = (ImageView) memberView.findViewById(R.id.member_emailaddress_image);
        emailAddressImage.setVisibility(View.INVISIBLE);

        profileDisplayName = (TextView) memberView.findViewById(R.id.profileDisplayName);
        profileDisplayName.setText(savedFirstName + " " + lastName);
        profileMemberNumber = (TextView) memberView.findViewById(R.id.profileMemberNumber);
        profileMemberNumber.setText(memberCard);

        memberLicenseField = (EditText) memberView.findViewById(R.id.member_license);
        if (license.equalsIgnoreCase("null")) {
            license = "";
        }
        memberLicenseField.setText(license);
        memberLicenseImage = (ImageView) memberView.findViewById(R.id.member_license_image);
        memberLicenseImage.setVisibility(View.INVISIBLE);
        memberLicenseErrorField = (TextView) memberView.findViewById(R.id.member_license_error);

        if (electricLicense.equalsIgnoreCase("null")) {
            electricLicense = "";
        }
        memberElectricLicenseField = (EditText) memberView.findViewById(R.id.member_electric_license);
        memberElectricLicenseField.setText(electricLicense);
        memberElectricLicenseImage = (ImageView) memberView.findViewById(R.id.member_electric_license_image);
        memberElectricLicenseImage.setVisibility(View.INVISIBLE);
        memberElectricLicenseErrorField = (TextView) memberView.findViewById(R.id.member_electric_license_error);

        if (rainNumber.equalsIgnoreCase("null")) {
            rainNumber = "";
        }
        memberRainMemberNumberField = (EditText) memberView.findViewById(R.id.member_rain_number);
        memberRainMemberNumberField.setText(rainNumber);
        memberRainNumberImage = (ImageView) memberView.findViewById(R.id.member_rain_number_image);
        memberRainNumberImage.setVisibility(View.INVISIBLE);
        memberRainNumberErrorField = (TextView) memberView.findViewById(R.id.member_rain_number_error);

        mobileNumberField = (EditText) memberView.findViewById(R.id.member_mobile);

        if (mobileNumber == null || mobileNumber.equalsIgnoreCase("null")) {
            mobileNumber = "";
        }
        
        mobileNumberLabel = (TextView)memberView.findViewById(R.id.mobile_label_text_view);
        // Shown in formatted form; comparisons with the stored number either de-format the text or
        // format the stored value first.
        mobileNumberField.setText(CoreMethods.formatAusMobile(savedMobileNumber));
        mobileErrorField = (TextView) memberView.findViewById(R.id.member_mobile_error);
        mobileErrorField.setText("");
        mobileImage = (ImageView) memberView.findViewById(R.id.member_mobile_image);
        mobileImage.setVisibility(ImageView.INVISIBLE);
        commsButton = (ImageView) memberView.findViewById(R.id.member_comms);
        if (commsState) {
            commsButton.setImageResource(R.drawable.checkbox_checked);
        } else {
            commsButton.setImageResource(R.drawable.checkbox_unchecked);
        }

        // When the field loses focus while the device is online, it re-reads the stored email and
        // checks the text. A non-empty, well-formed email that differs from the stored one starts
        // a server check with saveButton false, so the handler only updates the field's icons and
        // text. Other texts get only validateEmail's styling.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (CoreMethods.isDeviceOnline(context)) {
                        currentEmail = emailField.getText().toString().trim();
                        emailBeenChecked = false;
                        SharedPreferences userObj;
                        userObj = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
                        // Re-read here because a save may have stored a new email since the view
                        // was built.
                        savedEmail = userObj.getString(Constants.userEmail, "");
                        String emailAddress = savedEmail;
                        validateEmail();
                        sLog.w(LOG, "setFocus check email");
                        if (currentEmail.length() > 0 && !emailAddress.equalsIgnoreCase(currentEmail)) {
                            sLog.w(LOG, "emailAddress= " + emailAddress + ", currentEmail= " + currentEmail);
                            if (validateEmail() && !emailAddress.equalsIgnoreCase(currentEmail)) {
                                // A check started here is not part of a save.
                                saveButton = false;
                                if (emailCheckerProcess.isComplete()) {
                                    emailCheckerProcess.lookupEmail(currentEmail, emailAddressImage);
                                }
                                if (emailThread.isAlive()) {
                                    emailThread.interrupt();
                                }
                                sLog.w(LOG, "Start email Thread");
                                emailThread = new Thread(emailRunnable);
                                emailThread.start();
                            } else if (emailAddress.equalsIgnoreCase(currentEmail)) {
                                emailErrorField.setText("");
                                emailAddressImage.setVisibility(View.VISIBLE);
                                if (currentEmail.length() > 0) {
                                    emailAddressImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_tick_01));
                                }
                                CoreMethods.setBackground(emailField, R.drawable.edit_text_border);
                                emailErrorField.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });

        // On each edit that leaves the email empty or well-formed, it refreshes currentEmail and
        // savedEmail. When the text differs from the stored email, it clears saveButton, so a
        // check already running for a save no longer submits it.
        emailField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (validateEmail()) {
                    if (CoreMethods.isDeviceOnline(context)) {
                        currentEmail = emailField.getText().toString().trim();
                        emailBeenChecked = false;
                        SharedPreferences userObj;
                        userObj = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
                        String emailAddress = userObj.getString(Constants.userEmail, "");
                        savedEmail = emailAddress;

                        validateEmail();

                        if (currentEmail.length() > 0 && !emailAddress.equalsIgnoreCase(currentEmail)) {
                            if (validateEmail() && !emailAddress.equalsIgnoreCase(currentEmail)) {
                                saveButton = false;
                            } else if (emailAddress.equalsIgnoreCase(currentEmail)) {
                                emailErrorField.setText("");
                                emailAddressImage.setVisibility(View.VISIBLE);
                                if (currentEmail.length() > 0) {
                                    emailAddressImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_tick_01));
                                }
                                CoreMethods.setBackground(emailField, R.drawable.edit_text_border);
                                emailErrorField.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        // Leaving the field runs its validator, and every focus change refreshes the changed
        // flags.
        memberRainMemberNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateRainNumberLicense();
                }
                
                checkFormFieldChange();
            }
        });

        // Keeps the changed flags current on every keystroke; the two licence fields below are
        // wired the same way.
        memberRainMemberNumberField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                checkFormFieldChange();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        memberLicenseField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateLicense();
                }
                
                checkFormFieldChange();
            }
        });

        memberLicenseField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                
                checkFormFieldChange();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        memberElectricLicenseField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateElectricLicense();
                }
                
                checkFormFieldChange();
            }
        });


        memberElectricLicenseField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                checkFormFieldChange();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        // Replaces R.id.container with ChangePassword and adds the transaction to the back stack,
        // so Back returns to this profile.
        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChangePassword changePassword = new ChangePassword();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, changePassword);
                fragmentTransaction.addToBackStack("memberProfile");
                fragmentTransaction.commit();
            }
        });


        // Focus is requested before the mobile focus listener is attached, so this first focus
        // change does not run it.
        mobileNumberField.requestFocus();

        // When the field loses focus while online, a valid changed number is looked up and an
        // unchanged number is shown with a tick. This is the same logic as onOptionsItemSelected,
        // but it does not set isMainProcessRunning, so a clean lookup here does not continue into
        // a save.
        mobileNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    if (CoreMethods.isDeviceOnline(context)) {
                        currentMobile = CoreMethods.deformatAusMobile(mobileNumberField.getText().toString());
                        SharedPreferences userObj;
                        userObj = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
                        String mobileNumber = userObj.getString(Constants.userMobileNumber, "");
                        validateMobile();
                        if (validateMobile() && !mobileNumber.equalsIgnoreCase(currentMobile)) {

                            lookupMobile(currentMobile);
                        } else if (mobileNumber.equalsIgnoreCase(currentMobile)) {
                            mobileErrorField.setText("");
                            mobileNumberLabel.setTextColor(getResources().getColor(R.color.rehauFontGrey));
                            mobileImage.setVisibility(View.VISIBLE);
                            if (currentMobile.length() > 0) {
                                mobileImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_tick_01));
                            }
                            CoreMethods.setBackground(mobileNumberField, R.drawable.edit_text_border);
                            mobileErrorField.setVisibility(View.GONE);
                        }
                    }
                }
                checkFormFieldChange();
            }
        });

        mobileNumberField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                // Any edit to the number cancels a pending save continuation, so a lookup already
                // in flight will not resume preCheck.
                isMainProcessRunning = false;
                checkMobileChange();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Toggles the checkbox and refreshes the changed flags. The new state reaches preferences
        // only through a successful save and the reload that follows.
        memberCommsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                commsState = !commsState;

                if (commsState) {
                    commsButton.setImageResource(R.drawable.checkbox_checked);
                } else {
                    commsButton.setImageResource(R.drawable.checkbox_unchecked);
                }
                checkFormFieldChange();

            }
        });

        MainLayout.setAllTypeface(memberView);
        return memberView;
    }


    /**
     * End of the load chain. It combines the values from memberDetailResponse with the parsed
     * email and mobile into a User, writes everything to preferences, then refreshes the views.
     * updateUIField runs even when values is missing.
     */
    public void saveDetailsToPersistenceStore() {
        JSONObject memberObj = null;
        try {
            memberObj = memberDetailResponse.getJSONObject("values");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (memberObj != null) {
            User user = new User();
            try {

                user.Id(memberObj.getInt(Constants.dataJSONUserID));
                sLog.w("login", "id = " + user.Id());
                user.emailAddress(emailAddress);
                user.loyaltyCard(memberObj.getString(Constants.dataJSONMemberCard));
                user.firstName(memberObj.getString(Constants.dataJSONfirstName));
                user.lastName(memberObj.getString(Constants.dataJSONlastName));
                user.birthday(memberObj.getString(Constants.dataJSONbirthday));
                // The stored opt-in is true only for the string 1, ignoring case, which matches
                // what the detail PUT sends for a checked box.
                user.communicationOptIn(memberObj.getString(Constants.dataJSONRehauCommunicationOptOut).equalsIgnoreCase("1"));
                user.setMobileNumber(mobileNumber);
                user.setMemberStatus(memberObj.getString(Constants.dataJSONMemberStatus));
                user.setPlumbingLicenseNumber(memberObj.getString(Constants.dataJSONPlumbingLicenseNumber));
                user.setRainNumber(memberObj.getString(Constants.dataJSONRainMemberNumber));
                user.setElectricityLicenceNumber(memberObj.getString(Constants.dataJSONElectricityLicenceNumber));
               


            } catch (JSONException e) {
                e.printStackTrace();
            }


            SharedPreferences settings;
            settings = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            editor = settings.edit();
            editor.putInt(Constants.userID, user.Id());
            editor.putString(Constants.userEmail, user.emailAddress());
            // The record ids come from the parse methods rather than from the User.
            editor.putInt(Constants.userEmailId, emailAddressId);
            editor.putString(Constants.userMemberCard, user.loyaltyCard());
            editor.putString(Constants.userFirstName, user.firstName());
            editor.putString(Constants.userLastName, user.lastName());
            editor.putString(Constants.userBirthday, user.birthday());
            editor.putBoolean(Constants.userCommsOptIn, user.communicationOptIn());
            editor.putString(Constants.userMobileNumber, user.getMobileNumber());
            editor.putInt(Constants.userMobileNumberId, mobileNumberId);
            editor.putString(Constants.userPlumbingLicenseNumber, user.getPlumbingLicenseNumber());
            editor.putString(Constants.userRainMemberNumber, user.getRainNumber());
            editor.putString(Constants.userElectricityLicenceNumber, user.getElectricityLicenceNumber());
            editor.putString(Constants.userMemberStatus, user.getMemberStatus());
            editor.commit();
        }
        updateUIField();
    }

    /**
     * Copies the stored preferences back into the views and dismisses the spinner. Each setText
     * fires the TextWatchers added in getMemberView, so email validation, the changed flags and
     * mobile validation all rerun. savedEmail and savedMobileNumber are refreshed first, so those
     * checks compare against the values just stored.
     */
    public void updateUIField() {
        SharedPreferences userObj;
        userObj = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        savedEmail = userObj.getString(Constants.userEmail, "");
        savedFirstName = userObj.getString(Constants.userFirstName, "");
        savedMobileNumber = userObj.getString(Constants.userMobileNumber, "");
        String lastName = userObj.getString(Constants.userLastName, "");
        String plumbingNumber = userObj.getString(Constants.userPlumbingLicenseNumber, "");
        String electricNumber = userObj.getString(Constants.userElectricityLicenceNumber, "");
        String rainNumber = userObj.getString(Constants.userRainMemberNumber, "");
        String memberNumber = userObj.getString(Constants.userMemberCard, "");
        boolean communicationState = userObj.getBoolean(Constants.userCommsOptIn, false);
       
        if (memberNumber.equals("null")) {
            memberNumber = "";
        }
        emailField.setText(savedEmail);
        emailAddressImage.setVisibility(View.INVISIBLE);
        profileDisplayName.setText(savedFirstName + " " + lastName);
        profileMemberNumber.setText(memberNumber);
        
        if (savedMobileNumber == null || savedMobileNumber.equalsIgnoreCase("null")) {
            savedMobileNumber = "";
        }
        mobileImage.setVisibility(ImageView.INVISIBLE);
        mobileNumberField.setText(CoreMethods.formatAusMobile(savedMobileNumber));
        if (electricNumber.equalsIgnoreCase("null")) {
            electricNumber = "";
        }
        memberElectricLicenseField.setText(electricNumber);
        
        if (rainNumber.equalsIgnoreCase("null")) {
            rainNumber = "";
        }
        memberRainMemberNumberField.setText(rainNumber);
        
        if (plumbingNumber.equalsIgnoreCase("null")) {
            plumbingNumber = "";
        }
        memberLicenseField.setText(plumbingNumber);
        
        if (communicationState) {
            commsButton.setImageResource(R.drawable.checkbox_checked);
        } else {
            commsButton.setImageResource(R.drawable.checkbox_unchecked);
        }
        
        try {
            // Wrapped so that a spinner that is not running does not interrupt the refresh.
            MainLayout.screenDialog.dismiss();
        } catch (Exception ex) {
            
        }
    }


    /**
     * Recomputes the changed flags from scratch. Each field is trimmed and compared with its
     * stored value, ignoring case, and the method returns true when any differ. The mobile is
     * de-formatted first, so a formatted display of the stored digits compares equal.
     * changedPassword is always cleared here.
     */
    public boolean checkFormFieldChange() {
        boolean returnValue = false;
        sLog.w(LOG, "checkFormFieldChange() ");
        SharedPreferences userObj;
        userObj = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        String email = userObj.getString(Constants.userEmail, "");
       
        String mobile = userObj.getString(Constants.userMobileNumber, "");
        String plumbingNumber = userObj.getString(Constants.userPlumbingLicenseNumber, "");
        String electricNumber = userObj.getString(Constants.userElectricityLicenceNumber, "");
        String rainNumber = userObj.getString(Constants.userRainMemberNumber, "");
        // A stored literal null is treated as an empty value.
        if (plumbingNumber.equalsIgnoreCase("null")) {
            plumbingNumber = "";
        }
        if (electricNumber.equalsIgnoreCase("null")) {
            electricNumber = "";
        }
        if (rainNumber.equalsIgnoreCase("null")) {
            rainNumber = "";
        }
        boolean comSwitch = userObj.getBoolean(Constants.userCommsOptIn, false);
        changedDetails = false;
        changedPassword = false;
        changedMobile = false;
        changedEmail = false;

        String currentEmail = emailField.getText().toString().trim();

        if (!email.equalsIgnoreCase(currentEmail)) {
            changedEmail = true;
            returnValue = true;
        }

        if (!mobile.equalsIgnoreCase(CoreMethods.deformatAusMobile(mobileNumberField.getText().toString().trim()))) {
            changedMobile = true;
            returnValue = true;
        }

        if (!plumbingNumber.equalsIgnoreCase(memberLicenseField.getText().toString().trim())) {
            changedDetails = true;
            returnValue = true;
        }


        if (!rainNumber.equalsIgnoreCase(memberRainMemberNumberField.getText().toString().trim())) {
            changedDetails = true;
            returnValue = true;
        }

        if (!electricNumber.equalsIgnoreCase(memberElectricLicenseField.getText().toString().trim())) {
            changedDetails = true;
            returnValue = true;
        }

        // the stored opt-in differs from the current checkbox state
        if (!comSwitch == commsState) {
            changedDetails = true;
            returnValue = true;
        }

        return returnValue;
    }
    
    /**
     * Sets changedMobile when the de-formatted field differs from the stored number, then runs
     * validateMobile. validateMobile overwrites changedMobile with its own result and may start a
     * lookup.
     */
    public boolean checkMobileChange() {
        boolean returnValue = false;
        SharedPreferences userObj;
        userObj = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        
        userObj.getString(Constants.userEmail, "");
        String mobile = userObj.getString(Constants.userMobileNumber, "");

        if (!mobile.equalsIgnoreCase(CoreMethods.deformatAusMobile(mobileNumberField.getText().toString().trim()))) {
            changedMobile = true;
            returnValue = true;
        }
        validateMobile();
        return returnValue;
    }

    /**
     * Checks the email format only, and styles the field. An empty text is accepted with no icon.
     * A malformed text shows the invalid-email error and returns false. A well-formed text shows
     * the plain tick and refreshes the changed flags when it differs from savedEmail. Whatever the
     * result, a text that differs from checkedEmail clears emailBeenChecked.
     */
    private boolean validateEmail() {
        boolean isValid = true;

        String email = emailField.getText().toString().trim();
        if (email.length() == 0) {
            emailErrorField.setVisibility(View.INVISIBLE);
            emailAddressImage.setVisibility(View.INVISIBLE);
            emailAddressLabel.setTextColor(getResources().getColor(R.color.rehauFontGrey));
            CoreMethods.setBackground(emailField, R.drawable.edit_text_border);
            emailErrorField.setVisibility(View.GONE);

        } else if (email.length() > 0 && !CoreMethods.isValidEmail(email)) {
            emailErrorField.setText(getResources().getString(R.string.memberProfileInvalidEmail));
            emailErrorField.setTextColor(getResources().getColor(R.color.errorTextColor));
            emailAddressLabel.setTextColor(getResources().getColor(R.color.errorTextColor));
            emailAddressImage.setVisibility(View.INVISIBLE);
            CoreMethods.setBackground(emailField, R.drawable.edit_text_error_border);
            emailErrorField.setVisibility(View.VISIBLE);
            isValid = false;

        } else {
            emailErrorField.setText("");
            emailAddressImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_tick));
            if (email.length() > 0) {
                emailAddressImage.setVisibility(View.VISIBLE);
            } else {
                emailAddressImage.setVisibility(View.INVISIBLE);
            }
            emailAddressLabel.setTextColor(getResources().getColor(R.color.rehauFontGrey));
            CoreMethods.setBackground(emailField, R.drawable.edit_text_border);
            emailErrorField.setVisibility(View.GONE);
            if (!email.equalsIgnoreCase(savedEmail)) {
                checkFormFieldChange();
            }
        }

        if (!email.equalsIgnoreCase(checkedEmail)) {
            emailBeenChecked = false;
        }

        return isValid;
    }

    /**
     * Shows the outcome of the server check. On success the error is cleared, and ico_tick_01
     * replaces the plain tick only for an email other than the stored one; the accepted text goes
     * into validateEmailAddress. On failure the exists message is shown, and currentEmail and
     * validateEmailAddress are cleared.
     */
    private void lookupEmailSuccess(boolean response) {
        sLog.w("lookupEmailSuccess", "response=" + response);
        if (response) {
            emailErrorField.setText("");
            emailAddressImage.setVisibility(View.VISIBLE);
            if (!savedEmail.equalsIgnoreCase(emailField.getText().toString().trim())) {
                emailAddressImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_tick_01));
            }
            CoreMethods.setBackground(emailField, R.drawable.edit_text_border);
            emailErrorField.setVisibility(View.GONE);
            validateEmailAddress = emailField.getText().toString().trim();
        } else {
            emailErrorField.setText(R.string.signup_form_email_exists);
            emailErrorField.setTextColor(getResources().getColor(R.color.errorTextColor));

            emailAddressImage.setVisibility(View.INVISIBLE);
            CoreMethods.setBackground(emailField, R.drawable.edit_text_error_border);
            emailErrorField.setVisibility(View.VISIBLE);
            currentEmail = "";
            validateEmailAddress = null;
        }
    }

    /**
     * Searches the server for the number with a GET and passes the JSON array of results to
     * lookupMobileSuccess. The number is URL-encoded as UTF-8, falling back to the raw text if
     * encoding fails. A spinner animation replaces the mobile icon while the request runs, and
     * both outcomes clear it and reset webServicesCalled.
     */
    private void lookupMobile(String mobileNumber) {
        String lookupURL;
        String parameters;
        String encodedMobile = mobileNumber;
        try {
            encodedMobile = URLEncoder.encode(mobileNumber, "UTF-8");
        } catch (Exception ex) {

        }

        lookupURL = Constants.getValidateMobileURL;
        // The parameters are appended directly to the URL, so the number travels in the query of a
        // plain GET.
        parameters = Constants.mobileParameters + encodedMobile + Constants.mobileResultsPerPage;
        sLog.w(LOG, "lookup URL=" + lookupURL + parameters);

        mobileImage.setVisibility(View.VISIBLE);
        mobileImage.setImageDrawable(getResources().getDrawable(R.drawable.grey_spinner));
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.spinner_progress);
        mobileImage.startAnimation(animation);

        String getMemberURL = lookupURL + parameters;
        JsonArrayRequest jsObjRequest = new JsonArrayRequest
                (getMemberURL, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        mobileImage.clearAnimation();
                        webServicesCalled = false;
                        sLog.w(LOG, "onResponse");
                        try {
                            lookupMobileSuccess(response);
                        } catch (Exception e) {
                            e.printStackTrace();

                            mobileImage.clearAnimation();
                            mobileImage.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                webServicesCalled = false;
                mobileImage.clearAnimation();
                mobileImage.setVisibility(View.INVISIBLE);
                sLog.w(LOG, "onErrorResponse:" + error.toString());
                CoreMethods.showAlert(context, null, getResources().getString(R.string.member_profile_form_unknown_error), getResources().getString(R.string.ok_button));
            }
        }
                ) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                final HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        RequestQueue queue1 = Volley.newRequestQueue(getActivity());
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue1.add(jsObjRequest);
        sLog.w(LOG, "queue=" + queue1.getSequenceNumber());
    }

    /**
     * An empty result means no match: the number is accepted and saveButton is set. During a save,
     * isMainProcessRunning is cleared before preCheck runs, so a second lookup result cannot
     * resume the save again. Any match shows the exists error and clears currentMobile.
     */
    private void lookupMobileSuccess(JSONArray response) {
        if (response.length() == 0) {
            mobileErrorField.setText("");
            mobileImage.setVisibility(View.VISIBLE);
            mobileImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_tick_01));
            CoreMethods.setBackground(mobileNumberField, R.drawable.edit_text_border);
            mobileErrorField.setVisibility(View.GONE);
            mobileNumberLabel.setTextColor(getResources().getColor(R.color.rehauFontGrey));
            validatedMobile = true;
            saveButton = true;
           
            if (isMainProcessRunning) {
                isMainProcessRunning = false;

                preCheck();
            }
        } else {
            SharedPreferences userObj;
            userObj = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
            userObj.getInt(Constants.userID, 0);
            mobileErrorField.setText(R.string.signup_form_mobile_exists);
            mobileErrorField.setTextColor(getResources().getColor(R.color.errorTextColor));
            mobileImage.setVisibility(View.INVISIBLE);
            CoreMethods.setBackground(mobileNumberField, R.drawable.edit_text_error_border);
            mobileErrorField.setVisibility(View.VISIBLE);
            currentMobile = "";
            validatedMobile = false;
        }
        changedEmail = validatedMobile;
    }

    private boolean validateLicense() {
        boolean isValid = true;

        return isValid;
    }

    private boolean validateRainNumberLicense() {
        boolean isValid = true;

        return isValid;
    }

    private boolean validateElectricLicense() {
        boolean isValid = true;

        return isValid;
    }

    /**
     * Normalizes the text by de-formatting and then formatting it, and handles three cases. An
     * empty text, or one that fails isValidAusMobile, shows the required or invalid message and
     * returns false. A text equal to the formatted stored number, or whose de-formatted form fails
     * isValidAusMobile, clears the error. Any other text starts lookupMobile immediately.
     * changedMobile receives the result.
     */
    private boolean validateMobile() {
        boolean isValid = true;

        String mobileNumber = CoreMethods.formatAusMobile(CoreMethods.deformatAusMobile(mobileNumberField.getText().toString().trim()));
        if (mobileNumberField.getText().toString().trim().length() == 0 || !CoreMethods.isValidAusMobile(mobileNumber)) {
            sLog.w(LOG, "mobileNumberField.getText().toString().trim() " + mobileNumberField.getText().toString().trim());
            sLog.w(LOG, "CoreMethods.isNumber(mobileNumberField.getText().toString().trim()) " + CoreMethods.isNumber(mobileNumberField.getText().toString().trim()));
            isValid = false;
            if (mobileNumberField.getText().toString().trim().length() == 0) {
                mobileErrorField.setText(getResources().getString(R.string.member_profile_mobile_required));
            } else {
                mobileErrorField.setText(getResources().getString(R.string.member_profile_mobile_invalid_message));
            }
            mobileNumberLabel.setTextColor(getResources().getColor(R.color.errorTextColor));
            mobileErrorField.setTextColor(getResources().getColor(R.color.errorTextColor));
            mobileImage.setVisibility(View.INVISIBLE);
            CoreMethods.setBackground(mobileNumberField, R.drawable.edit_text_error_border);
            mobileErrorField.setVisibility(View.VISIBLE);

        } else if (mobileNumberField.getText().toString().trim().equalsIgnoreCase(CoreMethods.formatAusMobile(CoreMethods.deformatAusMobile(savedMobileNumber))) || !CoreMethods.isValidAusMobile(CoreMethods.deformatAusMobile(mobileNumberField.getText().toString().trim()))) {
            mobileErrorField.setText("");
            mobileErrorField.setVisibility(View.GONE);
            mobileImage.setVisibility(View.VISIBLE);
            mobileNumberLabel.setTextColor(getResources().getColor(R.color.rehauFontGrey));
            CoreMethods.setBackground(mobileNumberField, R.drawable.edit_text_border);
            isValid = true;
        } else if (!mobileNumberField.getText().toString().trim().equalsIgnoreCase(CoreMethods.formatAusMobile(CoreMethods.deformatAusMobile(savedMobileNumber))) && CoreMethods.isValidAusMobile(CoreMethods.deformatAusMobile(mobileNumberField.getText().toString().trim()))) {
            lookupMobile(CoreMethods.deformatAusMobile(mobileNumberField.getText().toString().trim()));
            isValid = true;

        }

        changedMobile = isValid;
        return isValid;
    }


    /**
     * Common failure ending: clears the changed flags, dismisses the spinner and shows the generic
     * online error alert. It leaves isMainProcessRunning and webServicesCalled untouched; callers
     * clear isMainProcessRunning themselves where needed.
     */
    public void displayError() {
    	changedEmail = false;
    	changedDetails = false;
    	changedMobile = false;
    	changedPassword = false;
    	
        sLog.w(LOG, "displayError ");
        try {
            MainLayout.screenDialog.dismiss();
        } catch (Exception ex) {

        }
        CoreMethods.showAlert(context, null, R.string.onlineErrorMessage, R.string.ok_button);
    }

    /**
     * Common success ending: clears the guard, the flags and the spinner, then shows a dialog that
     * cannot be cancelled. Its OK button reloads the profile through getMemberDetail, which
     * refreshes preferences and views from the server.
     */
    public void displaySuccessMessage() {
    	webServicesCalled = false;
    	changedEmail = false;
    	changedDetails = false;
    	changedMobile = false;
    	changedPassword = false;
    	
        try {
            MainLayout.screenDialog.dismiss();
        } catch (Exception ex) {

        }
        sLog.w(LOG, "displaySuccessMessage");
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context,AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setMessage(getString(R.string.member_profile_update_successful));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNeutralButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                getMemberDetail();
            }
        });
        alertDialogBuilder.create();
        AlertDialog aDialog = alertDialogBuilder.show();
        // The title tint is applied after show, because the dialog must exist first.
        CoreMethods.setAlertTitleColor(aDialog,context);
        
    }

    /**
     * Sends a Google Analytics screen view for this profile screen each time the fragment starts.
     */
    @Override
    public void onStart(){
        super.onStart();
        MainLayout.easyTracker.set(Constants.screenNameKey, Constants.memberProfileScreen);
        MainLayout.easyTracker.send(MapBuilder.createAppView().build());
    }
}
