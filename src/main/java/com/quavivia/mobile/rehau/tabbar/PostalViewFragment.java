/*
 * Collects a postal address for a won prize, checks each field as the user leaves it, and on OK
 * posts the address to the prize order's postal endpoint along with the user's stored name and
 * mobile number. onCreateView reads the prize from the "prize" argument, so the fragment must be
 * given that argument before its view is built. If the response carries no entry flagged
 * treatAsWarning, a background thread asks MyPrizesCommon for a status update. messageHandler then
 * re-checks about once a second until the helper reports complete, dismisses the shared progress
 * dialog and, if the result is valid, stores the new prize state and returns to the prizes screen.
 * Each field shows its result through its label colour, error text, border and tick image.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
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
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.MyPrizesCommon;
import com.quavivia.mobile.rehau.datatypes.Prize;
import com.quavivia.mobile.rehau.datatypes.PrizeParcel;
import com.quavivia.mobile.rehau.lists.StateDropDownAdapter;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the postal address form for having a prize sent by post
 * 
 */
public class PostalViewFragment extends Fragment { 
    
    /**
     * Captured in onCreate, before onCreateView runs, and used later for preferences, alerts and
     * the MyPrizesCommon helper.
     */
    private Activity activity;
    private String LOG = "PostalView";
    private Spinner stateSpinner;
    private EditText postCodeField, houseNumberField,streetField,townCityField;
    private TextView houseNumberErrorField, streetErrorField, townCityErrorField,postCodeErrorField, stateErrorField,stateLabelTextView;
    private TextView houseNumberLabelTextView,streetLabelTextView,townCityLabelTextView,postCodeLabelTextView;
    private Button okButton;
    private ImageView houseNumberImageField,streetImageField,townCityImageField,postCodeImageField,stateImageField;
    /**
     * Both are copied from the parcelled prize in onCreateView: orderID becomes part of the POST
     * URL, and prizeID is the key used when the local prize state is updated on success.
     */
    private Integer prizeID,orderID;
    /**
     * Stays null until the spinner reports a selection; validateSpinner treats null, or the first
     * entry of state_list, as no choice made.
     */
    private String selectedState = null;
    /**
     * Shared by statusUpdateRunnable and messageHandler; its isComplete flag decides whether the
     * poll loop continues, and isValid decides whether success is shown.
     */
    private MyPrizesCommon myPrizesCommon;
    private Prize prize;
    /**
     * Sent as the ID value inside the request body, and passed again to the status update.
     */
    private Integer scratchCardId;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        myPrizesCommon = new MyPrizesCommon(activity);
        // Reset once per fragment instance, before any status update that this screen triggers.
        myPrizesCommon.resetStatusUpdate();
        // Without this flag the framework would not call onCreateOptionsMenu, and the screen title
        // would not be set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        sLog.w(LOG, "onCreateOptionsMenu ");
        MainLayout.setupActionBar(menu, inflater, R.string.prizePostalScreenTitle);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Precondition: the arguments bundle must hold a PrizeParcel under "prize"; every
        // prize-related field below is derived from it.
        Bundle bundle = this.getArguments();
        PrizeParcel prizeParcel = bundle.getParcelable("prize");
        prize = prizeParcel.getPrize();
        scratchCardId = prize.getScratchCardId();
        prizeID = prize.getId();
        orderID = prize.getOrderId();
        
