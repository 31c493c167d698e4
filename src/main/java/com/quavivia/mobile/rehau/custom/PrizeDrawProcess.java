/*
 * Fetches and caches the user's prize-draw state, the entry count and the next draw date, both as
 * strings in the USER_PREFS shared preferences. startProcess asks the lucky-draw endpoint for the
 * company's entry count and stores it, then chains getNextLuckyDrawEntry, which stores the
 * earliest draw date not before today. isComplete turns true when that chain ends or fails, so
 * callers poll it. The getters read the prefs back: getPrizeDrawDate turns the saved date into a
 * Calendar or falls back to the quarter end, and getDaysToNextDraw counts whole days from today's
 * midnight to it. The error-suppression flag is static, so every instance shares it.
 */
package com.quavivia.mobile.rehau.custom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

//Used to determnine the 
// 1. entry date
// 2. entries per user
// 3. any other prize draw related value
public class PrizeDrawProcess {


	private String LOG 		= "PrizeDrawProcess";
	/**
	 * Used to turn a millisecond difference into whole days: 1000 × 60 × 60 × 24 = 86,400,000.
	 */
	final long DAY_IN_MILLIS 	= 1000L * 60L * 60L * 24L;
	private Activity activity;
	/**
	 * Becomes true only when the request chain ends, whether by success, by failure, or because no
	 * company is saved.
	 */
	private boolean isComplete  = false;
	/**
	 * Static, so a value set through one instance's startProcess(boolean) applies to every
	 * instance until displayError or a stored draw date clears it.
	 */
	private static boolean suppressError = false;
	
	public PrizeDrawProcess(Activity act){
		activity = act;
		isComplete = false;
	}
	
