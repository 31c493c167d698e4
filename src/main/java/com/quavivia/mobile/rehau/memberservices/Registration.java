/*
 * Runs the member sign-up screen. It wires validation listeners onto the form fields and, as the
 * user leaves the email, mobile and ABN fields, checks those values against remote lookups. On
 * submit it builds a JSON registration graph and posts it with Volley. The email check runs in
 * EmailCheckerProcess and emailCheckHandler polls it once a second; when it finishes during a
 * submit it calls validateForm again, and the registration is posted on that second pass. A
 * successful post leads to getMemberData, which fetches the new member and saves it to shared
 * preferences, then runs the QR prize step (only when a scan code is stored) and the data load,
 * each polled the same way, before pushToMainPage finishes the activity. The listeners, Volley
 * callbacks and handlers share flags such as webServicesCalled, registeredButton, emailBeenChecked
 * and companySwitchState, and all of them run on the main thread.
 */
package com.quavivia.mobile.rehau.memberservices;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.DataLoadProcess;
import com.quavivia.mobile.rehau.custom.EmailCheckerProcess;
import com.quavivia.mobile.rehau.custom.QRCommon;
import com.quavivia.mobile.rehau.custom.QRScannerProcess;
import com.quavivia.mobile.rehau.datatypes.User;
import com.quavivia.mobile.rehau.loading.LandingScan;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Registration extends Activity {

	/**
	 * Tag for the elapsed-time log lines written by the registration, member and company-type
	 * callbacks.
	 */
	private static String LOG_TIMER = "RegistrationTimer";
	/**
	 * Start time in milliseconds of the most recently timed request. It is static and shared, so
	 * when two timed requests overlap, the earlier one's log measures from the later start.
	 */
	private static long timer = 0;
	private static Calendar calendar = Calendar.getInstance();
	
	public static int entityInstanceId = -1;
	public static int entityDefinitionId = -1;

	/**
	 * Set in onCreate to this instance. EmailCheckerProcess and QRScannerProcess receive it, and
	 * the poll timers call runOnUiThread on it to get back to the main thread.
	 */
	public static Activity activity;

	EditText emailField, passwordField, givenNameField, familyNameField,
			mobileField, companyNameField, abnField, companyOwnersFirstName,
			companyOwnersLastName, companyOwnersMobile,membershipField;

	TextView emailErrorField, passwordErrorField, givenNameErrorField,
			familyNameErrorField, mobileErrorField, companyNameErrorField,
			abnErrorField, companyOwnersFirstNameError,
			companyOwnersLastNameError, companyOwnersMobileError,emailLabelField,
			passwordLabelField, givenNameLabelField, familyNameLabelField,
			mobileLabelField, companyNameLabelField, abnLabelField,
			companyOwnersFirstNameLabel, companyOwnersLastNameLabel,
			companyOwnersMobileLabel;

	ImageView emailaddressImage, passwordImage, firstnameImage, lastnameImage,
			mobileImage, companyImage, abnImage,
			companyOwnersFirstNameImage, companyOwnersLastNameImage,
			companyOwnersMobileImage;

	LinearLayout companyWrapper, abnWrapper, signUpLayout;

	Button passwordShowHide;
	Switch companySwitch;
	private ImageView companySwitchImage;

	private Context context;

	// data
	private User user;

	int memberId;

	/**
	 * Text copied into the form by setupScreen. Null leaves a field empty because TextView treats
	 * null text as an empty string, and both mobile fields start with the prefix "04".
	 */
	private String prepopulateEmail = null;
	private String prepopulatePassword = null;
	private String prepopulateFirstName = null;
	private String prepopulateLastName = null;
	private String prepopulateMobile = "04";
	private String prepopulateCompanyName = null;
	private String prepopulatePrincipalFirstName = null;
	private String prepopulatePrincipalLastName = null;
	private String prepopulatePrincipalMobile = "04";

	private String LOG = "Registration";

	/**
	 * False while the password is masked. The show/hide button flips it after it changes the input
	 * type.
	 */
	boolean passwordShowState = false;

	/**
	 * Filled from the registration response by checkResponse. If newUserId is still 0 when
	 * getMemberData runs, no member id came back and the generic error is shown instead of a
	 * member fetch.
	 */
	private int newUserId = 0;
	private int newCompanyId = 0;

	/**
	 * True when the sign-up row's checkbox is ticked. The ABN box is then shown, and
	 * runRegistration sends the principal-only graph with an ABN instead of the
	 * plumber-plus-principal graph.
	 */
	private boolean companySwitchState = false;

	String[] imagesList = null;

	/**
	 * Guards runRegistration so a second POST is not queued while one is outstanding. The response
	 * callback, the failure branch of webSuccess and displayError clear it, and so do the lookup
	 * callbacks.
	 */
	private boolean webServicesCalled = false;
	private int titleValue = 0;

	/**
	 * Error messages that checkResponse collects from one registration response. webSuccess
	 * replaces the list before each parse and joins it into a single alert.
	 */
	private List<String> errorMessageList = new ArrayList<String>();

	private String membershipNumber = null;
	
	/**
	 * Latest values sent to a remote lookup. A lookup that finds the value already registered
	 * clears its field, so the value is not treated as current any more.
	 */
	private String currentEmail = "";
	private String currentABN = "";
	
	/**
	 * Result of the last completed email lookup, written by emailCheckHandler.
	 */
	private boolean validatedEmail = false;
	private boolean validatedABN = false;
	
	private String currentMobile = "";
	// values the lookups found already registered; the form refuses them at sign up
	private String takenMobile;
	private String takenABN;
	private boolean validatedPassword = false;
	private boolean validatedFirstName = false;
	private boolean validatedMobile = false;
	private boolean validatedLastName = false;
	
	private boolean abnAlreadyRegistered = false;
	private boolean existingMembership = false;
	
	private String emailCheck = "NOTDONE";

	/**
	 * Spinner shown while a submit is in progress. validateForm replaces it only when it is not
	 * already showing, so the second pass after the email check keeps the same dialog open.
	 */
	private static ScreenDialog screenDialog;

	/**
	 * True only when the checker has finished for the same address (case-insensitive) and reported
	 * it valid, or when the email box is empty. validateForm posts the registration only when this
	 * is true.
	 */
	private boolean emailBeenChecked = false;

	/**
	 * Set true by a submit and false by a focus-out email check. When the email lookup completes,
	 * emailCheckHandler resubmits the form only if the lookup was started by a submit.
	 */
	private boolean registeredButton = false;
	/**
	 * Address last handed to the email checker. Its result counts for the current text only when
	 * the two still match.
	 */
	private String checkedEmail = "";

	// QR Process
	private QRScannerProcess qrScannerProcess;
	public QRCommon qrCommon;

	// email checker process
	private EmailCheckerProcess emailCheckerProcess;

	// data load process
	private DataLoadProcess dataLoadProcess;
	private static Looper myLooper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static reference has to be set before the two process objects below are built,
		// because both of them receive it.
		activity = this;

		// email checker process
		emailCheckerProcess = new EmailCheckerProcess(activity);

		// Removing the background drawable leaves the action bar transparent over the form.
		getActionBar().setBackgroundDrawable(null);
		screenDialog = new ScreenDialog(this, R.string.spinner_register);

		// QR setup
		qrScannerProcess = new QRScannerProcess(activity);
		qrCommon = new QRCommon();

		// setup Screen
		setupScreen();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.registration_form, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		// The home case is the up arrow that setupScreen enables. It just closes the form, and
		// nothing is saved.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	/**
	 * Inflates the form, finds every view, attaches all listeners and fills the fields from the
	 * prepopulate values. onActivityResult calls it again, which builds new views, so anything
	 * typed before that point is replaced by the prepopulate values.
	 */
	private void setupScreen() {
		setContentView(R.layout.registration_form);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.signup_form_title);
		actionBar.setDisplayHomeAsUpEnabled(true);

		companyWrapper = (LinearLayout) findViewById(R.id.company_wrapper);
		abnWrapper = (LinearLayout) findViewById(R.id.abn_wrapper);
		signUpLayout = (LinearLayout) findViewById(R.id.signUp_layout);

		// Context
		context = this;

		LinearLayout mainLinearlayout = (LinearLayout) findViewById(R.id.linearLayout);

		// The app typeface is applied to the whole tree once here. The password toggle applies it
		// again to its own field later.
		CoreMethods.setAllTypeface(context, mainLinearlayout);

		// Text Views
		emailLabelField = (TextView) findViewById(R.id.email_label_text_view);
		passwordLabelField = (TextView) findViewById(R.id.password_label_text_view);
		givenNameLabelField = (TextView) findViewById(R.id.first_name_label_text_view);
		familyNameLabelField = (TextView) findViewById(R.id.last_name_label_text_view);
		mobileLabelField = (TextView) findViewById(R.id.mobile_label_text_view);
		companyNameLabelField = (TextView) findViewById(R.id.company_name_label_text_view);
		abnLabelField = (TextView) findViewById(R.id.abn_label_text_view);
		companyOwnersFirstNameLabel = (TextView) findViewById(R.id.company_first_name_label_text_view);
		companyOwnersLastNameLabel = (TextView) findViewById(R.id.company_last_name_label_text_view);
		companyOwnersMobileLabel = (TextView) findViewById(R.id.company_mobile_label_text_view);

		emailField = (EditText) mainLinearlayout
				.findViewById(R.id.signup_form_emailaddress);

		passwordField = (EditText) mainLinearlayout
				.findViewById(R.id.signup_form_password);

		givenNameField = (EditText) mainLinearlayout
				.findViewById(R.id.signup_form_firstname);

		familyNameField = (EditText) mainLinearlayout
				.findViewById(R.id.signup_form_lastname);

		mobileField = (EditText) mainLinearlayout
				.findViewById(R.id.member_mobile);

		companyNameField = (EditText) mainLinearlayout
				.findViewById(R.id.company_name);

		abnField = (EditText) mainLinearlayout.findViewById(R.id.abn);

		companyOwnersFirstName = (EditText) mainLinearlayout
				.findViewById(R.id.company_first_name);

		companyOwnersLastName = (EditText) mainLinearlayout
				.findViewById(R.id.company_last_name);

		companyOwnersMobile = (EditText) mainLinearlayout
				.findViewById(R.id.company_mobile);

		emailErrorField = (TextView) findViewById(R.id.signup_form_emailaddress_error);

		passwordErrorField = (TextView) findViewById(R.id.signup_form_password_error);

		givenNameErrorField = (TextView) findViewById(R.id.signup_form_firstname_error);

		familyNameErrorField = (TextView) findViewById(R.id.signup_form_lastname_error);

		mobileErrorField = (TextView) findViewById(R.id.member_mobile_error);

		companyNameErrorField = (TextView) findViewById(R.id.company_name_error);

		abnErrorField = (TextView) findViewById(R.id.abn_error);

		companyOwnersFirstNameError = (TextView) findViewById(R.id.company_first_name_error);

		companyOwnersLastNameError = (TextView) findViewById(R.id.company_last_name_error);

		companyOwnersMobileError = (TextView) findViewById(R.id.company_mobile_error);

		emailField.setCompoundDrawables(null, null,
				getResources().getDrawable(R.drawable.ico_tick), null);

		emailErrorField.setText("");
		passwordErrorField.setText("");
		givenNameErrorField.setText("");
		familyNameErrorField.setText("");

		emailaddressImage = (ImageView) mainLinearlayout
				.findViewById(R.id.signup_form_emailaddress_image);
		// Every tick or spinner image starts hidden. It appears only after a local validation
		// passes or a remote lookup returns.
		emailaddressImage.setVisibility(ImageView.INVISIBLE);

		passwordImage = (ImageView) mainLinearlayout
				.findViewById(R.id.signup_form_password_image);
		passwordImage.setVisibility(ImageView.INVISIBLE);

		firstnameImage = (ImageView) mainLinearlayout
				.findViewById(R.id.signup_form_firstname_image);
		firstnameImage.setVisibility(ImageView.INVISIBLE);

		lastnameImage = (ImageView) mainLinearlayout
				.findViewById(R.id.signup_form_lastname_image);
		lastnameImage.setVisibility(ImageView.INVISIBLE);

		mobileImage = (ImageView) mainLinearlayout
				.findViewById(R.id.member_mobile_image);
		mobileImage.setVisibility(ImageView.INVISIBLE);

		companyImage = (ImageView) mainLinearlayout
				.findViewById(R.id.company_name_image);
		companyImage.setVisibility(ImageView.INVISIBLE);

		abnImage = (ImageView) mainLinearlayout.findViewById(R.id.abn_image);
		abnImage.setVisibility(ImageView.INVISIBLE);

		companyOwnersFirstNameImage = (ImageView) mainLinearlayout
				.findViewById(R.id.company_first_name_image);
		companyOwnersFirstNameImage.setVisibility(ImageView.INVISIBLE);

		companyOwnersLastNameImage = (ImageView) mainLinearlayout
				.findViewById(R.id.company_last_name_image);

		companyOwnersLastNameImage.setVisibility(ImageView.INVISIBLE);

		companyOwnersMobileImage = (ImageView) mainLinearlayout
				.findViewById(R.id.company_mobile_image);
		companyOwnersMobileImage.setVisibility(ImageView.INVISIBLE);

		// After every edit, the show/hide button's visibility is updated to follow whether the
		// password is empty.
		passwordField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				passwordSwitch();
			}
		});

		// The remote email check runs only when focus leaves the field, the device is online and
		// the trimmed address is non-empty and well formed.
		emailField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {

					if (CoreMethods.isDeviceOnline(Registration.this)) {
						currentEmail = emailField.getText().toString().trim();

						// Leaving the field resets the checked state, so an address edited after
						// an earlier successful check has to be checked again.
						emailBeenChecked = false;

						if (currentEmail.length() > 0) {

							checkedEmail = currentEmail;

							if (validateEmail()) {

								// Clearing registeredButton means this lookup only updates the
								// field's tick or error when it completes. It does not submit the
								// form.
								registeredButton = false;

								emailCheckerProcess.lookupEmail(currentEmail,
										emailaddressImage);

								// The thread only sends the first poll message. emailCheckHandler
								// then keeps polling once a second until the checker reports
								// complete.
								Thread t = new Thread(emailCheckRunnable);
								t.start();
							}
						}
					}
				}
			}
		});

		// A password is validated locally only. No lookup is made for it.
		passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					validatePassword();
				}
			}
		});

		// The first-name box takes the initial focus, so the first focus-out that runs validation
		// is on that field.
		givenNameField.requestFocus();

		givenNameField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					validateFirstName();
				}
			}
		});

		familyNameField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					validateLastName();
				}
			}
		});

		companyOwnersFirstName
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							validateCompanyFirstName();
						}
					}
				});

		companyOwnersMobile
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							validateCompanyMobile();
						}
					}
				});

		familyNameField.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					validateLastName();
				}

				// Returning false lets the keyboard's own Done handling, such as closing the
				// keyboard, still run after validation.
				return false;
			}
		});

		// Show and Hide Password
		passwordShowHide = (Button) findViewById(R.id.signup_form_show_password);

		passwordShowHide.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The visible state drops the password variation and suggestions. Going back to
				// masked restores the password variation, so the text is hidden again.
				if (!passwordShowState) {
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					passwordShowHide.setText(getString(R.string.signup_form_hide_password));
				} else {
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordShowHide.setText(getString(R.string.signup_form_show_password));
				}

				passwordShowState = !passwordShowState;

				// Changing the input type can reset the field's typeface, so the app typeface is
				// applied again afterwards.
				CoreMethods.setAllTypeface(activity, passwordField);

				// Focus is kept on the field and the cursor is put at the end, so the user can
				// carry on typing after the toggle.
				passwordField.requestFocus();
				passwordField.setSelection(passwordField.getText().toString()
						.length());
			}
		});

		passwordField.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				passwordSwitch();
				// Returning false leaves the key to be handled normally. The listener only updates
				// the button's visibility.
				return false;
			}
		});

		companyNameField
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							validateCompanyName();
						}
					}
				});

		mobileField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// On focus the cursor moves to the end, after any prefix such as the prefilled
				// "04".
				if (hasFocus) {
					mobileField.setSelection(mobileField.getText().length());
				} else
					// when focus is lost check that the text field has
					// valid value.
					if (CoreMethods.isDeviceOnline(Registration.this)) {

						// currentMobile holds the number with formatting removed. That same form
						// is sent to the lookup and compared with takenMobile later.
						currentMobile = CoreMethods
								.deformatAusMobile(mobileField.getText()
										.toString().trim());

						// validateMobile also rewrites the field in its formatted form. The lookup
						// runs only when the local check passes, so an empty, malformed or
						// already-taken number never reaches the server.
						if (validateMobile()) {

							lookupMobile(currentMobile);

						}
					}
			}
		});

		companyOwnersLastName
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							validateCompanyLastName();
						}
					}
				});

		abnField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					abnField.setSelection(abnField.getText().length());
				} else
					// when focus is lost check that the text field has
					// valid value.

					if (CoreMethods.isDeviceOnline(Registration.this)) {
						// Spaces are removed before validation, so "12 345 678 901" is checked as
						// "12345678901".
						currentABN = abnField.getText().toString().trim().replace(" ", "");

						if (validateABN()) {
							// This length check is a second guard. Only a non-empty ABN that
							// passed local validation is looked up.
							if (currentABN.length() > 0) {
								lookupABN(currentABN);
							}

						}
					}
			}
		});

		// When the owner's mobile box gains focus, the cursor goes to the end of the prefilled
		// number.
		companyOwnersMobile
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if ((hasFocus)) {
							companyOwnersMobile.setSelection(companyOwnersMobile
									.getText().length());
						}
					}
				});

		// preset form values if present
		emailField.setText(prepopulateEmail);
		// These setText calls run on every setupScreen pass. Each field gets its prepopulate
		// value, and null fields come out empty.
		passwordField.setText(prepopulatePassword);
		givenNameField.setText(prepopulateFirstName);
		familyNameField.setText(prepopulateLastName);
		mobileField.setText(prepopulateMobile);
		companyNameField.setText(prepopulateCompanyName);
		companyOwnersFirstName.setText(prepopulatePrincipalFirstName);
		companyOwnersLastName.setText(prepopulatePrincipalLastName);
		companyOwnersMobile.setText(prepopulatePrincipalMobile);

		// Called once after prefilling, so the show/hide button matches the initial password text
		// before any typing happens.
		passwordSwitch();

		TextView termsAndPrivacy = (TextView) findViewById(R.id.signup_form_terms_privacy);

		// format string
		String termsPrivacy = getString(R.string.signup_form_terms_and_privacy);
		
		// replace red token
		int rehauRedColour = 0x00FFFFFF & getResources().getColor(R.color.rehauRed);
		// The mask drops the alpha byte so the colour can be written as six hex digits. For
		// example, a colour of 0xFF123456 becomes 0x123456, then "#123456". Every "rehauRed" token
		// in the resource string is replaced with that hex value.
		String redString = String.format("#%06X", rehauRedColour);
		termsPrivacy = termsPrivacy.replace("rehauRed", redString);

		sLog.w(LOG, "termsPrivacy HTML=" + termsPrivacy);
		// The string resource is HTML, so its markup and the colour inserted above are rendered
		// rather than shown as text.
		termsAndPrivacy.setText(Html.fromHtml(termsPrivacy));

		// Tapping the text opens the terms and privacy popup anchored to this view.
		termsAndPrivacy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CoreMethods.popupTermsPrivacy(context,
						findViewById(R.id.signup_form_terms_privacy));
			}
		});

		Button signUpButton = (Button) findViewById(R.id.signup_button_click);

		// The online check is made here and again inside validateForm, so going offline shows the
		// offline dialog instead of the spinner.
		signUpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CoreMethods.isDeviceOnline(Registration.this)) {
					validateForm();
				} else {
					CoreMethods.showOfflineDialog(context);
				}
			}
		});

		companySwitchImage = (ImageView) findViewById(R.id.signup_form_comms);

		// Tapping anywhere on the row toggles the checkbox. Checked hides the company-details
		// block and shows the ABN box; unchecked does the reverse.
		signUpLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				companySwitchState = !companySwitchState;

				if (companySwitchState) {
					companySwitchImage
							.setImageResource(R.drawable.checkbox_checked);
					companyWrapper.setVisibility(View.GONE);
					abnWrapper.setVisibility(View.VISIBLE);
				} else {
					companySwitchImage
							.setImageResource(R.drawable.checkbox_unchecked);
					companyWrapper.setVisibility(View.VISIBLE);
					abnWrapper.setVisibility(View.GONE);
				}

			}
		});

	}

	/**
	 * Shows the show/hide button only when the trimmed password is non-empty. A password made only
	 * of spaces therefore hides the button.
	 */
	private void passwordSwitch() {
		String passText = passwordField.getText().toString().trim();

		if (passText.length() == 0) {
			passwordShowHide.setVisibility(Button.INVISIBLE);

		} else {
			passwordShowHide.setVisibility(Button.VISIBLE);
		}
	}

	/**
	 * Fails only for a non-empty address that CoreMethods.isValidEmail rejects, so an empty box
	 * passes here. Whether the address is already registered is decided separately by the email
	 * lookup. The tick stays hidden in both branches until lookupEmailSuccess shows it.
	 */
	private boolean validateEmail() {
		boolean isValid = true;

		// email email address
		if (emailField.getText().toString().trim().length() > 0
				&& CoreMethods.isValidEmail(emailField.getText().toString()) == false) {
			emailErrorField.setText(getResources().getString(
					R.string.signup_form_email_not_valid));
			emailErrorField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			emailLabelField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			emailaddressImage.setVisibility(ImageView.INVISIBLE);
			CoreMethods.setBackground(emailField, R.drawable.edit_text_error_border);
			emailErrorField.setVisibility(TextView.VISIBLE);

			isValid = false;

		} else {
			emailErrorField.setText("");
			emailaddressImage.setVisibility(ImageView.INVISIBLE);
			emailLabelField.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));
			CoreMethods.setBackground(emailField, R.drawable.edit_text_border);
			emailErrorField.setVisibility(TextView.GONE);
		}

		return isValid;

	}

	/**
	 * Validity is decided by CoreMethods.isValidPassword. On failure the message is the required
	 * text when the box is empty, or the short-password text otherwise. The tick is shown only on
	 * success.
	 */
	private boolean validatePassword() {
		boolean isValid = true;

		String passwordString = passwordField.getText().toString();

		if (!CoreMethods.isValidPassword(passwordString)) {

			isValid = false;

			String passwordMessage = getResources().getString(
					R.string.signup_form_password_required);

			// Any typed characters switch the message from required to the short-password message.
			if (passwordString.length() > 0) {

				passwordMessage = getResources().getString(
						R.string.signup_form_password_short_message);

			}

			passwordErrorField.setText(passwordMessage);
			passwordErrorField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			passwordImage.setVisibility(ImageView.INVISIBLE);
			CoreMethods.setBackground(passwordField, R.drawable.edit_text_error_border);
			passwordErrorField.setVisibility(TextView.VISIBLE);
			passwordLabelField.setTextColor(getResources().getColor(
					R.color.errorTextColor));

		} else {
			passwordErrorField.setText("");
			passwordErrorField.setVisibility(TextView.GONE);
			passwordImage.setVisibility(ImageView.VISIBLE);
			CoreMethods.setBackground(passwordField, R.drawable.edit_text_border);
			passwordLabelField.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));

		}
		return isValid;
	}

	// Validate form field
	private boolean validateFirstName() {
		// All spaces are removed before the check, so "Mary Ann" is validated as "MaryAnn". The
		// field text itself is not changed, and runRegistration sends it trimmed with the inner
		// space kept.
		boolean isValid = true;

		// remove spaces from name
		String firstNameValue = givenNameField.getText().toString().trim()
				.replace(" ", "");

		if (firstNameValue.length() == 0
				|| !CoreMethods.isValidName(firstNameValue)) {
			isValid = false;

			if (firstNameValue.length() == 0) {
				givenNameErrorField.setText(getResources().getString(
						R.string.signup_form_firstname_required));
			} else {
				givenNameErrorField.setText(getResources().getString(
						R.string.signup_form_firstname_not_valid));
			}

			givenNameErrorField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			firstnameImage.setVisibility(ImageView.INVISIBLE);
			CoreMethods.setBackground(givenNameField, R.drawable.edit_text_error_border);
			givenNameLabelField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			givenNameErrorField.setVisibility(TextView.VISIBLE);

		} else {
			givenNameErrorField.setText("");
			givenNameErrorField.setVisibility(TextView.GONE);
			firstnameImage.setVisibility(ImageView.VISIBLE);
			CoreMethods.setBackground(givenNameField, R.drawable.edit_text_border);
			givenNameLabelField.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));
		}
		return isValid;
	}

	/**
	 * Normalises the number by deformatting and then reformatting it. It fails when the result is
	 * not a valid Australian mobile, when the box is empty, or when the number matches one a
	 * lookup already reported as taken. Error text takes priority in that order: empty, taken,
	 * invalid.
	 */
	private boolean validateMobile() {
		boolean isValid = true;

		String mobileNumber = CoreMethods.formatAusMobile(CoreMethods
				.deformatAusMobile(mobileField.getText().toString().trim()));

		// takenMobile is null until a lookup reports a clash, and equals(null) is false, so the
		// taken test cannot fail before any lookup has returned.
		if (!CoreMethods.isValidAusMobile(mobileNumber)
				|| (mobileField.getText().toString().trim().length() == 0)
				|| CoreMethods.deformatAusMobile(mobileNumber).equals(takenMobile)) {

			isValid = false;

			if (mobileField.getText().toString().trim().length() == 0) {

				mobileErrorField.setText(getResources().getString(
						R.string.signup_mobile_required));

			} else if (CoreMethods.deformatAusMobile(mobileNumber).equals(takenMobile)) {
				mobileErrorField.setText(getResources().getString(
						R.string.signup_form_mobile_exists));
			} else {
				mobileErrorField.setText(getResources().getString(
						R.string.signup_mobile_invalid_message));
			}

			mobileErrorField.setVisibility(TextView.VISIBLE);
			mobileErrorField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			mobileLabelField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			CoreMethods.setBackground(mobileField, R.drawable.edit_text_error_border);
			mobileImage.setVisibility(ImageView.INVISIBLE);

		} else {
			mobileErrorField.setText("");
			mobileErrorField.setVisibility(TextView.GONE);
			CoreMethods.setBackground(mobileField, R.drawable.edit_text_border);
			mobileLabelField.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));
			mobileImage.setVisibility(ImageView.VISIBLE);

		}

		// The normalised form is written back even when the number is invalid, so the user sees
		// how the number was read.
		mobileField.setText(mobileNumber);

		return isValid;
	}

	/**
	 * Same normalisation as validateMobile, but there is no check against numbers already taken.
	 * In the valid branch the tick appears only when the box holds text.
	 */
	private boolean validateCompanyMobile() {
		boolean isValid = true;
		String mobileNumber = CoreMethods.formatAusMobile(CoreMethods
				.deformatAusMobile(companyOwnersMobile.getText().toString()
						.trim()));

		// When the number is invalid, the invalid-number message takes priority over the required
		// message.
		if (!CoreMethods.isValidAusMobile(mobileNumber)
				|| (companyOwnersMobile.getText().toString().trim().length() == 0)) {
			isValid = false;

			if (!CoreMethods.isValidAusMobile(mobileNumber)) {

				companyOwnersMobileError.setText(getResources().getString(
						R.string.signup_owners_mobile_invalid_message));

			} else {

				companyOwnersMobileError.setText(getResources().getString(
						R.string.signup_owners_mobile_required));
			}

			companyOwnersMobileError.setVisibility(TextView.VISIBLE);
			companyOwnersMobileError.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			companyOwnersMobileLabel.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			CoreMethods.setBackground(companyOwnersMobile, R.drawable.edit_text_error_border);
			companyOwnersMobileImage.setVisibility(ImageView.INVISIBLE);

		} else {
			companyOwnersMobileError.setText("");
			companyOwnersMobileError.setVisibility(TextView.GONE);
			CoreMethods.setBackground(companyOwnersMobile, R.drawable.edit_text_border);
			companyOwnersMobileLabel.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));
			if (companyOwnersMobile.getText().toString().trim().length() > 0) {
				companyOwnersMobileImage.setVisibility(ImageView.VISIBLE);
			} else {
				companyOwnersMobileImage.setVisibility(ImageView.INVISIBLE);
			}
		}

		companyOwnersMobile.setText(mobileNumber);

		return isValid;
	}

	/**
	 * Spaces are removed before the check, as for the member's first name. An empty value gets the
	 * required message, and any other failure gets the owner's name error text.
	 */
	private boolean validateCompanyFirstName() {
		boolean isValid = true;
		String companyFirstName = companyOwnersFirstName.getText().toString()
				.trim().replace(" ", "");

		if (!CoreMethods.isValidName(companyFirstName)
				|| companyFirstName.length() == 0) {
			isValid = false;

			if (companyFirstName.length() == 0) {

				companyOwnersFirstNameError.setText(getResources().getString(
						R.string.signup_form_company_first_name_required));

			} else {

				companyOwnersFirstNameError.setText(getResources().getString(
						R.string.signup_form_company_first_name_numeric_error));

			}

			companyOwnersFirstNameError.setVisibility(TextView.VISIBLE);
			companyOwnersFirstNameError.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			companyOwnersFirstNameLabel.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			CoreMethods.setBackground(companyOwnersFirstName, R.drawable.edit_text_error_border);
			companyOwnersFirstNameImage.setVisibility(ImageView.INVISIBLE);

		} else {
			companyOwnersFirstNameError.setText("");
			companyOwnersFirstNameError.setVisibility(TextView.GONE);
			CoreMethods.setBackground(companyOwnersFirstName, R.drawable.edit_text_border);
			companyOwnersFirstNameImage.setVisibility(ImageView.VISIBLE);
			companyOwnersFirstNameLabel.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));
		}

		return isValid;
	}

	/**
	 * Inner spaces are removed before CoreMethods.isValidName runs, as for the first name. An
	 * empty value gets its own message.
	 */
	private boolean validateCompanyLastName() {

		boolean isValid = true;
		// remove spaces from name
		String companyLastName = companyOwnersLastName.getText().toString()
				.trim().replace(" ", "");

		if (companyLastName.length() == 0
				|| !CoreMethods.isValidName(companyLastName)) {
			isValid = false;

			if (companyLastName.length() == 0) {

				companyOwnersLastNameError.setText(getResources().getString(
						R.string.signup_form_company_last_name_required));

			} else {
				companyOwnersLastNameError.setText(getResources().getString(
						R.string.signup_form_company_last_name_numeric_error));
			}

			companyOwnersLastNameError.setVisibility(TextView.VISIBLE);
			companyOwnersLastNameError.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			companyOwnersLastNameLabel.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			CoreMethods.setBackground(companyOwnersLastName, R.drawable.edit_text_error_border);
			companyOwnersLastNameImage.setVisibility(ImageView.INVISIBLE);

		} else {
			companyOwnersLastNameError.setText("");
			companyOwnersLastNameError.setVisibility(TextView.GONE);
			CoreMethods.setBackground(companyOwnersLastName, R.drawable.edit_text_border);
			companyOwnersLastNameLabel.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));

			// The tick is turned on only for non-empty text. Otherwise the image keeps whatever
			// visibility it already had.
			if (companyOwnersLastName.getText().toString().trim().length() > 0) {
				companyOwnersLastNameImage.setVisibility(ImageView.VISIBLE);
			}
		}

		return isValid;

	}

	/**
	 * The only rule is that the trimmed company name is not empty.
	 */
	private boolean validateCompanyName() {
		boolean isValid = true;

		if (companyNameField.getText().toString().trim().length() == 0) {

			isValid = false;
			companyNameErrorField.setText(getResources().getString(
					R.string.signup_form_company_name_required));
			companyImage.setVisibility(ImageView.INVISIBLE);
			companyNameErrorField.setVisibility(TextView.VISIBLE);
			companyNameErrorField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			companyNameLabelField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			CoreMethods.setBackground(companyNameField, R.drawable.edit_text_error_border);

		} else {
			CoreMethods.setBackground(companyNameField, R.drawable.edit_text_border);

			companyNameErrorField.setText("");
			companyNameErrorField.setVisibility(TextView.GONE);
			companyNameLabelField.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));
			companyImage.setVisibility(ImageView.VISIBLE);

		}
		return isValid;
	}

	/**
	 * Unlike the first-name checks, inner spaces are kept when CoreMethods.isValidName runs here,
	 * and every failure shows the same required message.
	 */
	private boolean validateLastName() {

		boolean isValid = true;

		if (!CoreMethods.isValidName(familyNameField.getText().toString()
				.trim())) {
			isValid = false;
			familyNameErrorField.setText(getResources().getString(
					R.string.signup_form_lastname_required));
			familyNameErrorField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			lastnameImage.setVisibility(ImageView.INVISIBLE);
			CoreMethods.setBackground(familyNameField, R.drawable.edit_text_error_border);
			familyNameLabelField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			familyNameErrorField.setVisibility(TextView.VISIBLE);
		} else {
			familyNameErrorField.setText("");
			familyNameErrorField.setVisibility(TextView.GONE);
			lastnameImage.setVisibility(ImageView.VISIBLE);
			CoreMethods.setBackground(familyNameField, R.drawable.edit_text_border);
			familyNameLabelField.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));
		}

		return isValid;

	}

	/**
	 * Fails when CoreMethods.isValidABN rejects the value or a lookup already reported it as
	 * registered. Error text takes priority in that order: already registered, then malformed,
	 * then required.
	 */
	private boolean validateABN() {
		boolean isValid = true;

		String abnValue = abnField.getText().toString().trim().replace(" ", "");

		// takenABN is null until lookupABNSuccess records a clash, so before that the only test
		// that applies is the format check.
		if (!CoreMethods.isValidABN(abnValue) || abnValue.equals(takenABN)) {
			isValid = false;

			if (abnValue.equals(takenABN)) {
				abnErrorField.setText(getResources().getString(
						R.string.signup_form_abn_already_registered));
			} else if (abnValue.length() > 0) {
				abnErrorField.setText(getResources().getString(
						R.string.signup_form_abn_string_required));
			} else {
				abnErrorField.setText(getResources().getString(
						R.string.signup_form_abn_required));
			}
			abnErrorField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			abnLabelField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			abnImage.setVisibility(ImageView.INVISIBLE);
			CoreMethods.setBackground(abnField, R.drawable.edit_text_error_border);
			abnErrorField.setVisibility(TextView.VISIBLE);
		} else {
			abnErrorField.setText("");
			abnErrorField.setVisibility(TextView.GONE);
			abnImage.setVisibility(ImageView.VISIBLE);
			abnLabelField.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));
			CoreMethods.setBackground(abnField, R.drawable.edit_text_border);
			// Only a valid ABN is written back without spaces. An invalid entry keeps what the
			// user typed.
			abnField.setText(abnValue);
		}

		return isValid;
	}

	/**
	 * Validates every field in screen order, shows each field's error, and puts focus on the first
	 * field that fails. It posts the registration only when every field passes and the email has
	 * been confirmed. When the email still needs a lookup, this pass ends and emailCheckHandler
	 * calls the method again once the lookup is done.
	 */
	private void validateForm() {

		// Marks this as a submit, so a finished email lookup will come back here instead of only
		// updating the field.
		registeredButton = true;

		// set bool
		boolean isValid = true;

		// only the first invalid field takes focus
		boolean formItemHasFocus = false;

		// When offline, no field is validated and the offline dialog is shown.
		if (CoreMethods.isDeviceOnline(context)) {
			sLog.w(LOG, "check spinner " + screenDialog.isShowing());
			// On the second pass triggered by the email check, the existing spinner is still
			// showing and is reused.
			if (!screenDialog.isShowing()) {
				screenDialog = new ScreenDialog(this, R.string.spinner_register);
				screenDialog.show();
			}

			// Check each field is valid and set focus accordingly

			// First name
			if (validateFirstName() == false) {
				isValid = false;
				givenNameField.requestFocus();
				formItemHasFocus = true;
			}

			// Lastnames
			if (validateLastName() == false) {
				isValid = false;
				if (formItemHasFocus == false) {
					familyNameField.requestFocus();
					formItemHasFocus = true;
				}
			}

			// Mobile
			if (validateMobile() == false) {
				isValid = false;
				if (formItemHasFocus == false) {
					mobileField.requestFocus();
					formItemHasFocus = true;
				}
			}

			// The remote email step runs only when the address passes the local format check. A
			// malformed address fails the form at once.
			if (validateEmail()) {
				String email = emailField.getText().toString().trim();
				// Reset first, so only the tests below can confirm the address on this pass.
				emailBeenChecked = false;

				// check if process is complete

				if(emailCheckerProcess.isComplete()){
					// A finished lookup counts only if it was for this same address, compared
					// case-insensitively, and found it free. An empty box is also accepted once
					// the checker is idle.
					sLog.w(LOG, "emailCheckerProcess.isComplete()");
					
					if(checkedEmail.equalsIgnoreCase(email) && emailCheckerProcess.isValid()){
						sLog.w(LOG, "checkedEmail.equalsIgnoreCase(currentEmail)");
						emailBeenChecked = true;
					}
					else if (email.length() == 0)  {
						sLog.w(LOG, "currentEmail.length() == 0");
						emailBeenChecked = true;
					}
					
				} 
				
				// Not confirmed yet, so the current address becomes the one being checked and this
				// pass cannot submit.
				if(!emailBeenChecked){
					checkedEmail = email;
					validatedEmail = false;
					
					sLog.w(LOG, "!emailBeenChecked ");
					sLog.w(LOG, "emailCheckerProcess.isValid() " + emailCheckerProcess.isValid());

					// A new lookup starts only when the checker is idle. If one is already
					// running, the poll below waits for that lookup to finish.
					if (emailCheckerProcess.isComplete()) {
						emailCheckerProcess.lookupEmail(email, emailaddressImage);
						sLog.w(LOG, "start process");
					}
					
					// The poll runs whether or not a new lookup started. When it finishes,
					// emailCheckHandler either resubmits or puts focus back on the email box.
					Thread t = new Thread(emailCheckRunnable);
					t.start();
				}
				else {
					// Confirmed on this pass, which satisfies the emailBeenChecked condition for
					// submitting below.
					validatedEmail = true;
					emailBeenChecked = true;
				}
			}
			else {
				// A malformed address takes focus only when no earlier field has already claimed
				// it.
				isValid = false;
				if (formItemHasFocus == false) {
					emailField.requestFocus();
					formItemHasFocus = true;
				}
			}

			// Validate Passwords

			if (validatePassword() == false) {
				isValid = false;
				if (formItemHasFocus == false) {
					passwordField.requestFocus();
					formItemHasFocus = true;
				}

			}

			// Company name
			if (validateCompanyName() == false) {
				isValid = false;
				if (formItemHasFocus == false) {
					companyNameField.requestFocus();
					formItemHasFocus = true;
				}
			}

			// Validate company/ABN toggle
			if (companySwitchState) {

				// company switch on - check ABN

				if (validateABN() == false) {
					// When the checkbox is ticked, the ABN is the only company field checked here.
					// Otherwise the owner's first name, last name and mobile are checked instead.
					isValid = false;

					if (formItemHasFocus == false) {
						abnField.requestFocus();
						formItemHasFocus = true;
					}
				}

			} else {

				// Validate Company first name
				if (validateCompanyFirstName() == false) {
					isValid = false;
					if (formItemHasFocus == false) {
						companyOwnersFirstName.requestFocus();
						formItemHasFocus = true;
					}

				}

				// Validate Company Last name
				if (validateCompanyLastName() == false) {
					isValid = false;
					if (formItemHasFocus == false) {
						companyOwnersLastName.requestFocus();
						formItemHasFocus = true;
					}
				}

				// Validate Company Mobile
				if (validateCompanyMobile() == false) {
					isValid = false;
					if (formItemHasFocus == false) {
						// This is the last check, so the flag is not set again after focus moves
						// here.
						companyOwnersMobile.requestFocus();
					}
				}
			}

			// Both conditions are needed. Valid fields alone do not submit while the email lookup
			// is still pending, because that lookup calls validateForm again when it finishes.
			if (isValid && emailBeenChecked == true) {
				runRegistration();
			} else {
				// The dismiss is wrapped because the dialog may no longer be attached to a window.
				// Any failure there is ignored.
				try {
					screenDialog.dismiss();
				} catch (Exception ex) {

				}
			}

		} else {
			CoreMethods.showOfflineDialog(context);
		}

	}

	/**
	 * Reads the form and builds a one-element JSON array holding a company object. The company's
	 * related list holds one member when companySwitchState is true, or two members (the plumber
	 * and the company's principal) otherwise, and each member carries its own relationships and
	 * related email, mobile and extended records. It then posts the array to
	 * Constants.registrationURL.
	 */
	private void runRegistration() {

		// reg URL
		String registrationURL = Constants.registrationURL;
		sLog.w(LOG, "reg URL=" + registrationURL);
		// get form content

		// * all plumbers *
		String emailValue = emailField.getText().toString().trim();
		// The password is trimmed before it is sent, so leading or trailing spaces are not part of
		// the stored password.
		String passwordValue = passwordField.getText().toString().trim();
		String givenValue = givenNameField.getText().toString().trim();
		String familyValue = familyNameField.getText().toString().trim();
		// Mobiles are sent in deformatted form, which is the same form the lookup and takenMobile
		// use.
		String mobileValue = CoreMethods.deformatAusMobile(mobileField
				.getText().toString().trim());

		// * plumbers without company *
		String companyName = companyNameField.getText().toString().trim();
		// The owner fields are read on both paths, but only the plumber path puts them into the
		// payload.
		String companyOwnersFirstNameValue = companyOwnersFirstName.getText()
				.toString().trim();
		String companyOwnersLastNameValue = companyOwnersLastName.getText()
				.toString().trim();
		String ownersMobileValue = CoreMethods.deformatAusMobile(companyOwnersMobile
				.getText().toString().trim());

		// * principal or company *

		String companyABN = "ABN" + abnField.getText().toString().trim();

		// create JSON array
		// parent array
		JSONObject companyObject = new JSONObject();
		JSONArray companyArray = new JSONArray();

		// Company object

		JSONObject values = new JSONObject();
		// extended

		JSONObject extendedObject = new JSONObject();
		JSONObject extendedObjectValues = new JSONObject();

		// email and mobile objects
		JSONObject emailObject = new JSONObject();
		JSONObject emailObjectValues = new JSONObject();

		JSONObject mobileObject = new JSONObject();
		JSONObject mobileObjectValues = new JSONObject();

		JSONArray relationshipsArray = new JSONArray();
		JSONArray relatedInstancesArray = new JSONArray();
		JSONObject relationshipsObject = new JSONObject();
		JSONObject registrationObject = new JSONObject();
		JSONObject registrationObjectValues = new JSONObject();

		// plumber association to company - principal principal objects , values
		// and values sub object
		JSONObject principleRegistrationObject = new JSONObject();
		JSONObject principleRegistrationObjectValues = new JSONObject();
		JSONObject principleRelationshipsObject = new JSONObject();
		JSONArray principleRelationshipsArray = new JSONArray();

		JSONArray registrationArray = new JSONArray();
		JSONArray principleRelatedInstancesArray = new JSONArray();

		JSONObject principleMobileObject = new JSONObject();
		JSONObject principleMobileObjectValues = new JSONObject();

		JSONObject principleEmailObject = new JSONObject();
		JSONObject principleEmailObjectValues = new JSONObject();

		JSONObject principleExtendedObject = new JSONObject();
		JSONObject principleExtendedObjectValues = new JSONObject();

		// plumber sub object
		JSONArray innerRelatedInstancesArray = new JSONArray();

		// One timestamp, formatted with Constants.regDateFormat, is used for both the registration
		// date and the created date of every member in the payload.
		Calendar c = Calendar.getInstance();

		SimpleDateFormat df = new SimpleDateFormat(
				Constants.regDateFormat);

		String currentDate = df.format(c.getTime());

		// build JSON array
		try {
			// Keys shared by both paths. Their exceptions are swallowed without logging, so a
			// failure here shows up only as missing keys in the posted JSON.
			companyObject.put(Constants.regKeyIntent,
					Constants.regKeyRegistration);
			companyObject.put(Constants.regKeyDefinition,
					Constants.regKeyCompany);

			values.put(Constants.regKeyCompanyName, companyName);
			values.put(Constants.regKeyInstanceName, Constants.regKeyCompany);

			registrationObject.put(Constants.regKeyIntent,
					Constants.regKeyRegistration);
			registrationObject.put(Constants.regKeyDefinition,
					Constants.regKeyMemberDefintion);

			registrationObjectValues.put(Constants.regKeyInstanceName,
					Constants.regKeyMember0);
			registrationObjectValues.put(Constants.regKeyMemberFirstName,
					givenValue);
			registrationObjectValues.put(Constants.regKeyMemberLastName,
					familyValue);
			registrationObjectValues.put(Constants.regKeyMemberSourceCode,
					Constants.regKeyMemberSourceCodeValue);
			registrationObjectValues.put(Constants.regKeyMemberPassword,
					passwordValue);
			registrationObjectValues.put(Constants.regKeyMemberRegDate,
					currentDate);
			registrationObjectValues.put(Constants.regKeyMemberCreatedDate,
					currentDate);
		} catch (Exception e) {

		}

		// Principal path: the company carries the ABN, and a single member is linked to it with a
		// principal relationship. That member's related list holds the extended, email and mobile
		// records.
		if (companySwitchState) {

			try {
				values.put(Constants.regKeyCompanyStatus,
						Constants.regKeyMemberStatusValue);
				// companyABN is "ABN" followed by the trimmed ABN text. A valid entry has already
				// had its spaces removed by validateABN, so "12 345 678 901" is sent as
				// "ABN12345678901".
				values.put(Constants.regKeyCompanyABN, companyABN);

				companyObject.put(Constants.regKeyValues, values);

				registrationObjectValues.put(Constants.regKeyMemberStatus,
						Constants.regKeyMemberStatusValue);
				registrationObject.put(Constants.regKeyValues,
						registrationObjectValues);

				relationshipsObject.put(Constants.regKeyId,
						Constants.regKeyIdValue);
				relationshipsObject.put(Constants.regKeyInstanceID,
						Constants.regKeyInstanceIDValue);
				relationshipsObject.put(Constants.regKeyDefinitionID,
						Constants.regKeyDefinitionIDValue);
				relationshipsObject.put(Constants.regKeyType,
						Constants.regKeyPrincipal);
				relationshipsObject.put(Constants.regKeyCompanyName,
						Constants.regKeyCompany);
				// org.json drops a key whose value is put as null, so a placeholder string is used
				// here to keep the key. The serialised text turns it into a JSON null just before
				// the post.
				relationshipsObject.put(Constants.regKeyCardinality,
						"<NULL>");
				// The member is added to the company's related list only at the end of this block.
				// If any put above throws, it is left out and the company is posted without that
				// member.
				relationshipsArray.put(relationshipsObject);

				registrationObject.put(Constants.regKeyRelationships,
						relationshipsArray);

				// member extended
				extendedObject.put(Constants.regKeyDefinition,
						Constants.regKeyMemberExtended);

				extendedObjectValues.put(Constants.regKeyMemberClientId,
						Constants.clientID);

				extendedObjectValues.put(Constants.regKeyInstanceName,
						Constants.regKeyMemberExtended);

				extendedObject.put(Constants.regKeyValues,
						extendedObjectValues);

				// The related records are added in this order: extended, email, mobile.
				relatedInstancesArray.put(extendedObject);

				emailObject.put(Constants.regKeyDefinition,
						Constants.regKeyEmail);
				emailObjectValues.put(Constants.regKeyValue, emailValue);
				emailObjectValues.put(Constants.regKeyInstanceName,
						Constants.regKeyEmail);
				emailObjectValues.put(Constants.regKeyType,
						Constants.regKeyEmailTypeValue);
				emailObjectValues.put(Constants.regKeyMobileValid,
						Constants.regKeyMobileValidValue);
				emailObjectValues.put(Constants.regKeyMobilePrimary,
						Constants.regKeyMobilePrimaryValue);
				emailObjectValues.put(Constants.regKeyMobileAllowed,
						Constants.regKeyMobileAllowedValue);
				emailObjectValues.put(Constants.regKeyMemberClientId,
						Constants.clientID);

				emailObject.put(Constants.regKeyValues, emailObjectValues);

				relatedInstancesArray.put(emailObject);

				mobileObject.put(Constants.regKeyDefinition,
						Constants.regKeyMobile);
				mobileObjectValues.put(Constants.regKeyValue, mobileValue);
				mobileObjectValues.put(Constants.regKeyInstanceName,
						Constants.regKeyMobile);
				mobileObjectValues.put(Constants.regKeyType,
						Constants.regKeyMobileTypeValue);
				mobileObjectValues.put(Constants.regKeyMobileValid,
						Constants.regKeyMobileValidValue);
				mobileObjectValues.put(Constants.regKeyMobilePrimary,
						Constants.regKeyMobilePrimaryValue);
				mobileObjectValues.put(Constants.regKeyMobileAllowed,
						Constants.regKeyMobileAllowedValue);
				mobileObjectValues.put(Constants.regKeyMemberClientId,
						Constants.clientID);

				mobileObject.put(Constants.regKeyValues, mobileObjectValues);

				relatedInstancesArray.put(mobileObject);

				registrationObject.put(Constants.regKeyRelated,
						relatedInstancesArray);

				registrationArray.put(registrationObject);

				// Attaching the registration array to the company object completes the
				// principal-path graph.
				companyObject.put(Constants.regKeyRelated, registrationArray);

			} catch (Exception e) {
				sLog.w(LOG, "Error building json object= " + e);
			}

		}
		/***** Plumber json submission *****/

		else {
			// Plumber path: two members go under the company. The first is the user, registered as
			// a plumber with pending status. The second is the company's principal, built from the
			// owner fields.
			try {
				values.put(Constants.regKeyCompanyStatus,
						Constants.regKeyCompanyStatusValue);
				values.put(Constants.regKeyClientId, Constants.clientID);

				companyObject.put(Constants.regKeyValues, values);

				registrationObjectValues.put(Constants.regKeyClientId,
						Constants.clientID);

				// The licence number is sent as an empty string, not left out.
				registrationObjectValues.put(
						Constants.regKeyPlumbingLicenseNumber,
						"");

				registrationObject.put(Constants.regKeyValues,
						registrationObjectValues);

				// The plumber relationship carries a type, company name, cardinality and status.
				// Unlike the principal's relationship, it has no id, instance or definition
				// values.
				relationshipsObject.put(Constants.regKeyType,
						Constants.regKeyPlumber);
				relationshipsObject.put(Constants.regKeyCompanyName,
						Constants.regKeyCompany);

				// non nil objects

				registrationObjectValues.put(Constants.regKeyMemberStatus,
						Constants.regKeyMemberStatusPending);

				// nil objects

				relationshipsObject.put(Constants.regKeyCardinality,
						"<NULL>");
				relationshipsObject.put(Constants.regKeyCompanyStatus,
						Constants.regRegKeyCompanyStatusPlumberValue);

				relationshipsArray.put(relationshipsObject);

				registrationObject.put(Constants.regKeyRelationships,
						relationshipsArray);

				mobileObject.put(Constants.regKeyDefinition,
						Constants.regKeyMobile);

				mobileObjectValues.put(Constants.regKeyValue, mobileValue);
				mobileObjectValues.put(Constants.regKeyType,
						Constants.regKeyMobileTypeValue);
				mobileObjectValues.put(Constants.regKeyInstanceName,
						Constants.regKeyMobile);
				mobileObjectValues.put(Constants.regKeyMobileValid,
						Constants.regKeyMobileValidValue);
				mobileObjectValues.put(Constants.regKeyMobilePrimary,
						Constants.regKeyMobilePrimaryValue);
				mobileObjectValues.put(Constants.regKeyMobileAllowed,
						Constants.regKeyMobileAllowedValue);
				mobileObjectValues.put(Constants.regKeyMemberClientId,
						Constants.clientID);
				mobileObjectValues.put(Constants.regKeyMobileCountryCode,
						Constants.regKeyMobileCountryCodeValue);

				mobileObject.put(Constants.regKeyValues, mobileObjectValues);

				// The plumber's related records are added in the order mobile, email, extended,
				// the reverse of the principal path.
				innerRelatedInstancesArray.put(mobileObject);

				emailObject.put(Constants.regKeyDefinition,
						Constants.regKeyEmail);
				emailObjectValues.put(Constants.regKeyValue, emailValue);
				emailObjectValues.put(Constants.regKeyInstanceName,
						Constants.regKeyEmail);
				emailObjectValues.put(Constants.regKeyType,
						Constants.regKeyEmailTypeValue);
				emailObjectValues.put(Constants.regKeyMobileValid,
						Constants.regKeyMobileValidValue);
				emailObjectValues.put(Constants.regKeyMobilePrimary,
						Constants.regKeyMobilePrimaryValue);
				emailObjectValues.put(Constants.regKeyMobileAllowed,
						Constants.regKeyMobileAllowedValue);
				emailObjectValues.put(Constants.regKeyMemberClientId,
						Constants.clientID);

				emailObject.put(Constants.regKeyValues, emailObjectValues);

				innerRelatedInstancesArray.put(emailObject);

				// plumber extended
				extendedObject.put(Constants.regKeyIntent,
						Constants.regKeyRegistration);
				// The plumber's extended record also carries an intent key, and it adds language,
				// name-format, enrol-source and created-by values that the principal path leaves
				// out.
				extendedObject.put(Constants.regKeyDefinition,
						Constants.regKeyMemberExtended);
				extendedObjectValues.put(Constants.regKeyMemberClientId,
						Constants.clientID);
				extendedObjectValues.put(
						Constants.regKeyExtendedNameLanguage,
						Constants.regKeyExtendedNameLanguageValue);
				extendedObjectValues.put(Constants.regKeyExtendedNameFormat,
						Constants.regKeyExtendedNameFormatValue);
				extendedObjectValues.put(
						Constants.regKeyExtendedEnrolSourceId,
						Constants.regKeyExtendedEnrolSourceIdValue);
				extendedObjectValues.put(Constants.regKeyExtendedCreatedBy,
						Constants.regKeyCreatedByValue);
				extendedObjectValues.put(Constants.regKeyInstanceName,
						Constants.regKeyMemberExtended);

				extendedObject.put(Constants.regKeyValues,
						extendedObjectValues);

				innerRelatedInstancesArray.put(extendedObject);

				registrationObject.put(Constants.regKeyRelated,
						innerRelatedInstancesArray);

				// The plumber goes into the registration array first, so it is the first member in
				// the posted company's related list.
				registrationArray.put(registrationObject);

				// principal

				principleRegistrationObject.put(Constants.regKeyIntent,
						Constants.regKeyRegistration);
				// The principal member uses the owner's names and a fixed default password from
				// Constants. It has no email address of its own.
				principleRegistrationObject.put(Constants.regKeyDefinition,
						Constants.regKeyMemberDefintion);

				principleRegistrationObjectValues.put(Constants.regKeyClientId,
						Constants.clientID);
				principleRegistrationObjectValues.put(
						Constants.regKeyMemberSourceCode,
						Constants.regKeyMemberSourceCodeValue);
				principleRegistrationObjectValues.put(
						Constants.regKeyMemberFirstName,
						companyOwnersFirstNameValue);
				principleRegistrationObjectValues.put(
						Constants.regKeyMemberLastName,
						companyOwnersLastNameValue);

				principleRegistrationObjectValues.put(
						Constants.regKeyPlumbingLicenseNumber,
						"");

				// The principal gets Constants.regKeyPrincipalDefaultPassword rather than anything
				// typed on the form.
				principleRegistrationObjectValues.put(
						Constants.regKeyMemberPassword,
						Constants.regKeyPrincipalDefaultPassword);

				principleRegistrationObjectValues.put(
						Constants.regKeyMemberStatus,
						Constants.regKeyMemberStatusPending);

				principleRegistrationObjectValues.put(
						Constants.regKeyMemberRegDate, currentDate);

				principleRegistrationObjectValues.put(
						Constants.regKeyMemberCreatedDate, currentDate);

				principleRegistrationObjectValues.put(
						Constants.regKeyInstanceName, Constants.regKeyMember1);

				principleRegistrationObject.put(Constants.regKeyValues,
						principleRegistrationObjectValues);

				principleRelationshipsObject.put(Constants.regKeyType,
						Constants.regKeyPrincipal);

				// Only the principal's relationship carries the id, instance and definition values
				// that the plumber's relationship lacks.
				principleRelationshipsObject.put(Constants.regKeyId,
						Constants.regKeyIdValue);
				principleRelationshipsObject.put(Constants.regKeyInstanceID,
						Constants.regKeyInstanceIDValue);
				principleRelationshipsObject.put(
						Constants.regKeyDefinitionID,
						Constants.regKeyDefinitionIDValue);

				principleRelationshipsObject.put(
						Constants.regKeyCompanyName, Constants.regKeyCompany);

				principleRelationshipsObject.put(
						Constants.regKeyCompanyStatus,
						Constants.regRegKeyCompanyStatusPlumberValue);

				principleRelationshipsArray.put(principleRelationshipsObject);

				principleRegistrationObject.put(
						Constants.regKeyRelationships,
						principleRelationshipsArray);

				// principal mobile
				principleMobileObject.put(Constants.regKeyIntent,
						Constants.regKeyRegistration);
				principleMobileObject.put(Constants.regKeyDefinition,
						Constants.regKeyMobile);

				principleMobileObjectValues.put(Constants.regKeyMemberClientId,
						Constants.clientID);
				principleMobileObjectValues.put(Constants.regKeyValue,
						ownersMobileValue);
				principleMobileObjectValues.put(Constants.regKeyType,
						Constants.regKeyMobileTypeValue);
				principleMobileObjectValues.put(Constants.regKeyMobileValid,
						Constants.regKeyMobileValidValue);
				principleMobileObjectValues.put(Constants.regKeyMobilePrimary,
						Constants.regKeyMobilePrimaryValue);
				principleMobileObjectValues.put(Constants.regKeyMobileAllowed,
						Constants.regKeyMobileAllowedValue);
				principleMobileObjectValues.put(
						Constants.regKeyMobileCountryCode,
						Constants.regKeyMobileCountryCodeValue);
				principleMobileObjectValues.put(Constants.regKeyInstanceName,
						Constants.regKeyMobile);

				principleMobileObject.put(Constants.regKeyValues,
						principleMobileObjectValues);

				principleRelatedInstancesArray.put(principleMobileObject);

				// principal email
				principleEmailObject.put(Constants.regKeyIntent,
						Constants.regKeyRegistration);
				principleEmailObject.put(Constants.regKeyDefinition,
						Constants.regKeyEmail);

				principleEmailObjectValues.put(Constants.regKeyMemberClientId,
						Constants.clientID);
				// The principal's email value is an empty string. Its other email flags use the
				// email-specific constants, not the mobile ones used for the plumber's email.
				principleEmailObjectValues.put(Constants.regKeyValue,
						"");

				principleEmailObjectValues.put(Constants.regKeyType,
						Constants.regKeyEmailTypeValue);
				principleEmailObjectValues.put(Constants.regKeyEmailValid,
						Constants.regKeyEmailValidValue);
				principleEmailObjectValues.put(Constants.regKeyEmailPrimary,
						Constants.regKeyEmailPrimaryValue);
				principleEmailObjectValues.put(Constants.regKeyEmailAllowed,
						Constants.regKeyEmailAllowedValue);

				principleEmailObjectValues.put(Constants.regKeyInstanceName,
						Constants.regKeyEmail);

				principleEmailObject.put(Constants.regKeyValues,
						principleEmailObjectValues);

				principleRelatedInstancesArray.put(principleEmailObject);

				principleExtendedObject.put(Constants.regKeyIntent,
						Constants.regKeyRegistration);
				principleExtendedObject.put(Constants.regKeyDefinition,
						Constants.regKeyMemberExtended);

				principleExtendedObjectValues.put(Constants.regKeyMemberClientId,
						Constants.clientID);

				principleExtendedObjectValues.put(
						Constants.regKeyExtendedNameLanguage,
						Constants.regKeyExtendedNameLanguageValue);

				principleExtendedObjectValues.put(
						Constants.regKeyExtendedNameFormat,
						Constants.regKeyExtendedNameFormatValue);

				// The principal uses its own enrol-source constant. Its other extended values are
				// the same as the plumber's.
				principleExtendedObjectValues.put(
						Constants.regKeyExtendedEnrolSourceId,
						Constants.regKeyExtendedPrincipalEnrolSourceId);

				principleExtendedObjectValues.put(
						Constants.regKeyExtendedCreatedBy,
						Constants.regKeyCreatedByValue);

				principleExtendedObjectValues.put(
						Constants.regKeyInstanceName,
						Constants.regKeyMemberExtended);

				principleExtendedObject.put(Constants.regKeyValues,
						principleExtendedObjectValues);

				principleRelatedInstancesArray.put(principleExtendedObject);

				principleRegistrationObject.put(Constants.regKeyRelated,
						principleRelatedInstancesArray);

				registrationArray.put(principleRegistrationObject);

				// Attaching the registration array to the company object completes the
				// plumber-path graph.
				companyObject.put(Constants.regKeyRelated, registrationArray);

			} catch (Exception e) {
				sLog.w(LOG, "Error building plumber json object = " + e);
			}
		}

		try {
			// The company object is wrapped in a one-element array because the endpoint is posted
			// a JSON array.
			companyArray.put(companyObject);

		} catch (Exception e1) {
			sLog.w(LOG, "Error adding json object to array= " + e1);

		}

		// turn the placeholder strings into JSON nulls
		String signupString = companyArray.toString();
		// Only exact quoted placeholders are replaced. For example, {"k":"<NULL>"} becomes
		// {"k":null}.
		signupString = signupString.replace("\"<NULL>\"", "null");
		
		sLog.w(LOG, "companyObject length= " + signupString.length());

		// If a POST is already outstanding, the graph is built and then dropped without being
		// sent.
		if (webServicesCalled == false) {

			// Toggle webServicesCalled bool
			webServicesCalled = true;

			timer = Calendar.getInstance().getTimeInMillis();

			// The body is the serialised string rather than the JSONArray object, so the
			// placeholder replacement above is what gets sent. Volley delivers both callbacks on
			// the main thread.
			JsonArrayRequest jsObjRequest = new JsonArrayRequest(
					Request.Method.POST, registrationURL, signupString,

					new Response.Listener<JSONArray>() {

						@Override
						public void onResponse(JSONArray response) {

							sLog.w(LOG_TIMER, "instance graph=" + (Calendar.getInstance().getTimeInMillis() - timer));

							// Cleared before the response is parsed. webSuccess clears it again on
							// failure, and otherwise moves on to the member fetch.
							webServicesCalled = false;
							sLog.w(Registration.this.LOG,
									"registration onResponse " + response);
							webSuccess(response);
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							sLog.w(Registration.this.LOG,
									"registration Post Error = "
											+ error.toString());
							// Any transport failure, including a timeout after the retry, ends in
							// displayError. That dismisses the spinner and clears the POST guard.
							displayError();
						}
					});

			// Each call builds and starts a fresh Volley request queue.
			RequestQueue queue = Volley.newRequestQueue(this);
			// Timeout is 30000 ms with one retry. With the default backoff multiplier of 1, the
			// retry's timeout grows to 30000 + 30000 × 1 = 60000 ms.
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			queue.add(jsObjRequest);
			sLog.w(LOG, "queue=" + queue.getSequenceNumber());
		}

	}

	/**
	 * Picks out the per-entity results, checks each one with checkResponse, and continues to
	 * getMemberData only when every status is OK and no validation messages were collected.
	 * Otherwise it shows the joined server messages, or the generic error when there are none.
	 */
	private void webSuccess(JSONArray responseArray) {

		sLog.w(LOG, "response=" + responseArray.toString());

		// set bool
		boolean objectResponse = true;
		// The message list is replaced before parsing, so messages from an earlier attempt are
		// never shown again.
		errorMessageList = new ArrayList<String>();

		JSONArray response;

		// The results are read from the first element's "ValidationResults" array when there is
		// one. Otherwise the top-level array itself is treated as the result list.
		try {
			response = responseArray.getJSONObject(0).getJSONArray(
					"ValidationResults");
		} catch (Exception e) {
			response = responseArray;
		}

		try {

			// Every entry is checked even after one fails, so ids and messages are gathered from
			// the whole response.
			for (int j = 0; j < response.length(); j++) {

				JSONObject currentResp = response.getJSONObject(j);

				boolean checker = checkResponse(currentResp);
				sLog.w(LOG, "test= " + checker);

				if (checker == false) {
					objectResponse = false;
				}
			}

		} catch (Exception e) {

			sLog.w(LOG, "Error with signUp response= " + e);

			displayError();
		}

		sLog.w(LOG, "errorMessageList " + errorMessageList.size());

		// only log in if bool is still true
		if (errorMessageList.size() == 0 && objectResponse) {

			sLog.w(LOG, "objectResponse= " + objectResponse);

			// getMemberData uses newUserId and newCompanyId, which checkResponse set while
			// scanning the results above.
			getMemberData();

		} else {
			// The guard is cleared here so the user can fix the form and submit again.
			webServicesCalled = false;

			if (errorMessageList.size() > 0) {

				screenDialog.dismiss();
				// Joins the messages into lines. For example, [A, B] becomes "[A, B]", then "[A\n
				// B]" after the comma replacement, then "A\n B" once the brackets are removed. The
				// "null" removal strips entries for messages that were missing.
				String errorFail = errorMessageList.toString().replace("null", "");

				errorFail = errorFail.replace(",", "\n");

				errorFail = errorFail.replace("[", "");
				errorFail = errorFail.replace("]", "");

				// If every message was empty or null, nothing readable is left, so the generic
				// error is shown instead of a blank alert.
				if (errorFail.length() > 0) {

					CoreMethods.showAlert(context, "", errorFail,
							getString(R.string.ok_button));
					errorMessageList = new ArrayList<String>();
				} else {
					displayError();
				}

			} else {
				displayError();

			}

		}

	}

	/**
	 * Reads one result entry and returns true when its status is "ok" (case-insensitive) or "0".
	 * It accepts two key casings: capitalised keys ("Status", "InstanceId", "ValidationError",
	 * "Errors", "Message") and camel-case keys. Along the way it records the member and company
	 * instance ids and appends any validation messages to errorMessageList.
	 */
	private boolean checkResponse(JSONObject response) throws JSONException {

		boolean isValid = false;

		String responseStatus;
		String respName;

		boolean checkResponse = false;

		// response status
		sLog.w(LOG, "json response=" + response.toString());

		// This probe only chooses the casing. When "Status" is missing, the exception switches
		// parsing to the camel-case branch.
		try {
			responseStatus = response.getString("Status");
		} catch (Exception e) {
			checkResponse = true;
		}

		try {

			if (checkResponse == false) {
				responseStatus = response.getString("Status");
				respName = response.getString("EntityDefinitionName");

				// get matching ID
				if (respName.equalsIgnoreCase("member") && newUserId == 0) {
					// Only the first member entry sets the user id, and later member entries leave
					// it alone. The company id is overwritten by each company entry, so the last
					// one wins.
					newUserId = response.getInt("InstanceId");
				}

				// get company ID
				if (respName.equalsIgnoreCase("company")) {
					newCompanyId = response.getInt("InstanceId");
				}

				JSONObject validationError = response
						.getJSONObject("ValidationError");

				JSONArray ErrorArray = validationError.getJSONArray("Errors");

				if (ErrorArray.length() > 0) {

					for (int i = 0; i < ErrorArray.length(); i++) {

						JSONObject errorObject = ErrorArray.getJSONObject(i);

						// In the capitalised branch, messages are added without a null check.
						// webSuccess strips "null" when it joins them.
						String message = CoreMethods.getJSONstring(errorObject,"Message");
						sLog.w(LOG, "new message " + message);

						errorMessageList.add(message);

					}
				}

			} else {
				// The camel-case branch skips messages that are null or the literal text "null"
				// before adding them.
				responseStatus = response.getString("status");
				respName = response.getString("entityDefinitionName");

				if (respName.equalsIgnoreCase("member") && newUserId == 0) {
					newUserId = response.getInt("instanceId");
				}

				// get company ID
				if (respName.equalsIgnoreCase("company")) {
					newCompanyId = response.getInt("instanceId");
				}

				JSONObject validationError = response
						.getJSONObject("validationError");

				JSONArray ErrorArray = validationError.getJSONArray("errors");

				if (ErrorArray.length() > 0) {

					for (int i = 0; i < ErrorArray.length(); i++) {

						JSONObject errorObject = ErrorArray.getJSONObject(i);
						String message = errorObject.getString("message");

						if (message != null
								&& !message.equalsIgnoreCase("null")) {
							sLog.w(LOG, "new message " + message);

							errorMessageList.add(message);
						}
					}
				}
			}

			sLog.w(LOG, "responseStatus= " + responseStatus + " respName= "
					+ respName);

			// A missing key in either branch throws a JSONException that is only printed, and the
			// method returns false. That failure makes webSuccess refuse to continue to the member
			// fetch.
			if (responseStatus.equalsIgnoreCase("ok")
					|| responseStatus.equalsIgnoreCase("0")) {
				isValid = true;

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return isValid;
	}

	/**
	 * Fetches the new member with a GET to Constants.webServiceUserURL plus the id. It builds a
	 * User from the form values, plus the card number and member status taken from the response's
	 * "values" object, and hands it to getFullMemberDetail.
	 */
	public void getMemberData() {

		sLog.w(LOG, "newUserID= " + newUserId);
		// An id of 0 means checkResponse found no member entry, so the fetch is skipped and the
		// generic error is shown.
		if (newUserId != 0) {
			// get some values
			memberId = newUserId;

			// setup Get data
			String getPointURL = Constants.webServiceUserURL + memberId;

			timer = Calendar.getInstance().getTimeInMillis();

			JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(
					Method.GET, getPointURL, (JSONObject) null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							
							sLog.w(LOG_TIMER, "member/ID=" + (Calendar.getInstance().getTimeInMillis() - timer));
							
							sLog.w(Registration.this.LOG,
									"getPoints response=" + response.toString());

							try {

								String emailValue = emailField.getText().toString().trim();
								String passwordValue = passwordField.getText().toString().trim();
								String givenValue = givenNameField.getText().toString().trim();
								String familyValue = familyNameField.getText().toString().trim();
								String mobileNumber = CoreMethods.deformatAusMobile(mobileField.getText().toString().trim());

								// When "values" is missing, the card number and statuses stay
								// empty strings. The member is still saved.
								JSONObject values = CoreMethods.getJSONobject(response, "values");

								String cardNoValue = "";
								String memberStatusValue = "";
								String memberStatusShort = "";

								if (values != null) {

									// card number
									cardNoValue = CoreMethods.getJSONstring(values, Constants.dataJSONMemberCard);
									
									memberStatusValue = CoreMethods.getJSONstring(values, Constants.dataJSONMemberStatusValue);
									memberStatusShort = CoreMethods.getJSONstring(values, Constants.dataJSONMemberStatusShort);

								}

								// Apart from the card number and the statuses, every field comes
								// from the form or from fixed defaults: culture id 0, an empty
								// culture code, an empty birthday and no communications opt-in.
								user = new User();

								user.Id(memberId);
								user.setCompanyID(newCompanyId);
								user.emailAddress(emailValue);
								user.password(passwordValue);
								user.setMobileNumber(mobileNumber);

								user.loyaltyCard(cardNoValue);

								user.cultureId(0);
								user.cultureCode("");
								user.firstName(givenValue);
								user.lastName(familyValue);
								user.birthday("");
								user.communicationOptIn(false);

								user.setMemberStatus(memberStatusValue);
								user.setMemberStatusShortCode(memberStatusShort);

								// Failures in building the user or saving it land in the catch
								// below and show the generic error.
								getFullMemberDetail();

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

			// Same policy as the registration POST: a 30000 ms first attempt and one retry.
			getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			RequestQueue queue1 = Volley.newRequestQueue(this);
			queue1.add(getPointJsonRequest);
			
		} else {
			displayError();

		}

	}

	/**
	 * Shows a spinner on the ABN box and runs a GET against Constants.getValidateABN plus the ABN
	 * query parameters. lookupABNSuccess treats an empty result array as an ABN that is free.
	 */
	private void lookupABN(String abnNumber) {

		String encodedABN = "ABN" + abnNumber;

		try {
			// The digits are URL-encoded after the "ABN" prefix, so "12345678901" is sent as
			// "ABN12345678901". If encoding throws, the unencoded value set above is used.
			encodedABN = "ABN" + URLEncoder.encode(abnNumber,"UTF-8");
		} catch (Exception ex) {

		}

		String lookupURL = Constants.getValidateABN;
		String parameters = Constants.abnParameters + encodedABN
				+ Constants.abnResultsPerPage;

		sLog.w(LOG, "lookup URL=" + lookupURL + parameters);
		// reset the image
		abnImage.setVisibility(ImageView.VISIBLE);
		// The spinner image keeps spinning until a callback clears the animation.
		abnImage.setImageDrawable(getResources().getDrawable(
				R.drawable.grey_spinner));

		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.spinner_progress);
		abnImage.startAnimation(animation);

		JsonArrayRequest jsObjRequest = new JsonArrayRequest(lookupURL
				+ parameters, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {

				abnImage.clearAnimation();
				webServicesCalled = false;
				sLog.w(Registration.this.LOG, "onResponse");

				try {
					// If handling the result throws, the error is only printed, and the spinner
					// has already been stopped.
					lookupABNSuccess(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				webServicesCalled = false;

				abnImage.clearAnimation();

				sLog.w(Registration.this.LOG,
						"onErrorResponse:" + error.toString());

				// On a network failure the user gets the unknown-error alert. The spinner image
				// stays visible but is no longer animated.
				CoreMethods.showAlert(
						context,
						null,
						getResources().getString(
								R.string.signup_form_unknown_error),
						getResources().getString(R.string.ok_button));
			}
		});

		RequestQueue queue1 = Volley.newRequestQueue(this);
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue1.add(jsObjRequest);
		sLog.w(LOG, "queue=" + queue1.getSequenceNumber());

	}
	
	/**
	 * Checks whether a mobile number may be used by fetching Constants.getMemberCompanies plus the
	 * encoded number. The first returned item decides the answer, and lookupMobileSuccess shows
	 * the result.
	 */
	private void lookupMobile(String mobileNumber) {

		String encodedMobile = mobileNumber;

		try {
			encodedMobile  = URLEncoder.encode(mobileNumber,"UTF-8");
		} catch (Exception ex) {

		}

		String lookupURL = Constants.getValidateMobileURL;
		// This URL is only logged. The request below is sent to the member-companies URL.
		String parameters = Constants.mobileParameters + encodedMobile + Constants.mobileResultsPerPage;

		sLog.w(LOG, "lookup URL=" + lookupURL + parameters);
		// reset the image
		mobileImage.setVisibility(ImageView.VISIBLE);
		mobileImage.setImageDrawable(getResources().getDrawable(
				R.drawable.grey_spinner));

		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.spinner_progress);
		mobileImage.startAnimation(animation);

		String mobileURL = Constants.getMemberCompanies + encodedMobile;

		sLog.w(LOG, "mobileURL URL= " + mobileURL);

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
				mobileURL,
				(JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						mobileImage.clearAnimation();
						webServicesCalled = false;
						
						sLog.w(LOG,"onResponse= " + response);
						
						// A missing "items" array is treated as a server failure: the alert is
						// shown and the spinner image is hidden.
						JSONArray items = CoreMethods.getJSONarray(response, 
								"items");
							
						if(items != null){
							
							boolean mobileValid;
						
						// No matching member means the number is free.
						if(items.length()== 0) {
							mobileValid = true;
						}
						else {
							
							// get member short code
							
							JSONObject member = CoreMethods.getJSONobjectFromArray(items, 0);
							
							String memberStatus = CoreMethods.getJSONstring(member, 
									"memberStatusShortValue");
							
							String associationType = CoreMethods.getJSONstring(member, 
									"associationType");
							
							String associationStatus = CoreMethods.getJSONstring(member, 
									"associationStatus");
							
							// A number already in use is accepted only for a member whose short
							// status is "P". That member must be linked as a principal, or as a
							// plumber whose association status equals
							// Constants.relationshipInvited. For example, a "P" plumber with any
							// other association status is rejected. Any status other than "P" is
							// rejected outright.
							if(memberStatus.equalsIgnoreCase("P")) {
							
							if(associationType.equalsIgnoreCase("principal")) {
								mobileValid = true;
							}
							else {
								if(associationType.equalsIgnoreCase("plumber") &&
										associationStatus.equalsIgnoreCase(Constants.relationshipInvited)) {
									mobileValid = true;
								}
								else {
									mobileValid = false;
								}
							  
							}
							}
							else {
								mobileValid = false;
							}
						}
						
						lookupMobileSuccess(mobileValid);
						}
					
						else {
							// Either failure path hides the spinner image and leaves
							// validatedMobile unchanged.
							CoreMethods.showAlert(
									context,
									null,
									getResources()
											.getString(
													R.string.signup_form_unknown_error),
									getResources().getString(
											R.string.ok_button));
							mobileImage.setVisibility(ImageView.INVISIBLE);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						webServicesCalled = false;

						mobileImage.clearAnimation();

						sLog.w(LOG, "onErrorResponse:"
								+ error.toString());

						CoreMethods.showAlert(
								context,
								null,
								getResources()
										.getString(
												R.string.signup_form_unknown_error),
								getResources().getString(
										R.string.ok_button));
						mobileImage.setVisibility(ImageView.INVISIBLE);
					}

				}) {
					@Override
					  public Map<String, String> getParams() throws AuthFailureError {
					        HashMap<String, String> headers = new HashMap<String, String>();
					        headers.put("Content-Type", "application/json");
					        return headers;
					    }
				};


		RequestQueue queue1 = Volley.newRequestQueue(this);
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue1.add(jsObjRequest);
		sLog.w(LOG, "queue=" + queue1.getSequenceNumber());

	}

	/**
	 * Takes the first element's first relationship and, for every link whose "rel" is "instance",
	 * fetches that URI with getCompanyType. A parse failure stops the mobile spinner and shows the
	 * unknown-error alert.
	 */
	private void checkResponse(JSONArray response) {
		try {

			JSONArray relationShip = response.getJSONObject(0).getJSONArray(
					"relationships");

			JSONObject links = relationShip.getJSONObject(0);

			JSONArray linksArray = links.getJSONArray("links");
			for (int i = 0; i < linksArray.length(); i++) {
				JSONObject linkObject = linksArray.getJSONObject(i);

				if (linkObject.getString("rel").equalsIgnoreCase("instance")) {
					getCompanyType(linkObject.getString("uri"));
				}
			}
		} catch (Exception e) {
			webServicesCalled = false;

			mobileImage.clearAnimation();

			sLog.w(LOG, "onErrorResponse:" + e.toString());

			CoreMethods.showAlert(
					context,
					null,
					getResources().getString(
							R.string.signup_form_unknown_error),
					getResources().getString(R.string.ok_button));
		}
	}

	/**
	 * Fetches Constants.webServiceURL plus the given URI. The number is treated as usable only if
	 * one of the "Company" relationships is a principal with status "pending". The result goes to
	 * lookupMobileSuccess.
	 */
	private void getCompanyType(String url) {

		String memberURL = Constants.webServiceURL + url;

		timer = Calendar.getInstance().getTimeInMillis();
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Method.GET,
				memberURL, "",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						sLog.w(LOG_TIMER, "company type=" + (Calendar.getInstance().getTimeInMillis() - timer));

						try {
							final SharedPreferences settings = getSharedPreferences(
									Constants.USER_PREFS,
									Context.MODE_PRIVATE);
							settings.edit();
							sLog.w(LOG, "member_response= " + response.toString());

							JSONArray linksArray = response
									.getJSONArray("relationships");

							String type = "plumber";

							boolean valid = false;

							// Every relationship is scanned, and any single match is enough to set
							// valid. Relationships with other names are ignored.
							for (int i = 0; i < linksArray.length(); i++) {
								JSONObject relationShipType = (JSONObject) linksArray
										.get(i);

								if (relationShipType.getString("name")
										.equalsIgnoreCase("Company")) {

									if (relationShipType.getString("type")
											.equalsIgnoreCase("principal")) {
										if (relationShipType.getString(
												"status").equalsIgnoreCase(
												"pending")) {
											valid = true;
										}
									}

									sLog.w(LOG, "type" + type);

								}
							}

							lookupMobileSuccess(valid);
						} catch (JSONException e) {
							webServicesCalled = false;

							mobileImage.clearAnimation();

							sLog.w(LOG, "member trycatch:" + e.toString());

							CoreMethods
									.showAlert(
											context,
											null,
											getResources()
													.getString(
															R.string.signup_form_unknown_error),
											getResources()
													.getString(
															R.string.ok_button));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						webServicesCalled = false;

						mobileImage.clearAnimation();

						sLog.w(LOG, "member onErrorResponse:"
								+ error.toString());

						CoreMethods.showAlert(
								context,
								null,
								getResources()
										.getString(
												R.string.signup_form_unknown_error),
								getResources().getString(
										R.string.ok_button));
					}

				}) {

			@Override
			public Map<String, String> getParams() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};

		RequestQueue queue = Volley.newRequestQueue(this);
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(jsObjRequest);

	}

	/**
	 * An empty array means no company already uses the ABN, so the tick is shown and validatedABN
	 * is set. Any entry marks the ABN as registered.
	 */
	private void lookupABNSuccess(JSONArray response) {

		sLog.w(LOG, "response=" + response.toString());

		if (response.length() == 0) {

			// abn can be used
			abnErrorField.setText("");
			abnImage.setVisibility(ImageView.VISIBLE);
			abnImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ico_tick_01));
			abnField.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));
			CoreMethods.setBackground(abnField, R.drawable.edit_text_border);
			abnErrorField.setVisibility(TextView.GONE);

			validatedABN = true;

		} else {
			// The remote clash shows the already-registered message even though the local format
			// check passed.
			abnErrorField.setText(R.string.signup_form_abn_already_registered);
			abnErrorField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			abnLabelField.setTextColor(getResources().getColor(
					R.color.errorTextColor));

			abnImage.setVisibility(ImageView.INVISIBLE);
			CoreMethods.setBackground(abnField, R.drawable.edit_text_error_border);
			abnErrorField.setVisibility(TextView.VISIBLE);

			// reset id
			takenABN = currentABN;
			// Remembering the clash in takenABN lets validateABN reject the same ABN at submit
			// time without another lookup.
			currentABN = "";
			validatedABN = false;
		}

	}

	/**
	 * Applies a mobile lookup result to the field. On a clash it remembers the number in
	 * takenMobile, so validateMobile rejects it at submit time without another lookup.
	 */
	private void lookupMobileSuccess(boolean response) {

		Log.w(LOG, "response=" + response);

		if (response) {

			// mobile can be used
			mobileErrorField.setText("");
			mobileImage.setVisibility(ImageView.VISIBLE);
			mobileImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ico_tick_01));
			mobileLabelField.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));
			CoreMethods.setBackground(mobileField, R.drawable.edit_text_border);
			mobileErrorField.setVisibility(TextView.GONE);

			validatedMobile = true;
	
		} else {
			mobileErrorField.setText(R.string.signup_form_mobile_exists);
			mobileErrorField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			mobileLabelField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			mobileImage.setVisibility(ImageView.INVISIBLE);
			CoreMethods.setBackground(mobileField, R.drawable.edit_text_error_border);
			mobileErrorField.setVisibility(TextView.VISIBLE);

			// reset id
			takenMobile = currentMobile;
			// Clearing currentMobile means the number is not treated as current any more.
			// takenMobile keeps the rejected value.
			currentMobile = "";
			validatedMobile = false;
		}

	}

	/**
	 * Applies an email lookup result to the field: a tick when the address is free, the
	 * already-exists error otherwise. Unlike the mobile and ABN lookups, no taken address is
	 * remembered; emailCheckHandler's flags decide whether a submit may go ahead.
	 */
	private void lookupEmailSuccess(boolean response) {

		sLog.w(LOG, "response=" + response);

		if (response) {

			// email can be used
			emailErrorField.setText("");
			emailaddressImage.setVisibility(ImageView.VISIBLE);
			emailaddressImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ico_tick_01));
			emailLabelField.setTextColor(getResources().getColor(
					R.color.rehauFontGrey));
			CoreMethods.setBackground(emailField, R.drawable.edit_text_border);
			emailErrorField.setVisibility(TextView.GONE);

		} else {
			emailErrorField.setText(R.string.signup_form_email_exists);
			emailErrorField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			emailLabelField.setTextColor(getResources().getColor(
					R.color.errorTextColor));
			emailaddressImage.setVisibility(ImageView.INVISIBLE);
			CoreMethods.setBackground(emailField, R.drawable.edit_text_error_border);
			emailErrorField.setVisibility(TextView.VISIBLE);

			// reset id
			currentEmail = "";
		}

	}

	/**
	 * Reads an optional "membership" extra and then rebuilds the whole form.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		membershipNumber = null;
		try {
			// With a null intent the call throws. The exception is swallowed and membershipNumber
			// stays null.
			membershipNumber = data.getStringExtra("membership");
		} catch (Exception e) {

		}

		// Rebuilding replaces the views, reattaches every listener and refills the fields from the
		// prepopulate values.
		setupScreen();

	}

	/**
	 * Shared failure exit. It stops the spinner, clears the POST guard so the form can be
	 * submitted again, and shows the no-connection alert whatever the actual cause was.
	 */
	public void displayError() {
		try {
			screenDialog.dismiss();
		} catch (Exception ex) {

		}
		webServicesCalled = false;
		CoreMethods.showAlert(context, null,
				R.string.login_form_no_connection, R.string.ok_button);
	}

	private void getFullMemberDetail() {
		// The stored user type follows the checkbox: "plumber" when unticked, "principal" when
		// ticked. Only principals get a company name and ABN stored.
		if (!companySwitchState) {
			user.setUserType("plumber");
		} else {
			user.setUserType("principal");
			user.setCompanyName(companyNameField.getText().toString().trim());
			user.setAbnNumber(abnField.getText().toString().trim());
		}

		// Everything is written to the private Constants.USER_PREFS file.
		SharedPreferences settings = getSharedPreferences(Constants.USER_PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		try {
			editor.putInt(Constants.userID, user.Id());
			editor.putString(Constants.userEmail, user.emailAddress());
			// The password is removed from the saved preferences, not stored.
			editor.remove(Constants.userPassword);
			editor.putString(Constants.userMobileNumber, user.getMobileNumber());

			editor.putString(Constants.userMemberCard, user.loyaltyCard());
			editor.putInt(Constants.userCultureID, user.cultureId());
			editor.putString(Constants.userCultureCode, user.cultureCode());
			editor.putString(Constants.userFirstName, user.firstName());
			editor.putString(Constants.userLastName, user.lastName());
			editor.putString(Constants.userBirthday, user.birthday());
			editor.putBoolean(Constants.userCommsOptIn, user.communicationOptIn());

			editor.putString(Constants.userMemberStatus, user.getMemberStatus());
			editor.putString(Constants.userMemberStatusShort,
					user.getMemberStatusShortCode());

			// For a plumber, the company name and ABN are whatever the User holds unset, because
			// only the principal branch above sets them.
			editor.putInt(Constants.userCompanyID, user.getCompanyID());
			editor.putString(Constants.userCompanyName, user.getCompanyName());
			editor.putString(Constants.companyABNNumber, user.getAbnNumber());

			editor.putString(Constants.userType, user.getUserType());

		} catch (Exception ex) {

		}

		// commit writes synchronously, so the saved user is on disk before the QR or data-load
		// step starts.
		editor.commit();

		SharedPreferences scanQRCode = activity.getSharedPreferences(
				Constants.SCAN_QRCODE, Context.MODE_PRIVATE);

		// A non-empty stored scan code sends the flow through the QR prize step before the data
		// load. An empty or missing code goes straight to the data load.
		if (!scanQRCode.getString(Constants.SCAN_QRCODE_KEY, "")
				.equalsIgnoreCase("")) {
			// The landing-scan screen is closed through its static activity reference, which has
			// to be set by the time this runs.
			runQRScannerProcess();
			LandingScan.activity.finish();
		} else {
			runDataLoadProcess();
		}
	}

	private void runDataLoadProcess() {
		sLog.w(LOG, "runDataLoadProcess()");
		// A new DataLoadProcess is built each time. The started thread runs startProcess and then
		// sends the first poll message.
		dataLoadProcess = new DataLoadProcess(this);
		Thread t = new Thread(dataLoadRunnable);
		t.start();

	}

	private void runQRScannerProcess() {
		sLog.w(LOG, "runDataLoadProcess()");
		// This replaces the process made in onCreate. Its prize request uses newCompanyId from the
		// registration response.
		qrScannerProcess = new QRScannerProcess(this);
		Thread t = new Thread(qrScanRunnable);
		t.start();

	}

	/**
	 * Final step. It stops the spinner, swaps in the fake action bar and grey pane, and closes the
	 * form.
	 */
	private void pushToMainPage() {

		try {
			screenDialog.dismiss();
		} catch (Exception ex) {

		}
		try {

			// The action bar calls are wrapped because getActionBar can return null, in which case
			// the fake bar is simply not shown.
			getActionBar().hide();
			findViewById(R.id.fakeActionBar).setVisibility(View.VISIBLE);
			findViewById(R.id.fakeActionBarLine).setVisibility(View.VISIBLE);
		} catch (Exception ex) {

		}

		findViewById(R.id.greyPane).setVisibility(View.VISIBLE);

		finish();

	}

	/**
	 * Created during construction, so it is bound to the main looper and its handleMessage runs on
	 * the UI thread. Each message is one poll of the email checker.
	 */
	Handler emailCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// While the checker is still busy, a Timer waits 1000 ms, hops to the UI thread, and
			// starts a thread that sends the next poll message. That keeps one poll going about
			// once a second until the check completes.
			if (emailCheckerProcess.isComplete() == false) {

				Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Thread t = new Thread(emailCheckRunnable);
								t.start();
							}
						});
					}
				}, 1000);

			} else {
				// process is complete
				validatedEmail = emailCheckerProcess.isValid();
				
				// lookupEmailSuccess shows the tick or the already-exists error in both cases,
				// before the submit decision below is made.
				lookupEmailSuccess(emailCheckerProcess.isValid());

				// A free address during a submit reruns validateForm, which now sees a completed
				// lookup for the same address and can post. A free address from a focus-out check
				// stops here.
				if (validatedEmail  && registeredButton) {
					validateForm();

				} else if (!validatedEmail) {

					try {
						screenDialog.dismiss();
					} catch (Exception ex) {
						sLog.w(LOG, "Spinner not running");
					}
					// A taken address ends the submit: the spinner is dismissed, the address stays
					// unconfirmed, and focus returns to the email box.
					emailBeenChecked = false;
					emailField.requestFocus();
				}

			}
		}

	};

	/**
	 * Only posts a message. The handler does the work on the main thread.
	 */
	Runnable emailCheckRunnable = new Runnable() {
		@Override
		public void run() {
			emailCheckHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Polls the data load once a second, the same way emailCheckHandler polls the email checker,
	 * and calls pushToMainPage once the load reports complete.
	 */
	Handler dataLoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sLog.w(LOG, "handleMessage 0");
			// check if process is done
			if (dataLoadProcess.isComplete() == false) {
				Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Thread t = new Thread(dataLoadRetryRunnable);
								t.start();
							}
						});
					}
				}, 1000);

			} else {
				// process is complete
				pushToMainPage();
			}
		}
	};

	Runnable dataLoadRunnable = new Runnable() {
		@Override
		public void run() {
			sLog.w(LOG, "Runnable r01");
			// startProcess runs on this background thread. The first poll message is sent only
			// after it returns.
			dataLoadProcess.startProcess();
			dataLoadHandler.sendEmptyMessage(0);

		}
	};

	/**
	 * Used by the timer for re-polls, so the data load is not started a second time.
	 */
	Runnable dataLoadRetryRunnable = new Runnable() {
		@Override
		public void run() {

			sLog.w(LOG, "Runnable r02");
			dataLoadHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Polls the QR prize request. When it completes, the scan is recorded in qrCommon as valid
	 * only if the process reports the code as not used, and then the data load starts.
	 */
	Handler qrScanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sLog.w(LOG, "handleMessage 0");
			// check if process is done
			if (qrScannerProcess.isComplete() == false) {
				Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Thread t = new Thread(qrScanRetryRunnable);
								t.start();
							}
						});
					}
				}, 1000);

			} else {
				// process is complete
				qrCommon.setValidScan(!qrScannerProcess.isUsed());
				runDataLoadProcess();
			}
		}
	};

	Runnable qrScanRunnable = new Runnable() {
		@Override
		public void run() {
			Log.w(LOG, "Runnable r11");
			// The prize request runs on a background thread for the company id returned by
			// registration. Polling starts only after the call returns.
			qrScannerProcess
					.getPurchaseRegistrationPrize(newCompanyId);
			qrScanHandler.sendEmptyMessage(0);
		}
	};

	Runnable qrScanRetryRunnable = new Runnable() {
		@Override
		public void run() {

			sLog.w(LOG, "Runnable r12");
			qrScanHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Each time the screen starts, the registration screen name is set on the tracker held by
	 * MainLayout and an app view is sent. This relies on MainLayout.easyTracker having been set up
	 * before this activity starts.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// set the screen name
		MainLayout.easyTracker.set(Constants.screenNameKey,
				Constants.registrationScreen);
		// send the app view
		MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}

}
