/*
 * Lets a signed-in member add a company to their account: either register a company under an ABN
 * with themselves as principal, or name a company and invite its principal by name and mobile.
 * submitForm() validates the visible fields, then looks the company up on the web service by ABN
 * or by mobile. Depending on the answer, the code creates a company, links the member to an
 * existing one through getCompanyDetail() and linkToCompany(), or shows an alert through
 * addFailure(). Each step is a Volley request whose callback starts the next, and data passes
 * between steps in static fields such as newCompanyId, newCompanyName, addState and
 * companyDetailResponse. For that reason onCreate() and onCreateView() must bind the context and
 * views before any step runs. Successful paths write shared preferences or the local company
 * datasource, and background work is polled once a second through Handlers.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.MemberCompanyProcess;
import com.quavivia.mobile.rehau.custom.MyPrizesProcess;
import com.quavivia.mobile.rehau.custom.QRCommon;
import com.quavivia.mobile.rehau.custom.QRScannerProcess;
import com.quavivia.mobile.rehau.datatypes.Company;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Add Company View Controller
 */

public class AddCompanyFragment extends Fragment {
	
	/**
	 * Tag passed to every sLog call in this class except a few that log under their own literal
	 * tags.
	 */
	private static String LOG = "AddCompanyFragment";
	/**
	 * Set in onCreate(); static so the static methods, Volley callbacks and Timer tasks below can
	 * reach the host activity without a fragment reference.
	 */
	public static Activity activity;
	/**
	 * Same activity as a Context; used for preferences, resources, alerts and every new Volley
	 * queue, and refreshed again in onCreateView().
	 */
	private static Context context;	
	/**
	 * Inflated layout; updateUI() looks up every view field below from it, so onCreateView() must
	 * inflate it before updateUI() runs.
	 */
	private static View rootView;
	/**
	 * Form inputs and their error labels; all are rebound from rootView each time updateUI() runs.
	 */
	private static EditText companyNameField;
	private static EditText firstNameField;
	private static EditText lastNameField;
	private static EditText mobileField;
	private static EditText ABNfield;
	private static TextView companyNameError;
	private static TextView firstNameError;
	private static TextView lastNameError;
	private static TextView mobileError;
	private static TextView ABNerror;
	/**
	 * Checkbox image inside ownerSwitch, swapped between the checked and unchecked drawables on
	 * each tap.
	 */
	private static ImageView ownerSwitchImage;
	private static Button submitButton;
	/**
	 * Tapping this row flips companySwitchState; updateUI() hides it for users stored as
	 * principal.
	 */
	private static LinearLayout ownerSwitch;
	/**
	 * Section holding the ABN field, visible only while companySwitchState is true.
	 */
	private static LinearLayout companyABNdetails;
	/**
	 * Section holding the principal's name and mobile fields, visible while companySwitchState is
	 * false.
	 */
	private static LinearLayout companyOwnerDetails;
	
	/**
	 * Codes for displaySuccessMessage(int); only INVITE_SENT gets an alert title there.
	 */
	private static int INVITE_SENT = 0;
	private static int ALREADY_ACTIVE = 1;
	private static int ALREADY_PENDING = 2;
	
	/**
	 * True selects ABN mode: submitForm() then validates the ABN instead of names and mobile, and
	 * addNewCompany() takes the ABN branch. updateUI() resets it to false.
	 */
	private static boolean companySwitchState = false;
	
	private static ScreenDialog screenDialog;
	/**
	 * Read by qrScanHandler through isComplete() and isUsed() while the prize lookup runs on a
	 * worker thread.
	 */
	private static QRScannerProcess qrScannerProcess;
	/**
	 * QR flags read and set by response(boolean) to decide where to navigate after a scan.
	 */
	private static QRCommon qrCommon;
	
	/**
	 * Last company record fetched by getCompanyDetail(); linkToCompany() copies its "values"
	 * object into its PUT body, so the fetch must come first.
	 */
	public static JSONObject companyDetailResponse;
	
	/**
	 * A value of -1 marks the link path; displaySuccessMessage() then resolves it to 1 or leaves
	 * it at -1, depending on whether the company is already in the local list.
	 */
	private static int addState = -1;	// 0=Upline, 1=Downline
	/**
	 * Values carried between the chained requests. newCompanyName can come from the server in
	 * lookupCompanyByMobile() or from the form in the create methods.
	 */
	private static String newCompanyName = null;
	private static String newCompanyABN = null;
	/**
	 * Id of the created or linked company; set from the create responses or parsed in
	 * linkToCompany(), then stored in preferences or the local company list.
	 */
	private static Integer newCompanyId;
	/**
	 * Principal details that go into the local company record; updateUI() loads them from
	 * preferences for non-principals and addNewCompanyWithPrincipal() overwrites them with the
	 * invited person.
	 */
	private static String newPrincipalFirstName = null;
	private static String newPrincipalLastName = null;
	private static String newPrincipalMobile = null;
	/**
	 * Association status from the mobile lookup; stays null when no principal item had an active
	 * or pending status.
	 */
	private static String companyRelationshipStatus;
	/**
	 * Read by myPrizesHandler to learn when the prize fetch started in response(false) has
	 * finished.
	 */
	private static MyPrizesProcess myPrizesProcess;
	/**
	 * Created after an ABN company is registered; companyProcessHandler polls it until
	 * isProcessComplete() returns true.
	 */
	public static MemberCompanyProcess companyProcess;
	
	/**
	 * Codes for addFailure(int); a value other than these three shows no alert.
	 */
	private static int ABN_EXISTS = 0;
	private static int NOT_PRINCIPAL = 1;
	private static int UNKNOWN = -1;
	
	/**
	 * Filled from values.memberStatus by the member-detail fetch in updateUI(); keeps its earlier
	 * value if the response cannot be parsed.
	 */
	private static int memberStatus = 0;
	
