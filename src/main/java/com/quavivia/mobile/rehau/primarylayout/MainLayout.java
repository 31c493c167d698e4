/*
 * Hosts the app's main screen: a container where one fragment at a time is swapped in, a left
 * navigation drawer, a bottom strip of three tabs, an in-layout toast bar and a WebView used for
 * Twitter sign-in. Views, the activity itself and the pending navigation state are kept in static
 * fields, so fragments and helpers can call static methods such as navigationItemSelected,
 * pushToFragment, setupActionBar and updatePrizes without holding a reference. These statics are
 * only set in onCreate, so that method must have run before any of them is called. A selection
 * stores the next fragment in loadFragment; pushToFragment commits it either at once or from the
 * drawer's onDrawerClosed, then shows or hides the tabs. The activity also counts unexpired prizes
 * for the tab badge and a reveal popup, refreshes member balances over Volley, and on logout wipes
 * preferences, the database and cached images.
 */
package com.quavivia.mobile.rehau.primarylayout;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.cameratest.CameraTestFragment;
import com.quavivia.mobile.rehau.coredata.AlertDialogBuilder;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.FacebookWrapper;
import com.quavivia.mobile.rehau.custom.GetAllImagesProcess;
import com.quavivia.mobile.rehau.custom.PrizeDrawProcess;
import com.quavivia.mobile.rehau.custom.QRCommon;
import com.quavivia.mobile.rehau.custom.RoundedTransformation;
import com.quavivia.mobile.rehau.custom.TwitterWrapper;
import com.quavivia.mobile.rehau.datatypes.Company;
import com.quavivia.mobile.rehau.datatypes.Prize;
import com.quavivia.mobile.rehau.datatypes.TermsAndPrivacy;
import com.quavivia.mobile.rehau.datatypes.TermsAndPrivacyParcel;
import com.quavivia.mobile.rehau.detail.PrizeDetail;
import com.quavivia.mobile.rehau.detail.ProductFragment;
import com.quavivia.mobile.rehau.lists.ActionBarDropDownAdapter;
import com.quavivia.mobile.rehau.loading.LandingPage;
import com.quavivia.mobile.rehau.tabbar.AddCompanyFragment;
import com.quavivia.mobile.rehau.tabbar.ContactUsFragment;
import com.quavivia.mobile.rehau.tabbar.InvitePlumberFragment;
import com.quavivia.mobile.rehau.tabbar.MainFragment;
import com.quavivia.mobile.rehau.tabbar.MemberProfile;
import com.quavivia.mobile.rehau.tabbar.MyCompaniesFragment;
import com.quavivia.mobile.rehau.tabbar.PendingCompaniesFragment;
import com.quavivia.mobile.rehau.tabbar.PendingPlumbersFragment;
import com.quavivia.mobile.rehau.tabbar.PlumbersScanningFragment;
import com.quavivia.mobile.rehau.tabbar.PrizeDrawsFragment;
import com.quavivia.mobile.rehau.tabbar.PrizesFragment;
import com.quavivia.mobile.rehau.tabbar.ScanValidatedFragment;
import com.quavivia.mobile.rehau.tabbar.TermsAndPrivacyFragment;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

/**
 * Both drawer callback interfaces, LocationListener and the action bar list navigation listener
 * are implemented here. The drawer position callback and the provider callbacks have empty bodies,
 * list navigation returns false, and only onLocationChanged acts, by showing a toast.
 */
