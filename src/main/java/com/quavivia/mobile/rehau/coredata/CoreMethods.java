/*
 * Static helpers used across the app. They validate and format user input (email, password, name,
 * Australian mobile numbers, ABNs). They read JSON objects and database cursors without throwing:
 * a missing key, a bad type or a bad column gives a default (0, 0.0, "", false or null) and a log
 * line through sLog. Other helpers parse and compare dates, find the device location and
 * distances, build bitmaps (sampled decoding, Code 128 barcodes, circular crops), and drive
 * alerts, toasts, fonts and expand/collapse animations. The class has no fields. The shared state
 * it touches is the user SharedPreferences, the Constants.IMAGE_PATH directory and
 * Application.globalApplicationContext.
 */
package com.quavivia.mobile.rehau.coredata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.datatypes.Position;
import com.quavivia.mobile.rehau.datatypes.ScreenInfo;
import com.quavivia.mobile.rehau.memberservices.TermsAndPrivacyDisplay;
import com.quavivia.mobile.rehau.primarylayout.LeftNavigationDrawerFragment;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreMethods {

	/**
	 * Null, empty and whitespace-only input all fail before the platform email pattern runs, so
	 * callers get false rather than an exception.
	 */
	public static final boolean isValidEmail(String target) {
		Pattern pattern;
		pattern = Patterns.EMAIL_ADDRESS;
		return target != null && target.trim().length() != 0
				&& pattern.matcher(target).matches();
	}

	/**
	 * The target must be non-null, since the matchers and trim() dereference it with no check. It
	 * passes when its trimmed length reaches Constants.passwordMinLength and it holds at least one
	 * ASCII letter and one ASCII digit anywhere. For example, "abc12345" passes if the minimum is
	 * 8 or less, and "abcdefgh" never passes.
	 */
	public static final boolean isValidPassword(String target) {

		Pattern letterPattern = Pattern.compile("[a-zA-Z]");
		Pattern digitPattern = Pattern.compile("[0-9]");
		Matcher letterMtch = letterPattern.matcher(target);
		Matcher digitMtch = digitPattern.matcher(target);

		// find() looks for the letter and the digit anywhere in the untrimmed string, while the
		// length check uses the trimmed string, so surrounding spaces never count toward the
		// minimum.
		return target.trim().length() >= Constants.passwordMinLength
				&& letterMtch.find() && digitMtch.find();

	}
	
	/**
	 * Any non-blank string is accepted; the QR content itself is not inspected.
	 */
	public static final boolean isValidQRCode(String target) {
		return target != null && target.trim().length() > 0;
	}

	/**
	 * Valid means exactly 10 digits starting with "04" once separators and an international prefix
	 * are removed by deformatAusMobile. For example, "+61 412 345 678" and "0412-345-678" are both
	 * valid, and "0312345678" is not.
	 */
	public static final boolean isValidAusMobile(String target) {
		boolean valid = false;
		if (target != null) {
			String calcTarget = deformatAusMobile(target);
			if (calcTarget.length() == 10) {
				
				if (calcTarget.substring(0, 2).equals("04")) {
					String numberPattern = "[0-9]+";
					if (calcTarget.matches(numberPattern)) {
						valid = true;
					}
				}
			}
		}
		return valid;
	}
	
	/**
	 * Valid input is returned in the 4-3-3 grouping with single spaces, for example "0412345678"
	 * becomes "0412 345 678". Invalid input is returned exactly as given, separators included.
	 */
	public static final String formatAusMobile(String target) {
		String LOG = "formatAusMobile";
		if (isValidAusMobile(target)) {
			target = deformatAusMobile(target);
			// The substring indexes are safe because isValidAusMobile has already guaranteed the
			// cleaned number is exactly 10 characters long.
			String newTarget = target.substring(0, 4) + " " + target.substring(4, 7) + " " + target.substring(7, 10);
			sLog.w(LOG, "returning " + newTarget);
			target = newTarget;
		} else {
			sLog.w(LOG, "not full mobile, returning " + target);
		}
		return target;
	}
	
	/**
	 * The target must be non-null. The result replaces the input only when the cleaned number is
	 * exactly 10 digits starting with "04". In every other case the original string, with its
	 * separators, comes back unchanged.
	 */
	public static final String deformatAusMobile(String target) {
		// Spaces, dots, hyphens, parentheses and slashes are removed, so "(04) 1234-5678" becomes
		// "0412345678".
		String calcTarget = target.replace(" ", "").replace(".", "").replace("-", "").replace("(", "").replace(")", "").replace("/", "");
		
		// The length check guards the substring(0, 5) and substring(0, 4) prefix tests below from
		// an index error on short input.
		if (calcTarget.length() >= 10) {
			// "+6104..." keeps a redundant leading zero after the country code, so only "+61" is
			// dropped. "+614..." has no zero, so "0" replaces "+61". For example, "+61412345678"
			// becomes "0412345678".
			if (calcTarget.substring(0, 5).equals("+6104")) {
				calcTarget = calcTarget.substring(3);
			} else if (calcTarget.substring(0, 4).equals("+614")) {
				calcTarget = "0" + calcTarget.substring(3);
			}
			
			// This repeats the check in isValidAusMobile, so a cleaned value that is not a
			// well-formed local mobile is discarded rather than returned half-converted.
			if (calcTarget.length() == 10) {
				if (calcTarget.substring(0, 2).equals("04")) {
					String numberPattern = "[0-9]+";
					if (calcTarget.matches(numberPattern)) {
						target = calcTarget;
					}
				}
			}
		}
		return target;
	}

	/**
	 * Input with more than 10 characters is cut into groups of 3, 2, 3 and 3 characters plus any
	 * remainder, each group followed by a space. Null or shorter input gives null, so callers must
	 * handle a null result.
	 */
	public static final String formatABN(String abn) {
		String newFormat = null;
		if (abn != null && abn.length() > 10) {
			newFormat = abn.substring(0, 3) + " " + abn.substring(3, 5) + " "
					+ abn.substring(5, 8) + " " + abn.substring(8, 11) + " "
					+ abn.substring(11);
		}
		return newFormat;
	}

	/**
	 * Only ASCII letters, whitespace, plus signs, dots and hyphens are allowed, at least one
	 * character. Null and the empty string fail, and so do digits and accented letters.
	 */
	public static final boolean isValidName(String target) {
		String characterPattern = "[\\s\\+a-zA-Z.-]+";
		return target != null && target.matches(characterPattern);
	}

	/**
	 * The target must be non-null. After trimming and removing inner spaces it must be exactly 11
	 * digits; for example, "12 345 678 901" passes. No checksum is computed.
	 */
	public static final boolean isValidABN(String target) {
		String pattern = "^(?i)([0-9]{11})";
		String abnValue = target.trim().replace(" ", "");
		return abnValue.matches(pattern);
	}

	/**
	 * The result only says whether an active network is reported at all, not whether it is
	 * currently connected. checkOnlineStatus below also checks isConnectedOrConnecting.
	 */
	public static final boolean isDeviceOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that is the only case
		// treated as offline here.
		if (ni == null) {
			return false;
		}
		return true;
	}

	/**
	 * Three conditions must all hold for true: the telephony system service exists, the package
	 * manager exists, and the package manager reports the telephony hardware feature.
	 */
	public static final boolean hasTelephony(Activity activity) {
		Boolean hasTelephony = false;
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Activity.TELEPHONY_SERVICE);
		if (tm != null) {
			PackageManager pm = activity.getPackageManager();
			if (pm != null) {
				// hasSystemFeature is looked up and invoked by reflection. Any failure (the method
				// missing, access refused, or an exception thrown by the call) drops to the catch
				// and gives false.
				try {
					Class[] parameters = new Class[1];
					parameters[0] = String.class;
					Method method = pm.getClass().getMethod("hasSystemFeature",
							parameters);
					Object[] parm = new Object[1];
					parm[0] = new String("android.hardware.telephony");
					Object retValue = method.invoke(pm, parm);
					if (retValue instanceof Boolean) {
						hasTelephony = new Boolean(((Boolean) retValue)
								.booleanValue());
					} else {
						hasTelephony = new Boolean(false);
					}
				} catch (Exception e) {
					// unable to make the hasSystemFeature call
					hasTelephony = new Boolean(false);
				}
			}
		}
		return hasTelephony;
	}

	/**
	 * Signed-in state rests only on a positive user ID stored in the private user preferences. A
	 * missing key reads as 0, so a fresh install counts as signed out.
	 */
	public static final boolean isSignedIn(Context context) {
		boolean signedIn=false;
		
		SharedPreferences settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        int userID = settings.getInt(Constants.userID, 0);

        if (userID > 0) {
        	signedIn=true;
        }
        
        return signedIn;
		
	}
	
	/**
	 * At least one ASCII digit and nothing else. Null, the empty string, signs and decimal points
	 * all fail.
	 */
	public static final boolean isNumber(String target) {
		String characterPattern = "[0-9]+";
		return target != null && target.matches(characterPattern);
	}

	/**
	 * Resource-ID variant that resolves strings and then delegates to the String variant. The
	 * title is optional, and a null button falls back to the standard OK label. The message ID
	 * must be non-null, because it is unboxed for getString with no null check.
	 */
	public static final void showAlert(Context context, Integer title,
			Integer message, Integer button) {

		Resources res = context.getResources();

		String stringTitle = null;
		if (title != null) {
			stringTitle = res.getString(title);
		}
		String stringButton;
		if (button != null) {
			stringButton = res.getString(button);
		} else {
			stringButton = context.getResources().getString(R.string.ok_button);
		}
		// A null title stays null here, so the String variant leaves the dialog without a title.
		showAlert(context, stringTitle, res.getString(message), stringButton);

	}
	
	/**
	 * Builds and shows the dialog at once, with one neutral button that simply cancels it. The
	 * title is applied only when non-blank, so passing "" or spaces gives a dialog without a title
	 * bar.
	 */
	public static final void showAlert(Context context, String title,
			String message, String button) {
		AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
		if (alertDialogBuilder != null) {
			if (title != null && title.trim().length() > 0) {
				alertDialogBuilder.setTitle(title);
			}
			alertDialogBuilder.setMessage(message);
			// The neutral button only cancels the dialog and reports nothing back, so callers
			// cannot react to the press.
			alertDialogBuilder.setNeutralButton(button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alertDialogBuilder.create();
			context.getResources();
			// show() returns the live dialog. Its title views exist only after it is shown, which
			// is why the colouring below runs after this call.
			AlertDialog aDialog = alertDialogBuilder.show();

			// Recolours the title and divider to the app red and applies the app font.
			setAlertTitleColor(aDialog, context);
		}
	}
	
	/**
	 * Finds the platform title divider and title text view by their framework resource names.
	 * Either lookup may find nothing on a given theme or OS release, so each view is changed only
	 * when it is found.
	 */
	public static void setAlertTitleColor(AlertDialog aDialog, Context context) {

		// set title divider colour
		int divierId = aDialog.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);
		// getIdentifier returns 0 when the name is not found, and findViewById then returns null,
		// which the check below handles.
		View divider = aDialog.findViewById(divierId);
		if (divider != null) {
			divider.setBackgroundColor(context.getResources().getColor(
					R.color.rehauRed));
		}

		// set title colour
		int alerTitleIndex = aDialog.getContext().getResources()
				.getIdentifier("android:id/alertTitle", null, null);
		// The title text gets the app red and, through MainLayout.setAllTypeface, the app font.
		TextView alertTitle = (TextView) aDialog.findViewById(alerTitleIndex);
		if (alertTitle != null) {
			alertTitle.setTextColor(context.getResources().getColor(
					R.color.rehauRed));
			MainLayout.setAllTypeface(alertTitle);
		}
	}

	/**
	 * Prepares a non-cancelable builder with the light theme and an optional non-blank title, but
	 * does not show it. The caller adds buttons and calls show().
	 */
	public static final AlertDialogBuilder showAlert(final Context context,
			String title, String message, String button, boolean isCanclable) {

		AlertDialogBuilder alertDialogBuilder = null;

		try {

			alertDialogBuilder = new AlertDialogBuilder(context, AlertDialog.THEME_HOLO_LIGHT);

			if (title != null && title.trim().length() > 0) {
				alertDialogBuilder.setTitle(title);
			}
			alertDialogBuilder.setMessage(message);

			// Back and outside taps cannot dismiss the dialog, so the caller must supply a button
			// or dismiss it in code.
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.create();
		} catch (Exception e) {
			sLog.w("showAlert", "showAlert error:" + e.toString());
		}

		// Null when building the dialog threw, so callers must check before use.
		return alertDialogBuilder;
	}


	/**
	 * The title is the same in both cases; the message differs depending on whether a user ID is
	 * stored (see isSignedIn).
	 */
	public static void showOfflineDialog(Context context) {
		if (isSignedIn(context)) {
			showAlert(context, R.string.offlineTitle, R.string.offlineLoggedIn, R.string.ok_button);	
		} else {
			showAlert(context, R.string.offlineTitle, R.string.offlineMessage, R.string.ok_button);
		}
	}
	
	/**
	 * Shows a popup menu anchored to the given view. Picking terms or privacy opens
	 * TermsAndPrivacyDisplay with a "fileType" extra of "terms" or "privacy".
	 */
	public static final void popupTermsPrivacy(final Context context, View view) {
		
		// The anchor view gets the app font before the popup is built.
		CoreMethods.setAllTypeface(context, view);
		
		PopupMenu popupMenu = new PopupMenu(context, view);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.terms_and_privacy, popupMenu.getMenu());
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						sLog.w("popupTermsPrivacy",
								"onMenuItemClick=" + item.getItemId());
						
						// Each click builds a new intent. Because a plain Context may be passed,
						// starting the activity relies on that context being able to launch
						// activities.
						Intent intent = new Intent(context, TermsAndPrivacyDisplay.class);

						switch (item.getItemId()) {
						case R.id.terms_privacy_popup_terms:
							intent.putExtra("fileType", "terms");
							context.startActivity(intent);
							break;
						case R.id.terms_privacy_popup_privacy:
							intent.putExtra("fileType", "privacy");
							context.startActivity(intent);
							break;
						default:
							break;
						}

						// Returning false reports the click as not consumed. The popup closes
						// after the selection either way.
						return false;										 
					}
				});
		popupMenu.show();
	}
	 
	/**
	 * Two-pass decode so a large image is never loaded at full size. The first pass reads only the
	 * dimensions into options, and the second decodes with the sample size that
	 * LeftNavigationDrawerFragment.calculateInSampleSize derives from those dimensions and the
	 * requested width and height.
	 */
	public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {

	        // First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        // In bounds-only mode decodeFile returns no bitmap and only fills options.outWidth and
	        // options.outHeight.
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(path, options);

	        // Calculate inSampleSize
	        options.inJustDecodeBounds = false;
	        // inJustDecodeBounds must be false before the second decode, or it would again return
	        // no bitmap. The sample size scales each dimension down by that factor, so 4 turns a
	        // 4000x3000 image into about 1000x750.
	        options.inSampleSize = LeftNavigationDrawerFragment.calculateInSampleSize(options, reqWidth, reqHeight);

	        // Null if the file is missing or cannot be decoded.
	        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
	        
	        return bitmap;
	    }
	 
	  /**
	   * Online means the active network is connected or connecting. When there is no active
	   * network, getActiveNetworkInfo gives null, the call on it throws, and the empty catch
	   * leaves false.
	   */
	  public final boolean checkOnlineStatus(Context theContext) {

		    boolean rc = false;

		    try {
		        ConnectivityManager myConnManager = (ConnectivityManager) theContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		        rc = myConnManager.getActiveNetworkInfo().isConnectedOrConnecting();
		    } catch ( Exception ex ) {}

		    return rc;

		}
	 
	 /**
	     * gets the current time in format HH:mm
	     *
	     * @return the current time
	     */
	    public static String getTime() {

	        // Uses the device's default time zone and the 24-hour clock.
	        Calendar c = Calendar.getInstance();
	        int minutes = c.get(Calendar.MINUTE);
	        int hours = c.get(Calendar.HOUR_OF_DAY);

	        String myTime = "";
	        // Each part is zero-padded to two digits, so 9 hours and 5 minutes gives "09:05".
	        if (hours < 10) {
	            myTime = myTime + "0";
	        }
	        myTime = myTime + hours;
	        myTime = myTime + ":";
	        if (minutes < 10) {
	            myTime = myTime + "0";
	        }
	        myTime = myTime + minutes;
	        return myTime;

	    }

	    /**
	     * Current local date and time as day/month/year with 24-hour seconds.
	     */
	    public static String getRefreshTime() {

	        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	        String currentDateAndTime = sdf.format(new Date());
	        return currentDateAndTime;

	    }

	    /**
	     * Key lookup is case-insensitive: the first key in iteration order that equals jsonVar,
	     * ignoring case, is used, so "UserID" also matches "userid". A missing key or a value that
	     * cannot be read as an int gives 0. The same lookup is repeated in each getJSON helper
	     * below, each with its own default.
	     */
	    public static int getJSONint(JSONObject jsonData, String jsonVar) {

	        int value = 0;

	        String keyName = null;
	        // Scanning the keys, rather than calling has or opt directly, is what makes the match
	        // case-insensitive. The cost is linear in the number of keys.
	        java.util.Iterator<String> iter = jsonData.keys();
	        while (iter.hasNext()) {
	            String key = iter.next();
	            if (key.equalsIgnoreCase(jsonVar)) {
	                keyName = key;
	                break;
	            }
	        }

	        // With no matching key the default 0 is returned silently; only a matching key with a
	        // bad value is logged.
	        if (keyName != null) {
	            try {
	                value = jsonData.getInt(keyName);
	            } catch (Exception e) {
	                sLog.w("getJSONint", "failed to getJSONint "+jsonVar+" - " + e.toString());
	            }
	        }
	        return value;
	    }
	    
	    /**
	     * Same case-insensitive lookup as getJSONint; the default is 0.0.
	     */
	    public static double getJSONdouble(JSONObject jsonData, String jsonVar) {

	        double value = 0;

	        String keyName = null;
	        java.util.Iterator<String> iter = jsonData.keys();
	        while (iter.hasNext()) {
	            String key = iter.next();
	            if (key.equalsIgnoreCase(jsonVar)) {
	                keyName = key;
	                break;
	            }
	        }

	        if (keyName != null) {
	            try {
	                value = jsonData.getDouble(keyName);
	            } catch (Exception e) {
	                sLog.w("getJSONdouble", "failed to getJSONdouble "+jsonVar+" - " + e.toString());
	            }
	        }
	        return value;
	    }

	    /**
	     * Same case-insensitive lookup; a missing key or any failure gives the empty string, never
	     * null.
	     */
	    public static String getJSONstring(JSONObject jsonData, String jsonVar) {

	        String value = "";

	        String keyName = null;
	        java.util.Iterator<String> iter = jsonData.keys();
	        while (iter.hasNext()) {
	            String key = iter.next();
	            if (key.equalsIgnoreCase(jsonVar)) {
	                keyName = key;
	                break;
	            }
	        }

	        try {
	            if (keyName == null) {
	                value = "";
	            } else {
	                // The string is turned back into its ISO-8859-1 bytes and those bytes are
	                // decoded as UTF-8. Text whose UTF-8 bytes were earlier read one byte per
	                // character comes back as the intended characters; for example, the two
	                // characters "Ã©" become "é".
	                value = new String(jsonData.getString(keyName).getBytes("ISO-8859-1"), "UTF-8");
	            }
	        } catch (Exception e) {
	            sLog.w("getJSONstring", "failed to getJSONstring "+jsonVar+" - " + e.toString());
	            value = "";
	        }
	        return value;
	    }


	    /**
	     * Same case-insensitive lookup; the default is false. getBoolean also accepts the strings
	     * "true" and "false", ignoring case.
	     */
	    public static boolean getJSONboolean(JSONObject jsonData, String jsonVar) {

	        boolean value = false;

	        String keyName = null;
	        java.util.Iterator<String> iter = jsonData.keys();
	        while (iter.hasNext()) {
	            String key = iter.next();
	            if (key.equalsIgnoreCase(jsonVar)) {
	                keyName = key;
	                break;
	            }
	        }

	        if (keyName != null) {
	            try {
	                value = jsonData.getBoolean(keyName);
	            } catch (Exception e) {
	                sLog.w("getJSONboolean", "failed to getJSONboolean "+jsonVar+" - " + e.toString());
	            }
	        }
	        return value;
	    }

	    /**
	     * Same case-insensitive lookup; null when the key is missing or its value is not a JSON
	     * object.
	     */
	    public static JSONObject getJSONobject(JSONObject jsonData, String jsonVar) {

	        JSONObject object = null; 

	        String keyName = null;
	        java.util.Iterator<String> iter = jsonData.keys();
	        while (iter.hasNext()) {
	            String key = iter.next();
	            if (key.equalsIgnoreCase(jsonVar)) {
	                keyName = key;
	                break;
	            }
	        }

	        if (keyName != null) {
	            try {
	                object = jsonData.getJSONObject(keyName);
	            } catch (Exception e) {
	                sLog.w("getJSONobject", "failed to getJSONobject "+jsonVar+" - " + e.toString());
	            }
	        }
	        return object;
	    }
	    
	    /**
	     * Null when the index is out of range or the element is not a JSON object. The log line
	     * prints the whole array, which can be long.
	     */
	    public static JSONObject getJSONobjectFromArray(JSONArray jsonData, int position) {
	    	
	    	JSONObject jsonObject = null;
	    	
	    	try {
            	jsonObject = jsonData.getJSONObject(position);
            } catch (Exception e) {
                sLog.w("getJSONobject", "failed to getJSONobject "+jsonData+" - " + e.toString());
            }
	    	
	    	return jsonObject;
	    }

	    /**
	     * Same case-insensitive lookup; null when the key is missing or its value is not a JSON
	     * array.
	     */
	    public static JSONArray getJSONarray(JSONObject jsonData, String jsonVar) {

	        JSONArray array = null;

	        String keyName = null;
	        Iterator<String> iter = jsonData.keys();
	        while (iter.hasNext()) {
	            String key = iter.next();
	            if (key.equalsIgnoreCase(jsonVar)) {
	                keyName = key;
	                break;
	            }
	        }

	        if (keyName != null) {
	            try {
	                array = jsonData.getJSONArray(keyName);
	            } catch (Exception e) {
	                sLog.w("getJSONarray", "failed to getJSONarray "+jsonVar+" - " + e.toString());
	            }
	        }
	        return array;
	    }

	    /**
	     * Downloads fileURL into Constants.IMAGE_PATH under fileName, creating the directory
	     * first. It runs synchronously on the calling thread. A URL that cannot be opened is
	     * logged and nothing is written.
	     */
	    public static void downloadFile(String fileURL, String fileName) {

	        int aReasonableSize = 1024;
	        String LOG = "downloadFile";

	        URL url = null;
	        // mkdirs makes sure the image directory exists before the file is created; it does
	        // nothing if the directory is already there.
	        File file = new File(Constants.IMAGE_PATH);
	        file.mkdirs();
	        InputStream input = null;

	        sLog.w(LOG, "fileURL=" + fileURL + ", fileName=" + fileName);

	        try {
	            url = new URL(fileURL);
	            input = url.openStream();
	        } catch (Exception e) {
	            sLog.w(LOG, "error in creating URL:" + e.toString());
	        }
	        // Both must be set. If opening the stream failed, input stays null and the method
	        // returns without touching the file system further.
	        if (url != null && input != null) {
	            try {
	                File currentFile = new File(Constants.IMAGE_PATH, fileName);
	                OutputStream output = null;

	                // existing files are not overwritten
	                if (! currentFile.exists()) {
	                    try {
	                        output = new FileOutputStream(currentFile);

	                    } catch (Exception e) {
	                        sLog.w(LOG, "output error:" + e.toString());
	                    }

	                    if (output != null) {
	                        try {

	                            byte[] buffer = new byte[aReasonableSize];
	                            int bytesRead = 0;

	                            // read returns -1 at end of stream. Each pass writes exactly the
	                            // bytes read, so a short final read of, for example, 300 bytes
	                            // writes only those 300 bytes and not the whole 1024-byte buffer.
	                            while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
	                                output.write(buffer, 0, bytesRead);
	                            }
	                        } catch (Exception e) {
	                            sLog.w(LOG, "stream error:" + e.toString());
	                            // a part-written file is removed, so a later run downloads it again
	                            currentFile.delete();
	                        }
	                        // Close runs after both a full copy and a failed one. If it throws,
	                        // the outer empty catch swallows it and the input stream is still
	                        // closed below.
	                        output.close();
	                    }
	                }
	            } catch (Exception e) {
	            }

	            // close the input stream before you leave

	            try {
	                input.close();
	            } catch (Exception e) {
	            }

	        }
	    }

	    /**
	     * Removes fileName from the image directory if present. Creating the directory first means
	     * the path always resolves under an existing folder.
	     */
	    public static void deleteFile(String fileName) {
	        File file = new File(Constants.IMAGE_PATH);
	        file.mkdirs();
	        File checkFile = new File(Constants.IMAGE_PATH, fileName);
	        if (checkFile.exists()) {
	            checkFile.delete();
	        }
	    }
	    
	    /**
	     * Reads a column by name from the cursor's current row. Any exception, for example from an
	     * unknown column name, is logged and gives null. Callers must position the cursor on a row
	     * first.
	     */
	    public static String getField(Cursor cursor, String field) {
	    	
	    	String returnVal = null;
	    	
	    	try {
				returnVal = cursor.getString(cursor.getColumnIndex(field));
			} catch (Exception e) {
				sLog.w("getField", "error=" + e.toString());
			}
	    	
	    	return returnVal;
	    }
	    
	    /**
	     * Like getField but as an Integer, so null marks a failed read rather than a stored 0.
	     */
	    public static Integer getFieldInt(Cursor cursor, String field) {
	    	
	    	Integer returnVal = null;
	    	
	    	try {
				returnVal = cursor.getInt(cursor.getColumnIndex(field));
			} catch (Exception e) {
				sLog.w("getField", "error=" + e.toString());
			}
	    	
	    	return returnVal;
	    }

	    /**
	     * Float variant of getField; null marks a failed read.
	     */
	    public static Float getFieldFloat(Cursor cursor, String field) {
	    	
	    	Float returnVal = null;
	    	
	    	try {
				returnVal = cursor.getFloat(cursor.getColumnIndex(field));
			} catch (Exception e) {
				sLog.w("getField", "error=" + e.toString());
			}
	    	
	    	return returnVal;
	    }

	    /**
	     * Double variant of getField; null marks a failed read.
	     */
	    public static Double getFieldDouble(Cursor cursor, String field) {
	    	
	    	Double returnVal = null;
	    	
	    	try {
				returnVal = cursor.getDouble(cursor.getColumnIndex(field));
			} catch (Exception e) {
				sLog.w("getField", "error=" + e.toString());
			}
	    	
	    	return returnVal;
	    }
	    
	    /**
	     * Whole days elapsed since midnight, local time, of a "yyyy-MM-dd" date, returned as a
	     * string. Future dates give negative values, and unparseable input gives "0".
	     */
	    public static String getDateDifference(String offersDate){

	        String daysLeft="0";
	        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        try{

	            Date d1 = format.parse(offersDate+ " 00:00:00");
	            // Integer division truncates toward zero. For a date whose midnight was 39 hours
	            // ago the result is 39 / 24 = 1; for one 10 hours in the future it is 0.
	            long diffDays = (System.currentTimeMillis()-d1.getTime()) / (24 * 60 * 60 * 1000);
	            daysLeft=""+diffDays;
	        }
	        catch(Exception e){
	            e.printStackTrace();
	        }
	        return daysLeft;
	    }

	    /**
	     * Same computation as getDateDifference but returned as a number; unparseable input gives
	     * 0.
	     */
	    public static long getDateDifferenceCount(String offersDate){

	        long daysLeft=0;
	        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        try{

	            Date d1 = format.parse(offersDate+ " 00:00:00");
	            long diffDays = (System.currentTimeMillis()-d1.getTime()) / (24 * 60 * 60 * 1000);
	            daysLeft= diffDays;
	        }
	        catch(Exception e){
	            e.printStackTrace();
	        }
	        return daysLeft;
	    }

	    /**
	     * The date part comes from the device's default time zone, not from UTC. The time part is
	     * always midnight.
	     */
	    public static String todayInUTC() {
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	        // The result has the form "yyyy-MM-ddT00:00:00".
	        String todayInUTC = sdf.format(new Date()) + "T00:00:00";
	        return todayInUTC;
	    }

	    /**
	     * The first 10 characters must be a "yyyy-MM-dd" date. Removing the hyphens gives the
	     * digits yyyyMMdd as one number, so a later date always compares larger. Shorter or
	     * non-numeric input throws.
	     */
	    public static long dateNumeric(String inDate) {

	        return Long.parseLong(inDate.substring(0, 10).replace("-", ""));

	    }

	    /**
	     * Tries the formats in order and keeps the first that parses. Input that matches none
	     * leaves the calendar at the current time, so callers cannot tell a bad date from today.
	     */
	    public static Calendar getDate(String inDate) {

	        String euroFormat = "dd/MM/yyyy";
	        String utfFormat = "yyyy-MM-dd";
	        String partFormat = "d MMMM yyyy";
	        String fullFormat = "d MMMM yyyy";

	        Date date;

	        Calendar calendar = Calendar.getInstance();

	        date = null;
	        SimpleDateFormat form = new SimpleDateFormat();
	        try {
	            // Slash day-first dates are tried first, so "05/03/2020"-style input is read as
	            // day then month, never month then day.
	            form = new SimpleDateFormat(euroFormat);
	            date = form.parse(inDate);
	        } catch (Exception e) {
	        }

	        if (date == null) {
	            try {
	                form = new SimpleDateFormat(utfFormat);
	                date = form.parse(inDate);
	            } catch (Exception e) {
	            }
	        }

	        // Month names in the "d MMMM yyyy" formats are matched against the device's default
	        // locale.
	        if (date == null) {
	            try {
	                form = new SimpleDateFormat(partFormat);
	                date = form.parse(inDate);
	            } catch (Exception e) {
	            }
	        }

	        if (date == null) {
	            try {
	                form = new SimpleDateFormat(fullFormat);
	                date = form.parse(inDate);
	            } catch (Exception e) {
	            }
	        }

	        // A date that matches none of the formats leaves the calendar at now.
	        if (date != null) {
	            // Only a successful parse replaces the calendar's time.
	            calendar.setTime(date);
	        }

	        return calendar;

	    }

	    /**
	     * Shortcut for the medium style (type 0).
	     */
	    public static String formatDate(Calendar inDate) {

	        return formatDate(inDate, 0);
	    }

	    /**
	     * Type 0 gives the locale's medium date style and type 1 the long style. Any other type
	     * leaves no formatter; the call then throws, is caught and logged, and null is returned.
	     * Null input also gives null.
	     */
	    public static String formatDate(Calendar inDate, int type) {

	        String formatDate = null;
	        DateFormat dateFormat = null;

	        // The type is an int code, so only 0 and 1 produce output.
	        switch (type) {
	            case 0:
	                dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	                break;
	            case 1:
	                dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
	                break;
	            default:
	                break;
	        }

	        // A null calendar skips formatting, and null is returned.
	        if (inDate != null) {
	            try {
	                formatDate = dateFormat.format(inDate.getTime());
	            } catch (Exception e) {
	                sLog.w("formatDate", "format error:" + e.toString());
	            }
	        }

	        return formatDate;
	    }
	    
	    /**
	     * Reformats a date string in the locale's medium style and falls back to the input string
	     * if formatting fails.
	     */
	    public static String layoutDate(String inDate) {
	    	
	    	String layoutDate = inDate;
	    	
	    	// The deprecated Date(String) constructor parses the input before the try block, so a
	    	// string it cannot parse throws out of this method.
	    	Date date = new Date(inDate);
	    	GregorianCalendar gregorianCalendar = new GregorianCalendar();
	    	gregorianCalendar.setTime(date);
	    	
	        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	        
	        

	        if (gregorianCalendar != null) {
	            try {
	                layoutDate = dateFormat.format(gregorianCalendar.getTime());
	            } catch (Exception e) { }
	        }
	    	
	    	return layoutDate;
	    }

	    /**
	     * Great-circle (haversine) distance in metres between two positions, using an Earth radius
	     * in miles and then converting. For two points one degree of latitude apart on the same
	     * longitude, dLat is about 0.017453 rad, c equals it, and the distance is about 3958.75 ×
	     * 0.017453 ≈ 69.09 miles ≈ 111,170 m.
	     */
	    public static float distFrom(Position position1, Position position2) {

	        float lat1=position1.getLatitude();
	        float lng1=position1.getLongitude();
	        float lat2=position2.getLatitude();
	        float lng2=position2.getLongitude();
	        // The mean Earth radius in miles. The 1609 factor below turns miles into metres, so
	        // the two must stay in the same unit.
	        double earthRadius = 3958.75;

	        double dLat = Math.toRadians(lat2-lat1);
	        double dLng = Math.toRadians(lng2-lng1);

	        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	                        Math.sin(dLng/2) * Math.sin(dLng/2);

	        // atan2 of sqrt(a) and sqrt(1-a) gives the central angle in radians and stays stable
	        // for both near and nearly opposite points.
	        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

	        double dist = earthRadius * c;

	        // Metres per statute mile, rounded down from 1609.344, so results are slightly under
	        // the true figure.
	        int meterConversion = 1609;

	        return new Float(dist * meterConversion).floatValue();

	    }

	    /**
	     * Whole days from now until the given calendar, truncated toward zero. It is positive for
	     * the future; for example, a time 36 hours ahead gives 1 and one 20 hours ahead gives 0.
	     */
	    public static long daysFromDate(Calendar inDate) {

	        long daysDifference = 0;

	        Calendar todayDate = Calendar.getInstance();

	        // The millisecond difference is divided by 86,400,000; daylight-saving shifts are not
	        // corrected.
	        daysDifference = (inDate.getTimeInMillis() - todayDate.getTimeInMillis()) / (1000 * 60 * 60 * 24);

	        return daysDifference;
	    }


	   /**
	    * Returns the last known fix from the GPS provider, then the network provider, then the
	    * passive provider, without requesting a new fix. If none has a fix, the position is 0,0.
	    * Callers must treat 0,0 as "no location".
	    */
	   public static Position checkLocation() {

	        String LOG = "checkLocation()";

	        float longitude=0;
	        float latitude=0;

	        // Uses the static application context, so it works without an Activity. Location
	        // permission is needed for the providers to return fixes.
	        LocationManager lm = (LocationManager) Application.globalApplicationContext.getSystemService(Context.LOCATION_SERVICE);

	        Location gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

	        try {
	            longitude = (float) gpsLocation.getLongitude();
	            latitude = (float) gpsLocation.getLatitude();

	        } catch (Exception e) {
	            sLog.e(LOG, "checkGPSLocation :" + e.getMessage());
	        }

	        // A fix at exactly 0 latitude and 0 longitude is treated the same as no fix. A null
	        // location from the previous provider throws inside the try, leaves both values at 0,
	        // and so leads here.
	        if (latitude == 0 && longitude == 0) {

	            Location networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

	            try {
	                longitude = (float) networkLocation.getLongitude();
	                latitude = (float) networkLocation.getLatitude();

	            } catch (Exception e) {
	                sLog.e(LOG, "checkNetworkLocation :" + e.getMessage());
	            }
	        }

	        if (latitude == 0 && longitude == 0) {

	            Location passiveLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

	            try {
	                longitude = (float) passiveLocation.getLongitude();
	                latitude = (float) passiveLocation.getLatitude();
	            } catch (Exception e) {
	                sLog.e(LOG, "checkPassiveLocation :" + e.getMessage());
	            }
	        }

	        // The coordinates are narrowed to float, which keeps roughly a metre of precision at
	        // these magnitudes.
	        Position position = new Position();
	        position.setLatitude(latitude);
	        position.setLongitude(longitude);

	        return position;
	    }

	    /**
	     * Renders data as a Code 128 barcode into a fixed 268×100 black-and-white bitmap. If ZXing
	     * cannot encode the data, the WriterException is printed and null is returned.
	     */
	    public static Bitmap generateBarCode(String data) {

	        int width = 268, height = 100;

	        Writer barcodeWriter = new Code128Writer();

	        Bitmap mBitmap = null;

	        try {
	            // ZXing widens the matrix to at least the requested size. Only the first 268×100
	            // cells are copied below, so a matrix wider than that is cut off.
	            BitMatrix bm = barcodeWriter.encode(data, BarcodeFormat.CODE_128, width, height);
	            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	            for (int i = 0; i < width; i++) {
	                for (int j = 0; j < height; j++) {

	                    // Set cells become black bars and clear cells white. This is one setPixel
	                    // per pixel, 26,800 calls for this size.
	                    mBitmap.setPixel(i, j, bm.get(i, j) == true ? Color.BLACK : Color.WHITE);

	                }
	            }
	        } catch (WriterException e) {
	            e.printStackTrace();
	        }

	        return mBitmap;
	    }

	    /**
	     * Square shortcut: a circular image size pixels across.
	     */
	    public static Bitmap getRoundedShape(Bitmap scaleBitmapImage, int size) {

	        return getRoundedShape(scaleBitmapImage, size, size);

	    }


	    /**
	     * Takes the largest centred square from the source, scales it into width×height, and clips
	     * it to a circle of diameter min(width, height). Pixels outside the circle stay
	     * transparent because the target is ARGB_8888.
	     */
	    public static Bitmap getRoundedShape(Bitmap scaleBitmapImage, int width, int height) {

	        int targetWidth = width;
	        int targetHeight = height;

	        Bitmap newBitmap;

	        // The crop uses the shorter side. A 400×300 source gives a 300×300 square starting at
	        // x = 400/2 − 300/2 = 50; a 300×400 source gives one starting at y = 50.
	        if (scaleBitmapImage.getWidth() >=  scaleBitmapImage.getHeight()) {
	            newBitmap = Bitmap.createBitmap(scaleBitmapImage, scaleBitmapImage.getWidth()/2 - scaleBitmapImage.getHeight()/2, 0, scaleBitmapImage.getHeight(), scaleBitmapImage.getHeight());
	        } else {
	            newBitmap = Bitmap.createBitmap(scaleBitmapImage, 0, scaleBitmapImage.getHeight()/2 - scaleBitmapImage.getWidth()/2, scaleBitmapImage.getWidth(), scaleBitmapImage.getWidth());
	        }

	        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(targetBitmap);

	        Path path = new Path();
	        // The centre is (width − 1)/2, (height − 1)/2, and the radius is half the shorter
	        // target side. With a non-square target the square crop is stretched to the full
	        // rectangle, but only the circle shows.
	        path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight - 1) / 2, (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CCW);

	        canvas.clipPath(path);
	        // The source rectangle is the whole cropped square and the destination the whole
	        // target, so the crop is scaled to fit in one draw.
	        canvas.drawBitmap(newBitmap, new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight()),
	                new Rect(0, 0, targetWidth, targetHeight), null);

	        return targetBitmap;
	    }

	    /**
	     * Gathers the display's size in pixels, density-independent pixels and inches, plus its
	     * diagonal size.
	     */
	    public static ScreenInfo screenSize(final Activity activity) {

	        DisplayMetrics dm = new DisplayMetrics();
	        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	        int widthPx = dm.widthPixels;
	        int heightPx = dm.heightPixels;
	        float densityDp = dm.density;
	        // dp = px / density. A 1080×1920 screen at density 3 gives 360×640 dp and a smallest
	        // width of 360.
	        float widthDp = widthPx / densityDp;
	        float heightDp = heightPx / densityDp;
	        float smallestWidth = Math.min(widthDp, heightDp);

	        float widthDpi = dm.xdpi;
	        float heightDpi = dm.ydpi;
	        // Physical inches use the separate horizontal and vertical dpi reported by the
	        // display, not the rounded density bucket.
	        float widthIn = widthPx / widthDpi;
	        float heightIn = heightPx / heightDpi;

	        // The diagonal in inches by Pythagoras; for example, 2.4 × 4.3 in gives about 4.92 in.
	        double screenSize = Math.sqrt(widthIn * widthIn + heightIn * heightIn);

	        ScreenInfo screenInfo = new ScreenInfo();

	        screenInfo.setWidthPixels(widthPx);

	        screenInfo.setHeightPixels(heightPx);
	        screenInfo.setScaleFactor(densityDp);
	        screenInfo.setWidthDp(widthDp);

	        screenInfo.setHeightDp(heightDp);
	        screenInfo.setSmallestWidth(smallestWidth);
	        screenInfo.setWidthDpi(widthDpi);

	        screenInfo.setHeightDpi(heightDpi);
	        screenInfo.setWidthInches(widthIn);

	        screenInfo.setHeightInches(heightIn);
	        screenInfo.setScreenSize(screenSize);

	        return screenInfo;
	    }
	    
	    /**
	     * Sets a drawable resource as the background. The deprecated setter is used below API 16
	     * (Jelly Bean), where setBackground(Drawable) does not exist.
	     */
	    @SuppressWarnings("deprecation")
	    public static void setBackground(View view, int background) {
	    	
	    	// SDK_INT is checked at run time, so the same build runs on both older and newer
	    	// releases.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	    	   view.setBackgroundDrawable(view.getResources().getDrawable(background));
	    	} else {
	    		view.setBackground(view.getResources().getDrawable(background));
	    	}
	    }

	    /**
	     * Logs, at error level, the Base64 of the SHA-1 digest of each certificate the app is
	     * signed with. Lookup failures are ignored, and nothing is logged then.
	     */
	    public static void getHashKey(){
	        try {
	            PackageInfo info = Application.globalApplicationContext.getPackageManager().getPackageInfo(Application.globalApplicationContext.getPackageName(),PackageManager.GET_SIGNATURES);
	            for (Signature signature : info.signatures) {
	                // "SHA" is the standard Java name for SHA-1. A new digest is taken per
	                // signature so the hashes do not mix.
	                MessageDigest md = MessageDigest.getInstance("SHA");
	                md.update(signature.toByteArray());
	                sLog.e("MY KEY HASH:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	            }
	        } catch (PackageManager.NameNotFoundException e) {

	        } catch (NoSuchAlgorithmException e) {

	        }
	    }

    /**
     * Applies the regular app font to a view tree (see the three-argument version).
     */
    public static void setAllTypeface(Context context, View view) {

        setAllTypeface(context, view, false);

    }

	/**
	 * Walks the view tree depth-first and sets the app font, regular or bold, on each leaf that is
	 * a TextView, keeping that view's current style. Child views that are ListViews are skipped
	 * along with their rows. A ViewGroup with no children is treated as a leaf and is left
	 * unchanged, since it is not a TextView.
	 */
	public static void setAllTypeface(Context context, View view, boolean boldFont) {

        String LOG = "setAllTypeface";

        // Recursion stops at leaves. Only the children are filtered for ListView, so a ListView
        // passed in directly is still walked.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() != 0) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View v = ((ViewGroup) view).getChildAt(i);

                // List rows are created and recycled by their adapters, so changing the rows
                // present at this moment would not last.
                if (! (v instanceof ListView)) {
                    setAllTypeface(context, v, boldFont);
                }
            }
        } else {
        	
            Typeface tf = null;

            // The font is loaded from assets again for every leaf. A missing asset is logged and
            // the view keeps its current font.
            try {
            	if (boldFont == true) {
            		tf = Typeface.createFromAsset(context.getAssets(), Constants.Application_Font_Name_Bold);	
            	} else {
            		tf = Typeface.createFromAsset(context.getAssets(), Constants.Application_Font_Name);
            	}
                
            } catch (Exception e) {
                sLog.w(LOG, "can't get asset, error:" + e.toString());
            }

            if (tf != null) {
                
            	Integer style = null;
            	
                // Button and EditText both extend TextView, so this branch handles them as well.
                if (view instanceof TextView) {

                	try {
                		// A view with no typeface set throws here. The style then stays null and
                		// the new font is applied without a style.
                		style = ((TextView) view).getTypeface().getStyle();
                	} catch (Exception e) {}
                	if (style != null) {
                		((TextView) view).setTypeface(tf, style);
                	} else { 
                		((TextView) view).setTypeface(tf);
                	}

                } else if (view instanceof Button) {

                	try {
                		style = ((Button) view).getTypeface().getStyle();
                	} catch (Exception e) {}
                	if (style != null) {
                		((Button) view).setTypeface(tf, style);
                	} else {
                		((Button) view).setTypeface(tf);
                	}

                } else if (view instanceof EditText) {

                	try {
                		style = ((EditText) view).getTypeface().getStyle();
                	} catch (Exception e) {}
                	if (style != null) {
                		((EditText) view).setTypeface(tf, style);
                	} else {
                		((EditText) view).setTypeface(tf);
                	}

                }
            }
        }
    }

    /**
     * Resolves a string resource and shows it with the custom toast below.
     */
    public static void displayCustomToast(Activity activity, int message) {

        String theMessage = activity.getResources().getString(message);

        displayCustomToast(activity, theMessage);

    }

    /**
     * Inflates R.layout.custom_toast, places the message in its R.id.toastText view, and shows it
     * as a long toast across the full width at the bottom of the screen.
     */
    public static void displayCustomToast(Activity activity, String message) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The root passed here only supplies layout parameters for the inflated view. The inflated
        // view is what the toast shows.
        View layout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) activity.findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.toastText);

        text.setText(message);

        Toast toast = new Toast(activity);
        // FILL_HORIZONTAL stretches the toast to the screen width. The zero offsets keep it flush
        // with the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

    }

    /**
     * Keeps a toast on screen for about the given time by showing it again every 1750 ms on a
     * background thread. For 5000 ms it is shown at about 0, 1750 and 3500 ms; the elapsed time
     * then reaches 5250 and the loop stops.
     */
    public static void showFor(final Toast aToast, final long durationInMilliseconds) {
        aToast.setDuration(Toast.LENGTH_SHORT);
        // The loop runs on its own thread so the sleeps do not block the caller. Interrupting that
        // thread logs the interruption and stops the repeats.
        Thread t = new Thread() {
            long timeElapsed = 0L;
            public void run() {
                try {
                    // The condition uses <=, so the loop always runs once even for a duration of
                    // 0.
                    while (timeElapsed <= durationInMilliseconds) {
                        long start = System.currentTimeMillis();
                        aToast.show();
                        sleep(3500 / 2);
                        timeElapsed += System.currentTimeMillis() - start;
                    }
                } catch (InterruptedException e) {
                    sLog.e("ToastMessage", e.toString());
                }
            }
        };
        t.start();
    }

    /**
     * Expands the view without scrolling anything.
     */
    public static void expand(final View v, final Activity activity) {
        expand(v, activity, null);
    }

    /**
     * Animates the view from height 0 to its natural height and makes it visible. If a scroll view
     * is given, it is scrolled to the bottom on every frame so the growing content stays in view.
     */
    public static void expand(final View v, final Activity activity, final ScrollView scrollView) {
        // Measuring first gives the natural height that the animation grows toward. The
        // layout-parameter constants are passed here as the measure arguments.
        v.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        final ScrollView scroll = scrollView;

        sLog.w("expand", "targetHeight= " + targetHeight);

        // Starting at height 0 before making the view visible avoids a one-frame flash at full
        // size.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height goes back to WRAP_CONTENT, so later content changes
                // can still resize the view; before that the height grows linearly.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();

                // fullScroll is posted so it runs after the layout pass that requestLayout
                // triggers. Scrolling at once would use the old height.
                if (scroll != null) {
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 5ms per dp
        ScreenInfo info = screenSize(activity);
        // For a target of 300 px at density 2 this is 150 dp × 5 = 750 ms. The dp value is
        // truncated to an int before the multiplication.
        a.setDuration((int)(targetHeight / info.getScaleFactor()) * 5);
        v.startAnimation(a);

    }

    /**
     * Animates the view's height from its current measured height down to zero and marks it GONE
     * on the last frame.
     */
    public static void collapse(final View v, final Activity activity) {
        // The current measured height is used, so the view must already have been laid out; an
        // unmeasured view gives 0 and the animation does nothing visible.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view becomes GONE and its height is left at the previous
                // frame's value. The next expand resets the height to 0 before it starts.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        ScreenInfo info = screenSize(activity);
        // 300 px at density 2 gives 150 dp and so a 150 ms collapse, much faster than expand's 5
        // ms per dp.
        a.setDuration((int)(initialHeight / info.getScaleFactor()));
        v.startAnimation(a);
    }

    /**
     * Action bar height in pixels for the context's theme; 0 if the theme does not define
     * actionBarSize.
     */
    public static int getActionBarHeight(Context context) {

        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The attribute resolves to a dimension, which complexToDimensionPixelSize converts to
            // pixels for the current display density.
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        } else {
            // Below Honeycomb the TypedValue is never filled, so this converts its default data.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

	
}
