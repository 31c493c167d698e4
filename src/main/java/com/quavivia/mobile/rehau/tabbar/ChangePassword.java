/*
 * Fragment in which a signed-in user changes their password in two network steps. As the user
 * types, both fields are validated and the action-bar save button is enabled only when no filled
 * field is invalid. When Save is pressed online with both fields passing, the current password is
 * first checked through the login service using the stored email. Only a "Success" status leads on
 * to a POST of the new password to a URL built from the stored user ID. MainLayout's shared wait
 * dialog starts before the first request, and whichever success, failure or error path ends the
 * flow dismisses it.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.AlertDialogBuilder;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends Fragment {

	String LOG = "ChangePassword";
	private Context context;
	private View v;

	private EditText currentPasswordField, newPasswordField;
	private TextView currentPasswordError, currentPasswordLabel, newPasswordError, newPasswordLabel;
	private ImageView currentPasswordImage, newPasswordImage;
	private Button currentPasswordShowHide, newPasswordShowHide; 

	private String currentPassword = "";
	/**
	 * Set true once the server confirms the current password, after which checkForm stops
	 * revalidating that field; set false again when the check fails.
	 */
	public Boolean isValidPassword = false;
	private boolean runningCheck = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (MainLayout.activity != null) {
			// Rebuilds the host activity's options menu so onCreateOptionsMenu runs and sets up
			// this screen's action bar.
			MainLayout.activity.invalidateOptionsMenu();
		}
		setHasOptionsMenu(true);
		// Taken from MainLayout's static activity at creation time; later dialogs and preference
		// reads all go through this context.
		context = MainLayout.activity;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MainLayout.setupActionBar(menu, inflater,
				R.string.member_profile_change_password_title, false, false,
				false, false, true);

		// Save starts disabled; checkForm turns it on as the fields change.
		MainLayout.switchActionBarSave(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always returns true, so the event counts as handled even for items passed on to super.
		if (item.getItemId() == R.id.action_save_button) {
			if (!CoreMethods.isDeviceOnline(context)) {
				CoreMethods.showOfflineDialog(context);
			} else {
				// Check the current password, then send the new one
				if (validateCurrentPassword() && validateNewPassword()) {
					checkCurrentPassword(currentPasswordField.getText().toString());
				}
			}

		} else {
			super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainLayout.manageTabs(0);

		v = inflater.inflate(R.layout.fragment_change_password, container,
				false);
		MainLayout.setAllTypeface(v);

		currentPasswordShowHide = (Button) v.findViewById(R.id.current_password_show_password);
		currentPasswordField = (EditText) v.findViewById(R.id.current_password);
		currentPasswordError = (TextView) v.findViewById(R.id.current_password_error);
		currentPasswordImage = (ImageView) v.findViewById(R.id.current_password_image);
		currentPasswordImage.setVisibility(View.INVISIBLE);
		currentPasswordLabel = (TextView)v.findViewById(R.id.currentPasswordLabel);

		newPasswordShowHide = (Button) v.findViewById(R.id.new_password_show_password);
		newPasswordField = (EditText) v.findViewById(R.id.new_password);
		newPasswordError = (TextView) v.findViewById(R.id.new_password_error);
		newPasswordImage = (ImageView) v.findViewById(R.id.new_password_image);
		newPasswordImage.setVisibility(View.INVISIBLE);
		newPasswordLabel = (TextView)v.findViewById(R.id.newPasswordLabel);


		// Listeners
		newPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Validating when focus leaves the field shows its error without waiting for
					// further typing.
					validateNewPassword();
				}

			}
		});

		currentPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (CoreMethods.isDeviceOnline(context)) {
					}
				}
			}
		});

		currentPasswordField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit updates the show/hide button's visibility and then recomputes whether
				// Save may be enabled.
				currentPasswordSwitch();
				checkForm();
			}
		});


		newPasswordField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				newPasswordSwitch();
				checkForm();
			}
		});



		currentPasswordShowHide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sLog.w(LOG, "getInputType="+currentPasswordField.getInputType());

				// Toggle between hidden and visible password input
				if (currentPasswordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
					currentPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					currentPasswordShowHide.setText(getString(R.string.signup_form_hide_password));
				}
				else {
					currentPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					currentPasswordShowHide.setText(getString(R.string.signup_form_show_password));
				}

				// Changing the input type moves the cursor and can replace the field's typeface,
				// so the cursor is put back at the end, focus is restored and the app typeface is
				// reapplied.
				currentPasswordField.setSelection(currentPasswordField.getText().toString().length());
				currentPasswordField.requestFocus();
				CoreMethods.setAllTypeface(context, currentPasswordField);
			}
		});


		newPasswordShowHide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sLog.w(LOG, "getInputType="+newPasswordField.getInputType());

				if (newPasswordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
					newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					newPasswordShowHide.setText(getString(R.string.signup_form_hide_password));
				}
				else {
					newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					newPasswordShowHide.setText(getString(R.string.signup_form_show_password));
				}

				newPasswordField.setSelection(newPasswordField.getText().toString().length());
				newPasswordField.requestFocus();
				CoreMethods.setAllTypeface(context, newPasswordField);
			}
		});


		// Sets the starting visibility of both show/hide buttons, which are hidden while their
		// field is empty.
		currentPasswordSwitch();
		newPasswordSwitch();

		return v;
	}

	// Validation ................................ 

	private boolean validateCurrentPassword() {
		boolean isValid = true;

		// Only the trimmed length is checked here; whether the password is correct is decided
		// later by the server. Example: if the minimum were 6, "  abc " trims to 3 and fails.
		if (currentPasswordField.getText().toString().trim().length() < Constants.passwordMinLength) {
			isValid = false;

			// The resource text has a "#" placeholder that is replaced with the minimum length;
			// this message stays unless a branch below replaces it.
			String passwordMessage = getResources().getString(R.string.signup_form_password_required).replace("#", ""+Constants.passwordMinLength);
			currentPasswordError.setText(passwordMessage);
			currentPasswordError.setTextColor(getResources().getColor(R.color.errorTextColor));
			currentPasswordImage.setVisibility(View.INVISIBLE);
			CoreMethods.setBackground(currentPasswordField, R.drawable.edit_text_error_border);
			currentPasswordError.setVisibility(View.VISIBLE);

			// Empty or whitespace-only input gets the invalid message instead of the length
			// message.
			if (currentPasswordField.getText().toString().trim().length() == 0) {
				currentPasswordError.setText(getString(R.string.signup_form_password_invalid_message));
			}
			else if (CoreMethods.isValidEmail(currentPasswordError.getText().toString().trim())) {

				currentPasswordError.setText(getString(R.string.signup_form_password_short_message));
			}
			currentPasswordLabel.setTextColor(getResources().getColor(R.color.errorTextColor));

		}
		else {
			currentPasswordError.setText("");
			currentPasswordError.setVisibility(View.GONE);
			currentPasswordImage.setVisibility(View.VISIBLE);
			CoreMethods.setBackground(currentPasswordField, R.drawable.edit_text_border);
			currentPasswordLabel.setTextColor(getResources().getColor(R.color.rehauFontGrey));

		}

		return isValid;
	}
	
	private boolean validateNewPassword() {
		boolean isValid = true;

		// New-password rules come from CoreMethods.isValidPassword on the untrimmed text. Any
		// failure that is not empty input shows the short-password message.
		if (!CoreMethods.isValidPassword(newPasswordField.getText().toString())) {
			isValid = false;

			String passwordMessage = getResources().getString(R.string.signup_form_password_required).replace("#", ""+Constants.passwordMinLength);
			newPasswordError.setText(passwordMessage);
			newPasswordError.setTextColor(getResources().getColor(R.color.errorTextColor));
			newPasswordImage.setVisibility(View.INVISIBLE);
			CoreMethods.setBackground(newPasswordField, R.drawable.edit_text_error_border);
			newPasswordError.setVisibility(View.VISIBLE);
			newPasswordLabel.setTextColor(getResources().getColor(R.color.errorTextColor));

			if (newPasswordField.getText().toString().trim().length() == 0) {
				newPasswordError.setText(getString(R.string.signup_form_password_invalid_message));
			}
			else {

				newPasswordError.setText(getString(R.string.signup_form_password_short_message));
			}
		}
		else {
			newPasswordError.setText("");
			newPasswordError.setVisibility(View.GONE);
			newPasswordImage.setVisibility(View.VISIBLE);
			CoreMethods.setBackground(newPasswordField, R.drawable.edit_text_border);
			newPasswordLabel.setTextColor(getResources().getColor(R.color.rehauFontGrey));

		}

		return isValid;
	}


	private void sendPasswordChangeToWebService() {

		SharedPreferences settings = context.getSharedPreferences(Constants.USER_PREFS,Context.MODE_PRIVATE);
		// The template's "#" is replaced by the stored user ID; if none is stored, getInt returns
		// the default 0.
		String passwordURL = Constants.getChangePasswordURL.replace("#", ""+settings.getInt(Constants.userID, 0));
		sLog.w(LOG, "passwordURL= "+passwordURL);

		// Send password to web service ....................................
		try {
			JSONObject passwordJson = new JSONObject();

			// The body carries only the new password, trimmed of surrounding spaces.
			passwordJson.put("newPassword", newPasswordField.getText().toString().trim());
			sLog.w(LOG, "new password request prepared");

			// ................... attempt to contact the web service .
			JsonObjectRequest jsObjRequest = new JsonObjectRequest
					(Request.Method.POST, passwordURL, passwordJson.toString(), new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							sLog.w(LOG, "passwordResponse= "+response.toString());
							// A true status leads to the success dialog, a false status to the
							// failure alert, and a response without "status" to the generic error.
							if (response.has("status")) {

								boolean valid = CoreMethods.getJSONboolean(response, "status");
								if (valid) {
									// Display success message
									displaySuccessMessage();
								}
								else {
									// Display error
									displayFailureMessage();
								}
							}
							else {
								displayError();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							sLog.w(LOG, "password volley error:"+error.toString());
							displayError();
						}
					});

			// A new request queue is made for each send, bound to the hosting activity.
			RequestQueue queue = Volley.newRequestQueue(getActivity());
			// 30-second timeout with one retry.
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000,1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			queue.add(jsObjRequest);

		} catch (Exception e) {
			displayError();
			sLog.w(LOG, "Change password Error = " + e);
		}


	}
	
	private void checkCurrentPassword(String currentPassword) {
		// The wait dialog started here is dismissed by every outcome: incorrect password, network
		// error, or the end of the new-password request.
		MainLayout.screenDialog.start();
		SharedPreferences preferences = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS,Context.MODE_PRIVATE);
		// The login email is read from the userMemberCard preference, with an empty string if it
		// is absent.
		String email = preferences.getString(Constants.userMemberCard,"");

		// Log in
		String loginURL = Constants.getLoginURL;
		// The credentials travel in the query string of a GET; only the password is
		// percent-encoded by Uri.encode.
		String loginParam = "?emailAddress="+email+"&password="+Uri.encode(currentPassword);

		sLog.w(LOG, "loginURL=" + loginURL);

		// Show the progress wheel.........

		currentPasswordImage.setVisibility(View.VISIBLE);
		// A grey spinner drawable with a rotation animation stands in for the tick image until a
		// response arrives.
		currentPasswordImage.setImageDrawable(getResources().getDrawable(R.drawable.grey_spinner));

		Animation animation = AnimationUtils.loadAnimation(context,R.anim.spinner_progress);
		currentPasswordImage.startAnimation(animation);

		RequestQueue queue = Volley.newRequestQueue(context);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
				(Request.Method.GET, loginURL+loginParam, (JSONObject) null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						sLog.w("Login", "onResponse");

						lookupPasswordSuccess(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// On a network error the wait dialog closes, Save is disabled, and the
						// spinner stops and is hidden before the generic alert appears.
						MainLayout.screenDialog.dismiss();
						MainLayout.switchActionBarSave(false);
						currentPasswordImage.clearAnimation();
						currentPasswordImage.setVisibility(View.GONE);

						sLog.w(LOG, "onErrorResponse:"+error.toString());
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

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000,1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(jsObjRequest);
	}
	
	private void lookupPasswordSuccess(JSONObject response) {
		sLog.w(LOG, "lookup password response="+response.toString());

		// If "status" is missing, the generic error alert is shown; with status still null, the
		// incorrect-password branch below also runs.
		String status = null;

		try {
			status = response.getString("status");
		} catch (JSONException e) {
			displayError();
			e.printStackTrace();
		}

		sLog.w("Login","Status="+status);
		
		// Only a status equal to "Success", ignoring case, counts as a confirmed current password.
		if (status != null && status.equalsIgnoreCase("Success")) {
			// Success! Current password is valid
			currentPasswordError.setText("");
			currentPasswordImage.setVisibility(View.VISIBLE);
			currentPasswordImage.clearAnimation();
			currentPasswordImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_tick_01));
			CoreMethods.setBackground(currentPasswordField, R.drawable.edit_text_border);
			currentPasswordError.setVisibility(View.GONE);
			currentPasswordLabel.setTextColor(getResources().getColor(R.color.rehauFontGrey));
			isValidPassword = true;
			
			// The confirmed field is locked so it cannot change while the new password is sent,
			// and it stays locked on this screen afterwards.
			currentPasswordField.setEnabled(false);
			currentPasswordField.setFocusable(false);
			
			// The wait dialog stays up during this second request and is closed by its response
			// handlers.
			sendPasswordChangeToWebService();


		}
		else {
			isValidPassword = false;
			SharedPreferences userObj = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS,Context.MODE_PRIVATE);
			// The ID is read only for the log line.
			Integer id = userObj.getInt(Constants.userID, 0);
			sLog.w("lookupEmailSuccess", "id "+id);

			// Display 'current password incorrect' message
			currentPasswordImage.setVisibility(View.INVISIBLE);
			CoreMethods.setBackground(currentPasswordField, R.drawable.edit_text_error_border);
			currentPasswordError.setVisibility(View.VISIBLE);
			currentPasswordError.setText(R.string.changePassword_currentPasswordIncorrect);
			currentPasswordLabel.setTextColor(getResources().getColor(R.color.errorTextColor));
			currentPasswordImage.clearAnimation();
			// Unlocks the field so the user can correct the password and try again.
			currentPasswordField.setEnabled(true);
			currentPasswordField.setFocusable(true);
			
			MainLayout.screenDialog.dismiss();
		}
	}

	private void displayError() {
		// Any exception from dismiss is ignored so the alert below is still shown.
		try {
			MainLayout.screenDialog.dismiss();

		}
		catch (Exception e) {

		}

		CoreMethods.showAlert(context, 
				null, 
				R.string.onlineErrorMessage, 
				R.string.ok_button);
	}

	private void displaySuccessMessage() {
		try {
			MainLayout.screenDialog.dismiss();

		}
		catch (Exception e) {

		}

		AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context, AlertDialog.THEME_HOLO_LIGHT);

		if (alertDialogBuilder != null) {
			alertDialogBuilder.setMessage(getString(R.string.member_profile_password_update_successful));
			// Not cancelable, so the user must press OK, which pops this fragment and returns to
			// the previous screen.
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setNeutralButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					getFragmentManager().popBackStackImmediate();
				}
			});
			alertDialogBuilder.create();
			AlertDialog aDialog = alertDialogBuilder.show();
			CoreMethods.setAlertTitleColor(aDialog, context);
		}
	}
	
	private void displayFailureMessage() {
		try {
			MainLayout.screenDialog.dismiss();

		}
		catch (Exception e) {

		}

		CoreMethods.showAlert(context, 
				null, 
				R.string.member_profile_password_update_failure, 
				R.string.ok_button);
	}
	

	// Switch on the 'save' button checking if all fields are valid
	private void checkForm() {
		// Empty fields do not count as invalid, so with both empty Save is enabled, and pressing
		// it then shows both errors through the validators. Example: a new password of "ab" fails
		// validateNewPassword and disables Save.
		Boolean valid = true;
		
		if (newPasswordField.getText().toString().trim().length() > 0 ) {
			if (!validateNewPassword()) {
				valid = false;
			}
		}
		
		// Once the server has confirmed the current password, that field is no longer checked.
		if (!isValidPassword
				&& currentPasswordField.getText().toString().trim().length() > 0) {

			if (!validateCurrentPassword()) {
				valid = false;
			}
		}
		
		MainLayout.switchActionBarSave(valid);
	}

	private void currentPasswordSwitch() {
		String passText = currentPasswordField.getText().toString().trim();
		sLog.w(LOG, "passText length= "+passText.length());

		if (passText.length() == 0) {
			// INVISIBLE rather than GONE keeps the button's space in the layout, so the field does
			// not shift as text appears.
			currentPasswordShowHide.setVisibility(View.INVISIBLE);
		}
		else {
			currentPasswordShowHide.setVisibility(View.VISIBLE);
		}

	}

	private void newPasswordSwitch() {
		String passText = newPasswordField.getText().toString().trim();
		sLog.w(LOG, "passText length= "+passText.length());

		if (passText.length() == 0) {
			newPasswordShowHide.setVisibility(View.INVISIBLE);
		}
		else {
			newPasswordShowHide.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
// Reports a view of this screen through MainLayout's shared analytics tracker.
MainLayout.easyTracker.set(Constants.screenNameKey, Constants.changePasswordScreen);
MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}
}