public class MainLayout extends FragmentActivity 
    implements LeftNavigationDrawerFragment.NavigationDrawerCallbacks, 
        NavigationDrawerFragment.NavigationDrawerCallbacks ,LocationListener 
        , ActionBar.OnNavigationListener
    {
    // Fragment managing the behaviors, interactions and presentation of the navigation drawer.
    private static LeftNavigationDrawerFragment mLeftNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    
    /**
     * Set in onCreate; closeLeftDrawer, closeRightDrawer, navigationItemSelected and
     * onOptionsItemSelected all read it, so they depend on onCreate having run.
     */
    private static DrawerLayout mDrawerLayout;
    
    private static ActionBar mActionBar;
    
    /**
     * Links the drawer to the action bar home icon. Its onDrawerClosed override is where a
     * navigation chosen from an open drawer is finally committed.
     */
    private static ActionBarDrawerToggle mDrawerToggle;

	/**
	 * The MainLayout instance from the latest onCreate. Static helpers use it for resources, fonts
	 * and dialogs.
	 */
	public static Context context;

    private static Twitter twitter;
    private static RequestToken requestToken;
    /**
     * A full-screen overlay shown in place of mainBody while the user signs in to Twitter. Its
     * client catches the callback URL so the app can finish the sign-in.
     */
    public static WebView twitterWebView;
    
    public static RelativeLayout mainBody;

    /**
     * Reassigned in both onCreate and onResume. Static code reads SharedPreferences, resources and
     * dialogs through it, so it must not be null when those methods run.
     */
    public static Activity activity = null;
    
    /**
     * When true, the next home-button close of the left drawer calls the drawer fragment's
     * onResume again to refresh it, and the flag is then reset.
     */
    public static boolean isRefreshLeftDrawer = false;
    /**
     * Set to true after each member-details response that arrives while activity is non-null,
     * whether the parse succeeded or not.
     */
    public static boolean isRefreshRightDrawer = false;
    
	/**
	 * The menu most recently built by setupActionBar. switchActionBarSave toggles the save item on
	 * it.
	 */
	public static Menu actionBarMenu;
	public ArrayList<String> tabNameList;
	
	private GetAllImagesProcess getAllImagesProcess;

	/**
	 * Written to the instance state under "fileName" and read back in onCreate, so it survives the
	 * activity being recreated.
	 */
	public static String fileName = null;

	private static final int logout_requestCode = 1;
	private static final int close_applicaion_requestCode = 2;
	
    public int selectedTabIndex = 0;

    /**
     * Reloaded from the user preferences on every onResume.
     */
    public String whereArgs = null;

    public static boolean showPopup = false;

    /**
     * A wait spinner bound to the activity, rebuilt in each onCreate.
     */
    public static ScreenDialog screenDialog;

    private static FacebookWrapper facebookWrapper;

    /**
     * Bound only for principal users in setUpEntriesView. It stays null otherwise, which is why
     * updateEntries checks it first.
     */
    public static TextView daysToNextDraw;
    
    public static TextView nextDrawEntries;
	
	private static LinearLayout bottomButtons;
	
	private static View tabLine;
	
	private static TextView toastText;
	private static ImageView toastTick;
	private static LinearLayout toastLayout;
	
	private static ImageView imageButton1;
	private static ImageView imageButton3;
	
	/**
	 * A count badge over the prizes tab. updateTabCount hides it for counts below 1.
	 */
	private static TextView prizeTabBalloon;
	
	public static FrameLayout containerLayout;
	private static FragmentManager supportFragmentManager;

	public static EasyTracker easyTracker;
	
	/**
	 * The navigation id last passed to manageTabs. imageScreenChecker switches on it to decide
	 * which visible images to load.
	 */
	private static Integer currentPageShown;

    /**
     * The fragment that the next pushToFragment or pushToFragmentWithBackFeature will place in the
     * container.
     */
    public static Fragment loadFragment = null;
    /**
     * True from the moment navigationItemSelected runs until a push clears it. It tells
     * onDrawerClosed that a new screen is waiting to be committed.
     */
    private static boolean pushFragment = false;
    /**
     * The navigation id handed to manageTabs by the next pushToFragment. It is reset to 0
     * afterwards, and 0 hides the bottom tabs.
     */
    private static int pushMenu = 0;
    
	
	/**
	 * Recreated in each onCreate. It carries the waiting-for-prize, registration, login and scan
	 * flags that checkPrizes reads and clears.
	 */
	private static QRCommon qrCommon;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		qrCommon = new QRCommon();

		easyTracker = EasyTracker.getInstance(this);
		boolean switchFromMain = false;
		
		sLog.w("MainLayout", "savedInstanceState= " + savedInstanceState);
		
	      // Restore the saved file name before any later step can read it.
	      if (savedInstanceState != null) {
	    	  fileName = savedInstanceState.getString("fileName");
	      }

		
		// Every findViewById below depends on this layout having been set first.
		setContentView(R.layout.main_layout_no_right);

		// hidden buttons
		
		 bottomButtons = (LinearLayout) findViewById(R.id.bottomButtons);
		 tabLine = findViewById(R.id.tabLine);
		
		imageButton1 = (ImageView) findViewById(R.id.bottomTabIcon1);
		imageButton3 = (ImageView) findViewById(R.id.bottomTabIcon3);
		
		 toastLayout = (LinearLayout) findViewById(R.id.toast);
		 toastTick = (ImageView) findViewById(R.id.toastTick);
		 toastText = (TextView) findViewById(R.id.toastText);
		 prizeTabBalloon = (TextView) findViewById(R.id.prizeTabBalloon);
		 
		 // The spinner needs the activity, and R.string.spinner_wait gives its wait message.
		 screenDialog = new ScreenDialog(MainLayout.this, R.string.spinner_wait);

        tabNameList = new ArrayList<String>();

        // activity and context must be set before colorTab, pushToFragment and checkPrizes run
        // below, since all of them go through these statics.
        activity = this;

        context = MainLayout.this;
        
        showPopup = false;

        facebookWrapper = FacebookWrapper.getInstance(MainLayout.this);

        containerLayout = (FrameLayout) findViewById(R.id.container);
        
        supportFragmentManager = getSupportFragmentManager();
        
		RelativeLayout bottomButton1 = (RelativeLayout) findViewById(R.id.bottomtButton1);
		// A bottom tab pushes its screen at once (pushOn true) and marks the matching drawer
		// entry. The same pattern is used for the scan and prizes tabs.
		bottomButton1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				navigationItemSelected(R.id.NAVIGATION_MAIN, true);
		        mLeftNavigationDrawerFragment.clearAllColours(null, R.id.NAVIGATION_MAIN);

			}
		});

		RelativeLayout bottomButton2 = (RelativeLayout) findViewById(R.id.bottomtButton2);
		bottomButton2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				navigationItemSelected(R.id.NAVIGATION_SCAN, true);		  
		        mLeftNavigationDrawerFragment.clearAllColours(null, R.id.NAVIGATION_SCAN);

			}
		});

		RelativeLayout bottomButton3 = (RelativeLayout) findViewById(R.id.bottomtButton3);
		bottomButton3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				navigationItemSelected(R.id.NAVIGATION_PRIZES, true);		  
		        mLeftNavigationDrawerFragment.clearAllColours(null, R.id.NAVIGATION_PRIZES);

			}
		});

        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();

        // The drawer fragment is declared in the layout, so it is looked up by id rather than
        // created here.
        mLeftNavigationDrawerFragment = (LeftNavigationDrawerFragment)
        		supportFragmentManager.findFragmentById(R.id.navigation_drawer_left);

        // check if we've performed a scan, and pre-load that first
        SharedPreferences scanQRCode = activity.getSharedPreferences(Constants.SCAN_QRCODE, Context.MODE_PRIVATE);

        // An empty string, the default, means no scan is pending.
        String qrCode = scanQRCode.getString(Constants.SCAN_QRCODE_KEY, "");

        sLog.w("MainLayout", "scanQRCode=" + scanQRCode);
        
        // A stored QR code sends the user straight to the scan confirmation screen unless the flow
        // came from registration. switchFromMain then stops checkPrizes at the end of onCreate
        // from opening its popup over that screen.
        if (scanQRCode != null && qrCode.length() > 0 && ! qrCommon.isFromRegistration()){
			sLog.w("MainLayout", "switch view scanValidatedFragment");

        	// drop straight into the confirm dialog
			loadFragment = new ScanValidatedFragment();
			// When pushMenu is 0, as after any earlier push, manageTabs hides the bottom tabs for
			// this screen.
			pushToFragment();
			switchFromMain = true;

        } else {
       
			// load the main screen
	        mLeftNavigationDrawerFragment.clearAllColours(null, R.id.NAVIGATION_MAIN);
	        // colorTab only tints the main tab icon. Tab visibility is still decided by manageTabs
	        // inside pushToFragment.
	        colorTab(1);
			loadFragment = new MainFragment();
			pushToFragment();

        }
               
        fragmentTransaction.commit();
        
        mTitle = getTitle();
               
        // Set up the drawer.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                    /* host Activity */
                mDrawerLayout,           /* DrawerLayout object */
                R.drawable.ic_drawer,    /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
                ) {
            // Fires after the drawer slides shut. A selection made while the drawer was open is
            // only committed at this point.
            public void onDrawerClosed(View view) {
            	sLog.w ("drawer", "onDrawerClosed");
            	if (pushFragment && loadFragment != null){
            		// push fragment if change has been made
            		pushToFragment();
            	}
            }

            public void onDrawerOpened(View drawerView) {

            	// Look the drawer fragment up again if the static reference has been lost.
            	if (mLeftNavigationDrawerFragment == null) {
            		mLeftNavigationDrawerFragment = (LeftNavigationDrawerFragment)
            				supportFragmentManager.findFragmentById(R.id.navigation_drawer_left);
            	}
            	
            	// Only the left drawer's contents are refreshed: the social sign-in state, the
            	// name, the pending count and the prize badge.
            	if (drawerView.findViewById(R.id.navigation_drawer_left) != null) {

                	mLeftNavigationDrawerFragment.updateFacebook();
                	mLeftNavigationDrawerFragment.updateTwitter();
                	mLeftNavigationDrawerFragment.updateName();

                	LeftNavigationDrawerFragment.updatePendingCount();

                	updatePrizes();
            	}
            	
            }
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// hide the keyboard while the drawer slides
				InputMethodManager imm = (InputMethodManager) MainLayout.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				// Hide the soft keyboard as soon as either drawer starts to move, so it does not
				// stay open above the drawer.
				imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
			}
        };
        
        
        mDrawerLayout.setDrawerListener(mDrawerToggle);
               
        mActionBar = getActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // Showing home as up lets the toggle replace the caret with the drawer icon. syncState in
        // onPostCreate finishes that setup.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setBackgroundDrawable(null);
        
        mainBody = (RelativeLayout) findViewById(R.id.MainBody);

        // Apply the app font to every text view under the main body.
        setAllTypeface(mainBody);

        twitterWebView = (WebView) findViewById(R.id.twitterWebView);
	    
		// Switch caching off so the Twitter sign-in pages are always fetched fresh.
		twitterWebView.getSettings().setAppCacheEnabled(false);
		twitterWebView.getSettings().setAppCacheMaxSize(1);
		twitterWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    
	    twitterWebView.setWebViewClient(new WebViewClient() {

	    	  public boolean shouldOverrideUrlLoading(WebView view, String url) {

	    	        // The callback URL is handled inside the app. Any other URL is loaded in the
	    	        // same WebView, and returning true keeps every page out of an external
	    	        // browser.
	    	        if (url != null && url.startsWith(Constants.TWITTER_CALLBACK_URL)) {

			            handleTwitterCallback(url);

	    	        } else {
	    	            view.loadUrl(url);
	    	        }

	    	        return true;
	    	    }        
	    });
	    
	    setUpEntriesView();

	    // Skipped when the scan confirmation screen was loaded, so the prize popup does not cover
	    // it.
	    if (!switchFromMain){
	    	checkPrizes();
	    }
	    
	    SharedPreferences settings = this.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);

	    sLog.w("MainLayout", "settings=" + settings.toString());
	    
	    Map<String,?> iter = settings.getAll();
	    
	    // Write every stored preference to the debug log. The catch skips entries whose value is
	    // null, since toString would throw on them.
	    for (Map.Entry<String, ?> entry: iter.entrySet())
	    {
	        try {
	            sLog.d("MainLayout", entry.getKey() + ": " + entry.getValue().toString());
	        } catch (Exception e) {}
	    }
	    

	    // check status of the member. if part of selected set, close the app
	    
	    String memberStatusShort = settings.getString(Constants.userMemberStatusShort, "P");

	    // A stored short status of C, D or G, compared without regard to case, leads to a dialog
	    // that cannot be dismissed and whose only button logs the user out. The default is "P"
	    // when no status is stored.
	    if (memberStatusShort.equalsIgnoreCase("C") || memberStatusShort.equalsIgnoreCase("D") || memberStatusShort.equalsIgnoreCase("G")){

	    	// display alert to say application is closing
			AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this);
			
			if(alertDialogBuilder != null)
			{
			    alertDialogBuilder.setMessage(R.string.main_account_closed);
			    alertDialogBuilder.setCancelable(false);
			    alertDialogBuilder.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			    	
				    public void onClick(DialogInterface dialog, int which) {
				    	logoutMethod();
				    }
			    
				});
	
			AlertDialog dialog = alertDialogBuilder.create();
			dialog.show();
			}

	    } else {

	        sLog.w("MainLayout", "getAllImagesProcess");
	        getAllImagesProcess = new GetAllImagesProcess(activity);
	        
	        // Start the image download only if one is not already running, so repeated onCreate
	        // calls do not start it twice.
	        if (!getAllImagesProcess.isRunning()){
	        	getAllImagesProcess.startProcess();
	        }

	    }
	       
	    // Refresh the prize badge and the drawer count from the database.
	    updatePrizes();
	}
	
	/**
	 * Shows the draw header only when userType is "principal", ignoring case; the default is
	 * "plumber". The entries and days texts come from string templates in which "###" is replaced
	 * by the number from PrizeDrawProcess. A count of 1 switches to the singular days template;
	 * for example, 1 day left uses prizeDrawDayText with "1".
	 */
	public void setUpEntriesView() {
	
	    // entries view
	    LinearLayout pointHeaderParentLayout = (LinearLayout) findViewById(R.id.pointHeaderParentLayout);
	               
	    // check user is set to principal
	    SharedPreferences settings = getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);					
	    String userType = settings.getString(Constants.userType, "plumber");

	    if (userType.equalsIgnoreCase("principal")){

	        pointHeaderParentLayout.setVisibility(View.VISIBLE);
	  	  
	        // status header text 01
	        TextView forNextDrawLabel = (TextView) pointHeaderParentLayout.findViewById(R.id.statusforNextDraw);
	        TextView statusNextDrawTitle = (TextView) pointHeaderParentLayout.findViewById(R.id.statusNextDrawTitle);
	        CoreMethods.setAllTypeface(MainLayout.this, forNextDrawLabel, false);         
	        CoreMethods.setAllTypeface(MainLayout.this, statusNextDrawTitle, false);         
	        
	        // get the number of entries
	        nextDrawEntries = (TextView) pointHeaderParentLayout.findViewById(R.id.statusforNextDrawEntriesText);
	        
	    	// calculate number of days until the draw
	    	daysToNextDraw = (TextView) pointHeaderParentLayout.findViewById(R.id.statusDaysLeft);
	    	
	    	PrizeDrawProcess prizeDrawProcess = new PrizeDrawProcess(activity);
	    	String entries = getString(R.string.prizeDrawEntriesText).replace("###", "" + prizeDrawProcess.getEntries());
	      
	        nextDrawEntries.setText(entries);
	        CoreMethods.setAllTypeface(MainLayout.this, nextDrawEntries, true);
	        
	    	String nextDrawInDays = getString(R.string.prizeDrawDaysText).replace("###", "" + prizeDrawProcess.getDaysToNextDraw());
	    	
	    	if (prizeDrawProcess.getDaysToNextDraw() == 1){

	    	nextDrawInDays = getString(R.string.prizeDrawDayText).replace("###", "" + prizeDrawProcess.getDaysToNextDraw());

	    	}
	    	daysToNextDraw.setText(nextDrawInDays);
	    	
	    	CoreMethods.setAllTypeface(context, daysToNextDraw, true);
	    	
	    } else {
	  	  
	        pointHeaderParentLayout.setVisibility(View.GONE);

	    }
	}

	/**
	 * Recomputes the same entries and days texts as setUpEntriesView but can be called statically.
	 * Each view is only written when it exists, because both are bound only for principal users.
	 */
	public static void updateEntries() {
		
    	// create a manager for the prize draw
    	
    	PrizeDrawProcess prizeDrawProcess = new PrizeDrawProcess(activity);
    	String entries = activity.getResources().getString(R.string.prizeDrawEntriesText).replace("###", "" + prizeDrawProcess.getEntries());
      
    	if (nextDrawEntries != null){
        nextDrawEntries.setText(entries);
        CoreMethods.setAllTypeface(context, nextDrawEntries, true);
    	}
        
    	String nextDrawInDays = activity.getResources().
    			getString(R.string.prizeDrawDaysText).
    			replace("###", "" + prizeDrawProcess.getDaysToNextDraw());
    	
    	if (prizeDrawProcess.getDaysToNextDraw() == 1){

    	nextDrawInDays = activity.getResources().
    			getString(R.string.prizeDrawDayText).
    			replace("###", "" + prizeDrawProcess.getDaysToNextDraw());

    	}
    	
    	if (daysToNextDraw != null){
        daysToNextDraw.setText(nextDrawInDays);
        CoreMethods.setAllTypeface(context, daysToNextDraw, true);
    	}
	}

	/**
	 * Counts prizes from getPrizeList(4465) whose redeem-by date is neither empty nor the text
	 * "null" and is not earlier than today. The QRCommon flags can then override that count, and a
	 * count above zero opens a reveal popup that cannot be cancelled.
	 */
	public static void checkPrizes() {

		int totalUnRevealCount = 0;
		String redDate;
        List<Prize> prizeList = Application.productDatasource.getPrizeList(4465);
		
		// check not expired
		String today = CoreMethods.todayInUTC();

        for(int i =0; i< prizeList.size(); i++)
        {
        	Prize prize = prizeList.get(i);
        	redDate = prize.getRedeemByDate();
        	// Dates are compared as strings, so the result follows date order only when todayInUTC
        	// and the stored dates share one fixed-width format.
        	if ((!(prize.getRedeemByDate().equalsIgnoreCase(""))) && (!(prize.getRedeemByDate().equalsIgnoreCase("null")))){
                if (redDate.compareTo(today) >= 0){
                	totalUnRevealCount++;
                }//if
        	}//if
        }
        
		  List<Company> companies = Application.productDatasource.getCompanyByStatus("active");
            
          sLog.w("checkprizes", "totalUnRevealCount= " + totalUnRevealCount);
          sLog.w("checkprizes", "qrCommon.isWaitingForPrize()=" + qrCommon.isWaitingForPrize());
          
          SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
          
          String memberType = settings.getString(Constants.userType, "plumber");
         
        // The flags change the count only while a prize is awaited and at least one company is
        // active. A registration with a valid scan gives 2, a registration without one gives 1, a
        // scan with nothing counted gives 1, and any other case adds 1; for example, 3 unexpired
        // prizes after a login become 4.
        if (qrCommon.isWaitingForPrize() && companies.size() > 0){
        	if (qrCommon.isFromRegistration() && qrCommon.isValidScan()){
        		totalUnRevealCount = 2;
        	} else if (qrCommon.isFromRegistration() && !qrCommon.isValidScan()){
        		totalUnRevealCount = 1;
        	} else if (qrCommon.isFromScan() && totalUnRevealCount == 0){
        		totalUnRevealCount = 1;
        	} else {
        		totalUnRevealCount++;
        	}
        	
        	sLog.w("checkprizes", "totalUnRevealCount= " + totalUnRevealCount);
        	// Clear the waiting flag so the same prize is not added again on a later call.
        	qrCommon.setWaitingForPrize(false);
        	
        	// A plumber who has just registered stores 0 unrevealed prizes and loses the
        	// registration flag. The local count is kept, so the popup below still shows.
        	if (qrCommon.isFromRegistration() && memberType.equalsIgnoreCase("plumber")){
        		qrCommon.setUnrevealedCount(0);
        		qrCommon.setFromRegistration(false);
        	} else {
        		qrCommon.setUnrevealedCount(totalUnRevealCount);
        	}
        	
        } else if (!qrCommon.isWaitingForPrize() && qrCommon.isFromRegistration() && memberType.equalsIgnoreCase("plumber")){

        	// if plumber is unapproved, display placeholder.
        	String memberStatus = settings.getString(Constants.userMemberStatusShort, "P");
        	
        	if (! memberStatus.equalsIgnoreCase("A")){

		        String title = activity.getString(R.string.sign_up_pending_title);
		        String message = activity.getString(R.string.sign_up_pending_body);
		        String okButton = activity.getString(R.string.ok_button);
		        
		        CoreMethods.showAlert(context		// context
		        		, title						// title
		        		, message					// message
		        		, okButton					// button
		        		);
			    
        	}
        	
        }
       

        if (totalUnRevealCount > 0){
            
    		AlertDialogBuilder builder = new AlertDialogBuilder(activity);
    		
    		if (builder != null){

    			// The dialog is created around an empty frame, and the popup layout is then
    			// inflated into that frame through the dialog's own inflater.
    			FrameLayout frameView = new FrameLayout(activity);
    			
    			builder.setView(frameView);
    			
    			final AlertDialog alertDialog = builder.create();
    			
    			LayoutInflater inflater = alertDialog.getLayoutInflater();
    			
    			View dialogLayout = inflater.inflate(R.layout.check_prize_alert_view, frameView);
    			
    			alertDialog.setCancelable(false);
    			
    			alertDialog.setCanceledOnTouchOutside(false);
    			
    				// custom title
    			TextView alertTitle = (TextView) dialogLayout.findViewById(R.id.textSubHeader03);
    			// The sub-header is chosen in this order: login first, then registration (split by
    			// whether the scan was valid), and otherwise whether a scanned code is still
    			// stored.
    			if (qrCommon.isFromLogin()){
    				alertTitle.setText(activity.getString(R.string.custom_check_prize_alert_sub_header_message_login));
    				// Reset the login flag once used, so a later popup does not take the login
    				// wording again.
    				qrCommon.setFromLogin(false);
    			} else if (qrCommon.isFromRegistration()){
    				if (qrCommon.isValidScan()){
    					alertTitle.setText(activity.getString(R.string.custom_check_prize_alert_sub_header_message));
    				} else {
    					alertTitle.setText(activity.getString(R.string.custom_check_prize_alert_sub_header_message_regisration));
    				}
    				qrCommon.setFromRegistration(false);
    			} else {
    				// also check in case a scan has happened!
    				SharedPreferences scanQRCode = activity.getSharedPreferences(Constants.SCAN_QRCODE, Context.MODE_PRIVATE);

    		        String qrCode = scanQRCode.getString(Constants.SCAN_QRCODE_KEY, "");
    		        
    		        if (scanQRCode != null && qrCode.length() > 0){
    					alertTitle.setText(activity.getString(R.string.custom_check_prize_alert_sub_header_message));
    		        } else {
    					alertTitle.setText(activity.getString(R.string.custom_check_prize_alert_sub_header_message_login));
    		        }
    			}

    			TextView pointsValue = (TextView) dialogLayout.findViewById(R.id.pointsValue);
    			TextView message = (TextView) dialogLayout.findViewById(R.id.textView3);
    			//Show Multi Message if more than one Prize is Unrevealed
				if(totalUnRevealCount > 1){
					message.setText(R.string.custom_check_prize_alert_reveal_multi_message);
				}else{
					message.setText(R.string.custom_check_prize_alert_reveal_message);
				}
				
    			pointsValue.setText("" + totalUnRevealCount);
    			
    			LinearLayout buttonLinearLayout = (LinearLayout) dialogLayout.findViewById(R.id.buttonLinearLayout);
    			
    			Button myPrizeButton = (Button) buttonLinearLayout.findViewById(R.id.myPrizeButton);
    			myPrizeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								// Both buttons dismiss the dialog and clear the stored scan, so
								// onCreate and the next popup no longer treat the scan as pending.
								alertDialog.dismiss();
								
								clearQRCodeFromShare();
								
								// Go to the prizes screen at once; the close button below goes to
								// the main screen instead.
								navigationItemSelected(R.id.NAVIGATION_PRIZES, true);
								
							}
    			});
    			
    			Button closeButton = (Button) buttonLinearLayout.findViewById(R.id.closeButton);
    			closeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								alertDialog.dismiss();
								
								clearQRCodeFromShare();

								navigationItemSelected(R.id.NAVIGATION_MAIN, true);
								
							}
    			});
    			
    			setAllTypeface(dialogLayout);
    			
    			builder.setView(dialogLayout);
    			
    			alertDialog.show();

    			// Applied after show, which is when the dialog's title view exists.
    			CoreMethods.setAlertTitleColor(alertDialog, context);

    			}//if                 	
    	
        } //if totalUnRevealCount > 0
        
      
	}

	/**
	 * Empties the whole scan preferences file, not just the QR code key.
	 */
	private static void clearQRCodeFromShare() {
		SharedPreferences scanQRCode = activity.getSharedPreferences(Constants.SCAN_QRCODE, Context.MODE_PRIVATE);
	    SharedPreferences.Editor scanQRCodeEdit = scanQRCode.edit();
		scanQRCodeEdit.clear();
		scanQRCodeEdit.commit();
	}

	protected void onResume() {
	   super.onResume();
	   
	   // Preferences are read through the previous activity reference before it is replaced with
	   // this instance.
	   SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
	   
	   activity = this;
	   
	   whereArgs = settings.getString(Constants.userWhereOption, null);
	   
		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this);
		
		// Bind the Facebook wrapper to the resumed activity.
		facebookWrapper = FacebookWrapper.getInstance(activity);
		
	}

	 @Override
	  public boolean onKeyUp(int keyCode, KeyEvent event) 
	  {
	      return super.onKeyUp(keyCode, event);
	  }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after restoration so the drawer icon matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

	@Override
    public void onNavigationDrawerItemSelected(int position) {
	}

    /**
     * When the toggle consumes the home button and the left drawer ends up closed, a pending
     * isRefreshLeftDrawer reruns the drawer fragment's onResume. Other items toggle the right
     * drawer or open the scan screen and are also passed to super, whose result is returned. The
     * toggle path always returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	sLog.w("MainLayout", "onOptionsItemSelected");
    	boolean success = true;
    	
    	if (mDrawerToggle.onOptionsItemSelected(item)) {
    		if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {

    			// drawer was closed
    			
    			if(isRefreshLeftDrawer){
    				
    				mLeftNavigationDrawerFragment.onResume();
    				isRefreshLeftDrawer = false;
    				
    			}

    		}
    	}
    	else
    	{
	    	switch(item.getItemId())
	    	{

    	        case R.id.action_right_drawer:

    	        // Close the left drawer first so both drawers are never open together.
    	        mDrawerLayout.closeDrawer(Gravity.LEFT);

    	        if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT))

    	        {

    	        	mDrawerLayout.closeDrawer(Gravity.RIGHT);

    	        } else {

    	        	mDrawerLayout.openDrawer(Gravity.RIGHT);
    	        }

    	        break;

	    	    case R.id.scan_action:
	    	    	navigationItemSelected(R.id.NAVIGATION_SCAN, true);
	    	    	break;
	    	    	
	    	}
	    	
        	success = super.onOptionsItemSelected(item);
	    	
    	}
    	
    	return success;
    	
    }

 @Override
  public void onLocationChanged(Location location) {
   // Joins latitude and longitude with a comma and shows them in a long toast.
   String msg = "Updated Location: " +
    Double.toString(location.getLatitude()) + "," +
    Double.toString(location.getLongitude());
   
   toastNow(msg, this);

  }

  @Override
  public void onProviderDisabled(String provider) {

  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
  return false;
  }

  @Override
  public void onSaveInstanceState(Bundle bundle){
   super.onSaveInstanceState(bundle);
   bundle.putString("fileName", fileName);
  }
  
  /**
   * A callback that hands over a ready GoogleMap.
   */
  public interface OnGoogleMapFragmentListener {
		void onMapReady(GoogleMap map);
	}

	/**
	 * Replaces the container's content with loadFragment and makes it the only screen: the whole
	 * back stack is popped first, so Back on the new screen reaches the quit dialog. loadFragment
	 * must be set before this is called. Afterwards manageTabs shows or hides the tabs for
	 * pushMenu, and pushMenu is reset to 0.
	 */
	public static void pushToFragment(){
        
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    	// need to clear the back stack for 2+ screen changes
		pushFragment = false;
		
    	// Remove any views still attached to the container before the new fragment's view is
    	// added.
    	containerLayout.removeAllViews();
		supportFragmentManager
		   .beginTransaction()
		   .replace(R.id.container, loadFragment)
		   .commit();

		manageTabs(pushMenu);
		
    	// reset
    	pushMenu = 0;
    	
	}

	/**
	 * Replaces the container like pushToFragment but records the change on the back stack, so Back
	 * returns to the previous screen. It leaves tab visibility and pushMenu unchanged.
	 */
	public static void pushToFragmentWithBackFeature(){
		
		pushFragment = false;
		
		containerLayout.removeAllViews();
				
		FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();

		fragmentTransaction.replace(R.id.container, loadFragment);
		
		fragmentTransaction.addToBackStack("addcompamny");
		
		fragmentTransaction.commit();
		
	}

	/**
	 * The shorter overloads resolve an int title through activity resources and pass false for
	 * every flag they leave out, all ending in the eight-argument String version.
	 */
	public static Menu setupActionBar(Menu menu, MenuInflater inflater, int titles){
    	return setupActionBar(menu, inflater, activity.getResources().getString(titles), false, false, false);		
	}

	public static Menu setupActionBar(Menu menu, MenuInflater inflater, String title){
    	return setupActionBar(menu, inflater, title, false, false, false);		
	}	

	public static Menu setupActionBar(Menu menu, MenuInflater inflater, int titles, boolean mainSpinner){
    	return setupActionBar(menu, inflater, activity.getResources().getString(titles), mainSpinner, false, false);		
	}

	public static Menu setupActionBar(Menu menu, MenuInflater inflater, String title, boolean mainSpinner){
    	return setupActionBar(menu, inflater, title, mainSpinner, false, false);		
	}	

	public static Menu setupActionBar(Menu menu, MenuInflater inflater, int titles, boolean mainSpinner, boolean checkInMap, boolean checkInList){
    	return setupActionBar(menu, inflater, activity.getResources().getString(titles), mainSpinner, checkInMap, checkInList, false, false);		
	}

	public static Menu setupActionBar(Menu menu, MenuInflater inflater, String title, boolean mainSpinner, boolean checkInMap, boolean checkInList){
    	return setupActionBar(menu, inflater, title, mainSpinner, checkInMap, checkInList, false, false);		
	}	

	public static Menu setupActionBar(Menu menu, MenuInflater inflater, int titles, boolean mainSpinner, boolean checkInMap, boolean checkInList, boolean editButton, boolean saveButton){
    	return setupActionBar(menu, inflater, activity.getResources().getString(titles), mainSpinner, checkInMap, checkInList, editButton, saveButton);		
	}

	/**
	 * Rebuilds the menu and action bar for the current screen. With mainSpinner the bar switches
	 * to list navigation driven by ActionBarDropDownAdapter and MainFragment.navListener and hides
	 * the title. Otherwise a custom title view carrying the app font is installed. The scan and
	 * right-drawer items are always hidden, while edit and save are shown only when asked for. The
	 * result is also stored in actionBarMenu.
	 */
	public static Menu setupActionBar(Menu menu, MenuInflater inflater, String title, boolean mainSpinner, boolean checkInMap, boolean checkInList, boolean editButton, boolean saveButton){
		
		sLog.w("MainLayout", "setupActionBar title=" + title + ", mainSpinner=" + mainSpinner + ", checkInMap=" + checkInMap + ", checkInList=" + checkInList + ", editButton=" + editButton + ", saveButton=" + saveButton);
		
        menu.clear();

        mActionBar = activity.getActionBar();
        
	    inflater.inflate(R.menu.action_bar, menu);
        
	    mActionBar.setDisplayHomeAsUpEnabled(true);
    	mActionBar.setDisplayShowHomeEnabled(true);

	    mActionBar.setDisplayShowTitleEnabled(true);
	    
	    if (mainSpinner) {
    	
	        // A mask of DISPLAY_SHOW_CUSTOM with value 0 turns off only the custom view, so a
	        // title view from an earlier screen does not cover the spinner.
	        mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
	        
	        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	        mActionBar.setBackgroundDrawable(null);
	    	
	        String[] strings = activity.getResources().getStringArray(R.array.action_list);

	        ActionBarDropDownAdapter actionBarDropDownAdapter = new ActionBarDropDownAdapter(activity, strings);
	    	
	    	mActionBar.setListNavigationCallbacks(actionBarDropDownAdapter, MainFragment.navListener);

	    	mActionBar.setDisplayShowTitleEnabled(false);

	    } else {
	    	
		    mActionBar.setDisplayShowCustomEnabled(true);

		    mActionBar.setDisplayShowTitleEnabled(false);
		    
	        View v = LayoutInflater.from(activity).inflate(R.layout.actionbar_title_custom_view, null);

	        TextView titleView = (TextView) v.findViewById(R.id.action_title);
                                
	        titleView.setText(title);

	        // unique, one view, move over parent layout all children.
	        setAllTypeface(v);

	        mActionBar.setCustomView(v);

	    }
        menu.findItem(R.id.scan_action).setVisible(false);

        MenuItem menuItemRight = menu.findItem(R.id.action_right_drawer);
        if (menuItemRight != null){
            menuItemRight.setVisible(false);
        }
        
        if (editButton) {
        	menu.findItem(R.id.action_edit_button).setVisible(true);
        }

        if (saveButton) {
        	menu.findItem(R.id.action_save_button).setVisible(true);
        }
        
        // Resync the drawer icon, since clearing and reinflating the menu can reset the home
        // indicator.
        if (mDrawerToggle != null) {
        	mDrawerToggle.syncState();
        }

        actionBarMenu = menu;
        activity.getWindow();

       return menu;
	}
	
	/**
	 * Enables or disables the save item on the last built menu. If no menu has been built yet, or
	 * the item is missing, the exception is logged and nothing changes.
	 */
	public static void switchActionBarSave(boolean switchSaveButton) {

		try {
			actionBarMenu.findItem(R.id.action_save_button).setEnabled(switchSaveButton);
		} catch(Exception e){
			sLog.e("switchActionBarSave", e.toString());
		}
	}

	public static void loadURLTwitterView(String url) {
		twitterWebView.loadUrl(url);
	}
	
	/**
	 * History, cache and form data are cleared so the next sign-in starts from a blank page. The
	 * main body is then shown again.
	 */
	public static void hideTwitterView(){
		
		twitterWebView.clearHistory();
	    twitterWebView.clearCache(true);
		twitterWebView.clearFormData();
		twitterWebView.setVisibility(WebView.GONE);
		mainBody.setVisibility(View.VISIBLE);
	}
	
	public static void showTwitterView(){

		twitterWebView.setVisibility(WebView.VISIBLE);
		mainBody.setVisibility(View.GONE);
		
	}
	
    /**
     * Sends a GET to the user web service URL with the stored user id appended; the id defaults to
     * 0, and id 42 gives the URL followed by "42". The reply goes to updateMemberDetailsSuccess,
     * while errors are only logged. A new request queue is created for each call.
     */
    public static void updateMemberDetails(final Activity act) {

  	  SharedPreferences settings = act.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);

  	  if (settings != null) {

  		  String loginURL = Constants.webServiceUserURL;
  		  
  		  String loginParam = "" + settings.getInt(Constants.userID, 0);

            sLog.w("updateMemberDetails", "URL=" + loginURL + loginParam);

            RequestQueue queue = Volley.newRequestQueue(act);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
            (Request.Method.GET, loginURL + loginParam, (JSONObject) null, new Response.Listener<JSONObject>() {

          	        @Override
          	        public void onResponse(JSONObject response) {
          	        	sLog.w("updateMemberDetails", "onResponse");

	              		updateMemberDetailsSuccess(response, act);
                
          	        }
          	    }, new Response.ErrorListener() {
          	        @Override
          	        public void onErrorResponse(VolleyError error) {
          		        sLog.w("updateMemberDetails", "onErrorResponse");
          	        }
          	    });
            
            queue.add(jsObjRequest);

  	  }

    }
    
    /**
     * Copies the "balance" and "tier" objects of the reply into the user preferences and shows the
     * award balance in the pointsValue view of act. The work runs only while the static activity
     * is non-null. Any exception inside the second try, such as a missing view, is logged and
     * skips the steps that follow it.
     */
    public static void updateMemberDetailsSuccess(JSONObject response, Activity act) {

        if (activity != null){

			SharedPreferences settings = act.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
    	  
			SharedPreferences.Editor editor = settings.edit();

			JSONObject balanceArray = null;
			JSONObject tierArray = null;
			
			sLog.i("updateMemberDetailsSuccess", response.toString());

			// A missing object makes getJSONObject throw, which leaves that reference, and any not
			// yet read, null.
			try {
				balanceArray = response.getJSONObject("balance");
				sLog.i("updateMemberDetailsSuccess", "1");
				tierArray = response.getJSONObject("tier");
				sLog.w("updateMemberDetailsSuccess", "2");	
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			
			try {
				// If either object is null these log calls throw, and the outer catch then skips
				// every preference write below.
				sLog.i("updateMemberDetailsSuccess", tierArray.toString());
				sLog.i("updateMemberDetailsSuccess", balanceArray.toString());
			
	
			if (tierArray != null) {
			
			if (balanceArray != null) {
		
				  Integer statusBalance = CoreMethods.getJSONint(balanceArray, Constants.dataJSONbalanceStatus);
				  Integer awardsBalance = CoreMethods.getJSONint(balanceArray, Constants.dataJSONbalanceAward);	
				  
				  sLog.w("updateMemberDetailsSuccess", "Awards=" + awardsBalance + ", Status=" + statusBalance);
				  
				  editor.putInt(Constants.userBalanceStatus, statusBalance); 
				  editor.putInt(Constants.userBalanceAward, awardsBalance);
	
		
				  editor.putInt(Constants.userTierID, CoreMethods.getJSONint(tierArray, Constants.dataJSONtierID));
				  editor.putString(Constants.userTierName,  CoreMethods.getJSONstring(tierArray, Constants.dataJSONtierName));
				  editor.putInt(Constants.userNextTierID, CoreMethods.getJSONint(tierArray, Constants.dataJSONnextTierID));
				  editor.putString(Constants.userNextTierName,  CoreMethods.getJSONstring(tierArray, Constants.dataJSONnextTierName));
				  editor.putString(Constants.userTierStartDate,  CoreMethods.getJSONstring(tierArray, Constants.dataJSONtierStart));
				  editor.putString(Constants.userTierEndDate,  CoreMethods.getJSONstring(tierArray, Constants.dataJSONtierEnd));
				  editor.putInt(Constants.userTierMinThresh, CoreMethods.getJSONint(tierArray, Constants.dataJSONminThreshold));
				  editor.putInt(Constants.userTierMaxThresh, CoreMethods.getJSONint(tierArray, Constants.dataJSONmaxThreshold));
				  
				  // The preferences are committed before the view is touched, so a missing points
				  // view does not lose the saved balances.
				  editor.commit();
				  	  
        	  
				  TextView points = (TextView)  act.findViewById(R.id.pointsValue); 

			    	// Formats with the default locale's grouping; in an English locale 12345
			    	// becomes "12,345".
			    	NumberFormat nf = NumberFormat.getInstance();
			    	
                if (awardsBalance != null){
                	points.setText("" + nf.format(awardsBalance));
                }
            }
			}
			} catch (Exception e){
				sLog.w("Error in update member RIGHT", "e=" + e.getMessage());
			}
			
	    isRefreshRightDrawer = true;

        }

    }
														 
    /**
     * With pushOn false the screen switches once the drawer finishes closing, or at once when
     * the drawer is not showing (a call from a screen).
     */
    public static void navigationItemSelected(int menuItem){
    	navigationItemSelected(menuItem, false);
    }

    /**
     * Closes the left drawer, resets the highlight and tab tints, and picks the fragment for
     * menuItem. The Facebook, Twitter and logout cases start their own flows and leave
     * loadFragment null. The push happens now when pushOn is true or when a fragment was chosen
     * while the drawer was not visible; otherwise onDrawerClosed commits it once the drawer has
     * shut.
     */
    public static void navigationItemSelected(int menuItem, boolean pushOn){
    	
        closeLeftDrawer();

    	// Logout keeps the current highlight, because it only opens a confirmation and does not
    	// leave the screen.
    	if (menuItem != R.id.NAVIGATION_LOGOUT){
    	// clear the previous tab
   	    mLeftNavigationDrawerFragment.clearAllColours(null, menuItem);
    	}
   	   
        sLog.w("navigationItemSelected", "manageTabs(" + menuItem + ")");

        SharedPreferences settings = Application.globalApplicationContext.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE); 

        boolean shareFacebook = settings.getBoolean(Constants.userFacebookLoggedIn, false);
        boolean shareTwitter = settings.getBoolean(Constants.userTwitterLoggedIn, false);
        
        TermsAndPrivacyParcel termsAndPrivacyBundle = new TermsAndPrivacyParcel();
        TermsAndPrivacy termsAndPrivacy = new TermsAndPrivacy();
        Bundle bundle = new Bundle();
        
        // Clearing loadFragment first means a case that picks no fragment cannot reuse one left
        // over from an earlier call.
        loadFragment = null;
        pushFragment = true;
		
    	// The Twitter view stays up only for the Twitter switch, whose sign-in flow may need it.
    	if (twitterWebView.getVisibility() == View.VISIBLE && menuItem != R.id.NAVIGATION_TWITTER_SWITCH){
    		hideTwitterView();
    	}

        // Both tab icons are cleared here; colorTab then tints the main or prizes icon again in
        // its case.
        imageButton1.setColorFilter(null);
        imageButton3.setColorFilter(null);
                
        // Kept so that the push, possibly delayed until the drawer closes, tells manageTabs which
        // screen is shown.
        pushMenu = menuItem;
                      
        switch (menuItem){
        case R.id.NAVIGATION_MAIN:

	        colorTab(1);

    		loadFragment = new MainFragment();
    		
    		break;

        case R.id.NAVIGATION_SCAN:
	    	
    		loadFragment = new CameraTestFragment();

    		break;
    		
        case R.id.NAVIGATION_PROFILE:
        	
    		loadFragment = new MemberProfile();

        	break;

        case R.id.NAVIGATION_PRIZES:
        	
	        colorTab(3);

    		loadFragment = new PrizesFragment();
    		
        	break;

        case R.id.NAVIGATION_PRIZE_DRAWS:
        	
    		loadFragment = new PrizeDrawsFragment();
    		
        	break;

        case R.id.NAVIGATION_ADD_COMPANY:

    		loadFragment = new AddCompanyFragment();
    		
    		break;
    		
        case R.id.NAVIGATION_MYCOMPANIES:
        	
    		loadFragment = new MyCompaniesFragment();
    		
        	break;
        	
        case R.id.NAVIGATION_PENDING_COMPANIES:

    		loadFragment = new PendingCompaniesFragment();
    		
    		break;

        case R.id.NAVIGATION_PENDING_PLUMBERS:
        	
    		loadFragment = new PendingPlumbersFragment();
    		
        	break;

        case R.id.NAVIGATION_CONTACT_US:
        	
    		loadFragment = new ContactUsFragment();
    		
        	break;

        case R.id.NAVIGATION_FACEBOOK_SWITCH:

        	// The stored flag decides the direction: signed out leads to a Facebook login, signed
        	// in to a logout.
        	if (!shareFacebook) {
            	facebookWrapper.login(FacebookWrapper.mOnLoginListener);
        	} else {
            	facebookWrapper.logout(FacebookWrapper.mOnLogoutListener);
        	}
        	break;
    		
        case R.id.NAVIGATION_INVITE_PLUMBER:
        	
    		loadFragment = new InvitePlumberFragment();
    		
        	break;
        	
        case R.id.NAVIGATION_PLUMBERS_SCANNING:
        	
    		loadFragment = new PlumbersScanningFragment();
    		
        	break;
        	
        case R.id.NAVIGATION_TWITTER_SWITCH:

        	if (!shareTwitter) {
        		// The authentication task runs in the background.
        		TwitterWrapper.getInstance().new TwitterAuthenticateTask().execute();
        	} else {
        		TwitterWrapper.getInstance().logout();
        	}
        	break;
        	
        case R.id.NAVIGATION_CONFIRM_SCAN_VALIDATED:
        	
    		loadFragment = new ScanValidatedFragment();
    		
        	break;

        case R.id.NAVIGATION_TERMS:
        case R.id.NAVIGATION_PRIVACY:

        	// Terms and privacy share one fragment and differ only in the file type, page name and
        	// URL passed in a parcel under "TermsAndPrivacy".
        	boolean terms = menuItem == R.id.NAVIGATION_TERMS;
        	termsAndPrivacy.setFileType(terms ? "terms" : "privacy");
        	termsAndPrivacy.setDisplayPage(terms ? Constants.filenameForTerms : Constants.filenameForPrivacy);
        	termsAndPrivacy.setDisplayURL(terms ? Constants.downloadURLForTerms : Constants.downloadURLForPrivacy);
        	termsAndPrivacyBundle.setTermsAndPrivacy(termsAndPrivacy);
        	bundle.putParcelable("TermsAndPrivacy", termsAndPrivacyBundle);
    		loadFragment = new TermsAndPrivacyFragment();
    		loadFragment.setArguments(bundle);

        	break;

        case R.id.NAVIGATION_LOGOUT:

        	// Only a confirmation dialog opens here; the actual logout runs from its OK button.
        	logoutOfApp();
        	
        	break;
        	
        }

        // push, otherwise respond to this later or push to fragment using more complex replace method
        // (a closed drawer fires no onDrawerClosed, so a screen's own call pushes now)
        if (pushOn || (loadFragment != null && !mDrawerLayout.isDrawerVisible(Gravity.LEFT))){
        	pushToFragment();
        }
        
    }
    	
    /**
     * Records the page for imageScreenChecker and shows the bottom tabs and their divider only for
     * main, prizes and scan. For example, the profile screen hides them. pushMenu is reset to 0
     * here as well.
     */
    public static void manageTabs (int pageShown){
    	
    	// which page are we showing?
        
    	String LOG = "manageTabs";
        
        boolean tabsVisible = false;
        	
        	sLog.w(LOG, "starting pageShown=" + pageShown);
        	sLog.w(LOG, "MAIN=" + R.id.NAVIGATION_MAIN);
        	sLog.w(LOG, "SCAN=" + R.id.NAVIGATION_SCAN);
        	sLog.w(LOG, "PRIZE=" + R.id.NAVIGATION_PRIZES);
        	
            currentPageShown = pageShown;  // used to dynamically update the images
        	
            switch(pageShown){

            case R.id.NAVIGATION_MAIN:
            case R.id.NAVIGATION_PRIZES:
            case R.id.NAVIGATION_SCAN:
            	tabsVisible = true;
            	break;
            	
            }
        	
        	if (tabsVisible){
		    	sLog.w(LOG, "tabs visible");
		    	
		    	bottomButtons.setVisibility(LinearLayout.VISIBLE);
		    	tabLine.setVisibility(View.VISIBLE);
        	} else {
		    	sLog.w(LOG, "tabs hidden");
        	
		    	bottomButtons.setVisibility(LinearLayout.GONE);
		    	tabLine.setVisibility(View.GONE);
        	}
		    	
    	        	pushMenu= 0;
   
    }
 
    
    public static FragmentManager actSupportFragmentManager (){   	
    	return(supportFragmentManager);
    }
    
    public static Context actContext (){   	
    	return(context);
    }
    
    /**
     * Errors, for example a call made before onCreate has set the layout, are logged instead of
     * thrown.
     */
    public static void closeLeftDrawer() {
    	
    	try {
    		mDrawerLayout.closeDrawer(Gravity.LEFT);
    	} catch (Exception e){
    		sLog.w("closeRightDrawer", "close drawer error=" + e.toString());
    	}
    }
    
    /**
     * Asks for confirmation. OK runs logoutMethod and Cancel just closes the dialog.
     */
    public static void logoutOfApp() {

		AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(activity);
		
		if (alertDialogBuilder != null) {
			
		    alertDialogBuilder.setTitle(context.getResources().getString(R.string.logout_dialog_title));
		    alertDialogBuilder.setMessage(context.getResources().getString(R.string.logout_dialog_message));
		    alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
		    	
			    public void onClick(DialogInterface dialog, int which) {
			    	
			    	logoutMethod();
			    	
			    }
		    
			});
		    
		    alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel_button),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

			final AlertDialog dialog = alertDialogBuilder.create();
			
			dialog.show();

			CoreMethods.setAlertTitleColor(dialog, activity);

			}
    	
    }
    
    /**
     * Signs out of the social services and wipes the local data, then returns to the landing page
     * and finishes this activity. The social flags are read before the user preferences are wiped,
     * because the wipe would reset them to false.
     */
    public static void logoutMethod() {

		// in the event scan was performed before log in, clear the code
        SharedPreferences qrCode = activity.getSharedPreferences(Constants.SCAN_QRCODE, Context.MODE_PRIVATE);
        SharedPreferences.Editor qrCodeEditMode = qrCode.edit();
        qrCodeEditMode.clear();
        qrCodeEditMode.commit();
        
        SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE); 
	    boolean facebookLoggedIn = settings.getBoolean(Constants.userFacebookLoggedIn, false);
	    boolean twitterLoggedIn = settings.getBoolean(Constants.userTwitterLoggedIn, false);
	    
	    if (facebookLoggedIn) {
	    	// remove facebook
	    	facebookWrapper.logout(FacebookWrapper.mOnLogoutListener);
	    }
	    if (twitterLoggedIn) {
	    	// remove twitter
	    	TwitterWrapper.getInstance().logout();
	    }

        // remove settings
		SharedPreferences.Editor editor1 = settings.edit(); 
		
		// getAll returns a separate map, so removing each of its keys through the editor empties
		// the whole file.
		Map<String,?> keys = settings.getAll();
		
		for(Map.Entry<String,?> entry : keys.entrySet())
		{
		     editor1.remove(entry.getKey());
		}
		
		editor1.commit();
		
	    SharedPreferences size = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE); 
		sLog.w("Logout", "sharedPref size " + size.getAll().size());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		prefs.edit().clear().commit();

        SharedPreferences offer_response = activity.getSharedPreferences(Constants.USER_All_OFFERS_RESPONSE, Context.MODE_PRIVATE);
        SharedPreferences.Editor offer_editor = offer_response.edit();
        offer_editor.clear();
        offer_editor.commit();
        
        // clear the database
        Application.productDatasource.clearAllDatabaseTables();
        
        File imagePath = new File(Constants.IMAGE_PATH);
        try{
	        // listFiles returns null when the image folder does not exist. The catch turns that
	        // case into a log line, and the landing page still opens.
	        for (File image : imagePath.listFiles()){
	        	image.delete();
	        }
        } catch(NullPointerException np) {
        	sLog.w("Logout", "delete error=" + np.toString());
        }
        
        Intent intent = new Intent(activity, LandingPage.class);

	    activity.startActivity(intent);
	    activity.finish();
    	
    }
    

  
    /**
     * Facebook gets its own points and title, and any other value is treated as Twitter. The
     * message is the points-earned text, a space, and then the points constant followed by "
     * Points".
     */
    public static void earnPoints(int socialMedia) {

    	String points;
    	String title;
    	
    	if (socialMedia == Constants.SHARE_FACEBOOK){
    		
    		points = Constants.FACEBOOK_POINTS + " Points";
    		title = activity.getString(R.string.productShareFacebook);
    		
    	} else {
        
    		points = Constants.TWITTER_POINTS + " Points";
    		title = activity.getString(R.string.productShareTwitter);

    	} 

    	String message = activity.getString(R.string.productSocialPointsEarnedMessage) + " " + points;
    	
		//Construct the alert dialog to display the points earned message
		CoreMethods.showAlert(activity,		// activity
				title,									// title
				message,				// message
				activity.getString(R.string.ok_button)	// button
				);
    	
    }
    
    public static void setAllTypeface(View view) {
    	CoreMethods.setAllTypeface (context, view);
    }

    /**
     * Builds a long toast from a custom TextView with white text on dark grey, centred and using
     * half of the default offsets. If the app font cannot be loaded, the error is logged and the
     * default typeface is kept.
     */
    public static void toastNow (String message, Context context){
    	
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);

        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        
        TextView textView = new TextView(context);

        textView.setBackgroundColor(Color.DKGRAY);
        textView.setTextColor(Color.WHITE);
        
        int size = context.getResources().getDimensionPixelSize(R.dimen.toast_message_textview_font_size);

        textView.setTextSize(size);
        
        size = context.getResources().getDimensionPixelSize(R.dimen.toast_message_textview_margin);

        textView.setPadding(size, size, size, size);
        
            Typeface tf;
			
			try {

				tf = Typeface.createFromAsset(context.getAssets(), Constants.Application_Font_Name);
				
	         	textView.setTypeface(tf);        			
        			
			} catch (Exception e) {
				sLog.w("setAllTypeface", "can't get asset, error:" + e.toString());
			}
        
        textView.setText(message);

        toast.setView(textView);
        
        toast.show();
        
    }

    /**
     * Sends the same member request as updateMemberDetails, through the static activity, with a
     * 30-second timeout, one retry and a backoff multiplier of 1.0. Failures are ignored without a
     * log.
     */
    public static void getPoints(){

  	  // add json member polling
        
        SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE); 
        
        String loginURL = Constants.webServiceUserURL;
	   
        String loginParam = "" + settings.getInt(Constants.userID, 0);

        RequestQueue queue = Volley.newRequestQueue(context);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
        (Request.Method.GET, loginURL + loginParam, (JSONObject) null, new Response.Listener<JSONObject>() {

      	        @Override
      	        public void onResponse(JSONObject response) {
      	        	
	                updateMemberDetailsSuccess(response, activity);
            
      	        }
      	    }, new Response.ErrorListener() {
      	        @Override
      	        public void onErrorResponse(VolleyError error) {
      	        }
      	    });
        
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        
        queue.add(jsObjRequest);

    }

    /**
     * Reads the OAuth verifier from the callback URL and starts the access-token task with it,
     * then hides the sign-in view. HTTP keep-alive is switched off for the whole process before
     * that task runs.
     */
    public void handleTwitterCallback(String url){
    	
        Uri uri = Uri.parse(url);
        
        if (uri != null && uri.toString().startsWith(Constants.TWITTER_CALLBACK_URL)) {
			String verifier = uri
					.getQueryParameter(Constants.URL_TWITTER_OAUTH_VERIFIER);
			
			System.setProperty("http.keepAlive", "false");
			
			TwitterWrapper.getInstance().new TwitterGetAccessTokenTask().execute(verifier);
			
			hideTwitterView();
        }

    }
    
    public void setActionBarTitle (int title) {
    	mActionBar.setTitle (title);
    }
    
	/**
	 * Inflates the tab layout, sets its title and icon, and wraps it in a new action bar tab that
	 * also carries the icon.
	 */
	private ActionBar.Tab createTab (int image, int title){

		View tabView = getLayoutInflater().inflate(R.layout.tab_style, null);
		
		TextView tabText = (TextView) tabView.findViewById(R.id.tab_title);
		
		tabText.setText(title);
		
		ImageView tabImage = (ImageView) tabView.findViewById(R.id.tab_icon);  
		
		tabImage.setImageDrawable(getResources().getDrawable(image));
		
		ActionBar.Tab tab = mActionBar.newTab()
	               .setCustomView(tabView);
				
		tab.setIcon(image);
		
		return(tab);
	}
 
	
    /**
     * Section numbers 1, 2 and 3 all clear the stored title; any other number leaves it as it was.
     */
    public void onSectionAttached(int number) {       

    	switch (number) {
            case 1:
                mTitle = "";
                break;
            case 2:
                mTitle = "";
                break;
            case 3:
                mTitle = "";
                break;

        }
    }

    /**
     * Switches the bar to list navigation with the stored title hidden, then applies the app font
     * to the entire window.
     */
    public void restoreActionBar() {

    	//setup the spinner
    	ActionBar actionBar = getActionBar();
        
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setTitle(mTitle);
        
        Window window = getWindow();
	
        setAllTypeface(window.getDecorView());

    }
    
	/**
	 * Back works in three stages. If the Twitter view is showing, it is hidden and the Twitter
	 * flag is set to signed out. With an empty back stack, a quit dialog asks first. Otherwise the
	 * default pops the last entry added by pushToFragmentWithBackFeature.
	 */
	@Override
	public void onBackPressed() {

		sLog.w("Back Pressed", "fm.getBackStackEntryCount()=" + supportFragmentManager.getBackStackEntryCount());
		
		if (twitterWebView.getVisibility() == View.VISIBLE){
			
			hideTwitterView();
			
    	    SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    
			editor.putBoolean(Constants.userTwitterLoggedIn, false);

            editor.commit();
            
		} else if (supportFragmentManager.getBackStackEntryCount() == 0){
		
		    		AlertDialogBuilder alertBuilder = new AlertDialogBuilder(MainLayout.this);
		    		
		    		if (alertBuilder != null){

	    		String cancel = getResources().getString(R.string.cancel_button);
	    		String ok = getResources().getString(R.string.ok_button);
	    		
	    		alertBuilder.setMessage(getResources().getString(R.string.quit_dialog_message));
		
	    		alertBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
	    			 
	                public void onClick(DialogInterface dialog, int id) {
	                	
                		// finish ends only this activity.
                		finish();
	     			 
	                }
		
	            });
		
	    		alertBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	
                		dialog.cancel();
	     			 
	                }
	            });
		
	    		alertBuilder.create();
	    		AlertDialog dialog = alertBuilder.show();
    			CoreMethods.setAlertTitleColor(dialog, MainLayout.this);

		            }
			 
	
			} else {
				
				super.onBackPressed();
				
			}
		
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    	super.onActivityResult(requestCode, resultCode, intent);
		String LOG = "onActivityResult";
		sLog.w(LOG, LOG + " started");

		Bundle bundle = null;

		// intent can be null, for example when a result is cancelled; the catch leaves bundle
		// null.
		try {
			bundle = intent.getExtras();
		} catch (Exception e) {
			sLog.w(LOG, "error=" + e.toString());
		}

		if (bundle != null) {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				sLog.d(LOG, String.format("%s %s (%s)", key, value,
						value == null ? null : value.getClass().getName()));
			}
		}

        // A result carrying the Facebook login key goes to the wrapper, and every other result
        // falls through to the scan and photo handling.
        if (bundle != null && 
            bundle.containsKey("com.facebook.LoginActivity:Result")) {
        	
        	facebookWrapper.onActivityResult(activity, requestCode, resultCode, intent);
            
		} else {

            sLog.w(LOG, "requestCode=" + requestCode + ", resultCode=" + resultCode);

            try {
                sLog.w(LOG, "intent=" + intent.toString());
            } catch (Exception e) {
                sLog.w(LOG, "error=" + e.toString());
            }

            // check for a barcode scan result
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanningResult != null) {

                String contents = scanningResult.getContents();
                String format = scanningResult.getFormatName();

            } else {
                // check result came from camera
                int fragmentRequestCode = requestCode-65536;

                sLog.w(LOG, "fragmentRequestCode=" + fragmentRequestCode);

                if (resultCode == RESULT_OK && 	// result is okay 
                    (
                        fragmentRequestCode == 32	// code for camera
                        || fragmentRequestCode == NavigationDrawerFragment.profilePhotoRequestCode	// code for file picker
                    )) {

                    if (fragmentRequestCode == 32){

                    } else { // file picker

                        String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

                        // The cursor is only used to log how many images the media store holds.
                        Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, MediaStore.Images.Media._ID + " DESC");

                        sLog.w(LOG, "cursor.getCount()=" + cursor.getCount());

                        String fileName;

                        // Only a result that carries a bitmap under "data" is saved, as
                        // profilePhoto.png in the image folder, replacing any earlier file.
                        if (intent.hasExtra("data")) {

                            sLog.w(LOG, "has data");

                            // profile photo
                            fileName = "profilePhoto.png";

                            Bitmap newPhoto = (Bitmap)intent.getParcelableExtra("data");

                            File imageFile = new File(Constants.IMAGE_PATH + fileName);

                            if (imageFile.exists()){

                                sLog.w(LOG, "file exists, deleting");

                                imageFile.delete();

                            }

                            try {

                                OutputStream stream;

                                stream = new FileOutputStream(Constants.IMAGE_PATH + fileName);

                                sLog.w(LOG, "got stream");

                                // The quality argument is ignored for PNG, which is lossless.
                                newPhoto.compress(Bitmap.CompressFormat.PNG, 80, stream);

                                sLog.w(LOG, "compressed image");

                                stream.close();

                                sLog.w(LOG, "stream closed & written");
                                
                            } catch (Exception e){

                                sLog.w(LOG, "profile photo error=" + e.toString());
                                
                            }

                        }

                    }

                }    	

            } // scanningResult == null
		}
		
	}
	
	/**
	 * Errors from closing the right drawer are logged instead of thrown.
	 */
	public void closeRightDrawer() {
    	
    	try {
    		mDrawerLayout.closeDrawer(Gravity.RIGHT);
    	} catch (Exception e){
    		sLog.w("closeRightDrawer", "close drawer error=" + e.toString());
    	}
    }

	/**
	 * A LightingColorFilter with multiply 0 and the red colour as its add value paints every
	 * visible pixel of the icon in that red while keeping its alpha. Only tabs 1 and 3 have a
	 * case; any other number does nothing.
	 */
	private static void colorTab(int tab){
		
		switch(tab){
		case 1:
			imageButton1.setColorFilter(new LightingColorFilter(0, activity.getResources().getColor(R.color.rehauRed)));
			break;
		case 3:
			imageButton3.setColorFilter(new LightingColorFilter(0, activity.getResources().getColor(R.color.rehauRed)));
			break;
		}
		
	}
	
	/**
	 * Asks the drawer fragment to lay itself out again.
	 */
	public static void updateLeftNavLayout() {
		
		mLeftNavigationDrawerFragment.setupLayout();
		
	}

	/**
	 * Controls the toast bar inside the layout, which is separate from the system Toast used by
	 * toastNow.
	 */
	public static void hideToast() {
		
		toastLayout.setVisibility(LinearLayout.GONE);
		
	}
	
	/**
	 * Shows the toast bar with the given text; the tick is visible only when showTick is true.
	 */
	public static void setupToast(String toastMessage, boolean showTick) {
		
	      toastLayout.setVisibility(LinearLayout.VISIBLE);

	      if (showTick){
	        toastTick.setVisibility(ImageView.VISIBLE);
	      } else {
	          toastTick.setVisibility(ImageView.GONE);
	      }
	      
	      toastText.setText(toastMessage);
	      
	}
	   
	/**
	 * Loads images that are now on disk into what the current page shows. In lists, only rows on
	 * screen and past the headers are handled, and a row's hidden file-name text is cleared once
	 * its image is set, so a later call skips that row. Errors in one row are logged and the loop
	 * moves on.
	 */
	public static void imageScreenChecker(){

		sLog.w("MainLayout", "currentPageShown= " + currentPageShown);

		RoundedTransformation roundCorners = new RoundedTransformation(20, 0);

	      switch(currentPageShown){
	      case R.id.NAVIGATION_MAIN:

	  	    for(int i = 0; i< MainFragment.list.getCount(); i++) {

	  	    	try {

			  		  // The child index is the position minus the first visible one; with first
			  		  // visible 5, item 7 maps to child 2. Items past the last visible row give a
			  		  // null child, and that exception is caught below.
			  		  if((i-MainFragment.list.getFirstVisiblePosition()) >= 0 && i >= MainFragment.list.getHeaderViewsCount()) {

			  			  sLog.w("MainLayout", "i " + i);


			  			  View v = MainFragment.list.getChildAt(i - MainFragment.list.getFirstVisiblePosition());

				  		  TextView filename = (TextView) v.findViewById(R.id.imageName);

				  		  String fName = filename.getText().toString().trim();

				  		  if (!fName.equalsIgnoreCase("")){

				  			  File file = new File(Constants.IMAGE_PATH + fName);

				  			  if (file.exists()) {

				  				  ImageView image;

				  				  image = (ImageView) v.findViewById(R.id.backgroundImage);
				  				  
				  				  image.setVisibility(View.VISIBLE);

				  				  Picasso.with(activity).load(new File(Constants.IMAGE_PATH+fName)).into(image);
				  				  
				  				  filename.setText("");

				  			  }

				  		  }

			  		  }

	  			} catch (Exception e) {

	  				sLog.w("MainLayout", "NAVIGATION_MAIN try catch error= " + e);
	  				
	  			}//try catch
    	    
	  		 }//for i

	  		break;

	      case R.id.NAVIGATION_PRIZES:

	  	    for(int i = 0; i< PrizesFragment.prizesListUnrevealed.getCount(); i++) {
	  	    	
	  	    	try {
		  	          if((i-PrizesFragment.prizesListUnrevealed.getFirstVisiblePosition()) >= 0 && i >= PrizesFragment.prizesListUnrevealed.getHeaderViewsCount()) {
			
						  View v = PrizesFragment.prizesListUnrevealed.getChildAt(i - PrizesFragment.prizesListUnrevealed.getFirstVisiblePosition());
				  		  
				  		  TextView filename = (TextView) v.findViewById(R.id.fileName);
				  		  TextView imageState = (TextView) v.findViewById(R.id.prizeState);
				  		  
				  		  String fName = filename.getText().toString().trim();
				  		  String fState = imageState.getText().toString().trim();
				  		  
				  		  if (!fName.equalsIgnoreCase("")){
				  			  
				  			  File file = new File(Constants.IMAGE_PATH + fName);
				  			  
				  			  if (file.exists()) {
				  				  
				  				  sLog.w("MainLayout", "file.exists()");

				  				  ImageView image;
				  				  
				  				  // The prize state text selects the image view: "4465" and "4471"
				  				  // use the flipper image and other states use the plain prize
				  				  // image.
				  				  if (!fState.equals("4465") && !fState.equals("4471")){
				  					image = (ImageView) v.findViewById(R.id.prizeImage);
				  				  } else { 
				  					  sLog.w("MainLayout", "PRICE_STATE_UNREVEALED");
				  					  image = (ImageView) v.findViewById(R.id.flipperPrizeImage);
				  				  }
				  				  
				  				  Picasso.with(actContext()).load(new File(Constants.IMAGE_PATH+fName)).transform(roundCorners).into(image);

				  				  filename.setText("");
				  				  sLog.w("MainLayout", "filename text= " + filename.getText());
				  			  }
				  		  }
				         }
              } catch (Exception e) {
            	  
            	  sLog.w("MainLayout", "NAVIGATION_PRIZES try catch error= " + e);
  				
  			}//try catch
	    	    
	  		 }//for i
		      
	  		break;

	      case R.id.NAVIGATION_PRIZE_DETAIL:

	    	  String fileName = PrizeDetail.fileName;
	    	  
	  		  File fileDetail = new File(Constants.IMAGE_PATH + fileName);
	  		  
	  		  if (fileDetail.exists()) {
	  			  
	  			Picasso.with(actContext()).load(new File(Constants.IMAGE_PATH+fileName)).transform(roundCorners).into(PrizeDetail.prizeImage);
  				  
	  		  }

	  		break;

	      case R.id.NAVIGATION_WHATS_HOT_DETAIL:

	    	  String imageName = ProductFragment.imageName;
	    	  
	  		  File imageDetail = new File(Constants.IMAGE_PATH + imageName);
	  		  
	  		  if (imageDetail.exists()) {
	  			  
	  			  Picasso.with(actContext()).load(new File(Constants.IMAGE_PATH+imageName)).transform(roundCorners).into(ProductFragment.productImage);

	  		  }
	  		break;


	      }
	   
	}//imageScreenChecker
	
	/**
	 * Counts unexpired prizes with the same rules as checkPrizes but without the QRCommon
	 * adjustments, then passes the count to the badge and the drawer.
	 */
	public static void updatePrizes() {

		String LOG = "updatePrizes()";

		sLog.w(LOG, "start");
		
		SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);

		String memberType = settings.getString(Constants.userType, "plumber");

		sLog.w(LOG, "memberType=" + memberType);

		int prizeCount = 0;
		String redDate;

		List<Prize> prizeList = Application.productDatasource.getPrizeList(4465);

		// check not expired
		String today = CoreMethods.todayInUTC();

        for(int i =0; i< prizeList.size(); i++)
        {
        	Prize prize = prizeList.get(i);
        	redDate = prize.getRedeemByDate();

			if ((!(prize.getRedeemByDate().equalsIgnoreCase(""))) && (!(prize.getRedeemByDate().equalsIgnoreCase("null")))){
            if (redDate.compareTo(today) >= 0){
            	prizeCount++;
            	}
			}
        }

        sLog.w(LOG, "count=" + prizeCount);
        
		updatePrizes(prizeCount);

	}
	
	public static void updatePrizes(int prizeCount) {

		updateTabCount(prizeCount);
		LeftNavigationDrawerFragment.updateMyPrizesCount(prizeCount);
		
	}

	/**
	 * A count below 1 hides the badge; 3, for example, shows "3".
	 */
	public static void updateTabCount(int count) {
		
		if (count < 1){
			prizeTabBalloon.setVisibility(View.GONE);
		} else {
			prizeTabBalloon.setVisibility(View.VISIBLE);
			prizeTabBalloon.setText("" + count);
		}
		
	}

	/**
	 * Starts and stops the Google Analytics activity tracking in step with the activity lifecycle.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if (easyTracker != null){
			easyTracker = EasyTracker.getInstance(this);
		}
		easyTracker.activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (easyTracker != null){
			easyTracker = EasyTracker.getInstance(this);
		}
		easyTracker.activityStop(this);
	}
	
}//activity
