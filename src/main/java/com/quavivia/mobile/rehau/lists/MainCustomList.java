/*
 * Adapts a list of WhatsHot offers into rows that show a category label, the title with HTML
 * markup stripped in red, a formatted effective date, and an image read from local storage.
 * getView builds or reuses a row and its ProductHolder, then stores the row, holder, item and
 * position in instance fields so that updateImage can fill the image without parameters. When the
 * list holds two entries or fewer, a null entry becomes a blank filler row sized to the remaining
 * screen height, and the last real row is stretched. A handler and two runnables poll a shared
 * GetAllImagesProcess about once a second until it reports complete, then call updateImage.
 */
package com.quavivia.mobile.rehau.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.AlertDialogBuilder;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.GetAllImagesProcess;
import com.quavivia.mobile.rehau.datatypes.ScreenInfo;
import com.quavivia.mobile.rehau.datatypes.WhatsHot;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainCustomList extends ArrayAdapter<WhatsHot> {
	
	private String LOG = "MainCustomList";
	
	private Activity activity;
	private static Drawable drawable;
	private int rowResourceId = 0;
	private List<WhatsHot> whatsHotList = null;
	/**
	 * displayProduct, parent, holder and row hold the state of the latest getView call;
	 * updateImage and the handler read them, so they refer to whichever row was bound last.
	 */
	private WhatsHot displayProduct;
	private ViewGroup parent;
	private ProductHolder holder;
	private View row;
	private LayoutInflater inflater;
	/**
	 * Static, so every adapter instance shares one process, and each constructor call replaces it;
	 * the handler polls whichever process was created most recently.
	 */
	private static GetAllImagesProcess getAllImagesProcess;
	
	private Integer position;

	/**
	 * The same list is handed to ArrayAdapter and kept in whatsHotList, so getCount and the
	 * indexing in getView see the same entries; the list must be non-null because its size is
	 * logged.
	 */
	public MainCustomList(Activity activity, int rowResourceId, List<WhatsHot> whatsHot) {
		super(activity, rowResourceId, whatsHot);
		
		// Cache our list item objects
        this.activity = activity;
        this.whatsHotList = whatsHot;
        this.rowResourceId = rowResourceId;
        getAllImagesProcess = new GetAllImagesProcess(activity);
        sLog.w(LOG, "whatsHotList.size()="+whatsHotList.size());
	      
	}
	
	/**
	 * Builds the adapter exactly like the three-argument constructor; the boolean changes nothing
	 * in this body.
	 */
	public MainCustomList(Activity activity, int rowResourceId, List<WhatsHot> whatsHot, boolean isfromSavedOffersListing) {
		super(activity, rowResourceId, whatsHot);
		
		// Cache our list item objects
        this.activity = activity;
        this.whatsHotList = whatsHot;
        this.rowResourceId = rowResourceId;
        getAllImagesProcess = new GetAllImagesProcess(activity);
        sLog.w(LOG, "whatsHotList.size()="+whatsHotList.size());
	      
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 
		// A recycled row already carries its ProductHolder as a tag. A fresh row, or a recycled
		// blank filler row (which has no tag), is inflated and gets a new holder before the tag is
		// read below.
		row = convertView;
		
		if (row == null || row.getTag() == null) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			row = inflater.inflate(rowResourceId, parent, false);
	        
	        holder = new ProductHolder();
			holder.title = (TextView) row.findViewById(R.id.firstLabelView);
			holder.description = (TextView) row.findViewById(R.id.secondLabelView);
		    holder.image = (ImageView) row.findViewById(R.id.backgroundImage);
		    holder.daysLeftImage = (ImageView) row.findViewById(R.id.daysLeftImage);
		    holder.daysLeftText = (TextView) row.findViewById(R.id.daysLeftText);
		    holder.deleteSavedOffer = (ImageView) row.findViewById(R.id.deleteButton);
		    holder.imageName = (TextView) row.findViewById(R.id.imageName);
			
			row.setTag(holder);  
		}
		// Whether the row was just inflated or recycled, its tag now holds a ProductHolder for its
		// child views.
		holder = (ProductHolder) row.getTag();
		
		this.position = position;
		this.parent = parent;
		sLog.w(LOG, "getView position="+position);
		// A null entry is treated as a filler only when the list has at most two entries; in a
		// longer list a null entry reaches displayProduct.toString() below.
		if (whatsHotList.size()<=2 && whatsHotList.get(position)==null) {
			
			// The filler row is inflated fresh and gets no tag, so if it comes back as convertView
			// the check above inflates a normal row instead of reusing it.
			row = inflater.inflate(R.layout.blank_view_layout, parent, false);
			RelativeLayout blankView = (RelativeLayout) row;
			ViewGroup.LayoutParams params = blankView.getLayoutParams();
		    int displayHeight = activity.getResources().getDisplayMetrics().heightPixels;
		    int actionBarHeight = CoreMethods.getActionBarHeight(activity);
		    int height = (int) activity.getResources().getDimension(R.dimen.bottomTabHeight);
		    
		    // The filler takes up the display height minus two action bar heights and the bottom
		    // tab. For example, with a 1920 px display, a 168 px action bar and a 150 px tab, the
		    // height is 1920 - 336 - 150 = 1434 px.
		    params.height = displayHeight-(actionBarHeight*2)-height;
		    
			CoreMethods.setAllTypeface(activity, row);
					
		} else {

			if (whatsHotList.size()<=2 && position+1==whatsHotList.size()) {
				// The last item on the page when there are only 2 items
				
				LinearLayout linearL = (LinearLayout) row;
				ViewGroup.LayoutParams params = linearL.getLayoutParams();
			    int displayHeight = activity.getResources().getDisplayMetrics().heightPixels;
			    int actionBarHeight = CoreMethods.getActionBarHeight(activity);
			    int height = (int) activity.getResources().getDimension(R.dimen.bottomTabHeight);
			    int imageHeight = (int) activity.getResources().getDimension(R.dimen.offer_list_image_height);
			    
			    // With a 1920 px display, a 168 px action bar, a 150 px tab and a 400 px image,
			    // the last row becomes 1920 - 168 - 150 - 200 + 10 = 1412 px tall.
			    params.height = displayHeight-actionBarHeight-height-(imageHeight/2)+10;
			}
			
			sLog.w(LOG, "position= "+position);
			displayProduct = whatsHotList.get(position);
			sLog.w(LOG, "displayProduct.toString()"+displayProduct.toString());
			
			String title = displayProduct.getTitle();
			
			// Set position for row in delete button
			holder.deleteSavedOffer.setId(position);
			holder.deleteSavedOffer.setOnClickListener(new View.OnClickListener() {  
			    public void onClick(View v)  {
			    	v.getId();
			    	
			    	// Show the delete confirmation
			    	AlertDialogBuilder deleteAlert = new AlertDialogBuilder(activity);
			        if (deleteAlert != null) {
			        	deleteAlert.setMessage(activity.getString(R.string.delete_offer_message));
			        	deleteAlert.setPositiveButton(activity.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {        
			                   
			                }
			            });
			        	deleteAlert.setNegativeButton(activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.cancel();
			                }
			             });
			        	
			        	// The dialog object exists only after show returns, so the title colour
			        	// can be set only after this call.
			        	AlertDialog aDialog = deleteAlert.show();
			        	CoreMethods.setAlertTitleColor(aDialog, activity);
			        }
					
			    }
			});
			
			// The delete button is always hidden
			holder.deleteSavedOffer.setVisibility(View.GONE);
			
			holder.title.setText(displayProduct.getCategoryValue());
			// Html.fromHtml turns markup into styled text and toString drops the styling, so tags
			// in the title are never shown literally; the title must be non-null.
			holder.description.setText(Html.fromHtml(title).toString());
			holder.description.setTextColor(activity.getResources().getColor(R.color.rehauRed));
			
			String prodDateDisplay = "";
			
			prodDateDisplay = CoreMethods.formatDate(CoreMethods.getDate(displayProduct.getEffectiveDate()), 1);
			holder.daysLeftText.setText(prodDateDisplay);
			
			// Runs after displayProduct and holder are set for this position, because updateImage
			// reads those fields rather than taking arguments.
			updateImage();
			// Typeface is applied last so that it reaches every text view in the row, whichever
			// branch built it.
			CoreMethods.setAllTypeface(activity, row);
		}
		
		return row;
	} 
	
	/**
	 * Chooses the large image on screens with a scale factor of 2.0 or more, falling back to the
	 * small one when the large URL is not valid; for example, a scale of 1.5 always takes the
	 * small image. Only the file under Constants.IMAGE_PATH is checked; the chosen URL itself is
	 * not downloaded here.
	 */
	private void updateImage(){
		ScreenInfo screenInfo = CoreMethods.screenSize(activity);
		String filename = "";
		String imageUrl = "";
		if (screenInfo.getScaleFactor()>=2.0f){
			filename = displayProduct.getLargeImageName();
			imageUrl = displayProduct.getLargeImageUrl();
			if (!URLUtil.isValidUrl(imageUrl)) {
				filename = displayProduct.getSmallImageName();
				imageUrl = displayProduct.getSmallImageUrl();
			}
		} else {
	    	filename = displayProduct.getSmallImageName();
	    	imageUrl = displayProduct.getSmallImageUrl();
	    }
		
		File checkFile = new File(Constants.IMAGE_PATH+""+filename);
		sLog.w(LOG, "checkFile="+checkFile);
		if(checkFile.exists()){
			holder.imageName.setText("");
			holder.image.setVisibility(View.VISIBLE);
			sLog.w(LOG, "checkFile.exists() "+checkFile.exists());
			// When the file exists, the name label is cleared and Picasso loads the image into the
			// recycled ImageView.
			Picasso.with(activity).load(new File(Constants.IMAGE_PATH+""+filename)).into(holder.image);							
		} else {
			// Loading a null File gives Picasso a request with no source, which clears whatever
			// image a recycled row still shows; the missing file's name is shown in its place.
			Picasso.with(activity).load((File) null).into(holder.image);
			holder.imageName.setText(filename);
		}
		
	}
	
	/**
	 * Bound to the looper of the thread that builds the adapter. While the process is incomplete,
	 * each message schedules a new one-shot Timer that, after 1000 ms, posts to the UI thread;
	 * that thread starts a worker running imageRefreshRunnable, which sends the next message. Once
	 * complete, updateImage fills the row that getView handled last.
	 */
	Handler imageHandler = new Handler() {      
        @Override
        public void handleMessage(Message msg) {
            
        	sLog.w(LOG, "handleMessage h");
            if (!getAllImagesProcess.isComplete()) {
            	
            	Timer pollTimer = new Timer();
			    pollTimer.schedule(new TimerTask() {
			        @Override
			        public void run() {
			        	
			            activity.runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
			                	// Check again on a new thread
			            		Thread t = new Thread(imageRefreshRunnable);
			            		t.start();
			                }
			            });
			        }
			    }, 1000); 
			    
            } else {
            	// The process is finished, now set the image in the UI
            	sLog.w(LOG, "handleMessage finished, setProcessComplete");
            	
            	updateImage();
            }
        }
    };
    
    // Runnable that runs the image process outside the UiThread
    Runnable imageProcessRunnable = new Runnable() {
    	
		@Override
		public void run() {
			
			sLog.w(LOG, "Runnable r");
			
			// Start the image process -- called from within a Thread not the Main UiThread
			getAllImagesProcess.startProcess();
			// Runs only after startProcess returns on this worker thread, so the first check in
			// the handler sees the state the process reached here.
			imageHandler.sendEmptyMessage(0);
		}
	};
    
    
    // Runnable that asks the handler to check the image process again
    Runnable imageRefreshRunnable = new Runnable() {
    	
		@Override
		public void run() {
			
			sLog.w(LOG, "Runnable r2");
			
			// Sending from a worker thread is allowed; the handler still runs handleMessage on its
			// own looper thread.
			imageHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Caches the child views of an inflated row in its tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	static class ProductHolder  {
		
		TextView title ;
		TextView description;
	    ImageView image;
	    ImageView daysLeftImage;
	    TextView daysLeftText;
	    ImageView deleteSavedOffer;
	    TextView imageName;
	     
	}
}
