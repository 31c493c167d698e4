/*
 * Downloads one page of news items as JSON and mirrors it into the local product datasource. On
 * page 1 it first deletes saved items that are not in the reply, along with their cached image
 * files, and then adds or updates every item whose channel is the "all" or the "mobile" one. The
 * static isComplete flag marks that a reply or error arrived and blocks further requests until a
 * new instance is built. The static onAppStart flag stops startProcess() from also starting the
 * image download. All requests share one static Volley queue.
 */
package com.quavivia.mobile.rehau.custom;

import android.app.Activity;
import android.database.Cursor;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
import com.quavivia.mobile.rehau.datatypes.ScreenInfo;
import com.quavivia.mobile.rehau.datatypes.WhatsHot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

 public class WhatsHotProcess {
	private String LOG = "whatsHotProcess";
	
	// Global vars
	private Activity activity;
	private static List<WhatsHot> whatsHotList = new ArrayList<WhatsHot>();
	/**
	 * Static and reset by every constructor, so building a new WhatsHotProcess re-enables fetching
	 * for all instances.
	 */
	private static boolean isComplete = false;
	private List<String> imagesList;
	/**
	 * Set by startProcess() only, so image downloads follow a direct getAllOffers() call but not a
	 * startup fetch.
	 */
	private static boolean onAppStart = false;
	private static RequestQueue queue = null;	// one queue for every request of this class
	
	public WhatsHotProcess(Activity activity) {
		this.activity = activity;
		isComplete=false;
		onAppStart=false;
	}
	
	public boolean isComplete() {
		return isComplete;
	}
	
	public void startProcess(Integer pageNumber, Integer itemsPerPage) {
		// Set before the request so the response handler skips getOfferImages().
		onAppStart=true;
		getAllOffers(pageNumber, itemsPerPage);
	}
	
	/**
	 *  Get all what's hot items from the news feed
	 */
	public void getAllOffers(final Integer pageNumber, final Integer itemsPerPage) {

		// Send it using the jsonobject request process
		String newsURL = Constants.getNewsFeed
				+ "&page="+pageNumber
				+ "&rp="+itemsPerPage;
		
		sLog.w(LOG, "newsURL= " + newsURL);
		
		// isComplete is set only in the callbacks, so calls made before the first reply each send
		// a request. Once a reply or error has arrived, later calls send nothing.
		if (!isComplete) {
			// Make the request
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(
					com.android.volley.Request.Method.GET,
					newsURL, 
					(JSONObject) null, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							sLog.w(LOG, "response= " + response);

							JSONArray items = CoreMethods.getJSONarray(
									response, Constants.dataJSONUserItems);

							sLog.w(LOG, "items= " + items);

							if (items != null) {

								// Pruning compares saved items against page 1 only; items that
								// appear only on later pages are not counted, so saved copies of
								// them are deleted here.
								if (pageNumber==1) {
									sLog.w(LOG, "Get news");
									
									ScreenInfo screenInfo = CoreMethods.screenSize(activity);
									
									// Check if we have any offers that we need to delete because we will
									// have new ones
									Cursor allWhatsHot = Application.productDatasource
											.getSavedWhatsHot();
									if (allWhatsHot == null) {
										// Nothing to delete
										sLog.w(LOG,	"allWhatsHot==null");
									} else {
										sLog.w(LOG,	"allWhatsHot.getCount()="+ allWhatsHot.getCount());
										allWhatsHot.moveToFirst();
										while (!allWhatsHot.isAfterLast()) {
											Integer savedId = CoreMethods.getFieldInt(allWhatsHot, "id");
	
											sLog.w(LOG,	"Check savedId= " + savedId);

											// Work out the image file belonging to the saved item
											String largeFilename = CoreMethods.getField(allWhatsHot, "largeImageUrl");
											String smallFilename = CoreMethods.getField(allWhatsHot, "smallImageUrl");
											
											// Each image name falls back to the other, so a row
											// with only one URL still yields a file name.
											if (largeFilename.length()==0) {
												largeFilename = smallFilename;
											}
											
											if (smallFilename.length()==0) {
												smallFilename = largeFilename;
											}
											
											String filename = "";
											if (smallFilename.length()>0) {
												if (screenInfo.getScaleFactor() >= 2.0) {
													if (largeFilename.indexOf("/")>0) {
														filename = largeFilename.substring(largeFilename.lastIndexOf('/'), largeFilename.length());
													}
												} else {
													if (smallFilename.indexOf("/")>0) {
														filename = smallFilename.substring(smallFilename.lastIndexOf('/'), smallFilename.length());
													}
												}
											}
	
											// Check if the saved Id exists in the new offer
											boolean exists = false;
											for (int i = 0; i < items.length(); i++) {
												JSONObject item = CoreMethods.getJSONobjectFromArray(items, i);
												Integer sentId = CoreMethods.getJSONint(item, Constants.dataJSONUserID);
												int channelID = CoreMethods.getJSONint(item, Constants.dataJSONNewsChannelId);
												
												// Items from other channels are skipped, so a saved
												// id that comes back only under another channel
												// still counts as missing and is deleted.
												if (channelID==Constants.channelIdAll || channelID==Constants.channelIdMobile) {
													if (sentId.equals(savedId)) {
														sLog.w(LOG, "savedId exists");
														exists=true;
														break;
													}
												} else {
													continue;
												}
											}
	
											if (!exists) {
												sLog.w(LOG,"Delete savedId= " + savedId);
												Application.productDatasource.deleteWhatsHot(savedId);
	
												// Delete the image also
												CoreMethods.deleteFile(filename);
											}
											allWhatsHot.moveToNext();
										}
										allWhatsHot.close();
									}
								}

								sLog.w(LOG, "items.length()="+ items.length());
								// Runs for every page, including pages after the first.
								for (int i = 0; i < items.length(); i++) {
									JSONObject item = CoreMethods.getJSONobjectFromArray(items, i);
									if (item != null) {
										int id = CoreMethods.getJSONint(item, Constants.dataJSONUserID);
										int channelID = CoreMethods.getJSONint(item, Constants.dataJSONNewsChannelId);

										sLog.w(LOG, "id= " + id);
	
										if (channelID==Constants.channelIdAll || channelID==Constants.channelIdMobile) {
											sLog.w(LOG, "channelID");
											// Does it already exists in our local database
											Cursor savedItem = Application.productDatasource.getSavedWhatsHot(Integer.valueOf(id));
	
											// A null cursor and an empty cursor both lead to an
											// insert; only a cursor with rows leads to an update.
											if (savedItem == null) {
												sLog.w(LOG, "savedItem==null, adding");
	
												// Add the item
												Application.productDatasource.addWhatsHot(item);
	
											} else {
												sLog.w(LOG, "savedItem= "
														+ savedItem.toString());
	
												if (savedItem.getCount() > 0) {
													sLog.w(LOG, "savedItem updating");
													Application.productDatasource
															.updateWhatsHot(item);
												} else {
													sLog.w(LOG, "savedItem adding");
													Application.productDatasource
															.addWhatsHot(item);
												}
												savedItem.close();
											}
										}
									}
								}

								// Get the thumbnail images
								
								if (!onAppStart) {
									// Image downloading is handed to GetAllImagesProcess, which is
									// started here only when its isRunning() reports false.
									getOfferImages();
								}
							}
							// Also reached when the reply has no items array, so an empty or
							// malformed page still ends the fetch.
							isComplete = true;
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							sLog.w(LOG, "onErrorResponse=" + error);

							String errorFail = activity.getString(R.string.onlineErrorMessage);
							CoreMethods.showAlert(activity,
									"",
									errorFail,
									activity.getString(R.string.ok_button));

							// An error also ends the fetch, so callers polling isComplete() stop
							// waiting after the alert.
							isComplete = true;
						}
					}) {
				
				// Add any arguments to the request
				@Override
				public Map<String, String> getParams()
						throws AuthFailureError {
					// Page number and page size travel in the URL query, so no extra parameters
					// are added here.
					HashMap<String, String> params = new HashMap<String, String>();
					
					return params;
				}
			};
			// 30000 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry also
			// waits 30000 ms.
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, (float) 1.0));
			
			// If creating the queue or adding the request throws, nothing is sent and isComplete
			// stays false.
			try {
				// The request queue is created on the first call and kept for the next ones.
				if (queue == null) queue =  Volley.newRequestQueue(activity);
				queue.add(jsObjRequest);
			} catch (Exception e) {}
		}
	}
	
	/**
	 *  Start the image download process unless it is already running
	 */
	private void getOfferImages() {
		
		GetAllImagesProcess getAllImagesProcess = new GetAllImagesProcess(activity);
		if (!getAllImagesProcess.isRunning()) {
			getAllImagesProcess.startProcess();
		}
	}
}