	/********************************************************************
	 * Fragment Interface
	 ********************************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    // The Fragment base call runs first, before any of this class's own setup.
	    super.onCreate(savedInstanceState);
	    sLog.w(LOG, "onCreate");
		// Stores the static handles here so that updateUI() and the static callbacks have a
		// context once the view is built.
		context = getActivity();
		activity = getActivity();
		// Asks the activity to rebuild its menu; setHasOptionsMenu(true) below makes
		// onCreateOptionsMenu() run for this fragment.
		MainLayout.activity.invalidateOptionsMenu();
		setHasOptionsMenu(true);    
	}
	
	
	/********************************************************************
	 * Basic Format Methods
	 ********************************************************************/
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Selects tab 0 in the main layout before the view is built.
		MainLayout.manageTabs(0);
		sLog.w(LOG, "onCreateView");
		context = getActivity();
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_add_company, container, false);
		
		// Must follow inflation: binds the static views, resets the form, and starts the
		// member-status fetch. After this the mobile field is prefilled with the "04" prefix.
		updateUI();
		
		// Main set up
		
		mobileField.setText("04");
		
		// Listeners
	
		companyNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View view, boolean hasFocus) {
	            // Validation runs when focus leaves the field, so errors appear as the user moves
	            // between inputs.
	            if(!hasFocus) {
	            	validateCompanyName();
	            }
	        }
	    });
		
		// The ABN is checked on focus loss as well; a valid value is written back without spaces.
		ABNfield.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View view, boolean hasFocus) {
	            if(!hasFocus) {
	            	validateABN();
	            }
	        }
	    });
		
		// Lets the keyboard's Enter key on the ABN field submit the whole form.
		ABNfield.setOnKeyListener(new View.OnKeyListener() {
	        @Override
	        public boolean onKey(View view, int keyCode, KeyEvent event) {
	        	boolean result = true;
	           
	        	// Only the key-up of Enter submits. Returning true consumes it, and every other
	        	// key returns false so the EditText still handles typing.
	        	if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					submitForm();
	           } else {
					result = false;
	           }
	           return result;
	        }
	    });
				
		// First and last names are checked on focus loss, like the company name.
		firstNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View view, boolean hasFocus) {
	            if(!hasFocus) {
	            	validateFirstName();
	            }
	        }
	    });
		
		lastNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View view, boolean hasFocus) {
	            if(!hasFocus) {
	            	validateLastName();
	            }
	        }
	    });
		
		mobileField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View view, boolean hasFocus) {
	            // On focus the caret moves to the end so typing follows the "04" prefix. On
	            // leaving, validateMobile() rewrites the text in formatted form.
	            if (hasFocus) {
	            	mobileField.setSelection(mobileField.getText().length());
	            } else {
	            	validateMobile();
	            }
	        }
	    });
		
		// Enter on the mobile field also submits, mirroring the ABN field.
		mobileField.setOnKeyListener(new View.OnKeyListener() {
	        @Override
	        public boolean onKey(View view, int keyCode, KeyEvent event) {
	        	boolean result = true;
	           
	        	if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					submitForm();
	           } else {
					result = false;
	           }
	           return result;
	        }
	    });
		
		// Switch listeners
		
		ownerSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// True shows the ABN section and hides the owner details; false does the reverse.
				// The checkbox image follows the state.
				companySwitchState = !companySwitchState;
				if (companySwitchState) {
					ownerSwitchImage.setImageResource(R.drawable.checkbox_checked);
					companyABNdetails.setVisibility(View.VISIBLE);
					companyOwnerDetails.setVisibility(View.GONE);
				} else {
					ownerSwitchImage.setImageResource(R.drawable.checkbox_unchecked);
					companyABNdetails.setVisibility(View.GONE);
					companyOwnerDetails.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Submit button
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same entry point as the Enter handlers, so every submit route validates the same
				// way.
				submitForm();
			}
		});
		
		return rootView;
	}
	
	/**
	 * updateUI()
	 * 
	 * Updating the UI including the main content view
	 */
	
	private static void updateUI() {
		
		// UI component assignments
		
		companyNameField = (EditText) rootView.findViewById(R.id.addCompanyName);
		// Views are looked up again on every call because rootView is replaced whenever
		// onCreateView() inflates a new layout.
		firstNameField = (EditText) rootView.findViewById(R.id.ownerFirstName);
		lastNameField = (EditText) rootView.findViewById(R.id.ownerLastName);
		mobileField = (EditText) rootView.findViewById(R.id.ownerMobile);
		ABNfield = (EditText) rootView.findViewById(R.id.abnEntry);
		companyNameError = (TextView) rootView.findViewById(R.id.companyNameError);
		firstNameError = (TextView) rootView.findViewById(R.id.ownerFirstNameError);
		lastNameError = (TextView) rootView.findViewById(R.id.ownerLastNameError);
		mobileError = (TextView) rootView.findViewById(R.id.ownerMobileError);
		ABNerror = (TextView) rootView.findViewById(R.id.ABNerror);
		ownerSwitchImage = (ImageView) rootView.findViewById(R.id.ownerSwitchImage);
		submitButton = (Button) rootView.findViewById(R.id.submitButton);
		ownerSwitch =(LinearLayout) rootView.findViewById(R.id.ownerSwitch);
		companyABNdetails =(LinearLayout) rootView.findViewById(R.id.companyABNdetails);
		companyOwnerDetails = (LinearLayout) rootView.findViewById(R.id.companyOwnerDetails);

		// Puts the form in its default state: all errors hidden, owner details showing, ABN mode
		// off.
		companyNameError.setVisibility(View.GONE);
		firstNameError.setVisibility(View.GONE);
		lastNameError.setVisibility(View.GONE);
		mobileError.setVisibility(View.GONE);
		ABNerror.setVisibility(View.GONE);
		companyABNdetails.setVisibility(View.GONE);
		companyOwnerDetails.setVisibility(View.VISIBLE);
		companySwitchState = false;
		
	    MainLayout.setAllTypeface(rootView);
	       
		// Hide the switch if user is already a principal
	    
	    SharedPreferences settings;
	    // User preferences are the source for the user type, the stored names and mobile, and the
	    // user id used in the URL below.
	    settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
	    // Falls back to "plumber" when no type is stored, which keeps the switch visible.
	    String userType = settings.getString(Constants.userType, "plumber");
	    
	    // Only the exact string "principal" hides the switch; submitForm() then forces
	    // owner-detail mode because the switch is GONE.
	    if (userType.equals("principal")) {
	    	ownerSwitch.setVisibility(View.GONE);
	    } else {
	    	// For non-principals these stored values are what the local company record gets on the
	    	// link path.
	    	newPrincipalFirstName = settings.getString(Constants.userFirstName, "");
	    	newPrincipalLastName = settings.getString(Constants.userLastName, "");
	    	newPrincipalMobile = settings.getString(Constants.userMobileNumber, "");
	    }
	    
	    // Fetch the member status
	    
		String callURL = Constants.getMemberDetail+settings.getInt(Constants.userID, 0);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.GET, callURL, (JSONObject) null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				sLog.w(LOG, "onResponse");
				try {
					// Copies values.memberStatus into the static field; a parse exception is only
					// printed, so memberStatus keeps its previous value.
					JSONObject valuesObject = CoreMethods.getJSONobject(response, "values");
					memberStatus = CoreMethods.getJSONint(valuesObject, "memberStatus");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				sLog.w(LOG, "onErrorResponse:"+error.toString());
				// A failed fetch shows the generic error through addFailure(), which also
				// dismisses the progress dialog if it is showing.
				addFailure(UNKNOWN);
			}
		}) {  
			@Override
			public Map<String, String> getParams() throws AuthFailureError {  
				HashMap<String, String> params = new HashMap<String, String>();    
				params.put("Content-Type", "application/json"); 
				return params;  
			}
		};

		// The request is queued only when the device is online; otherwise the offline dialog shows
		// and memberStatus is not refreshed.
		if (CoreMethods.isDeviceOnline(context)) {
			RequestQueue queue1 = Volley.newRequestQueue(context);
			// Volley starts at 30 s and, before the one retry, adds timeout times the multiplier
			// 1, so the retry gets 60 s. Every request in this class uses this policy.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
			queue1.add(jsonObjectRequest);
		} else {
			CoreMethods.showOfflineDialog(context);
		}		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		sLog.w(LOG, "onCreateOptionsMenu ");
		// Fills the action bar with this screen's title through the shared MainLayout helper.
		MainLayout.setupActionBar(menu, inflater, R.string.titleActivityAddCompany);
	}
	
	
	/********************************************************************
	 * Validation Methods
	 ********************************************************************/
	
	/**
	 * validateCompanyName()
	 * 
	 * @return
	 */
	
	private static boolean validateCompanyName() {
		
		boolean status = false;
		
		// The error border is set first and replaced only on success, so any failing branch leaves
		// the field marked.
		CoreMethods.setBackground(companyNameField, R.drawable.edit_text_error_border);
			
		// Whitespace-only input counts as empty.
		if (companyNameField.getText().toString().trim().length() == 0) {
			companyNameError.setVisibility(View.VISIBLE);
			companyNameError.setText(R.string.addCompanyCompanyNameRequired);			
		} else {
			status = true;
			companyNameError.setVisibility(View.GONE);
			CoreMethods.setBackground(companyNameField, R.drawable.edit_text_border);
		}
		
		return status;
	}
	
	/**
	 * validateFirstName()
	 * 
	 * @return
	 */
	
	private static boolean validateFirstName() {
		
		boolean status = false;
		
		// The trimmed value is checked, but the field's own text is left as typed.
		String firstNameValue = firstNameField.getText().toString().trim();
		
		CoreMethods.setBackground(firstNameField, R.drawable.edit_text_error_border);
			
		if (firstNameValue.length() == 0) {
			firstNameError.setVisibility(View.VISIBLE);
			firstNameError.setText(R.string.addCompanyFirstNameRequired);			
		} else if (!CoreMethods.isValidName(firstNameValue)) {
			firstNameError.setVisibility(View.VISIBLE);
			firstNameError.setText(R.string.addCompanyFirstNameNumericError);			
		} else {
			status = true;
			firstNameError.setVisibility(View.GONE);
			CoreMethods.setBackground(firstNameField, R.drawable.edit_text_border);
		}
		
		return status;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	       // The screen name is set on the tracker before the app-view hit is sent, so the hit
	       // carries this screen's name.
	       MainLayout.easyTracker.set(Constants.screenNameKey, Constants.addCompanyScreen);
	       MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}
	
	/**
	 * validateLastName()
	 * 
	 * @return
	 */
	
	private static boolean validateLastName() {
		
		boolean status = false;
		
		String lastNameValue = lastNameField.getText().toString().trim();
		
		CoreMethods.setBackground(lastNameField, R.drawable.edit_text_error_border);
			
		// Same checks as the first name: empty first, then isValidName().
		if (lastNameValue.length() == 0) {
			lastNameError.setVisibility(View.VISIBLE);
			lastNameError.setText(R.string.addCompanyLastNameRequired);			
		} else if(!CoreMethods.isValidName(lastNameValue)) {
			lastNameError.setVisibility(View.VISIBLE);
			lastNameError.setText(R.string.addCompanyLastNameNumericError);			
		} else {
			status = true;
			lastNameError.setVisibility(View.GONE);
			CoreMethods.setBackground(lastNameField, R.drawable.edit_text_border);
		}
		
		return status;
	}
	
	/**
	 * validateMobile()
	 * 
	 * @return
	 */
	
	private static boolean validateMobile() {
	
		boolean status;
		// Strips the formatting and then reformats, so the value checked and written back is in
		// formatAusMobile's layout whatever spacing was typed.
		String mobileNumber = CoreMethods.deformatAusMobile(mobileField.getText().toString().trim());

		mobileNumber = CoreMethods.formatAusMobile(mobileNumber);
		
		// A number passes only if the formatted value is a valid Australian mobile and the raw
		// field is not empty.
		if (CoreMethods.isValidAusMobile(mobileNumber) && (mobileField.getText().toString().trim().length() != 0)) {
			status = true;
			mobileError.setText("");
			mobileError.setVisibility(View.GONE);
			CoreMethods.setBackground(mobileField, R.drawable.edit_text_border);
			// Restores the grey label colour that the error branch replaces with the error colour.
			mobileError.setTextColor(context.getResources().getColor(R.color.rehauFontGrey));
		} else {
			status = false;
			// An empty field gets the "required" text; anything else that fails gets the "invalid"
			// text.
			if (mobileField.getText().toString().trim().length() == 0) {
				mobileError.setText(context.getResources().getString(R.string.addCompanyMobileRequired));
			} else {
				mobileError.setText(context.getResources().getString(R.string.addCompanyMobileInvalid));
			}
			mobileError.setVisibility(View.VISIBLE);
			mobileError.setTextColor(context.getResources().getColor(R.color.errorTextColor));
			CoreMethods.setBackground(mobileField, R.drawable.edit_text_error_border);
		}
		// Writes the formatted number back in both outcomes, so the field text can change on focus
		// loss or on submit even when it is invalid.
		mobileField.setText(mobileNumber);
		return status;
	}
	
	/**
	 * validateABN()
	 * 
	 * @return
	 */
	
	private static boolean validateABN() {
	
		boolean status;
		// Trims the input and removes inner spaces, e.g. "12 345 678 901" becomes "12345678901"
		// before isValidABN() sees it.
		String abnValue = ABNfield.getText().toString().trim().replace(" ", "");
		
		Resources res = context.getResources();
		
		if (!CoreMethods.isValidABN(abnValue)) {
			status = false;
			// A non-empty but invalid value and an empty value get different messages.
			if (abnValue.length() > 0) {
				ABNerror.setText(res.getString(R.string.signup_form_abn_string_required));
			} else {
				ABNerror.setText(res.getString(R.string.signup_form_abn_required));
			}
			ABNerror.setTextColor(res.getColor(R.color.errorTextColor));
			ABNerror.setVisibility(View.VISIBLE);
			CoreMethods.setBackground(ABNfield, R.drawable.edit_text_error_border);
		} else {
			status = true;
			ABNerror.setText("");
			ABNerror.setVisibility(View.GONE);
			// Writes the compact form back, so lookupCompanyByABN() and addCompanyWithABN() read
			// the value without spaces.
			ABNfield.setText(abnValue);
			CoreMethods.setBackground(ABNfield, R.drawable.edit_text_border);
		}
		return status;
	}
	
	
	/********************************************************************
	 * Submit
	 ********************************************************************/
	
	/**
	 * submitForm()
	 */
	
	private static void submitForm() {
		
		// formItemHasFocus ensures only the first invalid field, in form order, receives focus.
		boolean formIsValid = true;
		boolean formItemHasFocus = false;
		
		// Info components
		
		if (!validateCompanyName()) {formIsValid = false;companyNameField.requestFocus(); formItemHasFocus = true;};
		
		// A hidden switch means the user is a principal, so owner-detail mode is forced even if
		// companySwitchState was left true.
		if (ownerSwitch.getVisibility() == View.GONE) {
			companySwitchState = false;
		}
		
		// Process
		
		if (companySwitchState) {
		
			// ABN mode validates only the ABN; the name and mobile fields are not checked.
			if (!validateABN()) {formIsValid = false; if (!formItemHasFocus) {ABNfield.requestFocus();}};

		} else {
			
			// First name and last name
			
			if (!validateFirstName()) {formIsValid = false; if (!formItemHasFocus) {firstNameField.requestFocus(); formItemHasFocus = true;};}
			// Each validator still runs after an earlier failure, so every invalid field shows its
			// error at once.
			if (!validateLastName()) {formIsValid = false; if (!formItemHasFocus) {lastNameField.requestFocus(); formItemHasFocus = true;};}
			
			// Mobile number
			
			if (!validateMobile()) {formIsValid = false; if (!formItemHasFocus) {mobileField.requestFocus();}};
			
		}
		
		// Mobile sanity check
			
		if (formIsValid) {
			
			// The self-invite check runs in both modes. It compares the deformatted mobile field
			// with the user's stored mobile and, on an exact match, shows an alert and stops.
			SharedPreferences userObj = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
			String mobile = userObj.getString(Constants.userMobileNumber, "");	
			
			String invitedMobile = mobileField.getText().toString();
			invitedMobile = CoreMethods.deformatAusMobile(invitedMobile);
			if (invitedMobile.equals(mobile)) {
				CoreMethods.showAlert(context, null, R.string.addCompanyErrorInviteSelf, R.string.ok_button);
				formIsValid = false;
			}
		}
		
		// The progress dialog started here is closed later by addFailure(), dialogDismiss() or
		// displaySuccessMessage(), depending on how the chain ends.
		if (formIsValid) {
	
			sLog.w(LOG, "submitForm - formIsValid");
			
			if (CoreMethods.isDeviceOnline(context)) {

				MainLayout.screenDialog.start();
				// ABN mode checks the ABN register; owner mode looks up the principal's mobile.
				if (companySwitchState) {
					lookupCompanyByABN();	
				} else {
					lookupCompanyByMobile();
				}	
			} else {
				CoreMethods.showOfflineDialog(context);
			}
	    }
	}
	
	/********************************************************************
	 * Company Validation
	 ********************************************************************/
	
	private static void lookupCompanyByABN() {
		
		// A valid ABN isn't synonymous to an existing company. It could be a typo. We'll forge ahead anyway
		
		String abnFilterValue = (ABNfield.getText().toString().trim());
		

        // The query puts "ABN" before the digits, which is the same form addCompanyWithABN()
        // stores in australianBusinessNumber.
        String callURL = Constants.getCompanyDetail + Constants.abnParameters + "ABN" + abnFilterValue + Constants.abnResultsPerPage;
		 
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(callURL, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				sLog.w(LOG, "onResponse");
				try {
					// An empty array means no company holds this ABN, so creation proceeds; any
					// entry shows the ABN_EXISTS alert.
					if (response.length() == 0) {
						addNewCompany();
					} else {
						addFailure(ABN_EXISTS);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				sLog.w(LOG, "onErrorResponse:"+error.toString());
				// A network or HTTP error shows the generic alert.
				addFailure(UNKNOWN);
			}
		}) {  
			@Override
			public Map<String, String> getParams() throws AuthFailureError {  
				HashMap<String, String> params = new HashMap<String, String>();    
				params.put("Content-Type", "application/json"); 
				return params;  
			}
		};
		RequestQueue queue1 = Volley.newRequestQueue(context);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
		queue1.add(jsonObjectRequest);
	}
	
	/**
	 * lookupCompanyByMobile()
	 */
	
	private static void lookupCompanyByMobile() {
		
		// Cleared so that a status from an earlier lookup does not carry into this one.
		companyRelationshipStatus = null;
		// Queries the companies tied to the entered mobile, sent as digits only.
		String callURL = Constants.getMemberCompanies + CoreMethods.deformatAusMobile(mobileField.getText().toString());
		
	    sLog.w(LOG, "byMobile URL="+callURL);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.GET, callURL, (JSONObject) null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				sLog.w(LOG, "onResponse="+response.toString());
				int companyId = 0;
				String associationStatus = null;
				// Each item is one company association of the person who owns this mobile.
				JSONArray items = CoreMethods.getJSONarray(response, "items");
				sLog.w(LOG, "items.length()="+items.length());
				// No associations means the mobile is unknown, so a new company is created with
				// this person invited as principal.
				if (items.length() != 0) {
					// Stops at the first principal item. Example: [{type plumber}, {type
					// principal, status pending, companyId 42}] gives status "pending" and id 42,
					// then getCompanyDetail("/entityInstance/company/42").
					for (int i=0; i<items.length(); i++) {
						JSONObject thisCompany = CoreMethods.getJSONobjectFromArray(items, i);
						if (CoreMethods.getJSONstring(thisCompany, "associationType").equalsIgnoreCase("principal")) {
							// The status is kept only when it is active or pending (ignoring
							// case); any other status leaves associationStatus null.
							if (CoreMethods.getJSONstring(thisCompany, "associationStatus").equalsIgnoreCase("active") || CoreMethods.getJSONstring(thisCompany, "associationStatus").equalsIgnoreCase("pending")) {
								associationStatus = CoreMethods.getJSONstring(thisCompany, "associationStatus");
							}
							// The server's company name replaces any earlier value;
							// displaySuccessMessage() fills the name from the form only when this
							// is null.
							newCompanyName = CoreMethods.getJSONstring(thisCompany, "name");
							companyId = CoreMethods.getJSONint(thisCompany, "companyId");
							sLog.w(LOG, "got companyId="+companyId);
							break;
						}
					}
					companyRelationshipStatus = associationStatus;
					// An id of 0 means no principal item was found (or its id was 0), so the alert
					// says the mobile belongs to a plumber.
					if (companyId == 0) {
						
						MainLayout.screenDialog.dismiss();
						
						CoreMethods.showAlert(context,  null, R.string.addCompanyErrorPlumber, R.string.ok_button);
						
					} else if (associationStatus == null)  {
						
						// A principal whose status is neither active nor pending gets the
						// not-principal alert, with "#" replaced by the company name typed in the
						// form.
						MainLayout.screenDialog.dismiss();
						
						String errorMessage = activity.getResources().getString(R.string.addCompanyErrorNotPrincipal);
						errorMessage = errorMessage.replace("#", companyNameField.getText().toString());
						CoreMethods.showAlert(context, null, errorMessage, activity.getResources().getString(R.string.ok_button));
						
					} else {
						
						// Otherwise the company record is fetched to check this user's own
						// relationship before linking.
						getCompanyDetail("/entityInstance/company/"+companyId);
						
					}
				} else {
					addNewCompany();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				sLog.w(LOG, "onErrorResponse:"+error.toString());
				// Network failure shows the generic alert and dismisses the dialog.
				addFailure(UNKNOWN);
			}
		}) {  
			@Override
			public Map<String, String> getParams() throws AuthFailureError {  
				HashMap<String, String> params = new HashMap<String, String>();    
				params.put("Content-Type", "application/json"); 
				return params;  
			}
		};
	
		RequestQueue queue1 = Volley.newRequestQueue(context);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
		queue1.add(jsonObjectRequest);
	}
	
	
	private static void lookupMember(String memberURI) {
		
        // Resolves a member URI to the company that member is principal of, then continues with
        // getCompanyDetail() or a failure alert.
        String callURL = Constants.webServiceURL + memberURI;
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.GET, callURL, (JSONObject) null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				JSONArray responses = CoreMethods.getJSONarray(response, "relationships");
                // A response without relationships shows the generic alert.
                if (responses != null) {
                	boolean isPrincipal = false;
                	String companyURI = null;
                    for (int i=0; i<responses.length(); i++) {
                    	JSONObject thisRel = CoreMethods.getJSONobjectFromArray(responses, i);
                    	// Matches "Company" and "principal" exactly, case-sensitively. There is no
                    	// break, so the last matching relationship's URI is kept.
                    	if (CoreMethods.getJSONstring(thisRel, "name").equals("Company")) {
                    		if (CoreMethods.getJSONstring(thisRel, "type").equals("principal")) {
                    			isPrincipal = true;
                    			JSONArray links = CoreMethods.getJSONarray(thisRel, "links");
                    			// The company URI is taken from the second entry (index 1) of that
                    			// relationship's links.
                    			JSONObject linksObject = CoreMethods.getJSONobjectFromArray(links, 1);
                    			companyURI = CoreMethods.getJSONstring(linksObject, "uri");
                    		}
                    	}
                    }
                    if (isPrincipal) {
                    	getCompanyDetail(companyURI);
                    } else {
                    	addFailure(NOT_PRINCIPAL);
                    }
                } else {
                	addFailure(UNKNOWN);
                }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				sLog.w(LOG, "onErrorResponse:"+error.toString());
				addFailure(UNKNOWN);
			}
		}) {  
			@Override
			public Map<String, String> getParams() throws AuthFailureError {  
				HashMap<String, String> params = new HashMap<String, String>();    
				params.put("Content-Type", "application/json"); 
				return params;  
			}
		};

		RequestQueue queue1 = Volley.newRequestQueue(context);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
		queue1.add(jsonObjectRequest);
	}
	
	/********************************************************************
	 * Failure
	 ********************************************************************/
	
	/**
	 * addFailure()
	 * 
	 * General failure message
	 */
	
	private static void addFailure(int whichError) {
		// Dismisses the progress dialog if it is showing, then maps the code to one alert.
		dialogDismiss();
		if (whichError == UNKNOWN) {
			CoreMethods.showAlert(context, null, R.string.addCompanyUnknownError, R.string.ok_button);
		} else if (whichError == ABN_EXISTS) {
			CoreMethods.showAlert(context, null, R.string.addCompanyABNexistsError, R.string.ok_button);
		} else if (whichError == NOT_PRINCIPAL) {
			CoreMethods.showAlert(context, null, R.string.addCompanyMobileNotPrincipal, R.string.ok_button);
		}
	}
	
	/********************************************************************
	 * Add Company with ABN
	 ********************************************************************/
	
	private static void addNewCompany() {
		sLog.w(LOG, "addNewCompany()");
		// addState 0 marks the ABN path, where the user becomes principal; 1 marks the invite
		// path, where the user is a pending plumber. displaySuccessMessage() reads it when
		// building the local record.
		if (companySwitchState) {
			addState = 0;
			addCompanyWithABN();
		} else {
			addState = 1;
			addNewCompanyWithPrincipal();
		}
	}
	
	/**
	 * addCompanyWithABN()
	 */
	
	private static void addCompanyWithABN() {
		
		sLog.w(LOG, "addCompanyWithABN");
		
		// The name is taken untrimmed; the ABN gets the "ABN" prefix used by the lookup query.
		newCompanyName = companyNameField.getText().toString();
		newCompanyABN = "ABN"+ABNfield.getText().toString();
		
		try {
			
			// Create body names the company entity definition and intent; its values carry the
			// client id, the status constant, the name and the ABN.
			JSONObject putObject = new JSONObject();
			putObject.put("EntityDefinitionName", "company");
			putObject.put("Intent", "IgnoreExtensions");
			
			JSONObject values = new JSONObject();
			values.put("client_ID", 7);
			values.put("status", Constants.regKeyCompanyStatusValue);
			values.put("name", newCompanyName);
			values.put("australianBusinessNumber", newCompanyABN);
			
			putObject.put("values", values);
			
			sLog.w(LOG, "putObject="+putObject.toString());
			
            String companyURL = Constants.getCompanyDetail;

            // POSTs to the company endpoint; a response goes to addCompanyWithABNResponse() and an
            // error to the generic alert.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.POST, companyURL, putObject,
            		new Response.Listener<JSONObject>() {
            	@Override
            	public void onResponse(JSONObject response) {
            		addCompanyWithABNResponse(response);
            	}}, new Response.ErrorListener() {
            		@Override
            		public void onErrorResponse(VolleyError error) {
            			sLog.w(LOG, "onErrorResponse:"+error.toString());
            			addFailure(UNKNOWN);
            		}
            	}) {  
            		@Override
            		public Map<String, String> getParams() throws AuthFailureError {  
            			HashMap<String, String> params = new HashMap<String, String>();    
            			params.put("Content-Type", "application/json"); 
            			return params; 
            		}
            	};

            RequestQueue queue1 = Volley.newRequestQueue(context);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
            queue1.add(jsonObjectRequest);
		} catch (Exception e) {
			
		}
	}
	

	private static void addCompanyWithABNResponse(JSONObject response) {
		
		sLog.w(LOG, "onResponse");
		try {
			// getString() throws when "status" is missing; the catch below turns that into the
			// generic alert.
			String status = response.getString("status");
			if (status.equalsIgnoreCase("OK")) {
				// Id of the company just created; it is needed for the member relationship and the
				// stored preferences.
				newCompanyId = response.getInt("instanceId");
				// Establish relationship to member
				SharedPreferences settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
				// The stored user id, 0 if absent, names the member record to update.
				Integer userId = settings.getInt(Constants.userID, 0);
				// PUT body for the member sets a memberStatus value and adds an active principal
				// relationship to the new company.
				JSONObject relObject = new JSONObject();
				relObject.put("id", userId);
				relObject.put("intent", "IgnoreExtensions");
				relObject.put("entityDefinitionName", "Member");
				JSONObject values = new JSONObject();
				values.put("memberStatus", 3297);
				relObject.put("values", values);
				
				JSONObject relationship = new JSONObject();
				relationship.put("entityInstanceId", newCompanyId);
				relationship.put("type", "principal");
				relationship.put("name", "Company");
				relationship.put("status", "active");
				JSONArray relationships = new JSONArray();
				relationships.put(relationship);
				relObject.put("relationships", relationships);
				
				String memberURL = Constants.getMemberDetail + userId;
				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.PUT, memberURL, relObject,
						new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Success continues in addCompanyABNRelationshipResponse(); errors show
						// the generic alert.
						addCompanyABNRelationshipResponse(response);
					}}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							sLog.w(LOG, "onErrorResponse:"+error.toString()); 
							addFailure(UNKNOWN);
						}
					}) {  
						@Override
						public Map<String, String> getParams() throws AuthFailureError {  
							HashMap<String, String> params = new HashMap<String, String>();    
							params.put("Content-Type", "application/json"); 
							return params;  
						}
					};
				RequestQueue queue1 = Volley.newRequestQueue(context);
				jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
				queue1.add(jsonObjectRequest);
			} else {
				addFailure(UNKNOWN);
			}
		} catch (Exception e) {
			e.printStackTrace();
			addFailure(UNKNOWN);
		}
	}
	
	private static void addCompanyABNRelationshipResponse(JSONObject response) {
		
		try {
			String status = response.getString("status");
			// Only an OK status counts as success; the company exists either way, but preferences
			// change only here.
			if (status.equalsIgnoreCase("OK")) {
				
				MainLayout.screenDialog.dismiss();
				
				SharedPreferences settings;
				settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
				// Records the user as principal of the new company; commit() writes synchronously
				// before the UI refreshes below.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(Constants.userCompanyID, newCompanyId);
				editor.putString(Constants.userType, "principal");
				editor.putString(Constants.userCompanyName, newCompanyName);
				editor.putString(Constants.companyABNNumber, newCompanyABN);
				editor.commit();
				
				// Update all the panels
				
				MainLayout.updateLeftNavLayout();
				// Shows the success alert before updateUI() rebuilds the form.
				CoreMethods.showAlert(context, null, R.string.addCompanyNewCompanyAddedWithABN, R.string.ok_button);
				// With userType now "principal", updateUI() hides the switch and fetches the
				// member status again.
				updateUI();
				
				// preProcess() runs on this thread before startProcess() is moved to a worker
				// thread.
				companyProcess = new MemberCompanyProcess();
				companyProcess.preProcess();
				
				// companyProcessRunnable calls startProcess(), then companyProcessHandler polls
				// once a second until the process completes.
				Thread thread = new Thread(companyProcessRunnable);
				thread.start(); 
				
			} else {
				
				addFailure(UNKNOWN);
				
			}
		} catch (Exception e) {
			sLog.w(LOG, "onErrorResponse:"+e.toString()); 
			addFailure(UNKNOWN);
		}
	}
	
	/********************************************************************
	 * Add Company with Principal
	 ********************************************************************/
	
	/**
	 * addNewCompanyWithPrincipal()
	 */
	
	private static void addNewCompanyWithPrincipal() {
		
		sLog.w(LOG, "addNewCompanyWithPrincipal");
		
		// Saves the entered company and principal details for the local record built later by
		// displaySuccessMessage(); the mobile is stored deformatted.
		newCompanyName = companyNameField.getText().toString();
		newPrincipalFirstName = firstNameField.getText().toString();
		newPrincipalLastName = lastNameField.getText().toString();
		newPrincipalMobile = CoreMethods.deformatAusMobile(mobileField.getText().toString());
		
			try {
				
				// One POST creates the company and, nested inside it, the principal member with
				// that member's mobile and extended records.
				JSONObject regObject = new JSONObject();
				
				// Company
				
				regObject.put("intent", "IgnoreExtensions");
				regObject.put("entityDefinitionName", "company");
				
				JSONObject valuesObject = new JSONObject();
				valuesObject.put("status", Constants.regKeyCompanyStatusValue);
				valuesObject.put("name", companyNameField.getText().toString());
				
				regObject.put("values", valuesObject);
				
				// Member
				
				JSONArray relatedInstances = new JSONArray();
				
				// The member gets the source code, the typed names, the default password constant,
				// the status constant, and today's UTC date for both registration and creation.
				JSONObject instance = new JSONObject();
				instance.put("intent", "IgnoreExtensions");
				instance.put("entityDefinitionName", "member");
				JSONObject memberValues = new JSONObject();
				memberValues.put("sourceCode", Constants.regJSONSourceCodeMemberValue);
				memberValues.put("firstName", firstNameField.getText().toString());
				memberValues.put("lastName", lastNameField.getText().toString());
				memberValues.put("password", Constants.newUserPassword);
				memberValues.put("memberStatus", Constants.regKeyMemberStatusValue);
				memberValues.put("registrationDate", CoreMethods.todayInUTC());
				memberValues.put("createddate", CoreMethods.todayInUTC());
				
				instance.put("values", memberValues);

				// The member's relationship to the company is typed principal with status pending,
				// and both ids are set to 0.
				JSONArray relationships = new JSONArray();
				JSONObject relationship = new JSONObject();
				relationship.put("Id", 0);
				relationship.put("entityInstanceId", 0);
				relationship.put("type", "principal");
				relationship.put("name", "company");
				relationship.put("status", "pending");
				relationships.put(relationship);				
				instance.put("Relationships", relationships);
				
				// Related instances
				
				JSONArray memberRelated = new JSONArray();
				
				// Mobile instance
				
				JSONObject mobileInstance = new JSONObject();
				// The mobile record carries the deformatted number, the type and country
				// constants, the client id and three flags set to "1".
				mobileInstance.put("intent", "IgnoreExtensions");
				mobileInstance.put("entityDefinitionName", "mobile");
				JSONObject mobileValues = new JSONObject();
				mobileValues.put("value", CoreMethods.deformatAusMobile(mobileField.getText().toString()));
				mobileValues.put("type", Constants.regKeyMobileTypeValue);
				mobileValues.put("client_ID", 7);
				mobileValues.put("countryCode", Constants.regKeyMobileCountryCodeValue);
				mobileValues.put("is_allow", "1");					
				mobileValues.put("is_primary", "1");					
				mobileValues.put("valid_flag", "1");					
				mobileInstance.put("values", mobileValues);
				memberRelated.put(mobileInstance);
				
				// Extended instance
				
				JSONObject extendedInstance = new JSONObject();
				// The extended member record carries only the client id.
				extendedInstance.put("intent", "IgnoreExtensions");
				extendedInstance.put("entityDefinitionName", "memberextended");
				JSONObject extendValues = new JSONObject();
				extendValues.put("client_ID", 7);
				extendedInstance.put("values", extendValues);
				memberRelated.put(extendedInstance);

				// Nesting order is company, then member, then the mobile and extended records
				// under the member.
				instance.put("relatedInstances", memberRelated);
								
				relatedInstances.put(instance);
				
				regObject.put("relatedInstances", relatedInstances);
				
	            String companyURL = Constants.getCompanyDetail;

	            // POSTs the nested body; the response is handled by addNewCompanyResponse().
	            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.POST, companyURL, regObject,
	            		new Response.Listener<JSONObject>() {
	            	@Override
	            	public void onResponse(JSONObject response) {	            	            		
	            		addNewCompanyResponse(response);
	            	}}, new Response.ErrorListener() {
	            		@Override
	            		public void onErrorResponse(VolleyError error) {
	            			sLog.w(LOG, "onErrorResponse:"+error.toString()); 
	            			addFailure(UNKNOWN);
	            		}
	            	}) {  
	            		@Override
	            		public Map<String, String> getParams() throws AuthFailureError {  
	            			HashMap<String, String> params = new HashMap<String, String>();    
	            			params.put("Content-Type", "application/json"); 
	            			return params;
	            		}
	            	};

	            RequestQueue queue1 = Volley.newRequestQueue(context);
	            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
	            queue1.add(jsonObjectRequest);
			} catch (Exception e) {
				sLog.w(LOG, "reg object error="+e.toString());
				// A failure while building the JSON shows the generic alert without sending
				// anything.
				addFailure(UNKNOWN);
			}
	}
	
	private static void addNewCompanyResponse(JSONObject response) {
		
		// Any status other than OK, ignoring case, ends in the generic alert.
		if (CoreMethods.getJSONstring(response, "status").equalsIgnoreCase("OK")) {
			
			// Id of the new company; it is used in the PUT URL below and later in the local
			// record.
			newCompanyId = CoreMethods.getJSONint(response, "instanceId");

			// Establish relationship to member
			SharedPreferences settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
			int memberId = settings.getInt(Constants.userID, 0);
			
			// The PUT repeats the company name and status and adds the current user as a pending
			// plumber member of the new company.
			JSONObject putObject = new JSONObject();
			try {
				putObject.put("id", newCompanyId);
				putObject.put("entityDefinitionName", "company");
				JSONObject values = new JSONObject();
				values.put("name", companyNameField.getText().toString());
				values.put("status", Constants.regKeyCompanyStatusValue);
				putObject.put("values", values);				
				JSONArray relArray = new JSONArray();
				JSONObject relObject = new JSONObject();
				relObject.put("entityInstanceId", memberId);
				relObject.put("type", "plumber");
				relObject.put("name", "member");
				relObject.put("status", "pending");
				relArray.put(relObject);
				putObject.put("relationships", relArray);
			} catch (Exception e1) {
			}
			
            // The PUT URL is the company endpoint followed by the new id.
            String newCompanyURL = Constants.getCompanyDetail+newCompanyId;

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.PUT, newCompanyURL, putObject,
            		new Response.Listener<JSONObject>() {
            	@Override
            	public void onResponse(JSONObject response) {
            		
            		// An OK status ends the invite path in displaySuccessMessage() with addState
            		// still 1.
            		if (CoreMethods.getJSONstring(response, "status").equalsIgnoreCase("OK")) {
            			
            			displaySuccessMessage();
            			
            		} else {
            			
            			addFailure(UNKNOWN);
            			
            		}			

            	}}, new Response.ErrorListener() {
            		@Override
            		public void onErrorResponse(VolleyError error) {
            			sLog.w(LOG, "onErrorResponse:"+error.toString()); 
            			addFailure(UNKNOWN);
            		}
            	}) {  
            		@Override
            		public Map<String, String> getParams() throws AuthFailureError { 
		            		
            			HashMap<String, String> params = new HashMap<String, String>();    
            			params.put("Content-Type", "application/json"); 
            			return params;  
            		}
            	};

            RequestQueue queue1 = Volley.newRequestQueue(context);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
            queue1.add(jsonObjectRequest);
            
		} else {
			addFailure(UNKNOWN);
		}
	}
	
	/********************************************************************
	 * Add Company
	 ********************************************************************/
	
	/**
	 * linkToCompany()
	 * 
	 * @param companyURI
	 */
	
	private static void linkToCompany(String companyURI) {		
		
		sLog.w(LOG, "linkToCompany");
		
		try {
			// The id is the last path segment: "/entityInstance/company/42" splits into ["",
			// "entityInstance", "company", "42"], which gives 42. A non-numeric tail throws and
			// the outer catch dismisses the dialog.
			String[] uriParts = companyURI.split("/");
			int thisCompanyId = Integer.parseInt(uriParts[uriParts.length-1]);
			newCompanyId = thisCompanyId;
			// no create path ran, so displaySuccessMessage() works out the record type itself
			addState = -1;
			
			SharedPreferences settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
			
			// The PUT body holds the company's current values plus one relationship that adds the
			// current user as a pending plumber member.
			JSONObject memberObject = new JSONObject();
			JSONArray relationships = new JSONArray();
			JSONObject relObject = new JSONObject();
			try {
				memberObject.put("id", thisCompanyId);
				memberObject.put("entityDefinitionName", "company");
				// Needs companyDetailResponse from getCompanyDetail(). If "values" is missing,
				// getJSONObject() throws and the inner catch only logs.
				memberObject.put("values", companyDetailResponse.getJSONObject("values"));
				relObject.put("entityInstanceId", settings.getInt(Constants.userID, 0));
				relObject.put("type", "plumber");
				relObject.put("name", "Member");
				relObject.put("status", "pending");
				relationships.put(relObject);
				memberObject.put("relationships", relationships);
				sLog.w(LOG, "memberObject="+memberObject.toString());
			
				// The URI from the lookup is appended to the service base URL, the same URL
				// getCompanyDetail() just read.
				String linkCompany = Constants.webServiceURL + companyURI;
				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.PUT, linkCompany, memberObject,
						new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						
						sLog.i("AddCompany", "Response :"+response.toString());

						String status = CoreMethods.getJSONstring(response, "status");
						// A missing status is checked for null and counts as failure.
						if (status != null && status.equalsIgnoreCase("OK")) {
							displaySuccessMessage();
						} else {
							addFailure(UNKNOWN);
						}
					}}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// addFailure() calls dialogDismiss() again, which does nothing once
							// the dialog is no longer showing.
							dialogDismiss();
							addFailure(UNKNOWN);
							sLog.i("AddCompany", "Error :"+error.toString());
						}
					}) {  
						@Override
						public Map<String, String> getParams() throws AuthFailureError { 
							HashMap<String, String> params = new HashMap<String, String>();    
							params.put("Content-Type", "application/json"); 
							return params;  
						}
					};


				RequestQueue queue1 = Volley.newRequestQueue(context);
				jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
				queue1.add(jsonObjectRequest);
			} catch (Exception e) {
				sLog.w(LOG, "linkToCompany error="+e.toString());
			}
		
		} catch(Exception ex) {
			
			// An unparsable URI only closes the dialog; no alert is shown.
			dialogDismiss();			
		}
	}

	
	  private static void dialogDismiss() {
		  // dismiss() is called only when the dialog is showing, so the many exit paths can call
		  // this without tracking the dialog's state.
		  if (MainLayout.screenDialog.isShowing()) {
			  MainLayout.screenDialog.dismiss();
		  }
	}

