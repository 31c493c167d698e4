/*
 * Lets a member sign in with email and password, then builds their profile from the reply and
 * loads app data before closing the screen. The submit button or the Enter key calls validateForm,
 * which checks the input and the connection. runLogin then shows a spinner and sends the request,
 * and the reply flows through webSuccess and webSuccessLogin, which fill a User from the member,
 * memberStatus, company, balance and tier objects. A closed status ends with an alert. Any other
 * status reaches completeLogin, which saves the user to shared preferences and starts a background
 * load that dataLoadHandler polls once a second until it can finish the activity. The public
 * static context and screenDialog are reachable from outside the class.
 */
package com.quavivia.mobile.rehau.memberservices;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.apicalls.GetCalls;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreData;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.DataLoadProcess;
import com.quavivia.mobile.rehau.custom.QRCommon;
import com.quavivia.mobile.rehau.datatypes.Company;
import com.quavivia.mobile.rehau.datatypes.User;
import com.quavivia.mobile.rehau.detail.Product;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity
{

    /**
     * Set in onCreate; the poll timer's task uses it to get back onto the UI thread.
     */
    private static Activity activity;
    private static Calendar calendar = Calendar.getInstance();
    public static Context context;
    /**
     * Carries the successful reply from webSuccess to webSuccessLogin, which reads it back from
     * here instead of taking it as a parameter.
     */
    private static JSONObject loginResponse;
    /**
     * Spinner created by runLogin and dismissed by displayError, accountClosed or pushToMainPage;
     * it stays null until the first login attempt.
     */
    public static ScreenDialog screenDialog;
    private Button loginButton;
    private EditText password;
    private String prepopulateEmail = null;
    private String prepopulatePassword = null;
    private Context thisContext;
    private EditText username;
    /**
     * Replaced by a new User on every successful reply, filled by webSuccessLogin and then saved
     * by completeLogin.
     */
    private User user;
    private String LOG = "Login";
    private String LOG_TIMER = "LoginTimer";
    /**
     * Holds the request start time in milliseconds; webSuccessLogin logs the elapsed time and then
     * resets it.
     */
    private long timer = 0;
    /**
     * Holds the most recent dataLoadProcess.isComplete() result, refreshed on every handler
     * message.
     */
    private boolean dataLoaded = false;
    private List<Product> Offers = new ArrayList<Product>();
    private List<Product> Events = new ArrayList<Product>();
    private List<Product> News = new ArrayList<Product>();
    /**
     * Built in onCreate around this activity; startProcess runs on a worker thread, and
     * dataLoadHandler polls isComplete.
     */
    private DataLoadProcess dataLoadProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_form);
        // The static references are set first so that helpers and MainLayout can reach this
        // screen; MainLayout.activity now points at the login activity.
        Login.context = this;
        activity = this;
        MainLayout.activity = this;

        dataLoadProcess = new DataLoadProcess(activity);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.login_form_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setBackgroundDrawable(null);

        thisContext = this;

        username = (EditText) findViewById(R.id.login_form_field_email);
        password = (EditText) findViewById(R.id.login_form_field_password);
        loginButton = (Button) findViewById(R.id.login_form_submit_button);

        loginButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                validateForm();
            }
        });

        password.setOnKeyListener(new View.OnKeyListener()
        {

            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only key-up events act, so one Enter press runs validateForm once rather than on
                // both down and up; returning false still lets the key take its default handling.
                if (KeyEvent.ACTION_UP == event.getAction())
                {
                    switch (keyCode)
                    {
                        // On Enter, focus the login button and validate the form.
                        case KeyEvent.KEYCODE_ENTER:
                            loginButton.requestFocus();
                            validateForm();
                            break;
                    }
                }

                return false;
            }
        });

        // *********************************************************************
        // SET UP LINKS TO HTML CONTENT
        // *********************************************************************
        TextView forgotPassword = (TextView) findViewById(R.id.signup_form_forgotPasswordLink);
        forgotPassword.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                forgotDetail(v);
            }
        });

        TextView termsAndPrivacy = (TextView) findViewById(R.id.login_form_terms_and_privacy);
        String termsPrivacyString = getString(R.string.login_form_terms_and_privacy);
        // The string resource holds a colour placeholder that is replaced by the colour resource
        // written as #RRGGBB, so the HTML text takes that colour. The mask drops the alpha byte,
        // so for example 0xFFCC0000 becomes #CC0000.
        termsPrivacyString = termsPrivacyString.replace("rehauRed", String.format("#%06X", (0xFFFFFF & this.getResources().getColor(R.color.rehauRed))));
        sLog.w(LOG, "termsPrivacyString=" + termsPrivacyString);
        termsAndPrivacy.setText(Html.fromHtml(termsPrivacyString));
        termsAndPrivacy.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                CoreMethods.popupTermsPrivacy(context, findViewById(R.id.login_form_terms_and_privacy));
            }
        });

        RelativeLayout view = (RelativeLayout) findViewById(R.id.loginRelativeLayout);
        // Applies the app typeface to every view under the root layout.
        CoreMethods.setAllTypeface(this, view);

        username.setText(prepopulateEmail);
        password.setText(prepopulatePassword);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_form, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rv = true;

        // Home, the up arrow, just finishes this screen; any other item goes to the default
        // handler, and that handler's result is returned.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            default:
                // Not one of ours. Perform default menu processing
                rv = super.onOptionsItemSelected(item);
        }

        return rv;
    }

    /**
     * Checks the trimmed email first and then the trimmed password, stopping at the first empty
     * one so only one message appears. An empty email therefore wins over an empty password. Only
     * when both are filled and the device is online does it store the login string and call
     * runLogin.
     */
    private void validateForm()
    {
        boolean loginPassed = true;
        String errorFail = "";

        sLog.w(LOG, "validateForm() start");
        String username_string = username.getText().toString().trim();
        String password_string = password.getText().toString().trim();

        sLog.w(LOG, "validateForm() got values");

        sLog.w(LOG, "validateForm() username=" + username_string);

        if (username_string.length() == 0)
        {
            sLog.w(LOG, "validateForm() username empty");
            errorFail = getString(R.string.login_form_validation_email_required);
            loginPassed = false;
        }
        else if (password_string.length() == 0)
        {
            sLog.w(LOG, "validateForm() password empty");
            errorFail = getString(R.string.login_form_validation_password_required);
            loginPassed = false;
        }

        sLog.w(LOG, "validateForm() done IFs");

        if (!loginPassed)
        {
            sLog.w(LOG, "validateForm() !loginPassed");
            // Focus always goes back to the email field, even when the password was the empty one.
            username.requestFocus();

            CoreMethods.showAlert(this, getString(R.string.errorHeader), errorFail, getString(R.string.ok_button));
        }
        else if (!CoreMethods.isDeviceOnline(thisContext))
        {
            sLog.w(LOG, "validateForm() device offline");
            CoreMethods.showOfflineDialog(context);
        }
        else
        {
            sLog.w(LOG, "validateForm() loginPassed");
            // The trimmed email goes into the shared CoreData before the request is sent.
            CoreData.loginString = username_string;

            runLogin(username_string, password_string);
        }
    }

    private void runLogin(String username, String password)
    {
        String emailAddress = username.replace(" ", "");
        String loginURL = Constants.webServiceURL() + "Authentication";
        String loginParam = "?emailAddress=" + emailAddress;
        sLog.w(LOG, "runLogin URL=" + loginURL + loginParam);

        screenDialog = new ScreenDialog(this, R.string.spinner_login);
        screenDialog.show();

        // Start time for the login-time log in webSuccessLogin.
        timer = Calendar.getInstance().getTimeInMillis();

        GetCalls.LoginCall(this, emailAddress, password, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                calendar = Calendar.getInstance();
                sLog.w(LOG, "onResponse");
                webSuccess(response);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                displayError();
            }
        });

        sLog.w(LOG, "runLogin END");

    }

    /**
     * A reply counts as success only when its status equals "Success", ignoring case. If the
     * status is missing, the caught exception leaves status null and the reply goes to
     * displayError. On success with a member object, the reply is kept in loginResponse and a new
     * User is seeded with the member id before webSuccessLogin reads the rest.
     */
    private void webSuccess(JSONObject response)
    {
        JSONObject memberObj = null;
        sLog.w(LOG, "WebSuccess response=" + response.toString());

        String status = null;
        try
        {
            status = response.getString("status");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        sLog.w(LOG, "Status=" + status);

        if (status != null && status.equalsIgnoreCase("Success"))
        {
            try
            {
                memberObj = response.getJSONObject("member");

                sLog.w(LOG, "json = " + memberObj.toString());
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            if (memberObj != null)
            {
                loginResponse = response;
                user = new User();
                user.id(CoreMethods.getJSONint(memberObj, Constants.dataJSONUserID));
                webSuccessLogin();
            }
        }
        else
        {
            displayError();
        }

        sLog.w(LOG, "WebSuccess END");
    }

    private void accountClosed()
    {
        // Any exception from dismissing the spinner, including a null spinner, is swallowed so the
        // alert is still shown.
        try
        {
            screenDialog.dismiss();
        } catch (Exception e)
        {
        }

        CoreMethods.showAlert(thisContext, "", getString(R.string.login_account_closed), getString(R.string.ok_button));
    }

    /**
     * Reads the stored loginResponse and fills the rest of user from it. It then logs the elapsed
     * request time and either reports a closed account or moves on to completeLogin.
     */
    private void webSuccessLogin()
    {
        JSONObject memberObj = null;
        JSONObject response = loginResponse;

        memberObj = CoreMethods.getJSONobject(response, "member");

        try
        {
            sLog.w(LOG, "id = " + user.Id());
            String emailAddress = memberObj.getString(Constants.dataJSONemailAddress);
            // When the email field holds the text "null", the value of the first entry in the
            // emails array is used instead, or an empty string if that array is empty.
            if (emailAddress.equalsIgnoreCase("null"))
            {
                JSONArray emails = memberObj.getJSONArray(Constants.dataJSONEmails);
                if (emails.length() > 0)
                {
                    JSONObject emailsObjects = emails.getJSONObject(0);
                    emailAddress = emailsObjects.getString(Constants.dataJSONEmailsValue);
                }
                else
                {
                    emailAddress = "";
                }
            }
            user.emailAddress(emailAddress);

            String mobileNumbers = "";
            // The mobile number is optional: a missing array, an empty array or a missing value is
            // only logged and leaves the number as an empty string, and the outer parse keeps
            // going.
            try
            {
                JSONArray mobiles = memberObj.getJSONArray(Constants.dataJSONMemberMobile);
                JSONObject mobileObjects = mobiles.getJSONObject(0);
                mobileNumbers = mobileObjects.getString(Constants.dataJSONEmailsValue);
            } catch (Exception e)
            {
                sLog.w(LOG, "mobile error=" + e.toString());
            }

            sLog.w(LOG, "memberObj=" + memberObj.toString());

            JSONObject memberStatus = CoreMethods.getJSONobject(response, "memberStatus");

            user.setMemberStatus(CoreMethods.getJSONstring(memberStatus, "memberStatusValue"));
            user.setMemberStatusShortCode(CoreMethods.getJSONstring(memberStatus, "memberStatusShortCode"));
            user.setMobileNumber(mobileNumbers);
            // The stored password is read back from the input field untrimmed, so it can differ
            // from the trimmed one sent in runLogin.
            user.password(password.getText().toString());
            String memberCard = CoreMethods.getJSONstring(memberObj, Constants.dataJSONMemberCard);
            // Falls back to the second card key when the first lookup returns null.
            if (memberCard == null)
                memberCard = CoreMethods.getJSONstring(memberObj, Constants.dataJSONMemberCardNumber);

            user.loyaltyCard(memberCard);
            user.cultureId(CoreMethods.getJSONint(memberObj, Constants.dataJSONcultureID));
            user.cultureCode(CoreMethods.getJSONstring(memberObj, Constants.dataJSONcultureCode));
            user.firstName(CoreMethods.getJSONstring(memberObj, Constants.dataJSONfirstName));
            user.lastName(CoreMethods.getJSONstring(memberObj, Constants.dataJSONlastName));
            user.birthday(CoreMethods.getJSONstring(memberObj, Constants.dataJSONbirthday));
            user.communicationOptIn(CoreMethods.getJSONboolean(memberObj, Constants.dataJSONcommsOptIn));

        } catch (JSONException e)
        {
            // A JSON error in this block, such as a missing email key, skips the member fields
            // after it, but the company, balance and tier steps below still run.
            e.printStackTrace();
        }

        JSONObject companyObject = CoreMethods.getJSONobject(response, "company");
        user.setCompanyID(CoreMethods.getJSONint(companyObject, "id"));
        user.setCompanyName(CoreMethods.getJSONstring(companyObject, "name"));
        user.setAbnNumber(CoreMethods.getJSONstring(companyObject, "australianBusinessNumber"));
        user.setPrizeDrawDate(CoreMethods.getJSONstring(companyObject, "prizeDate"));
        user.setPrizeDraws(CoreMethods.getJSONint(companyObject, "prizeDraws"));
        user.setEntityDefinitionId(user.Id());

        // A company id of 0 gives "plumber" and any other id gives "principal", so id 0 becomes
        // plumber and id 12 becomes principal.
        if (CoreMethods.getJSONint(companyObject, "id") == 0)
            user.setUserType("plumber");
        else
            user.setUserType("principal");

        // SET BALANCES
        JSONObject balanceObject = null;
        JSONObject tierObject = null;

        // Both lookups share one try block, so if balance is missing the tier lookup never runs
        // and both blocks below are skipped; if only tier is missing, the balances are still set.
        try
        {
            balanceObject = response.getJSONObject("balance");
            tierObject = response.getJSONObject("tier");

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (balanceObject != null)
        {
            user.setBalanceAward(CoreMethods.getJSONint(balanceObject, Constants.dataJSONbalanceAward));
            user.setBalanceStatus(CoreMethods.getJSONint(balanceObject, Constants.dataJSONbalanceStatus));
        }

        if (tierObject != null)
        {
            user.setTierID(CoreMethods.getJSONint(tierObject, Constants.dataJSONtierID));
            user.setTierName(CoreMethods.getJSONstring(tierObject, Constants.dataJSONtierName));

            user.setNextTierID(CoreMethods.getJSONint(tierObject, Constants.dataJSONnextTierID));
            user.setNextTierName(CoreMethods.getJSONstring(tierObject, Constants.dataJSONnextTierName));

            user.setTierStartDate(CoreMethods.getJSONstring(tierObject, Constants.dataJSONtierStart));
            user.setTierEndDate(CoreMethods.getJSONstring(tierObject, Constants.dataJSONtierEnd));

            user.setTierMinThresh(CoreMethods.getJSONint(tierObject, Constants.dataJSONminThreshold));
            user.setTierMaxThresh(CoreMethods.getJSONint(tierObject, Constants.dataJSONmaxThreshold));
        }

        // Logs the milliseconds since runLogin sent the request, then resets the timer.
        sLog.w(LOG_TIMER, "login time=" + (Calendar.getInstance().getTimeInMillis() - timer));
        timer = Calendar.getInstance().getTimeInMillis();

        // Short codes C, D and G, compared ignoring case, stop the login with the closed-account
        // alert, and any other code continues. The short code must not be null at this point.
        if (user.getMemberStatusShortCode().equalsIgnoreCase("C") || user.getMemberStatusShortCode().equalsIgnoreCase("D") || user.getMemberStatusShortCode().equalsIgnoreCase("G"))
        {
            accountClosed();
        }
        else
        {
            completeLogin();
        }
    }

    public void forgotDetail(View view)
    {
        Intent intent = new Intent(this, ForgotPassword.class);
        startActivity(intent);
    }

    /**
     * Shared by Volley errors and by replies whose status is not Success. Any failure to dismiss
     * the spinner is ignored, and the generic bad-login alert is shown.
     */
    private void displayError()
    {
        sLog.w(LOG, "displayError() ");
        String errorFail;
        try
        {
            screenDialog.dismiss();
        } catch (Exception e)
        {
        }

        errorFail = getString(R.string.login_form_bad_login);
        CoreMethods.showAlert(thisContext, "", errorFail, getString(R.string.ok_button));
    }

    /**
     * Writes every user field to the private USER_PREFS file in one commit so that later screens
     * can read the signed-in user from preferences. The password key is removed rather than
     * stored. The company id is saved under both the company and the instance keys. The background
     * data load is started only after the write.
     */
    private void completeLogin()
    {

        sLog.w(LOG, "completeLogin() ");
        sLog.w(LOG, "memberStatus=" + user.getMemberStatus() + ", memberStatusShort=" + user.getMemberStatusShortCode());
        SharedPreferences settings = getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(Constants.userID, user.Id());
        editor.putString(Constants.userEmail, user.emailAddress());
        editor.remove(Constants.userPassword);
        editor.putString(Constants.userMemberCard, user.loyaltyCard());
        editor.putInt(Constants.userCultureID, user.cultureId());
        editor.putString(Constants.userCultureCode, user.cultureCode());
        editor.putString(Constants.userFirstName, user.firstName());
        editor.putString(Constants.userLastName, user.lastName());
        editor.putString(Constants.userBirthday, user.birthday());
        editor.putString(Constants.userMobileNumber, user.getMobileNumber());
        editor.putString(Constants.userMemberStatus, user.getMemberStatus());
        editor.putString(Constants.userMemberStatusShort, user.getMemberStatusShortCode());

        editor.putBoolean(Constants.userCommsOptIn, user.communicationOptIn());

        editor.putInt(Constants.userBalanceAward, user.getBalanceAward());
        editor.putInt(Constants.userBalanceStatus, user.getBalanceStatus());
        editor.putInt(Constants.userTierID, user.getTierID());
        editor.putString(Constants.userTierName, user.getTierName());

        editor.putInt(Constants.userNextTierID, user.getNextTierID());
        editor.putString(Constants.userNextTierName, user.getNextTierName());

        editor.putString(Constants.userTierStartDate, user.getTierStartDate());
        editor.putString(Constants.userTierEndDate, user.getTierEndDate());

        editor.putInt(Constants.userTierMinThresh, user.getTierMinThresh());
        editor.putInt(Constants.userTierMaxThresh, user.getTierMaxThresh());

        editor.putInt(Constants.userCompanyID, user.getCompanyID());
        editor.putString(Constants.userType, user.getUserType());
        editor.putInt(Constants.userInstanceID, user.getCompanyID());
        editor.putString(Constants.userCompanyName, user.getCompanyName());
        editor.putString(Constants.companyABNNumber, user.getAbnNumber());
        // The prize draw count is saved as its string form, not as an int.
        editor.putString(Constants.userPrizeDrawEntries, user.getPrizeDraws().toString());
        editor.putString(Constants.userPrizeDrawDate, user.getPrizeDrawDate());
        // commit writes synchronously, so the values are saved before the data load starts.
        editor.commit();

        sLog.w(LOG, "user=" + user.toString());

        runDataLoadProcess();

        sLog.w(LOG, "completeLogin() END");

    }

    /**
     * Runs dataLoadRunnable on a new thread so that startProcess does not run on the UI thread.
     */
    private void runDataLoadProcess()
    {

        sLog.w(LOG, "runDataLoadProcess()");
        Thread t = new Thread(dataLoadRunnable);
        t.start();

    }

    // Polls the data load every second until it is complete, then opens the main page.
    Handler dataLoadHandler = new Handler()
    {
        // The handler is created while the activity is built on the UI thread, so messages sent
        // from worker threads are handled there. While the load is not complete, each message
        // schedules a one-shot Timer that, after 1000 ms, goes back to the UI thread and starts a
        // thread that sends the next message, so the check repeats about once a second.
        public void handleMessage(Message msg)
        {
            dataLoaded = dataLoadProcess.isComplete();
            sLog.w(LOG, "handleMessage 0 " + dataLoaded);
            if (!dataLoaded)
            {
                // A new Timer is made for each check, and each one fires only once.
                Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask()
                {

                    @Override
                    public void run()
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                Thread t = new Thread(dataLoadPollRunnable);
                                t.start();

                            }

                        });
                    }
                }, 1000);

            }
            else
            {

                sLog.w(LOG, "handleMessage finished, running updateUI");

                List<Company> companies;

                // Once the load is complete, the companies and the unrevealed prize count are read
                // from the product data source.
                companies = Application.productDatasource.getCompany();
                int totalUnRevealCount = Application.productDatasource.getPrizeCount(4465);

                sLog.w(LOG, "companies= " + companies.size());

                QRCommon qrCommon = new QRCommon();
                // The unrevealed count is passed to QRCommon only when isFromScan returns true.
                if (qrCommon.isFromScan())
                    qrCommon.setUnrevealedCount(totalUnRevealCount);

                pushToMainPage();

            }
        }
    };

    /**
     * Calls startProcess on the worker thread and then sends message 0, which makes the handler
     * run its first completion check.
     */
    Runnable dataLoadRunnable = new Runnable()
    {

        public void run()
        {
            sLog.w(LOG, "Runnable r01");

            dataLoadProcess.startProcess();
            dataLoadHandler.sendEmptyMessage(0);

        }
    };

    /**
     * Only sends message 0; the poll timer starts it to trigger the next completion check.
     */
    Runnable dataLoadPollRunnable = new Runnable()
    {
        public void run()
        {
            sLog.w(LOG, "Runnable r02");

            dataLoadHandler.sendEmptyMessage(0);

        }
    };

    /**
     * Dismisses the spinner, swaps the real action bar for the layout's fake bar and line, shows
     * the grey pane and then finishes. It starts no other activity itself.
     */
    private void pushToMainPage()
    {
        sLog.w(LOG, "pushToMainPage");

        screenDialog.dismiss();

        // Any failure while hiding the action bar or finding the fake bar views is ignored.
        try
        {
            getActionBar().hide();
            findViewById(R.id.fakeActionBar).setVisibility(View.VISIBLE);
            findViewById(R.id.fakeActionBarLine).setVisibility(View.VISIBLE);
        } catch (Exception e)
        {
        }

        findViewById(R.id.greyPane).setVisibility(View.VISIBLE);
        finish();

    }

    /**
     * Every time the screen starts, it sets the screen name on the shared MainLayout tracker and
     * sends an app-view hit, so that tracker must already exist.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Set screen name.
        MainLayout.easyTracker.set(Constants.screenNameKey, Constants.loginScreen);

        // Send a screen view.
        MainLayout.easyTracker.send(MapBuilder.createAppView().build());

    }

}
