/*
 * Collects a plumber's first name, last name and mobile number, checks each field in place, then
 * invites that plumber into the logged-in user's company through a chain of Volley requests. The
 * invite button or the keyboard's Done action runs validateForm, which on success calls
 * checkMobileNumber. Its GET on the mobile leads to one of four outcomes: register a new member
 * (invitePlumber, then webSuccess, then associatePlumber), add a relationship directly
 * (associatePlumber), re-invite an existing relationship (changeAssociation), or stop with a
 * message. The fields plumberId, plumberStatus, plumberRelationshipStatus and companyId are filled
 * by checkMobileNumber or webSuccess and read by the later requests, so those steps only work in
 * that order. Each path ends in displaySuccessMessage, which also clears the form, or in
 * displayError; both dismiss the shared MainLayout.screenDialog that checkMobileNumber started.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.CompanyPlumber;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads static members of MainLayout (activity, screenDialog, easyTracker) and
 * Application.productDatasource directly, so those are expected to be in place while this fragment
 * runs.
 */
public class InvitePlumberFragment extends Fragment {

    private EditText plumberFirstName;
    private EditText plumberLastName;
    private EditText plumberMobile;
    private Button plumberInviteButton;
    private ImageView plumberFirstNameImage;
    private ImageView plumberLastNameImage;
    private ImageView plumberMobileImage;
    private TextView plumberFirstNameError;
    private TextView plumberLastNameError;
    private TextView plumberMobileError;
    private TextView plumberFirstNameLabel;
    private TextView plumberLastNameLabel;
    private TextView plumberMobileLabel;
    private ScreenDialog screenDialog;
    /**
     * Association status with the company, found by checkMobileNumber or defaulted to invited; it
     * chooses the next request and the success text, and associatePlumber resets it to null after
     * a successful PUT.
     */
    private String plumberRelationshipStatus;
    /**
     * Member status sent back in the PUT bodies; it comes from the first item of the mobile
     * lookup, or is set to the registration status constant after a new member is created.
     */
    private Integer plumberStatus;
    /**
     * Company of the logged-in user, read from the user preferences on each lookup, with 0 when
     * none is stored.
     */
    private Integer companyId;
    private Context context;
    /**
     * Tag passed to sLog for every log line in this class.
     */
    private String LOG = "InvitePlumber";
    /**
     * Root view inflated in onCreateView; updateUI looks up all form views inside it.
     */
    private View v;
    /**
     * Holds the same hosting activity as context; displaySuccessMessage builds its alert and
     * button label from it.
     */
    private Activity activity;
    /**
     * Starts at 0, but checkMobileNumber sets it to null before each lookup so the first item can
     * be recognised; afterwards it holds the member id appended to the member URL of the PUT
     * requests.
     */
    private Integer plumberId = 0;
    /**
     * firstName, lastName and mobile are set from the form by invitePlumber and changeAssociation,
     * which builds the saved CompanyPlumber from them.
     */
    String firstName;
    String lastName;
    String mobile;
    /**
     * Filled by checkResponse with the message strings found in the server's validation errors.
     */
    private List<String> errorMessageList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields point at the hosting activity and are reused by validation, requests and
        // alerts after this point.
        context = getActivity();
        activity = getActivity();
        // Without this call the fragment's onCreateOptionsMenu would not be invoked, so the action
        // bar title would not be set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        sLog.w(LOG, "onCreateOptionsMenu ");
        MainLayout.setupActionBar(menu, inflater, R.string.invitePlumberTitle); // sets up action bar with title
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        MainLayout.manageTabs(0);

        // Inflated without a parent and not attached; the fragment framework adds the returned
        // view to the container itself.
        v = inflater.inflate(R.layout.fragment_invite_plumber, null, false);
        // Must run before the listeners below, because it assigns plumberInviteButton and the
        // EditText fields they are attached to; calling them earlier would hit null fields.
        updateUI();