/********************************************************************
 * Company detail
 ********************************************************************/

/**
 * getCompanyDetail()
 * 
 * @param companyURI
 */

public static void getCompanyDetail(String companyURI) {

    // Public entry point, reached here from lookupCompanyByMobile() and lookupMember() with a URI
    // relative to the service base URL.
    String linkCompany = Constants.webServiceURL + companyURI;

    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.GET,
            linkCompany, (JSONObject) null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    SharedPreferences settings = context
                            .getSharedPreferences(Constants.USER_PREFS,
                                    Context.MODE_PRIVATE);
                    // The user id, 0 when none is stored, is compared with each member
                    // relationship below.
                    int memberId = settings
                            .getInt(Constants.userID, 0);
                    // Check for member id in relationship
                    companyDetailResponse = response;

                    // companyDetailResponse was saved just above, before any branch, so
                    // linkToCompany() can copy its values.
                    sLog.i(LOG, "getCompanyDetail Response :"
                            + response.toString());

                    // An empty string means this user has no member relationship with the company.
                    String relStatus = "";
                    JSONArray relationships = CoreMethods.getJSONarray(
                            response, "relationships");
                    if (relationships.length() > 0) {
                        // Checks member relationships (name matched ignoring case) whose
                        // entityInstanceId equals the user id; if several match, the last one's
                        // status wins.
                        for (int i = 0; i < relationships.length(); i++) {
                            JSONObject rel = CoreMethods.getJSONobjectFromArray(
                                    relationships, i);
                            if (CoreMethods.getJSONstring(rel, "name")
                                    .equalsIgnoreCase("member")) {
                                if (CoreMethods.getJSONint(rel, "entityInstanceId") == memberId) {
                                    relStatus = CoreMethods.getJSONstring(rel, "status");
                                }
                            }
                        }
                    }

                    // No relationship leads to a link request. Active and pending each get their
                    // own alert, and any other status, e.g. "inactive", gets the
                    // previous-relationship alert.
                    if (relStatus.length() == 0) {
                        linkToCompany(companyURI);
                    } else if (relStatus.equalsIgnoreCase("active")) {
                        dialogDismiss();
                        CoreMethods.showAlert(context, null,
                                R.string.addCompanyErrorAlreadyLinked,
                                R.string.ok_button);
                    } else if (relStatus.equalsIgnoreCase("pending")) {
                        dialogDismiss();
                        CoreMethods.showAlert(context, null,
                                R.string.addCompanyErrorPendingLink,
                                R.string.ok_button);
                    } else {
                        dialogDismiss();
                        CoreMethods.showAlert(context, null,
                                R.string.addCompanyErrorPrevious,
                                R.string.ok_button);
                    }
                }
            }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed fetch only closes the dialog and logs; the user sees no alert.
            dialogDismiss();
            sLog.i("AddCompanyDetail", "Error :" + error.toString());
        }
    }) {
        @Override
        public Map<String, String> getParams()
                throws AuthFailureError {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Content-Type", "application/json");
            return params;
        }
    };

    RequestQueue queue1 = Volley.newRequestQueue(context);
    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
            1, 1f));
    queue1.add(jsonObjectRequest);

}
	
	
	
	/********************************************************************
	 * Display Alert and Exit
	 ********************************************************************/

	/**
	 * displaySuccessMessage()
	 */
	
	private static void displaySuccessMessage() {
		
		// The link path and the invite path both finish here with the invite-sent outcome.
		displaySuccessMessage(INVITE_SENT);
	}
	
	
	
	private static void displaySuccessMessage(int messageToSend) {
		
		// Clear all the displays
		try {
			// The dismiss call sits in a try block so that an error from the dialog does not stop
			// the rest of this method.
			MainLayout.screenDialog.dismiss();
		} catch (Exception ex) {}
		
		// The name is taken from the form only when no earlier step set it.
		if (newCompanyName == null) {
			newCompanyName = companyNameField.getText().toString();
		}
		// updateUI() below reloads a non-principal's own details into the principal fields, so the
		// record takes the principal as it stood before
		String principalFirstName = newPrincipalFirstName, principalLastName = newPrincipalLastName, principalMobile = newPrincipalMobile;
		
		// Clears the inputs and restores the "04" prefix; updateUI() then rebinds the views, hides
		// errors, resets the switch and fetches the member status again.
		companyNameField.setText("");
		firstNameField.setText("");
		lastNameField.setText("");
		mobileField.setText("04");
		updateUI();
		
		String message = activity.getResources().getString(R.string.addCompanyInviteSent);
		
		if (messageToSend == ALREADY_ACTIVE) {
			message = activity.getResources().getString(R.string.addCompanyAlreadyActive);
		} else if (messageToSend == ALREADY_PENDING) {
			message = activity.getResources().getString(R.string.addCompanyAlreadyPending);
		}
		
		// Only INVITE_SENT gets a title; both branches show the addCompanyInviteSent text as the
		// body.
		if (messageToSend == INVITE_SENT) {
			CoreMethods.showAlert(activity, activity.getResources().getString(R.string.addCompanyInviteTitle), activity.getResources().getString(R.string.addCompanyInviteSent), activity.getResources().getString(R.string.ok_button));
		} else {
			CoreMethods.showAlert(activity, null, activity.getResources().getString(R.string.addCompanyInviteSent), activity.getResources().getString(R.string.ok_button));
		}
		
		// The local company list before the change, used to tell a new link from a known company.
		List<Company> allCompanyList = Application.productDatasource.getCompany();
		
		sLog.w(LOG, "allCompanyList.size()="+allCompanyList.size());
		
		// Determine where we are adding to, if a principal watch out for downline
		
		if (addState == -1) {
			// check if in down line
			addState = 1;
			// Example: linking to company 42 when 42 is already stored puts addState back to -1,
			// which updates its status; if 42 is absent, addState stays 1 and a new record is
			// added.
			for (int i=0; i<allCompanyList.size(); i++) {
				Company company = allCompanyList.get(i);
				if (newCompanyId.equals(company.getCompanyID())) {
					addState = -1;
					break;
				}
			}
		}
		
		// addState 0 builds an Active Principal record; any other value builds a Pending Plumber
		// record.
		JSONObject newCompany = new JSONObject();
		try {
			newCompany.put(Constants.dataJSONCompanyID, newCompanyId);
			newCompany.put(Constants.dataJSONName, newCompanyName);
			if (addState == 0) {
				newCompany.put(Constants.dataJSONAssociationStatus, "Active");
				newCompany.put(Constants.dataJSONAssociationType, "Principal");
			} else {
				newCompany.put(Constants.dataJSONAssociationStatus, "Pending");
				newCompany.put(Constants.dataJSONAssociationType, "Plumber");
			}
			// On the link path these principal values are those updateUI() last loaded (a
			// non-principal's own stored names and mobile). On the principal-invite path,
			// addNewCompanyWithPrincipal() overwrote them with the invited person's details.
			newCompany.put(Constants.dataJSONPrincipalFirstName, principalFirstName);
			newCompany.put(Constants.dataJSONPrincipalLastName, principalLastName);
			newCompany.put(Constants.dataJSONPrincipalMobile, principalMobile);
		} catch (Exception e) {
			sLog.w(LOG, "addCompany error="+e.toString());	
		}
		sLog.w(LOG, "addCompany addState="+addState+", newCompany="+newCompany.toString());
		
		// States 0 and 1 insert the record; -1 only marks the existing local company as Pending.
		switch (addState) {
		case 0:	// principal, upline
		case 1:	// plumber, downline
			Application.productDatasource.addCompany(newCompany);
			break;
		default:
			Application.productDatasource.updateCompanyStatus(newCompanyId, "Pending");
			break;
		}
		
		// The list is re-read only for the size logged below.
		allCompanyList = Application.productDatasource.getCompany();
		sLog.w(LOG, "allCompanyList.size()="+allCompanyList.size());
		
		// A stored QR code waiting for processing sends the user on to ScanValidatedFragment with
		// the new company id.
		SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.SCAN_QRCODE, Context.MODE_PRIVATE);
		String qrCode = sharedPreferences.getString(Constants.SCAN_QRCODE_KEY, "");

		// Determine if there is a QR code waiting for processing
		
		if (qrCode.length() > 0) {
			Bundle bundle = new Bundle();
			bundle.putInt("companyId", newCompanyId);
			MainLayout.loadFragment = new ScanValidatedFragment();
			MainLayout.loadFragment.setArguments(bundle);
			MainLayout.pushToFragment();
		}
	}
	
	
	/**
	 * QR scan
	 */
	
	static Handler qrScanHandler = new Handler() {
		// Polls the QR process: when complete it hands off to response(). Otherwise, 1 s later a
		// Timer task, through the UI thread, starts a thread that posts another message, and the
		// check repeats.
		public void handleMessage(Message msg) {
			if (qrScannerProcess.isComplete()) {
				response(qrScannerProcess.isUsed());
			} else {
				Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Thread thread = new Thread(qrScanPollRunnable);
								thread.start();
							}
						});
					}
				}, 1000);
			}
		}
	};
	/**
	 * Fetches the registration prize for newCompanyId on a worker thread, then posts the first
	 * poll message.
	 */
	static Runnable qrScanStartRunnable = new Runnable() {
		public void run() {
			qrScannerProcess.getPurchaseRegistrationPrize(newCompanyId);
			qrScanHandler.sendEmptyMessage(0);		 
		}
	};	
	static Runnable qrScanPollRunnable = new Runnable() {
		public void run() {
			qrScanHandler.sendEmptyMessage(0);
		}
	};	
	
	private static void response(boolean isUsed) {
		
		try {
			// The dismiss call sits in a try block so that a dialog error does not block the
			// navigation below.
			MainLayout.screenDialog.dismiss();
		} catch (Exception ex) {}
		
		// Used the QR code
		
		if (!isUsed) {
			// An unused code marks the app as waiting for a prize from a scan, shows the dialog
			// again and fetches prizes; myPrizesHandler finishes the flow.
			qrCommon.setWaitingForPrize(true);
			qrCommon.setFromScan(true);
			
			MainLayout.screenDialog.start();

			Thread thread2 = new Thread(myPrizesStartRunnable);
			thread2.start();
			
		} else {
			sLog.w(LOG, "qrCommon.toString()= "+qrCommon.toString());
			
			sLog.w(LOG, "Used QR");					
			sLog.w(LOG, "qrCommon.isFromLogin()= "+qrCommon.isFromLogin()+" qrCommon.isFromRegistration()= "+qrCommon.isFromRegistration()+" qrCommon.isFromScan()= "+qrCommon.isFromScan());					
			// A used code is marked as not valid. The user then goes to the main screen when the
			// scan came from login, registration or the scan flow, and otherwise back one screen.
			qrCommon.setValidScan(false);
			// Clear this code
			if (qrCommon.isFromLogin() || qrCommon.isFromRegistration() || qrCommon.isFromScan()) {
				sLog.w(LOG, "qrCommon true");	
				MainLayout.navigationItemSelected(R.id.NAVIGATION_MAIN);
				MainLayout.pushToFragment();
			} else {
				
				sLog.w(LOG, "qrCommon.isFromLogin() false");	
				FragmentManager fragmentManager = MainLayout.actSupportFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.addToBackStack(null);					
				// Pops the top back-stack entry to return to the previous screen.
				fragmentManager.popBackStack();
			}	
		}	
	}
	

	/**
	 * companyProcess
	 */
	
	static Handler companyProcessHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Same one-second polling loop as qrScanHandler, but for the company process started
			// after an ABN registration.
			if (companyProcess.isProcessComplete()) {
				
				// Tells ScanValidatedFragment that the company list was updated before navigation
				// opens the confirm screen.
				ScanValidatedFragment.companyAddedToList = true;
				
				// Clear the dialog and the entered details in the company area
				
				dialogDismiss();			
				MainLayout.navigationItemSelected(R.id.NAVIGATION_CONFIRM_SCAN_VALIDATED);
			} else {
				Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Thread thread = new Thread(companyProcessPollRunnable);
								thread.start();
							}
						});
					}
				}, 1000);
			}
		}
	};
	static Runnable companyProcessRunnable = new Runnable() {
		public void run() {
			// startProcess() runs on the worker thread, then the first check is posted to the
			// handler.
			companyProcess.startProcess(activity);
			companyProcessHandler.sendEmptyMessage(0);		 
		}
	};	
	static Runnable companyProcessPollRunnable = new Runnable() {
		public void run() {
			companyProcessHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * myPrizesProcess
	 */

	static Handler myPrizesHandler = new Handler() {
		public void handleMessage(Message msg) {
			// When prizes are loaded, the handler closes the dialog, sets the popup flag and
			// returns to the main screen; otherwise it re-checks every second through MainLayout's
			// activity.
			if (myPrizesProcess.isProcessComplete()) {
				try {
					MainLayout.screenDialog.dismiss();
				} catch (Exception ex) {}		
				
				MainLayout.showPopup = true;
				MainLayout.navigationItemSelected(R.id.NAVIGATION_MAIN);
				MainLayout.pushToFragment();
			} else {
				Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						MainLayout.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Thread thread = new Thread(myPrizesPollRunnable);
								thread.start();
							}
						});
					}
				}, 1000);
			}
		}
	};
	static Runnable myPrizesStartRunnable = new Runnable() {
		public void run() {
			// getPrizes() runs on the worker thread, and only then is the first poll posted.
			myPrizesProcess.getPrizes();
			myPrizesHandler.sendEmptyMessage(0);		 
		}
	};	
	static Runnable myPrizesPollRunnable = new Runnable() {
		public void run() {
			myPrizesHandler.sendEmptyMessage(0);
		}
	};
	
}