        rootView = inflater.inflate(R.layout.postal_form_layout, container, false);
        houseNumberField = (EditText) rootView.findViewById(R.id.postal_form_house_number);
        // Each text field is checked when it loses focus, so its error styling appears as soon as
        // the user moves on; street, town and postcode follow the same pattern.
        houseNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus) 
                {
                    validateHouseNumber();
                }
            }
        });
                
        houseNumberErrorField = (TextView) rootView.findViewById(R.id.postal_form_house_number_error);
        houseNumberImageField = (ImageView) rootView.findViewById(R.id.postal_form_house_number_image);
        houseNumberLabelTextView = (TextView) rootView.findViewById(R.id.house_number_label_text_view);
        
        streetField = (EditText) rootView.findViewById(R.id.postal_form_street);
        streetField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus) 
                {
                    validateStreet();
                }
            }
        });
        streetErrorField = (TextView) rootView.findViewById(R.id.postal_form_street_error);
        streetImageField = (ImageView) rootView.findViewById(R.id.postal_form_street_image);
        streetLabelTextView = (TextView) rootView.findViewById(R.id.postal_street_label_text_view);
        
        townCityField = (EditText) rootView.findViewById(R.id.postal_form_town_city);
        townCityField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus) 
                {
                    validateCity();
                }
            }
        });
        
        townCityErrorField = (TextView) rootView.findViewById(R.id.postal_form_town_city_error);
        townCityImageField = (ImageView) rootView.findViewById(R.id.postal_form_town_city_image);
        townCityLabelTextView = (TextView) rootView.findViewById(R.id.postal_form_town_city_label_text_view);
        
        stateSpinner = (Spinner) rootView.findViewById(R.id.spinner1);
        StateDropDownAdapter stateDropDownAdapter = new StateDropDownAdapter(getActivity(),
                getResources().getStringArray(R.array.state_list));

        stateSpinner.setAdapter(stateDropDownAdapter);
        // The adapter and this listener both read the same state_list array, so position indexes
        // match the shown entries.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] stateList = getResources().getStringArray(R.array.state_list);
                sLog.w(LOG, "stateList[position] " + stateList[position]);
                selectedState = stateList[position];
                
                // If user has selected something
                if(!selectedState.equalsIgnoreCase("Select")){
                    validateSpinner();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        stateLabelTextView = (TextView) rootView.findViewById(R.id.postal_state_label_text_view);
        stateImageField = (ImageView) rootView.findViewById(R.id.postal_form_state_image);
        stateErrorField = (TextView) rootView.findViewById(R.id.postal_form_state_image_error);
               
        // Starts in the neutral style with the error hidden, matching the valid branch of
        // validateSpinner.
        stateLabelTextView.setTextColor(getResources().getColor(R.color.rehauFontGrey));
        stateErrorField.setVisibility(View.GONE);
               
        postCodeField = (EditText) rootView.findViewById(R.id.postal_form_postcode);
        postCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus) 
                {
                    validatePostCode();
                }
            }
        });
        
        // A tap re-runs the postcode check even while the field already has focus, whereas the
        // focus listener only checks it on leaving.
        postCodeField.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                validatePostCode();
            }
        });
        
        postCodeErrorField = (TextView) rootView.findViewById(R.id.postal_form_state_postcode_error);
        postCodeImageField = (ImageView) rootView.findViewById(R.id.postal_form_postcode_image);
        postCodeLabelTextView = (TextView) rootView.findViewById(R.id.postal_postcode_label_text_view);
               
        okButton = (Button) rootView.findViewById(R.id.postal_ok_button);
        // Submission happens only through checkForm, which gates the network call on connectivity
        // and validation.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForm();
            }
            
        });
        
        // Applies the shared typeface to every view in the inflated tree before it is returned.
        MainLayout.setAllTypeface(rootView);
        return rootView;
    }
    
    /**
     * Validates that all fields were entered
     */
    public void checkForm(){
       // The offline check comes first, so no field errors are shown and no dialog is started when
       // there is no connection.
       if(!CoreMethods.isDeviceOnline(activity)){
            CoreMethods.showAlert(getActivity(), "", getString(R.string.offlineMessage), getString(R.string.ok_button));
       } else if(validateForm()){
            // The progress dialog is started here and is dismissed later on one of three paths:
            // displayError, the warning alert, or messageHandler once the status reports complete.
            MainLayout.screenDialog.start();
            getPrizeByPost();
        }
    }
    
    /**
     * Sends the postal address for the prize order to the service.
     */
    private void getPrizeByPost(){
           
       // A new Volley queue is created for each submission rather than shared.
       RequestQueue queue = Volley.newRequestQueue(getActivity());
       // Retrieve the users details 
       SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Activity.MODE_PRIVATE);
       String mobile = settings.getString(Constants.userMobileNumber, "");
       String firstName = settings.getString(Constants.userFirstName, "");
       String lastName = settings.getString(Constants.userLastName, "");
               
       JSONObject requestObj = null;
       try {
           requestObj = new JSONObject();
           JSONObject valueObj = new JSONObject();
           
           // Body shape: a definition entry plus a nested values object holding the card ID, the
           // fixed country value, the state, the user's name and mobile, and the trimmed address
           // fields.
           requestObj.put(Constants.dataJSONDefinition, Constants.dataJSONOrderAddress);
              
           valueObj.put(Constants.dataJSONID, scratchCardId);
           valueObj.put(Constants.regKeyAddressCountry, Constants.dataJSONAddressValue);
           valueObj.put(Constants.regKeyAddressState, selectedState);
           valueObj.put(Constants.regKeyMemberFirstName, firstName);
           valueObj.put(Constants.regKeyMemberLastName, lastName);
           valueObj.put(Constants.regKeyContactPhone, mobile);
           valueObj.put(Constants.regKeyAddressPostCode, postCodeField.getText().toString().trim());
           valueObj.put(Constants.regKeyAddressCity, townCityField.getText().toString().trim());
           valueObj.put(Constants.regKeyAddressLine1, houseNumberField.getText().toString().trim());
           valueObj.put(Constants.regKeyAddressLine2, streetField.getText().toString().trim());
           valueObj.put(Constants.regKeyAddressLine3, "");
           valueObj.put(Constants.regKeyAddressCompany, "");
           
           requestObj.put(Constants.regKeyValues, valueObj);
           
       } catch (Exception e) {
       }

       sLog.w(LOG, "requestObj = " + requestObj);
       
       // The URL is the common prize prefix, then the order ID, then the postal-address suffix.
       String physicalPostURL = Constants.getPrizeCommonURL + orderID + Constants.getPrizebyPostalAddress;
       sLog.w(LOG, "URL= " + physicalPostURL );
       
       JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
               physicalPostURL, requestObj, new Response.Listener<JSONObject>() {
                   @Override
                   public void onResponse(JSONObject response) {
                       sLog.w(LOG, "response= " + response);
                       if (response != null) {
                           try {
                               // If validationError or hasWarnings is missing, these getters throw
                               // and the catch below shows the generic error.
                               JSONObject validationError = response.getJSONObject("validationError");
                               
                               boolean hasWarnings = validationError.getBoolean("hasWarnings");
                               
                               boolean showAlert = false;
                               String errorMessage = "";
                               
                               if(hasWarnings){
                                   JSONArray errorsArray = validationError.getJSONArray("errors");
                                   // The loop scans from last to first and breaks on the first
                                   // entry flagged treatAsWarning, so the message shown belongs to
                                   // the last flagged entry. For example, with errors [A warn, B
                                   // not, C warn], C's message is shown.
                                   for (int i = errorsArray.length() - 1; i >= 0; i--){
                                       JSONObject error = errorsArray.getJSONObject(i);
                                       
                                       boolean treatAsWarning = error.getBoolean("treatAsWarning");
                                       
                                       if(treatAsWarning){
                                           errorMessage = error.getString("message");
                                           showAlert = true;
                                           break;
                                       }
                                    }
                               }
                           
                               // Entries with treatAsWarning false do not block the update: if
                               // hasWarnings is true but no entry is flagged, the status update
                               // still proceeds.
                               if(showAlert){
                                   // Display the message
                                   MainLayout.screenDialog.dismiss();
                                   CoreMethods.showAlert(activity, "", errorMessage, activity.getString(R.string.ok_button));
                               } else {
                                    // Trigger a status update
                                   Thread t = new Thread(statusUpdateRunnable);
                                   t.start();
                               }
                           } catch (Exception e) {
                               displayError();
                           }
                       } else {
                           displayError();
                       }
                   }
               }, new Response.ErrorListener() {
                   @Override
                   public void onErrorResponse(VolleyError error) {
                       // Display an error
                       displayError();
                   }
               }) {
           @Override
           public Map<String, String> getParams() throws AuthFailureError {
               Map<String, String> headers = new HashMap<String, String>();
               headers.put("Content-Type", "application/json");
               return headers;
           }
       };
       // Volley's policy here is a 30000 ms first timeout and one retry, with the default backoff
       // multiplier of 1 added on top: 30000 + 30000 × 1 = 60000 ms for the second attempt.
       request.setRetryPolicy(new DefaultRetryPolicy(30000, 1,
               DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
       queue.add(request);
   }
    
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the fragment
     * (normally the main thread), which lets handleMessage touch views and dialogs directly.
     */
    Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {

            // While not complete, a one-shot Timer fires after 1000 ms and hops to the UI thread,
            // which starts pollRunnable, which posts message 0 back here. The loop therefore
            // re-checks roughly once a second, with a new Timer each cycle, until isComplete is
            // true.
            if (!myPrizesCommon.isComplete()) {
                final Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask() {
                    public void run() {
                        MainLayout.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Spin off a thread on poll
                                Thread t = new Thread(pollRunnable);
                                t.start();
                            }
                        });
                    }
                }, 1000);

            } else {
                // Any exception from dismiss is ignored so the validity check below still runs.
                try{
                    MainLayout.screenDialog.dismiss();
                }catch(Exception ex){}
                
                // When the status is complete but not valid, only the dialog is dismissed and no
                // message is shown.
                if (myPrizesCommon.isValid()) {
                    displaySuccess();
                }
            }
        }
    };

    /**
     * Requests the status update with the scratch card ID and the same numeric state that
     * displaySuccess later stores locally, then posts message 0 to start the completion check.
     */
    Runnable statusUpdateRunnable = new Runnable() {
        public void run() {
            myPrizesCommon
                    .statusUpdate(prize.getScratchCardId(), 4468);

            messageHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Only posts the message; the actual completion check always happens in handleMessage on the
     * handler's thread.
     */
    Runnable pollRunnable = new Runnable() {
        public void run() {

            messageHandler.sendEmptyMessage(0);
        }
    };
    
    /**
     * Stores the new prize state and returns to the prizes screen
     */
    private void displaySuccess(){
                
        // Update the prize object
        Application.productDatasource.setPrizeState(prizeID, 4468);
                
        // The prize state is written locally before navigating, so the prizes screen, which reads
        // from the database, shows the updated state.
        CoreMethods.showAlert(activity, "", activity.getString(R.string.prizePostalSuccessMessage), activity.getString(R.string.ok_button));
        // Go back to the my prizes screen which will redisplay from the database
        MainLayout.navigationItemSelected(R.id.NAVIGATION_PRIZES);
        // The navigation item is selected first, and then the fragment is pushed to show it.
        MainLayout.pushToFragment();
    }

    /**
     * Shared failure path for transport errors, null responses and parse failures: it dismisses
     * the dialog, ignoring any exception, and shows the generic online error.
     */
    private void displayError(){
        try{
            MainLayout.screenDialog.dismiss();
        }catch(Exception ex){}
        
        CoreMethods.showAlert(getActivity(), null, R.string.onlineErrorMessage, R.string.ok_button);
    }
    // Validate the form
    public boolean validateForm() {

        // The short-circuit && evaluates fields in on-screen order and stops at the first invalid
        // one, so later fields keep their previous styling.
        return (validateHouseNumber() && validateStreet() && validateCity() &&  validateSpinner() && validatePostCode());
    }
    
    private boolean validateSpinner(){
        String[] stateList = getResources().getStringArray(R.array.state_list);
        boolean isValid = true;
        
        sLog.w(LOG, "selectedState= " + selectedState);
        
        // The first entry of state_list acts as the placeholder; a null selection, as before the
        // spinner reports anything, also counts as invalid.
        if(selectedState == null || stateList[0].equalsIgnoreCase(selectedState)){
            isValid = false;
            stateLabelTextView.setTextColor(getResources().getColor(R.color.rehauRed));
            stateErrorField.setTextColor(getResources().getColor(R.color.rehauRed));
            stateErrorField.setVisibility(View.VISIBLE);
            // The tick image is set INVISIBLE rather than GONE, so it keeps its layout space and
            // the row does not shift, whereas the error text is removed with GONE.
            stateImageField.setVisibility(View.INVISIBLE);
        } else {
            stateLabelTextView.setTextColor(getResources().getColor(R.color.rehauFontGrey));
            stateErrorField.setTextColor(getResources().getColor(R.color.rehauRed));
            stateErrorField.setVisibility(View.GONE);
            stateImageField.setVisibility(View.VISIBLE);      
        }
        
        return isValid;
    }
    
    private boolean validateHouseNumber(){
        boolean isValid = true;
        
        // The text is trimmed first, so input of only spaces, such as "   ", counts as empty and
        // fails.
        if (houseNumberField.getText().toString().trim().length() == 0) {
            isValid = false;
            houseNumberErrorField.setTextColor(getResources().getColor(R.color.errorTextColor));
            houseNumberImageField.setVisibility(View.INVISIBLE);
            CoreMethods.setBackground(houseNumberField, R.drawable.edit_text_error_border);
            houseNumberErrorField.setVisibility(View.VISIBLE);                         
            houseNumberLabelTextView.setTextColor(getResources().getColor(R.color.errorTextColor));
        } else {
            houseNumberErrorField.setVisibility(View.GONE);
            houseNumberImageField.setVisibility(View.VISIBLE);
            CoreMethods.setBackground(houseNumberField, R.drawable.edit_text_border);
            houseNumberLabelTextView.setTextColor(getResources().getColor(R.color.rehauFontGrey));
        }
        
        return isValid;
    }
    

    private boolean validateStreet(){
        boolean isValid = true;
        
        // Same rule as house number: trimmed length zero marks the street field red and hides its
        // tick.
        if (streetField.getText().toString().trim().length() == 0) {
            isValid = false;
            streetErrorField.setTextColor(getResources().getColor(R.color.errorTextColor));
            streetImageField.setVisibility(View.INVISIBLE);
            CoreMethods.setBackground(streetField, R.drawable.edit_text_error_border);
            streetErrorField.setVisibility(View.VISIBLE);                         
            streetLabelTextView.setTextColor(getResources().getColor(R.color.errorTextColor));
        } else {
            streetErrorField.setVisibility(View.GONE);
            streetImageField.setVisibility(View.VISIBLE);
            CoreMethods.setBackground(streetField, R.drawable.edit_text_border);
            streetLabelTextView.setTextColor(getResources().getColor(R.color.rehauFontGrey));
        }
        
        return isValid;
    }
    
    private boolean validateCity(){
        boolean isValid = true;
        
        // Same rule for town or city: an empty trimmed value fails and shows the error border and
        // text.
        if (townCityField.getText().toString().trim().length() == 0) {
            isValid = false;
            townCityErrorField.setTextColor(getResources().getColor(R.color.errorTextColor));
            townCityImageField.setVisibility(View.INVISIBLE);
            CoreMethods.setBackground(townCityField, R.drawable.edit_text_error_border);
            townCityErrorField.setVisibility(View.VISIBLE);                         
            townCityLabelTextView.setTextColor(getResources().getColor(R.color.errorTextColor));
        } else {
            townCityErrorField.setVisibility(View.GONE);
            townCityImageField.setVisibility(View.VISIBLE);
            CoreMethods.setBackground(townCityField, R.drawable.edit_text_border);
            townCityLabelTextView.setTextColor(getResources().getColor(R.color.rehauFontGrey));
        }
        
        return isValid;
    }
    
    private boolean validatePostCode(){
        boolean isValid = true;
        
        // The postcode must be non-empty after trimming and must also pass CoreMethods.isNumber on
        // that trimmed text; if either check fails, the error styling is shown.
        if (postCodeField.getText().toString().trim().length() == 0 || !CoreMethods.isNumber(postCodeField.getText().toString().trim())) {
            isValid = false;
            postCodeErrorField.setTextColor(getResources().getColor(R.color.errorTextColor));
            postCodeImageField.setVisibility(View.INVISIBLE);
            CoreMethods.setBackground(postCodeField, R.drawable.edit_text_error_border);
            postCodeErrorField.setVisibility(View.VISIBLE);                         
            postCodeLabelTextView.setTextColor(getResources().getColor(R.color.errorTextColor));
        } else {
            postCodeErrorField.setVisibility(View.GONE);
            postCodeImageField.setVisibility(View.VISIBLE);
            CoreMethods.setBackground(postCodeField, R.drawable.edit_text_border);
            postCodeLabelTextView.setTextColor(getResources().getColor(R.color.rehauFontGrey));
        }
        
        return isValid;
    }
}