        // handler for invite button press
        plumberInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An offline tap only shows the offline dialog; an online tap validates all fields
                // and, if they pass, starts the lookup request.
                if (!CoreMethods.isDeviceOnline(context)) {
                    CoreMethods.showOfflineDialog(context);
                }
                else {validateForm(); }
            }
        });

        // handler for plumber first name entry focus change
        plumberFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Validating on loss of focus shows the error as soon as the user moves to another
                // field.
                if (!hasFocus) {
                    validateFirstName();
                }
            }
        });

        // handler for plumber last name entry focus change
        plumberLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateLastName();
                }
            }
        });

        // handler for plumber mobile entry focus change
        plumberMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // The field is pre-filled by updateUI, so placing the cursor at the end lets the
                // user keep typing after that prefix.
                if (hasFocus) {
                    plumberMobile.setSelection(plumberMobile.getText().length()); // move cursor to end of text
                }
                else { validateMobile(); } // validation for mobile entry
            }
        });

        // handler for on screen keyboard done key press
        plumberMobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done the mobile is checked first; validateForm then runs for every editor
                // action, rechecking all three fields and starting the lookup if they pass.
                // Returning false leaves the action unconsumed, so the system's default handling
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) { validateMobile(); }
                validateForm(); // Run mobile and validation routines
                return false;
            }
        });
        MainLayout.setAllTypeface(v);
        return v;
    }

    // assign views to objects
    private void updateUI() {

        // assign first name views
        plumberFirstNameLabel = (TextView) v.findViewById(R.id.plumberFirstNameLabel);
        plumberFirstName = (EditText) v.findViewById(R.id.plumberFirstName);
        // Besides binding views, this resets the form: text is emptied, tick images are hidden and
        // errors removed, which is why displaySuccessMessage calls updateUI again after an invite.
        // Focus always starts on the first name field.
        plumberFirstName.requestFocus();
        plumberFirstName.setText("");
        plumberFirstNameImage = (ImageView) v.findViewById(R.id.plumberFirstNameImage);
        // The tick image is INVISIBLE, so it keeps its space until the field validates, while the
        // error text is GONE and takes no space while hidden.
        plumberFirstNameImage.setVisibility(View.INVISIBLE);
        plumberFirstNameError = (TextView) v.findViewById(R.id.plumberFirstNameError);
        plumberFirstNameError.setVisibility(View.GONE);

        // assign last name views
        plumberLastNameLabel = (TextView) v.findViewById(R.id.plumberLastNameLabel);
        plumberLastName = (EditText) v.findViewById(R.id.plumberLastName);
        plumberLastName.setText("");
        plumberLastNameImage = (ImageView) v.findViewById(R.id.plumberLastNameImage);
        plumberLastNameImage.setVisibility(View.INVISIBLE);
        plumberLastNameError = (TextView) v.findViewById(R.id.plumberLastNameError);
        plumberLastNameError.setVisibility(View.GONE);

        plumberMobileLabel = (TextView) v.findViewById(R.id.plumberMobileLabel);
        plumberMobile = (EditText) v.findViewById(R.id.plumberMobileField);
        // The mobile field starts with "04" rather than empty; validateMobile normalises whatever
        // is typed after it.
        plumberMobile.setText("04");
        plumberMobileImage = (ImageView) v.findViewById(R.id.plumberMobileImage);
        plumberMobileImage.setVisibility(View.INVISIBLE);
        plumberMobileError = (TextView) v.findViewById(R.id.plumberMobileError);
        plumberMobileError.setVisibility(View.GONE);

        plumberInviteButton = (Button) v.findViewById(R.id.plumberInviteButton);
    }

    // performs validation functions for necessary form items
    private void validateForm() {

        // All three validators run on every call, so each field shows its own error state at once
        // rather than one at a time.
        boolean isValid = true;
        // Records whether an earlier invalid field already took focus, so focus lands on the first
        // invalid field in form order.
        boolean formItemHasFocus = false;

        // Validate first name
        if (!validateFirstName()) {
            isValid = false;
            plumberFirstName.requestFocus();
            formItemHasFocus = true;
        }

        // Validate last name
        if (!validateLastName()) {
            isValid = false;
            // Example: first name valid, last name blank and mobile invalid gives focus to the
            // last name; the mobile shows its error without taking focus, and no request is sent.
            if (!formItemHasFocus) {
                plumberLastName.requestFocus();
                formItemHasFocus = true;
            }
        }

        // Validate mobile
        if (!validateMobile()) {
            isValid = false;
            if (!formItemHasFocus) {
                plumberMobile.requestFocus();
            }
        }

        // Only a fully valid form reaches the network lookup.
        if (isValid) { // all form items valid so invite plumber
            checkMobileNumber();
        }
    }

    // validation routine for mobile entry
    private boolean validateMobile() {
        // While offline this returns false after showing the offline dialog, leaving the field's
        // error state untouched.
        boolean isValid = true;
        if (!CoreMethods.isDeviceOnline(context)) {
            isValid = false;
            CoreMethods.showOfflineDialog(context);
        }
        else {
            String mobile = plumberMobile.getText().toString().trim();
            // Deformatting and then formatting normalises the typed number into the form produced
            // by formatAusMobile before it is checked.
            mobile = CoreMethods.deformatAusMobile(mobile);
            mobile = CoreMethods.formatAusMobile(mobile);
            // Mobile is valid
            if (CoreMethods.isValidAusMobile(mobile) && mobile.length() != 0) {
                plumberMobileError.setText("");
                plumberMobileError.setVisibility(View.GONE);
                CoreMethods.setBackground(plumberMobile, R.drawable.edit_text_border);
                plumberMobileLabel.setTextColor(getResources().getColor(R.color.rehauFontGrey));
                plumberMobileImage.setVisibility(View.VISIBLE);
                // The normalised number is written back into the field, so the user sees the
                // formatted value.
                plumberMobile.setText(mobile);
            }
            // It is not valid
            else { isValid = false;
                // Blank mobile
                if (mobile.length() == 0) {
                    plumberMobileError.setText(getString(R.string.invitePlumberMobileRequired));
                }
                // Invalid mobile
                else {
                    plumberMobileError.setText(getString(R.string.invitePlumberMobileNotValid));
                }
                plumberMobileError.setVisibility(View.VISIBLE);
                plumberMobileError.setTextColor(getResources().getColor(R.color.errorTextColor));
                plumberMobileLabel.setTextColor(getResources().getColor(R.color.errorTextColor));
                CoreMethods.setBackground(plumberMobile, R.drawable.edit_text_error_border);
                plumberMobileImage.setVisibility(View.INVISIBLE);
            }
        }
        return isValid;
    }

    // validation routine for first name entry
    private boolean validateFirstName() {
        boolean isValid = true;
        // Trimmed first, so a name of only spaces counts as blank; a blank name and one rejected
        // by isValidName both show the same required message.
        String firstName = plumberFirstName.getText().toString().trim();
        if (firstName.length() == 0 || !CoreMethods.isValidName(firstName)) {
            isValid = false;
            plumberFirstNameError.setText(getString(R.string.invitePlumberFirstNameRequired));
            plumberFirstNameError.setTextColor(getResources().getColor(R.color.errorTextColor));
            plumberFirstNameError.setVisibility(View.VISIBLE);
            plumberFirstNameLabel.setTextColor(getResources().getColor(R.color.errorTextColor));
            plumberFirstNameImage.setVisibility(View.INVISIBLE);
            CoreMethods.setBackground(plumberFirstName, R.drawable.edit_text_error_border);
        }
        else {isValid = true;
            plumberFirstNameError.setText("");
            plumberFirstNameError.setVisibility(View.GONE);
            CoreMethods.setBackground(plumberFirstName, R.drawable.edit_text_border);
            plumberFirstNameLabel.setTextColor(getResources().getColor(R.color.rehauFontGrey));
            plumberFirstNameImage.setVisibility(View.VISIBLE);
        }
        return isValid;
    }

    // validation routine for last name entry
    private boolean validateLastName() {
        boolean isValid = true;
        // Same rules as validateFirstName, applied to the last name field and its views.
        String lastName = plumberLastName.getText().toString().trim();
        if (lastName.length() == 0 || !CoreMethods.isValidName(lastName)) {
            isValid = false;
            plumberLastNameError.setText(getString(R.string.invitePlumberLastNameRequired));
            plumberLastNameError.setTextColor(getResources().getColor(R.color.errorTextColor));
            plumberLastNameError.setVisibility(View.VISIBLE);
            plumberLastNameLabel.setTextColor(getResources().getColor(R.color.errorTextColor));
            plumberLastNameImage.setVisibility(View.INVISIBLE);
            CoreMethods.setBackground(plumberLastName, R.drawable.edit_text_error_border);
        }
        else {isValid = true;
            plumberLastNameError.setText("");
            plumberLastNameError.setVisibility(View.GONE);
            CoreMethods.setBackground(plumberLastName, R.drawable.edit_text_border);
            plumberLastNameLabel.setTextColor(getResources().getColor(R.color.rehauFontGrey));
            plumberLastNameImage.setVisibility(View.VISIBLE);
        }
        return isValid;
    }

    // check to see whether the mobile number is already in database. If yes then
    // get plumberID and relationship status of mobile number
    private void checkMobileNumber() {
        // companyId is read here rather than in onCreate, so the checks below and the later PUT
        // bodies use the company currently stored in preferences.
        SharedPreferences settings = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        companyId = settings.getInt(Constants.userCompanyID, 0);

        // The URL ends with the mobile in deformatted form, which strips off the formatting that
        // validateMobile wrote into the field.
        String memberExistsURL = Constants.getMemberCompanies +
                CoreMethods.deformatAusMobile(plumberMobile.getText().toString().trim());
        // The progress dialog started here stays up until displayError, displaySuccessMessage or
        // one of the direct dismiss calls below closes it.
        MainLayout.screenDialog.start();
        // These are cleared before each lookup so no values from an earlier invite carry over, and
        // so the loop below can recognise its first item by plumberId still being null.
        plumberId = null;
        plumberStatus = null;
        plumberRelationshipStatus = null;
        JsonObjectRequest getJsonRequest = new JsonObjectRequest(Request.Method.GET, memberExistsURL, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        sLog.w(LOG, "get member response" + response.toString());
                        try {
                            // getInt throws when the count key is absent, and the catch below
                            // turns that, like any other parsing failure, into the error alert.
                            Integer totalCount = response.getInt(Constants.regKeyTotalCount);
                            if (totalCount > 0) {
                                String existingRelationships = null;
                                JSONArray userItemsArray = CoreMethods.getJSONarray(response, Constants.dataJSONUserItems);
                                // Each item pairs this member with one company. The loop notes
                                // whether any item has the invited status, takes member id and
                                // status from the first item only, and takes the relationship
                                // status from the item whose company matches companyId.
                                for (int i = 0; i < userItemsArray.length(); i++) {
                                    JSONObject userItem = CoreMethods.getJSONobjectFromArray(userItemsArray, i);
                                    String currentAssocStatus = CoreMethods.getJSONstring(userItem, Constants.dataJSONAssociationStatus);
                                    if (currentAssocStatus.equalsIgnoreCase(Constants.dataJSONInviteStatusInvited)) {
                                        existingRelationships = currentAssocStatus;
                                    }
                                    if (plumberId == null) {
                                        plumberStatus = CoreMethods.getJSONint(userItem, Constants.dataJSONMemberStatusId);
                                        plumberId = CoreMethods.getJSONint(userItem, Constants.dataJSONMemberId);
                                    }
                                    if (CoreMethods.getJSONint(userItem, Constants.dataJSONCompanyID) == companyId) {
                                        plumberRelationshipStatus = CoreMethods.getJSONstring(userItem, Constants.dataJSONAssociationStatus);
                                    }
                                }
                                // check to see if row already found in database
                                if (existingRelationships != null) {
                                    // An invited status on any item, for any company, takes
                                    // precedence over the status with this company, and
                                    // associatePlumber is called with it.
                                    plumberRelationshipStatus = existingRelationships;
                                    associatePlumber();
                                } else { // not found so a relationship can be added for this plumber
                                    // No item matched this company, so a relationship is added
                                    // with the default invited status.
                                    if (plumberRelationshipStatus == null) {
                                        associatePlumber();
                                    } else {
                                        // Example: two items, the first for another company and
                                        // the second for companyId with a pending status, neither
                                        // invited. plumberId comes from the first item, the status
                                        // is pending, and the user only sees the pending message
                                        // with no further request.
                                        if (plumberRelationshipStatus.equalsIgnoreCase(Constants.relationshipActive)) {
                                            MainLayout.screenDialog.dismiss();
                                            displaySuccessMessage(); // already active so do nothing
                                        } else if (plumberRelationshipStatus.equalsIgnoreCase(Constants.relationshipPending) ||
                                                plumberRelationshipStatus.equalsIgnoreCase(Constants.relationshipInvited)) {
                                            MainLayout.screenDialog.dismiss();
                                            displaySuccessMessage(); // either already invited or awaiting approval so do nothing
                                        } else {
                                            // Any other status with this company is switched to
                                            // invited by changeAssociation.
                                            changeAssociation();
                                        }
                                    }
                                }
                            } else { // mobile not in database so register this new user and build plumber record
                                // A count of 0 means no member has this mobile, so a new member is
                                // registered first and then linked with the invited status.
                                plumberRelationshipStatus = Constants.relationshipInvited;
                                invitePlumber();
                            }
                        } catch (Exception e) {
                            displayError();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError();
            }
        });

        // 30 second timeout with one retry; with a backoff multiplier of 1, Volley doubles the
        // timeout to 60 seconds for the retry.
        getJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
        // A new request queue is created for this request rather than a shared one.
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        queue.add(getJsonRequest);

    }

    // Register invited plumber
    private void invitePlumber() {

        // Copies the current form values; the mobile is sent in deformatted form, as in the
        // lookup.
        firstName = plumberFirstName.getText().toString().trim();
        lastName = plumberLastName.getText().toString().trim();
        mobile = CoreMethods.deformatAusMobile(plumberMobile.getText().toString().trim());

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(Constants.regDateFormat);
        df.format(c.getTime());

        // The body is one member entity whose RelatedInstances hold a mobile, an email and a
        // memberExtended entity, with the member's own fields under Values.
        JSONObject inviteObject = new JSONObject();
        JSONArray relatedinstances = new JSONArray();
        JSONObject values = new JSONObject();

        try {

            // create the base registration JSON object
            inviteObject.put("EntityDefinitionName", "member");
            inviteObject.put("Intent", "IgnoreExtensions");
            inviteObject.put("Verb", "<NULL>");


            // create the mobile instance
            JSONObject relatedInstanceMobile = new JSONObject();
            relatedInstanceMobile.put("EntityDefinitionName", "mobile");
            relatedInstanceMobile.put("Intent", "IgnoreExtensions");

            JSONObject mobileValues = new JSONObject();
            mobileValues.put("client_ID", 7);
            mobileValues.put("countryCode", Constants.regKeyMobileCountryCodeValue);
            mobileValues.put("is_allow", "1");
            mobileValues.put("is_primary", "1");
            mobileValues.put("type", 4408);
            mobileValues.put("valid_flag", "1");
            mobileValues.put("value", mobile);
            relatedInstanceMobile.put("Values", mobileValues);
            relatedInstanceMobile.put("Verb", "<NULL>");
            relatedinstances.put(relatedInstanceMobile);

            // create the email instance
            JSONObject relatedInstanceEmail = new JSONObject();
            relatedInstanceEmail.put("EntityDefinitionName", "email");
            relatedInstanceEmail.put("Intent", "IgnoreExtensions");

            JSONObject EmailValues = new JSONObject();
            EmailValues.put("client_ID", 7);
            EmailValues.put("is_allow", "1");
            EmailValues.put("is_primary", "1");
            EmailValues.put("type", 4410);
            EmailValues.put("valid_flag", "1");
            // The form has no email field, so the email entity carries an empty value.
            EmailValues.put("value", "");
            relatedInstanceEmail.put("Values", EmailValues);
            relatedinstances.put(relatedInstanceEmail);

            // create the memberExtended instance
            JSONObject relatedInstanceMemberExtended = new JSONObject();
            relatedInstanceMemberExtended.put("EntityDefinitionName", "memberExtended");
            relatedInstanceMemberExtended.put("Intent", "IgnoreExtensions");

            JSONObject memberExtendedValues = new JSONObject();
            memberExtendedValues.put("client_ID", 7);
            memberExtendedValues.put("created_by", "1");
            memberExtendedValues.put("enrolment_source_id", "0");
            memberExtendedValues.put("name_format_id", "0");
            memberExtendedValues.put("name_language_id", "0");
            relatedInstanceMemberExtended.put("Values", memberExtendedValues);
            relatedinstances.put(relatedInstanceMemberExtended);

            // create the values object
            values.put("client_ID", 7);
            values.put("createddate", CoreMethods.todayInUTC());
            values.put("firstName", firstName);
            values.put("lastName", lastName);
            values.put("memberStatus", Constants.regKeyMemberStatusValue);
            values.put("memberType", 1);
            values.put("password", Constants.newUserPassword);
            // org.json's put removes the key when the value is null, so plumbingLicenseNumber and
            // registrationDate are left out of the body rather than sent as null.
            values.put("plumbingLicenseNumber", null);
            values.put("registrationDate", null);
            values.put("sourceCode", Constants.regKeyMemberSourceCodeValue);
            inviteObject.put("RelatedInstances", relatedinstances);
            inviteObject.put("Values", values);
        } catch (Exception e) {
            sLog.w(LOG, "Error building object " + e);
        }

        // Sent as a string body as serialised, the "<NULL>" placeholders turned into JSON nulls.
        String registerString = inviteObject.toString();
        registerString = registerString.replace("\"<NULL>\"", "null");
        // Posted to the member detail URL without an id, unlike the later PUTs, which append
        // plumberId.
        String registrationURL = Constants.getMemberDetail;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, registrationURL,
                registerString, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                sLog.w(LOG, "jsObjRequest onResponse " + response);
                // Reading the reply's status and the new id is left to webSuccess.
                webSuccess(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                sLog.w(LOG, "registration Post Error = " + error);
                displayError();
            }
        }) {

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(context);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1,
                1));
        queue.add(jsObjRequest);
        sLog.w(LOG, "queue=" + queue.getSequenceNumber());
    }

    private void webSuccess(JSONObject response) {

        sLog.w(LOG, "invite response= " + response.toString());
        // Case-insensitive check on the reply's status; on OK the new member's id comes from
        // instanceId, and its status becomes the registration constant, which associatePlumber
        // then sends back.
        String message = CoreMethods.getJSONstring(response, "status");
        if (message.equalsIgnoreCase("OK")) {
            plumberStatus = Constants.regKeyMemberStatusValue;
            plumberId = CoreMethods.getJSONint(response, "instanceId");
            // plumberRelationshipStatus was already set to invited in checkMobileNumber, so the
            // link is created with that status.
            associatePlumber(); // associate with logged in plumber and create relationship
        }
        else {
            displayError();
        }
    }

    // associate plumber with logged in plumber and create relationship status of invited
    private void associatePlumber() {
        // Fallback when no status has been set; an invited status found by the lookup, or one set
        // before invitePlumber, is kept.
        if (plumberRelationshipStatus == null) {
            plumberRelationshipStatus = Constants.relationshipInvited;
        }
        try {
            // The PUT body carries the member id, the member definition, the member status under
            // values, and one relationship that links companyId with the status chosen above.
            JSONObject request =  new JSONObject();
            request.put(Constants.dataJSONUserID, plumberId);
            request.put(Constants.regKeyDefinition, Constants.regKeyMemberDefintion);
            JSONObject values = new JSONObject();
            values.put(Constants.regKeyMemberStatus, plumberStatus);
            request.put(Constants.regKeyValues, values);
            JSONArray relationships = new JSONArray();
            JSONObject relationship = new JSONObject();
            relationship.put(Constants.regKeyInstanceID, companyId);
            relationship.put(Constants.regKeyType, "plumber");
            relationship.put(Constants.regKeyCompanyName, Constants.regKeyCompany);
            relationship.put(Constants.regKeyCompanyStatus, plumberRelationshipStatus);
            relationships.put(relationship);
            request.put(Constants.regKeyRelationships, relationships);
            // plumberId has to be set by the lookup or by webSuccess before this point, because it
            // forms the end of the target URL.
            String memberURL = Constants.getMemberDetail + plumberId;
            sLog.w(LOG, "memberURL=" + memberURL);
            sLog.w(LOG, "request=" + request.toString());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.PUT, memberURL, request, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String status = CoreMethods.getJSONstring(response, "status");
                                // This status check is case-sensitive, while webSuccess ignores
                                // case.
                                if (status.equals("OK"))
                                {
                                    // Clearing the status before the message makes
                                    // displaySuccessMessage fall through to its default text, and
                                    // leaves no status behind for the next invite.
                                    plumberRelationshipStatus = null;
                                    displaySuccessMessage();
                                }
                                else
                                {

                                    displayError();
                                }
                            } catch (Exception e) {
                                displayError();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            displayError();
                        }
                    });
            RequestQueue queue = Volley.newRequestQueue(context);
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1,
                    1));
            queue.add(jsObjRequest);
        }
        catch (Exception e) {
            // A failure while building the body shows the error alert and sends nothing.
            displayError();
        }
    }

    // check response status and collect any validation error messages
    private boolean checkResponse(JSONObject response) throws JSONException {
        // Returns true only when the status holds one of the two success constants; a
        // JSONException while reading leaves it false.
        boolean isValid = false;
        boolean checkResponse = false;
        sLog.w(LOG, "json response=" + response.toString());
        // Probes the upper-case status key; if reading it throws, the reply is read with the
        // lower-case key set instead.
        try {
            response.getString(Constants.dataJSONResponseStatusUpper);
        }
        catch (Exception e) { // Error caught then case is different

            checkResponse = true;
        }

        try {
            String responseStatus;
            String respName;
            // Both branches read the same values under differently cased keys: status, definition
            // name, the validation error object and its errors array.
            if (!checkResponse) { // Case of Upper vs Lower case

                responseStatus = response.getString(Constants.dataJSONResponseStatusUpper);
                respName = response.getString(Constants.dataJSONResponseDefinitionNameUpper);
                JSONObject respObject = response.getJSONObject(Constants.dataJSONResponseValidationErrorUpper);
                JSONArray ErrorArray = respObject.getJSONArray(Constants.dataJSONResponseErrorsUpper);
                if (respName.equalsIgnoreCase(Constants.dataJSONResponseMember)) {
                    // The instance id is taken only when the reply is for a member and plumberId
                    // is still 0.
                    if (plumberId == 0) { // only get this when the registration is the first plumber operation
                        plumberId = response.getInt(Constants.dataJSONResponseInstanceIDUpper);
                    }
                }
                // Each error's message is logged and appended to errorMessageList.
                if (ErrorArray.length() > 0) {
                    for (int i = 0; i < ErrorArray.length(); i++) {
                        JSONObject ErrorObject = ErrorArray.getJSONObject(i);
                        String message = ErrorObject.getString(Constants.dataJSONResponseMessageUpper);
                        sLog.w(LOG, "new message " + message);
                        errorMessageList.add(message);
                    }
                }

            }
            else { // Lower case

                responseStatus = response.getString(Constants.dataJSONResponseStatusLower);
                respName = response.getString(Constants.dataJSONResponseDefinitionNameLower);
                JSONObject respObject = response.getJSONObject(Constants.dataJSONResponseValidationErrorLower);
                JSONArray ErrorArray = respObject.getJSONArray(Constants.dataJSONResponseErrorsLower);
                if (respName.equalsIgnoreCase(Constants.dataJSONResponseMember)) {
                    if (plumberId == 0) { // only get this when the registration is the first plumber operation
                        plumberId = response.getInt(Constants.dataJSONResponseInstanceIDLower);
                    }
                }
                if (ErrorArray.length() > 0) {
                    for (int i = 0; i < ErrorArray.length(); i++) {
                        JSONObject ErrorObject = ErrorArray.getJSONObject(i);
                        String message = ErrorObject.getString(Constants.dataJSONResponseMessageLower);
                        sLog.w(LOG, "new message " + message);
                        errorMessageList.add(message);
                    }
                }
            }

            sLog.w(LOG, "responseStatus= " + responseStatus + " respName= " + respName);

            if(responseStatus.equalsIgnoreCase(Constants.dataJSONMemberCompanyOk) ||
                    responseStatus.equalsIgnoreCase(Constants.dataJSONMemberCompany0)) {
                isValid = true;
            } else {
                isValid = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isValid;
    }

    // change the relationship status to invited by building a memberObject and put it
    private void changeAssociation() {
        // Same URL form as associatePlumber; plumberId and plumberStatus come from the lookup.
        String memberURL = Constants.getMemberDetail + plumberId;
        // Form values are kept in fields because the response callback uses them to build the
        // local record.
        firstName = plumberFirstName.getText().toString().trim();
        lastName = plumberLastName.getText().toString().trim();
        mobile = CoreMethods.deformatAusMobile(plumberMobile.getText().toString().trim());

        JSONObject values = new JSONObject();
        JSONArray relationshipsArray = new JSONArray();
        JSONObject relationshipObject = new JSONObject();
        JSONObject memberObject = new JSONObject();

        try {
            // Unlike associatePlumber, this body uses the dataJSON key constants, and its
            // relationship status is always the invited constant, whatever status the lookup
            // found.
            memberObject.put(Constants.dataJSONUserID, plumberId);
            memberObject.put(Constants.dataJSONDefinition, Constants.dataJSONMemberDefintion);

            values.put(Constants.dataJSONMemberStatus, plumberStatus);
            memberObject.put(Constants.dataJSONValues, values);

            relationshipObject.put(Constants.userInstanceID, companyId);
            relationshipObject.put(Constants.regKeyType, Constants.regKeyPlumber);
            relationshipObject.put(Constants.regKeyName, Constants.regKeyCompany);
            relationshipObject.put(Constants.regKeyCompanyStatus, Constants.dataJSONInviteStatusInvited);
            relationshipsArray.put(relationshipObject);

            memberObject.put(Constants.regKeyRelationships, relationshipsArray);
        }
        catch (Exception e) {
            // Build errors are only logged, and the PUT still goes out with the values put so far.
            sLog.w(LOG, "Error building json object = " + e);
        }

        sLog.w(LOG, "memberURL=" + memberURL);
        sLog.w(LOG, "assocObj=" + memberObject);

        JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(Request.Method.PUT,
                memberURL, memberObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                sLog.w(LOG, "update status response" + response.toString());
                try {
                    String status = response.getString(Constants.dataJSONMemberCompanyStatus);
                    // On success the plumber is also stored locally with the invited relationship
                    // before the message is shown.
                    if (status.equalsIgnoreCase(Constants.dataJSONMemberCompanyOk)){
                        CompanyPlumber invitePlumber = new CompanyPlumber();
                        invitePlumber.setPlumberID(plumberId);
                        invitePlumber.setFirstName(firstName);
                        invitePlumber.setLastName(lastName);
                        invitePlumber.setMobile(mobile);
                        invitePlumber.setRelationship(Constants.relationshipInvited);
                        savePlumber(invitePlumber);
                        // plumberRelationshipStatus still holds the status found by the lookup
                        // here, so displaySuccessMessage picks its text from that value.
                        displaySuccessMessage();
                    }
                    else {
                        displayError();
                    }
                }
                catch (Exception e) {
                    displayError();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError();
            }
        });

        getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1,
                1));
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        queue.add(getPointJsonRequest);
    }

    // save plumber details to plumber table
    private void savePlumber(CompanyPlumber plumber) {
        // Local database failures are logged and swallowed, so the success message still appears.
        try {
            Application.productDatasource.addCompanyPlumber(plumber);
        }
        catch (Exception e) {
            sLog.w(LOG, "Error saving to DB = " + e);
        }
    }

    // display message if an a problem is encountered
    private void displayError() {
        try {
            // Dismissal is wrapped so that an exception from the dialog cannot keep the alert from
            // showing.
            MainLayout.screenDialog.dismiss();
        }
        catch (Exception e) {
        }
        // The no-connection text is shown for every failure, whether from the network, from
        // parsing or from a server status.
        String errorFail = getString(R.string.login_form_no_connection);
        CoreMethods.showAlert(context, "", errorFail, getString(R.string.ok_button));
    }

    // display success message matching the plumber's relationship status
    private void displaySuccessMessage() {
        try {
            MainLayout.screenDialog.dismiss();
        }
        catch (Exception e) {
        }
        // Resets the form to its starting state so another plumber can be entered.
        updateUI();
        // Default text, used when the status is null or matches none of the checks below, as after
        // associatePlumber clears it.
        String message = getString(R.string.invitePlumberPopupToast);

        if (plumberRelationshipStatus != null &&
                plumberRelationshipStatus.equalsIgnoreCase(Constants.userMemberCompanyAssociationStatusActiveValue)) {
            message = getString(R.string.invitePlumberPopupToastActive);
        }
        else if (plumberRelationshipStatus != null &&
                plumberRelationshipStatus.equalsIgnoreCase(Constants.relationshipPending)) {
            // Pending and invited statuses both show the pending text; for example, the lookup's
            // pending branch lands here.
            message = getString(R.string.invitePlumberPopupToastPending);
        }
        else if (plumberRelationshipStatus != null &&
                plumberRelationshipStatus.equalsIgnoreCase(Constants.relationshipInvited)) {
            message =getString(R.string.invitePlumberPopupToastPending);
        }

        // Uses the stored activity for both the alert and its button label.
        CoreMethods.showAlert(activity, null, message,
                activity.getString(R.string.ok_button));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a view of this screen through MainLayout's analytics tracker each time the
        // fragment starts.
        MainLayout.easyTracker.set(Constants.screenNameKey, Constants.invitePlumberScreen);
        MainLayout.easyTracker.send(MapBuilder.createAppView().build());
    }
}