	public Integer getEntries(){
		SharedPreferences sharedPref 	= activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
		String savedEntries 			= sharedPref.getString(Constants.userPrizeDrawEntries, "0");
		// The count is kept as the server's string; a missing key yields "0" and so 0, while a
		// non-numeric string makes parseInt throw NumberFormatException.
		return Integer.parseInt(savedEntries);
		
	}
	
	
	public Integer getDaysToNextDraw(){
		Calendar nextDate 	= getPrizeDrawDate();

		return getDaysToNextDraw(nextDate);
	}
	
	
	/**
	 * Both ends are at midnight when nextDate comes from getEndOfQuarter or a parsed yyyy-MM-dd
	 * string, so the difference is a whole number of days.
	 */
	public Integer getDaysToNextDraw(Calendar nextDate){
		
		Calendar c1 		= Calendar.getInstance();
		// Reset time to 00:00:00 
		Calendar c 			= new GregorianCalendar(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DATE));
		// Integer division truncates: a draw two days after today's midnight gives 172,800,000 /
		// 86,400,000 = 2, and a date already past gives a negative count.
		int daysToGo 		= (int) ((nextDate.getTimeInMillis() - c.getTimeInMillis()) / DAY_IN_MILLIS);
		return daysToGo;
	}
	
	
	
	/**
	 * Returns the saved draw date as a Calendar, or the quarter end when the saved value is a
	 * no-draw sentinel or does not parse as yyyy-MM-dd.
	 */
	public Calendar getPrizeDrawDate(){
		Calendar endOfQuarter 	= null;
		SharedPreferences sharedPref 	= activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
		String savedDate 		= sharedPref.getString(Constants.userPrizeDrawDate, "");
		sLog.w(LOG,"savedDate= " + savedDate);
		// These three year-end values are treated as meaning no draw is left, so no date is parsed
		// from them.
		if (savedDate.equalsIgnoreCase("2199-12-31") || savedDate.equalsIgnoreCase("2099-12-31") || savedDate.equalsIgnoreCase("2999-12-31")){
			// there are no more prize draw for this Quarter
			endOfQuarter = getEndOfQuarter(); 
		}else {
			//prize available
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date savedDateObject = null; 
			// Start converting the savedDate (string) to the Date Object
			try {
				// The empty default makes parse throw ParseException, which is caught, so a
				// missing date also ends in the quarter-end fallback.
				savedDateObject = sdf.parse(savedDate);
				cal.setTime(savedDateObject);
				endOfQuarter  	= cal;
			} catch (Exception e) {
				sLog.w(LOG,"Error converted saved date e= " + e);
			}
			// parse throws rather than returning null, so savedDateObject is null here only after
			// the catch ran.
			if (savedDateObject == null){
				// use the last day of the Quarter
				endOfQuarter = getEndOfQuarter();
			}
		}
		return endOfQuarter; 

	}
	
	/**
	 * A saved draw date wins. Only when none is saved, or the saved one means no draw is left, is
	 * the end of the current calendar quarter computed.
	 */
	public Calendar getEndOfQuarter(){
		Calendar endOfQuarter 	= new GregorianCalendar();
		SharedPreferences sharedPref 	= activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
		String  nextDrawDate 	= sharedPref.getString(Constants.userPrizeDrawDate, "");
		// Same sentinel set as getPrizeDrawDate; matches() requires the whole string to match the
		// pattern.
		if (nextDrawDate.length() > 0 && !nextDrawDate.matches("(2199|2099|2999)-12-31")){
			endOfQuarter = CoreMethods.getDate(nextDrawDate);
		}else {
			Calendar c 				= Calendar.getInstance();
			// Calendar.MONTH is 0-based, so May (index 4) gives 4 / 3 + 1 = 2 and the last day of
			// June; months 0–11 always land in 1–4.
			int currentQuarter 		= c.get(Calendar.MONTH) / 3 + 1;
			switch (currentQuarter) {
			case 1:
				// The three-argument constructor sets midnight at the start of that day, so
				// getDaysToNextDraw counts to the start of the quarter's last day.
				endOfQuarter = new GregorianCalendar(c.get(Calendar.YEAR), Calendar.MARCH, 31);
				break;
			case 2:
				endOfQuarter = new GregorianCalendar(c.get(Calendar.YEAR), Calendar.JUNE, 30);
				break;
			case 3:
				endOfQuarter = new GregorianCalendar(c.get(Calendar.YEAR), Calendar.SEPTEMBER, 30);
				break;
			case 4:
				endOfQuarter = new GregorianCalendar(c.get(Calendar.YEAR), Calendar.DECEMBER, 31);
				break;
			default:
				break;
			}
		}
		
        sLog.w(LOG,"endOfQuarter " + endOfQuarter.toString());
		return endOfQuarter;
	}
	
	/**
	 * Uses the same quarter arithmetic as getEndOfQuarter but always from today and never from
	 * prefs; the result is midnight on the quarter's first day.
	 */
	public Calendar getStartOfQuarter(){
		Calendar c 				= Calendar.getInstance();
		int currentQuarter 		= c.get(Calendar.MONTH) / 3 + 1;
		Calendar startOfQuarter = new GregorianCalendar();
		
		switch (currentQuarter) {
		case 1:
			startOfQuarter = new GregorianCalendar(c.get(Calendar.YEAR), Calendar.JANUARY, 1);
			break;
		case 2:
			startOfQuarter = new GregorianCalendar(c.get(Calendar.YEAR), Calendar.APRIL, 1);
			break;
		case 3:
			startOfQuarter = new GregorianCalendar(c.get(Calendar.YEAR), Calendar.JULY, 1);
			break;
		case 4:
			startOfQuarter = new GregorianCalendar(c.get(Calendar.YEAR), Calendar.OCTOBER, 1);
			break;
		default:
			break;
		}
		return startOfQuarter;
	}
	
	
	public boolean isComplete(){
		return isComplete;
	}
	
	//we need to suspend error display
	public void startProcess(boolean suppressError){
		// Stored in the static field so it outlives this call and is read later by displayError
		// inside the asynchronous callbacks.
		PrizeDrawProcess.suppressError = suppressError;
		startProcess();
		
	}
	
	/**
	 * Runs two requests in sequence; with no company saved (ID 0) it finishes at once without any
	 * network call.
	 */
	public void startProcess(){
		// a screen runs one process again on each refresh
		isComplete = false;
		SharedPreferences sharedPref 	= activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
		Integer companyID	 			= sharedPref.getInt(Constants.userCompanyID, 0);
		String prizeDrawURL 			= Constants.luckyDrawURL + companyID;
		if (companyID != 0){
			sLog.w(LOG,"prizeDrawURL= " + prizeDrawURL);
			// GET with no body; Volley delivers the listener callbacks on the main thread.
			JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(Request.Method.GET, prizeDrawURL, (JSONObject) null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							sLog.w(LOG,"priseDraw response " + response.toString());
							try {
								String status = response.getString( Constants.regKeyCompanyStatus);
								// Only an OK status stores the count and starts the date request;
								// any other status, a missing key or a JSON error ends the process
								// through displayError.
								if (status.equalsIgnoreCase(Constants.dataJSONMemberCompanyOk)){
									SharedPreferences sharedPref 	= activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPref.edit();
									editor.putString(Constants.userPrizeDrawEntries, response.getString(Constants.regKeyValue));
									// commit() writes synchronously, so the count is saved before
									// the date request is queued.
									editor.commit();
									getNextLuckyDrawEntry();  //obtain next lucky entry 
								}else  {
									displayError();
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
			// 30-second timeout, one retry, backoff multiplier 1, so the retry also waits 30
			// seconds.
			getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
			RequestQueue queue = Volley.newRequestQueue(activity);
			queue.add(getPointJsonRequest);
		}else {
			isComplete = true;
		}
	}
	
	/**
	 * Marks the process done and shows the alert unless suppressed, then clears the flag so a
	 * suppression covers one failure only.
	 */
	private void displayError(){
		isComplete = true;
		if (!suppressError){
			CoreMethods.showAlert(activity, null, activity.getResources().getString(R.string.prizeDrawUpdateError), activity.getResources().getString(R.string.ok_button));
		}
		suppressError = false;
		
	}
	
	/**
	 * Keeps the drawDate of every element named nextluckydraw and saves the earliest one not
	 * before today, or the refresh time when none qualifies.
	 */
	public void getNextLuckyDrawEntry(){
		JsonArrayRequest nextLuckyDrawRequest 	= new JsonArrayRequest(Request.Method.GET, Constants.getNextLuckyDrawDate, (JSONObject) null,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						if ((response != null) && (response.length() > 0)) {
							ArrayList <String>listNextDrawDate = new ArrayList<String>();
							for (int i = 0; i < response.length(); i++) {
								try {
									JSONObject nextDrawObj  = (JSONObject) response.get(i);
									String definationName 	= nextDrawObj.getString("entityDefinitionName");
									JSONObject values 		= nextDrawObj.getJSONObject("values");
									// Elements with other definition names are skipped; a
									// malformed element calls displayError, but the loop goes on
									// with the rest.
									if (definationName.equalsIgnoreCase("nextluckydraw")){
										listNextDrawDate.add(CoreMethods.getJSONstring(values, "drawDate"));
									}
								} catch (Exception e1) {
									displayError();
								}
							}
							// Get the draw date that is closet to todays date
							String nextDateAfterSort 	= "";
							// Seed is later than any expected draw date, so the first upcoming
							// date replaces it.
							String nextDate 			= "2999-12-31"; 	// Set to a unreachable date
							
							String today 			= CoreMethods.todayInUTC();
							for (int i = 0; i < listNextDrawDate.size(); i++) {
								String checkDate = listNextDrawDate.get(i);
								// Plain string comparison, which matches date order for
								// zero-padded yyyy-MM-dd strings; a draw dated today still counts
								// as upcoming.
								if (checkDate.compareTo(today) >= 0){
									if (checkDate.compareTo(nextDate) <= 0){
										nextDate = checkDate;
										nextDateAfterSort = listNextDrawDate.get(i);
									}
								}
							}
							// No upcoming draw date found, fall back to the refresh time
							if (nextDateAfterSort.length() == 0){
								nextDateAfterSort = CoreMethods.getRefreshTime();
							}
							
							SharedPreferences sharedPref 	= activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putString(Constants.userPrizeDrawDate, nextDateAfterSort);
							editor.commit();
							// The success path ends the process and clears the suppression flag
							// just as displayError does.
							isComplete 		= true;
							suppressError 	= false;
						}else {
							// A null or empty list saves the refresh time as the draw date, the
							// same fallback used when no date is upcoming.
							String nextDateAfterSort 	= CoreMethods.getRefreshTime();
							sLog.w(LOG,"nextDateAfterSort= " + nextDateAfterSort);
							SharedPreferences sharedPref 	= activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putString(Constants.userPrizeDrawDate, nextDateAfterSort);
							editor.commit();
							isComplete = true;
							suppressError 	= false;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						displayError();
						
					}
				});
		
		nextLuckyDrawRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
		try {
			RequestQueue queue = Volley.newRequestQueue(activity);
			queue.add(nextLuckyDrawRequest);
		} catch (Exception e) {
		}
	}



}
