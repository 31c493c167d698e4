/*
 * Turns a list of Prize entries into list rows, reusing each inflated row through a PrizeHolder
 * kept in the row's tag. getView first resets a recycled row, then picks one of three looks: a
 * full-height empty message for the placeholder entry with id -1, a tappable flip card when
 * displayState is 4465 or 4471, or a static card whose badges depend on the redeem date and the
 * scratch-card status. Tapping an unrevealed card flips it and calls callRevealWebService. That
 * method PUTs the new status and, on an OK reply, moves the prize to state 4466 in
 * UnrevealedPrizes, the local datasource and PrizesFragment's available list, then refreshes
 * through MainLayout; a rejected or failed reply flips the card back. The static flipIds map is
 * replaced by each new adapter, and the static resources field is replaced on each getView call.
 */
package com.quavivia.mobile.rehau.lists;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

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
import com.quavivia.mobile.rehau.animation.AnimationFactory;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.UnrevealedPrizes;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.RoundedTransformation;
import com.quavivia.mobile.rehau.datatypes.Prize;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.quavivia.mobile.rehau.tabbar.PrizesFragment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrizesCustomList extends ArrayAdapter<Prize> {
	
	private Context context;
	private String LOG = "PrizesCustomList";
	private int rowResourceId = 0;
	private static Resources resources;
	private List<Prize> prizes = null;
	/**
	 * Set to the entry being bound on each getView call, so it only names the latest row; the tap
	 * listener therefore finds its prize by position instead of reading this field.
	 */
	private Prize displayPrize;
	/**
	 * Used for the forward flip on tap and for the flip back after a rejected or failed reveal.
	 */
	private int flipSpeed = 400;
	/**
	 * Static, so all adapters share it, and each constructor replaces it with an empty map; a tap
	 * opens the prize instead of revealing it when the prize id, as a string, is a key here.
	 */
	public static HashMap<String, String> flipIds;
	/**
	 * Chooses the rendering mode: 4465 and 4471 bind flip cards and other values bind the static
	 * card, while 4465, 4466 and 4468 also pick the empty-list message.
	 */
	public int displayState = 0;
	private ViewFlipper viewFlipper;
	
	public PrizesCustomList(Context context, int rowResourceId, int displayPrizesState, List<Prize> Prizes) {
		super(context, rowResourceId, Prizes);
		this.context = context;
		// The list is kept by reference, so later changes to it show up at the next getView.
		this.prizes = Prizes;
		this.rowResourceId = rowResourceId;
		this.displayState = displayPrizesState;
		// initialising the flipIds map
		flipIds = new HashMap<String, String>();
	}
	
	/**
	 * Binds the entry at position into a row. Each branch below only shows the views it needs,
	 * which is why every layout variant is first set GONE; without that reset a recycled row would
	 * keep the look of the entry that used it before.
	 */
	@Override
	public View getView( final int position, View convertView, ViewGroup parent) {
		
		sLog.w(LOG, "getView");
		View row = convertView;
		PrizeHolder holder = null;
		// Refreshed from the main activity on every call; later in this method it supplies the
		// date labels and the clock tint.
		resources = MainLayout.activity.getResources();
		
		// Only a freshly inflated row gets its child views looked up; a recycled row reuses the
		// holder already stored in its tag.
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(rowResourceId, parent, false);
			holder = new PrizeHolder();
			holder.prizeRelativeLayout = (RelativeLayout) row.findViewById(R.id.prizeRelativeLayout);
			holder.purchase = (TextView) row.findViewById(R.id.prizePendingViewPurchaseText);
			holder.qrcode = (TextView) row.findViewById(R.id.unrevealedQRcodeText);
			holder.earned = (TextView) row.findViewById(R.id.unrevealedDateText);
			holder.title = (TextView) row.findViewById(R.id.prizeReward);
			holder.expiry = (TextView) row.findViewById(R.id.prizeClockText);
			holder.prizeFade = row.findViewById(R.id.prizeFade);
			holder.badge = (ImageView) row.findViewById(R.id.prizeBadge);
			holder.image = (ImageView) row.findViewById(R.id.prizeImage);
			holder.clock = (ImageView) row.findViewById(R.id.prizeClock);
			holder.mainLayout = (LinearLayout) row.findViewById(R.id.mainItem);
			holder.availableLayout = (RelativeLayout) row.findViewById(R.id.layoutAvailableUsed);
			holder.unrevealedLayout = (RelativeLayout) row.findViewById(R.id.layoutUnrevealed);
			// this is the actual flipper view inside of the layout
			holder.viewFlipper = (ViewFlipper) row.findViewById(R.id.list_flipper_view);
			holder.mainItemAvailable = (LinearLayout) row.findViewById(R.id.mainItemAvailable);
			holder.mainItemUnrevealed = (RelativeLayout) row.findViewById(R.id.mainItemUnrevealed);
			holder.flipUnRevealed = (RelativeLayout) row.findViewById(R.id.flipUnRevealed);
			holder.flipAvailable = (LinearLayout) row.findViewById(R.id.flipAvailable);
			// flipper views  Title,Qrcode,prizeClockText ,unrevealedDateText
			holder.flipperTitle = (TextView) row.findViewById(R.id.flipperPrizeReward);
			holder.flipperUnrevealedDateText = (TextView) row.findViewById(R.id.flipperUnrevealedDateText);
			holder.flipperPrizeClockText = (TextView) row.findViewById(R.id.flipperPrizeClockText);
			holder.flipperQrcode = (TextView) row.findViewById(R.id.flipperunrevealedQRcodeText);
			holder.flipperPrizeBadge = (ImageView) row.findViewById(R.id.flipperPrizeBadge);
			holder.flipperImage = (ImageView) row.findViewById(R.id.flipperPrizeImage);
			holder.prizeExpiredBadge = (ImageView) row.findViewById(R.id.prizeExpiredBadge);
			
			holder.fileName = (TextView) row.findViewById(R.id.fileName); 
			holder.state = (TextView) row.findViewById(R.id.prizeState); 
			
			holder.prizeExpiredBadgeText = (TextView) row.findViewById(R.id.prizeExpiredBadgeText);
			holder.prizeBadgeText = (TextView) row.findViewById(R.id.prizeBadgeText);
			
			row.setTag(holder);
		}
		
		// Read back for new and recycled rows alike, so the binding below does not depend on which
		// path produced the row.
		holder = (PrizeHolder) row.getTag();
		displayPrize = prizes.get(position);
		holder.mainItemAvailable.setVisibility(View.GONE);
		
		holder.mainItemUnrevealed.setVisibility(View.GONE);
		
		holder.mainLayout.setVisibility(View.GONE);
		holder.viewFlipper.setVisibility(View.GONE);
		// A row hidden or stretched for an earlier entry is shown at its own height again, and
		// an empty-list message added after the row's layout is dropped.
		holder.prizeRelativeLayout.setVisibility(View.VISIBLE);
		holder.prizeRelativeLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		((RelativeLayout)row).removeViews(1, ((RelativeLayout)row).getChildCount() - 1);
		row.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		sLog.w(LOG, "displayPrize.getId()= "+displayPrize.getId());
		// an id of -1 marks the placeholder entry of an empty list
		if(displayPrize.getId() == -1) {
			sLog.w(LOG, "displayPrize.getId()==-1");
			RelativeLayout.LayoutParams relativeParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			sLog.w(LOG, "prizes= "+prizes.size()+" position= "+position);
			sLog.w(LOG, "MainLayout.containerLayout.getHeight() "+MainLayout.containerLayout.getHeight());
			// The message area gets the container height only when the placeholder is the sole
			// entry: with size 1 and position 0 the check passes, while with size 2 it fails and
			// the text keeps its MATCH_PARENT height.
			if (prizes.size() <= 1 && position == prizes.size() -1) {
				relativeParams1.height = MainLayout.containerLayout.getHeight();
			}
			
			// Starts as the used-prizes message, so any displayState other than 4465 or 4466 shows
			// it.
			int emptySMessage = R.string.prizeUsedEmpty;
			
			if (displayState==4465) {
				emptySMessage = R.string.prizeUnrevealedEmpty;
			} else if (displayState==4466){
				emptySMessage = R.string.prizeAvailableEmpty;
			} else if (displayState==4468){
				emptySMessage = R.string.prizeUsedEmpty;
			}
			
			TextView emptyMessage = new TextView(MainLayout.actContext());
			// Set the text to be centered in the textview object
			emptyMessage.setGravity(Gravity.CENTER);
			emptyMessage.setTextColor(this.context.getResources().getColor(R.color.rehauRed));
			emptyMessage.setText(context.getResources().getString(emptySMessage));
			emptyMessage.setTextSize(context.getResources().getDimension(R.dimen.prizeEmptyTextSize));
			
			//set the top padding based on measurements
			float top = TypedValue.applyDimension(
			    TypedValue.COMPLEX_UNIT_DIP, 
			    context.getResources().getDimension(R.dimen.TabHeight),
			    context.getResources().getDisplayMetrics()
			);
			
			// The negative top padding moves the centred text upward by the converted tab height
			// plus 30 pixels.
			emptyMessage.setPadding(0, -((int)top + 30), 0, 0);
			
			((RelativeLayout)row).addView(emptyMessage, relativeParams1);
			// Substract the padding of the row widget
			float bottom = TypedValue.applyDimension(
			    TypedValue.COMPLEX_UNIT_DIP, 
			    context.getResources().getDimension(R.dimen.margin_quite_small),
			    context.getResources().getDisplayMetrics()
			);
			
			// Row height is the container height less the converted margin; a 1000 px container
			// and a margin that converts to 12 px give a 988 px row.
			row.getLayoutParams().height =  MainLayout.containerLayout.getHeight() - (int)bottom;
		} else {
			// A single real prize also stretches its card to the container height, less the same
			// converted margin.
			if(prizes.size() == 1 && position == prizes.size() -1) {
				sLog.w(LOG, "holder.prizeRelativeLayout");
				// Substract the padding of the row widget
				float bottom = TypedValue.applyDimension(
				    TypedValue.COMPLEX_UNIT_DIP, 
				    context.getResources().getDimension(R.dimen.margin_quite_small),
				    context.getResources().getDisplayMetrics()
				);
				
				holder.prizeRelativeLayout.getLayoutParams().height =  MainLayout.containerLayout.getHeight() - (int)bottom;
			}
			
			// In mode 4471 only prizes whose own status is also 4471 are drawn; any other prize
			// has its card set GONE but still takes a list slot as an empty row.
			if (displayState!=displayPrize.getScratchCardStatus() && displayState==4471) {
				holder.prizeRelativeLayout.setVisibility(View.GONE);	
			} else {
				
				// Built once and used for both the flipper image check and the static image check
				// below.
				File checkFile = new File(Constants.IMAGE_PATH+displayPrize.imageName());
				sLog.w(LOG, "not empty");
				if(displayState == 4465 || displayState == 4471) {
					
					holder.viewFlipper.setVisibility(View.VISIBLE);
					final LinearLayout spinnerView = (LinearLayout) row.findViewById(R.id.spinnerView);
					
					final ViewFlipper flipperTemp = holder.viewFlipper;					
					// A new listener is set on each bind, replacing the one left by the row's
					// previous entry, and it captures this call's position, so a recycled row
					// reacts for its current entry.
					flipperTemp.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							sLog.w(LOG, "position"+ prizes.get(position).toString());
							
							// The prize is found by index in the shared unrevealed list, not in
							// this adapter's list, so both lists must hold the same entries in the
							// same order for a tap to reach the right prize.
							List<Prize > prizeListUnrevealed = UnrevealedPrizes.prizeListUnrevealed;
							
							int currentState = -1;
							Prize currentPrize = null;
							for (int i = 0; i < prizeListUnrevealed.size(); i++) {
								Prize workingPrize = prizeListUnrevealed.get(i);
								if ( position ==i) {
									currentPrize = workingPrize;
									currentState = currentPrize.getScratchCardStatus();
								}
							}
							sLog.w(LOG, "currentState= "+currentState+" currentPrize= "+currentPrize.toString());
							
							// Only a card still in state 4465 and absent from flipIds flips and
							// starts the reveal; every other case, such as a card already
							// revealed, opens the prize through PrizesFragment.
							if (currentState == 4465 && currentPrize !=null && !flipIds.containsKey(""+currentPrize.getId())) {
								AnimationFactory.flipTransition(flipperTemp, AnimationFactory.FlipDirection.RIGHT_LEFT, flipSpeed);
								AnimationUtils.loadAnimation(getContext(), R.anim.spinner_progress);
								
								// The same prize object is passed as both prize and currentPrize,
								// and 4466 is the status sent to the server.
								callRevealWebService(currentPrize, 4466, position, spinnerView, flipperTemp, currentPrize);
								
							} else {
								PrizesFragment.showPrize(currentPrize);
							}
							
    					}
						
					});
					sLog.w(LOG, "displayPrize"+ displayPrize.toString());
					holder.flipperPrizeBadge.setImageResource(R.drawable.your_prize_01);
					holder.flipperUnrevealedDateText.setText(resources.getString(R.string.prizeUnrevealedExpiryDate) + " "+ CoreMethods.formatDate(CoreMethods.getDate(displayPrize.getRedeemByDate()), 1));
					holder.flipperPrizeClockText.setText(CoreMethods.formatDate(CoreMethods.getDate(displayPrize.getRedeemByDate()), 1));
					
					// The null check lets a row layout without this view still bind.
					if(holder.flipperQrcode!=null) {
						String qrText = this.context.getResources().getString( R.string.prizeUnrevealedPurchased) + " " + displayPrize.getQrcode();
						// A prize with no purchase code, whether null or the text "null", shows
						// the bonus label instead of the purchase line.
						if(displayPrize.getQrcode() == null || displayPrize.getQrcode().equalsIgnoreCase("null")) qrText = this.context.getResources().getString( R.string.prizeBonus);
						holder.flipperQrcode.setText(qrText);
					}
					holder.flipperTitle.setText(displayPrize.getPrizeName());
					
					if(checkFile.exists()) {
						holder.fileName.setText("");
						RoundedTransformation roundCorners = new RoundedTransformation(20, 0);
						Picasso.with(this.context)
		    		    .load(new File(Constants.IMAGE_PATH+displayPrize.imageName())) 
		    		    .transform(roundCorners)
		    		    .into(holder.flipperImage);
					} else {
						// Loading a null file into the view stops a recycled row from keeping the
						// earlier prize's picture; the missing image name is shown as text
						// instead.
						Picasso.with(this.context).load((File) null).into(holder.flipperImage);
						holder.fileName.setText(displayPrize.imageName());
					}
				} else {
					holder.mainLayout.setVisibility(View.VISIBLE);
					// set the scratchcard with extra asset images, if needed
					String redDate = displayPrize.getRedeemByDate();
					String today = CoreMethods.todayInUTC();   							
				    
					holder.prizeExpiredBadgeText.setVisibility(View.GONE);
					holder.prizeBadgeText.setVisibility(View.GONE);
					holder.prizeFade.setVisibility(View.GONE);
					holder.prizeExpiredBadge.setVisibility(View.GONE);
					
				    holder.badge.setImageResource(R.drawable.your_prize_01);
					
    				// Dates are compared as strings, so the result follows time order only when
    				// the redeem date and today share one fixed-width, most-significant-first
    				// format; a redeem date equal to today still counts as available.
    				if (!displayPrize.getRedeemByDate().equalsIgnoreCase("") && !displayPrize.getRedeemByDate().equalsIgnoreCase("") && redDate.compareTo(today)>=0) {
    					holder.mainItemAvailable.setVisibility(View.VISIBLE);
    				} else {
    					// Past the redeem date, unrevealed cards (4471 or 4465) get the expired
    					// overlay on the unrevealed layout, while other cards keep the available
    					// layout with an expired badge.
    					if (displayPrize.getScratchCardStatus()== 4471 || displayPrize.getScratchCardStatus()== 4465) {
    						holder.mainItemUnrevealed.setVisibility(View.VISIBLE);
    						holder.prizeExpiredBadge.setVisibility(View.VISIBLE);
    						holder.prizeExpiredBadge.setImageResource(R.drawable.prize_expired_02);
    						holder.prizeExpiredBadgeText.setVisibility(View.VISIBLE);
    						holder.prizeExpiredBadgeText.setText(context.getResources().getString(R.string.prizeUsedPrizeExpired));
    					} else {
    						sLog.w(LOG, "you are here");
    						holder.mainItemAvailable.setVisibility(View.VISIBLE);
    						holder.badge.setImageResource(R.drawable.prize_expired_02);
    						holder.prizeBadgeText.setVisibility(View.VISIBLE);
    					}
    					holder.prizeFade.setVisibility(View.VISIBLE);
    					holder.earned.setText(resources.getString(R.string.prizeUnrevealedExpiryDate)+" "+CoreMethods.formatDate(CoreMethods.getDate(displayPrize.getRedeemByDate()), 1));
    				}
    				
    				// Statuses 4468 and 4469 always get the faded look with the expired badge,
    				// whatever the date check above chose.
    				if(displayPrize.getScratchCardStatus()== 4468 || displayPrize.getScratchCardStatus()== 4469) {
    					sLog.w(LOG, "you shouldn't be here getScratchCardStatus()= "+displayPrize.getScratchCardStatus());
    					holder.prizeFade.setVisibility(View.VISIBLE);
    					holder.prizeBadgeText.setVisibility(View.VISIBLE);
    					holder.badge.setImageResource(R.drawable.prize_expired_02);
    				}				
				}
				
				sLog.w(LOG, "displayPrize"+ displayPrize.toString());
				
				// Shows the adapter's mode number, not the prize's own status.
				holder.state.setText(displayState+""); 
				
				// Same label rule as the flip card's purchase line.
				if(holder.qrcode!=null) {
					String qrText = this.context.getResources().getString( R.string.prizeUnrevealedPurchased) + " " + displayPrize.getQrcode();
					if(displayPrize.getQrcode() == null || displayPrize.getQrcode().equalsIgnoreCase("null")) qrText = this.context.getResources().getString( R.string.prizeBonus);
					holder.qrcode.setText(qrText);
				}
				
				if(holder.clock!=null) {
					holder.clock.setColorFilter(null);
	    			// A multiplier of zero drops the icon's own colour, so every pixel takes the
	    			// added font-black colour while its alpha is kept.
	    			holder.clock.setColorFilter(new LightingColorFilter(0x000000, resources.getColor(R.color.rehauFontBlack)));
				}
				
				holder.title.setText(displayPrize.getPrizeName());
				// Expiry text is set only for a real date; otherwise the view keeps whatever a
				// recycled row last put there.
				if (displayPrize.getRedeemByDate() != null && !displayPrize.getRedeemByDate().equalsIgnoreCase("null")) {
					holder.expiry.setText(CoreMethods.formatDate(CoreMethods.getDate(displayPrize.getRedeemByDate()), 1));
				}
    			
				// Same image rule as the flip card, applied to the static card's image view.
				if(checkFile.exists()) {
					holder.fileName.setText("");
					RoundedTransformation roundCorners = new RoundedTransformation(20, 0);
					Picasso.with(this.context)
	    		    .load(new File(Constants.IMAGE_PATH+displayPrize.imageName())) 
	    		    .transform(roundCorners)
	    		    .into(holder.image);
					
				} else {
					Picasso.with(this.context).load((File) null).into(holder.image);
					holder.fileName.setText(displayPrize.imageName());
				}
			}
		}
		
		return row;
	}

	
	/**
	 * Sends one scratch card's new status as a PUT and applies the outcome to the card's flipper
	 * and to the app's prize lists; every call builds its own request queue.
	 */
	public void callRevealWebService(final Prize prize, final int status, final int position, LinearLayout spinnerView, final ViewFlipper flipperTemp, final Prize currentPrize) {
		
		// Taken before the request because the success callback writes this id to the datasource.
		final int id = prize.getId();
		
		JSONObject param = new JSONObject();
		
		JSONObject valuesParam = new JSONObject();					
		// The body carries the card id twice, once at the top level beside the definition key and
		// once inside the values object with the status and the "en" culture code; on a
		// JSONException only a log line is written and the request still goes out with the fields
		// put so far.
		try
        {					
            param.put(Constants.regKeyId, prize.getScratchCardId());
            param.put(Constants.dataJSONDefinition, Constants.regKeyScratchCardValue);
            
            valuesParam.put(Constants.regKeyId, prize.getScratchCardId());
            valuesParam.put(Constants.dataJSONStatus, status);
            valuesParam.put(Constants.dataJSONStatusCultureCode, "en");
            
            param.put(Constants.regKeyValues, valuesParam);
            
        }
        catch(JSONException e) {
        	
        	sLog.w("callRevealWebService", "failed to create Object = "+e.toString());
        }
		
		sLog.w("callRevealWebService", "jsonObject= "+param);
		// A fresh queue for each call, stopped by whichever callback receives the single reply.
		final RequestQueue queue = Volley.newRequestQueue(context);
		final String prizeURL = Constants.getScratchcardURL+prize.getScratchCardId();
		sLog.w("callRevealWebService", "prizeURL= "+prizeURL);
		
		 // PUT to the scratch-card URL with the card id appended.
		 JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, prizeURL, param, new Response.Listener<JSONObject>() {

			 @Override 
			 public void onResponse(JSONObject response) {
				sLog.w("callRevealWebService", "response= "+response);
				queue.stop();
				
					Boolean isValidResponse = false;
					
					// A null reply changes nothing and leaves the card flipped.
					if(response!=null) {													
						try {
							String responseStatus = response.getString(Constants.dataJSONStatus);	    	
					    	
							// Only a status that matches the OK constant, ignoring case, counts as
							// success; a reply without a status throws inside the try and is
							// treated as rejected.
							if(responseStatus.equalsIgnoreCase(Constants.dataJSONMemberCompanyOk)) {	    		
								isValidResponse = true;
					    	}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// On success the status becomes 4466 in both prize references, in the
						// unrevealed list at position and in the local datasource; the prize is
						// then appended to the available list, the screens are refreshed, and the
						// card stays flipped.
						if(isValidResponse) {
							// change the state of the revealed card
							currentPrize.setScratchCardStatus(4466);
							UnrevealedPrizes.changeState(position);
							Application.productDatasource.setPrizeState(id, 4466);
							prize.setScratchCardStatus(4466);
							PrizesFragment.prizeListAvailable.add(prize);
							MainLayout.updatePrizes();
							
						} else {
							// A rejected reply flips the card back, opposite to the direction it
							// turned on tap.
							AnimationFactory.flipTransition(flipperTemp, AnimationFactory.FlipDirection.LEFT_RIGHT, flipSpeed);
						}
											
					}
				
			 }

		}, new Response.ErrorListener() {

		    @Override
		    public void onErrorResponse(VolleyError error) {		        
		    	sLog.w("callRevealWebService", "onErrorResponse"+error.toString());
		    	queue.stop();
		    	// Network and server errors also flip the card back, and no local state changes.
		    	AnimationFactory.flipTransition(flipperTemp, AnimationFactory.FlipDirection.LEFT_RIGHT, flipSpeed);
		    }
		}) {

		            @Override
		            public Map<String, String> getParams() throws AuthFailureError { 
		                HashMap<String, String> headers = new HashMap<String, String>();
		                headers.put("Content-Type", "application/json");

		                return headers;
		            }

		        };
		        
		        // 30000 ms first timeout, one retry and a backoff multiplier of 1, so the retry's
		        // timeout grows to 30000 + 30000 × 1 = 60000 ms.
		        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
		        queue.add(jsObjRequest);
	}
	
	

	/**
	 * Caches a row's child views after the one-time lookups, so binding a recycled row needs no
	 * further searches; a field is null when the row layout lacks that id, which is why qrcode,
	 * flipperQrcode and clock are checked before use.
	 */
	static class PrizeHolder
    {
		RelativeLayout prizeRelativeLayout;
		TextView purchase;
		TextView qrcode;
		TextView earned;
		TextView title;
		TextView expiry;
		View prizeFade;
        ImageView badge;
        ImageView image;
        ImageView clock;
        LinearLayout mainLayout;
        RelativeLayout availableLayout;        
        RelativeLayout unrevealedLayout;
        ViewFlipper viewFlipper;        
        
        TextView flipperTitle;
        TextView flipperPrizeClockText;     
        TextView flipperUnrevealedDateText;
        LinearLayout mainItemAvailable;
        RelativeLayout mainItemUnrevealed;
        
        RelativeLayout flipUnRevealed;
        LinearLayout flipAvailable;
        
        ImageView flipperPrizeBadge;
        ImageView flipperImage;
        TextView flipperQrcode;
        ImageView prizeExpiredBadge;
        
        TextView fileName;
        
        TextView state; 
        
        TextView prizeExpiredBadgeText;
        TextView prizeBadgeText;
    }

}
