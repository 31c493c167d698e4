/*
 * Shows a list of "what's hot" entries read from the local product datasource in a pull-to-refresh
 * list, filters it by category through the action bar's list navigation, and opens a
 * ProductFragment when an entry is tapped. The filter is a where-clause string kept in static
 * whereArgs, saved to shared preferences and narrowed for plumber members to entries targeted at
 * everyone. A pull starts a background fetch through WhatsHotProcess, then a prize draw through
 * PrizeDrawProcess; two Handlers poll each step once a second until it is complete, then the list
 * is reloaded. Most state is static, so it is shared with the static navigation listener and with
 * later instances of this fragment.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.FragmentBaseViews;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.PrizeDrawProcess;
import com.quavivia.mobile.rehau.custom.PullToRefreshListView;
import com.quavivia.mobile.rehau.custom.WhatsHotProcess;
import com.quavivia.mobile.rehau.datatypes.WhatsHot;
import com.quavivia.mobile.rehau.datatypes.WhatsHotParcel;
import com.quavivia.mobile.rehau.detail.Product;
import com.quavivia.mobile.rehau.detail.ProductFragment;
import com.quavivia.mobile.rehau.lists.MainCustomList;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The list, filter, adapter and flags are static so that the static listeners below can reach
 * them; each new instance overwrites them in onCreate and onCreateView.
 */
public class MainFragment extends Fragment {

	private boolean pageShown;

	private static Activity activity;
	private static Context context;
	private static String LOG = "MainFragment";
	private static List<Product> products = new ArrayList<Product>();
	private static List<WhatsHot> whatsHotList = new ArrayList<WhatsHot>();
	/**
	 * whereArgs is passed to getWhatsHot as the filter, and null means no filter. memberType comes
	 * from preferences in onCreate and is dereferenced by setWhereArgs and navSelected, so the
	 * user type has to be stored before this fragment is created.
	 */
	private static String memberType, whereArgs = null, targetAllOnly;
	/**
	 * Set in onResume so that the next navigation callback only restores the listener and
	 * selection instead of querying again; navListener clears it.
	 */
	private static boolean isCalledAfterOnResume = false;
	public static ListView list;
	private static MainCustomList adapter;
	/**
	 * The query limit is newsItemsPerPage * currentPage, and currentPage is set to 1 in onCreate.
	 * With 10 items per page, for example, the limit string is "10".
	 */
	private static Integer pageNumber = 0;
	private static AlertDialog alertDialog;
	public static ScreenDialog screenDialog;
	private static Integer currentPage;
	/**
	 * Stops a second pull from starting another fetch. It is cleared only in the offline branch
	 * and when the prize draw completes.
	 */
	public static boolean isRefreshInProgress = false;
	/**
	 * Holds the fetch thread and, later, the short notify threads. Its isAlive() checks decide
	 * whether a new one is started.
	 */
	public static Thread whatsHotThread;

	private WhatsHotProcess whatsHotProcess;
	private PrizeDrawProcess prizeDrawProcess;

	/**
	 * Index into R.array.action_list that matches the selected navigation item. onCreate and
	 * onResume read it back from preferences.
	 */
	private static int selectedIndex = -1;

	/**
	 * Setup variables
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageShown = false;
		sLog.w(LOG, "ONCREATE");
		activity = getActivity();
		context = activity;
		currentPage = 1;

		// Get userpreference and check if a previous whereArgs value exist
		SharedPreferences settings = activity.getSharedPreferences(
				Constants.USER_PREFS, Activity.MODE_PRIVATE);
		// Restores the filter and navigation index saved by navSelected, so the last chosen
		// category is still applied after a restart.
		whereArgs = settings.getString(Constants.userWhereOption, null);
		selectedIndex = settings.getInt(Constants.userSelectedIndex, 0);

		memberType = settings.getString(Constants.userType, null);

		// Adds the plumber target restriction to the restored filter when it does not already hold
		// it.
		setWhereArgs();

		try {
			// Any exception from refreshing the activity's menu is ignored, so creation goes on.
			MainLayout.activity.invalidateOptionsMenu();
		} catch (Exception ex) {
		}

		// Created but not started, so the first pull sees isAlive() as false and replaces this
		// thread without interrupting it.
		whatsHotThread = new Thread(loadWhatsHotRunnable);

		setHasOptionsMenu(true);

		whatsHotProcess = new WhatsHotProcess(activity);

		prizeDrawProcess = new PrizeDrawProcess(activity);
	}

	/**
	 * Builds the list view with a pull-to-refresh listener and keeps it as
	 * the base whats hot view if none was stored yet.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sLog.w(LOG, "ONCREATEVIEW");

		View v;

		boolean buildView = true;

		sLog.w(LOG, "buildView=" + buildView + ", FragmentBaseViews.whatsHotView="
				+ FragmentBaseViews.whatsHotView);
		// Check if previous view was used. Build view o/w.
		if (buildView) {
			v = inflater.inflate(R.layout.pull_to_refresh, container, false);
			list = (PullToRefreshListView) v.findViewById(R.id.pulllist);
			// setup marquee
			TextView marqueeText = (TextView) v.findViewById(R.id.marquee_text);
			SharedPreferences userinfo = activity.getSharedPreferences(
					Constants.USER_PREFS, Activity.MODE_PRIVATE);
			String greetingMessage = activity
					.getString(R.string.main_layout_screen_greeting_message);
			// "@@@" in the greeting is replaced with the stored first name. When no name is
			// stored, two spaces are used.
			greetingMessage = greetingMessage.replace("@@@",
					userinfo.getString(Constants.userFirstName, "  "));
			marqueeText.setText(greetingMessage);
			MainLayout.setAllTypeface(v);

			// Format whereArgs variable to include target restrictions where
			// necessary
			Integer items = (Constants.newsItemsPerPage * currentPage);

			setWhereArgs();
			// showPopup is a one-shot flag. It is cleared before checkPrizes so the prize check
			// runs once, not on every view rebuild.
			if (MainLayout.showPopup) {
				MainLayout.showPopup = false;
				MainLayout.checkPrizes();

			}

			// items is passed as a string row limit. This first load adds no null placeholder,
			// unlike RefreshMainFragment and navSelected.
			whatsHotList = Application.productDatasource.getWhatsHot(whereArgs, null,
					items.toString());

			sLog.w(LOG, "whatsHotList.size()=" + whatsHotList.size());
			adapter = new MainCustomList(MainLayout.activity,
					R.layout.main_list_single, whatsHotList);
			list.setAdapter(adapter);
			((PullToRefreshListView) list)
					.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// Do work to refresh the list here.
							if (isRefreshInProgress) {

							} else {

								isRefreshInProgress = true;

								// When offline, the refresh animation is ended and the flag is
								// reset so the next pull can try again.
								if (!CoreMethods.isDeviceOnline(context)) {
									CoreMethods.showOfflineDialog(context);
									((PullToRefreshListView) list).onRefreshComplete();
									isRefreshInProgress = false;
								} else {
									// Check if there is a last update time. Use
									// that or the current time
									SharedPreferences settings = activity
											.getSharedPreferences(
													Constants.USER_PREFS,
													Activity.MODE_PRIVATE);
									String lastRefeshDateAndTime = settings.getString(
											Constants.userLastRefreshDateAndTime,
											null);
									// Only the first refresh stores the current time. Later pulls
									// show the stored value, because nothing here overwrites it.
									if (lastRefeshDateAndTime == null) {
										SharedPreferences.Editor pref = settings
												.edit();
										lastRefeshDateAndTime = CoreMethods.getRefreshTime();
										pref.putString(
												Constants.userLastRefreshDateAndTime,
												lastRefeshDateAndTime);
										pref.commit();
									}

									((PullToRefreshListView) list)
											.setLastUpdated(context
													.getString(R.string.lastUpdated)
													+ lastRefeshDateAndTime);

									// A fetch still running is interrupted before whatsHotThread
									// is pointed at the new thread.
									if (whatsHotThread.isAlive()) {
										sLog.w(LOG, "kill thread");
										whatsHotThread.interrupt();
									}

									whatsHotThread = new Thread(
											loadWhatsHotRunnable);
									whatsHotThread.start();
								}
							}
						}
					});

			pageShown = true;

			// Only the first view built is kept as the base view. Later views do not replace it.
			if (FragmentBaseViews.whatsHotView == null)
				FragmentBaseViews.whatsHotView = v;

		} else
			v = FragmentBaseViews.whatsHotView;

		pageShown = false;

		return v;
	}

	/**
	 * add options menu to the actionbar
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		sLog.w(LOG, "onCreateOptionsMenu ");
		MainLayout.setupActionBar(menu, inflater, R.string.main_tab_main, true);
	}

	@Override
	public void onStart() {
		super.onStart();
		MainLayout.easyTracker.set(Constants.screenNameKey,
				Constants.mainScreen);

		MainLayout.easyTracker.send(MapBuilder.createAppView()
				.build());

	}

	@Override
	public void onResume() {
		super.onResume();
		MainLayout.manageTabs(R.id.NAVIGATION_MAIN);

		SharedPreferences settings = activity.getSharedPreferences(
				Constants.USER_PREFS, Activity.MODE_PRIVATE);
		// Re-reads the saved filter because navSelected may have changed it while another screen
		// was shown.
		whereArgs = settings.getString(Constants.userWhereOption, null);
		selectedIndex = settings.getInt(Constants.userSelectedIndex, 0);

		ActionBar mActionBar = ((MainLayout) getActivity()).getActionBar();
		// List navigation mode shows the category dropdown while this screen is visible; onPause
		// switches back to standard mode.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(true);

		isCalledAfterOnResume = true;

		// Rebuilds the list from the datasource with the filter just restored, then refreshes the
		// entry counts.
		RefreshMainFragment();
		MainLayout.updateEntries();
	}

	public boolean onNavigationItemSelected(int i, long l) {
		return navSelected(i, l);
	}

	@Override
	public void onPause() {
		super.onPause();

		ActionBar mActionBar = ((MainLayout) getActivity()).getActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(true);
	}

	/**
	 * Set default whereArgs to show all - only applicable for plumbers
	 */
	public void setWhereArgs() {
		sLog.w(LOG, "memberType= " + memberType + " whereArgs= " + whereArgs);
		// Example: for a plumber with filter "X" that does not contain the target value, the
		// filter becomes "X AND targetId=<targetAllValue>". A null or empty filter becomes just
		// "targetId=<targetAllValue>". A filter that already contains the value's text anywhere is
		// left as it is. Other member types keep the filter unchanged.
		if (memberType.equalsIgnoreCase(Constants.regKeyPlumber)) {
			// Restrict to entries targeted at everyone
			targetAllOnly = "targetId=" + Constants.targetAllValue;

			if (whereArgs != null
					&& !whereArgs.contains("" + Constants.targetAllValue)) {
				sLog.w(LOG,
						"whereArgs.contains(\"\"+Constants.targetAllValue)= "
								+ whereArgs
										.contains("" + Constants.targetAllValue));
				whereArgs = whereArgs + " AND " + targetAllOnly;
			} else if (whereArgs == null || whereArgs.equalsIgnoreCase("")) {
				whereArgs = targetAllOnly;
			}
		}

		sLog.w(LOG, "memberType= " + memberType + " whereArgs= " + whereArgs);
	}

	/**
	 * used to populate data to the layout.
	 */
	public void RefreshMainFragment() {

		sLog.w(LOG, "RefreshMainFragment");

		setWhereArgs();
		sLog.w(LOG, "whereArgs= " + whereArgs);
		Integer items = (Constants.newsItemsPerPage * currentPage);
		whatsHotList = Application.productDatasource.getWhatsHot(whereArgs, null,
				items.toString());

		sLog.w(LOG, "after import, whatsHot.size()=" + whatsHotList.size());

		// When nothing matches, a single null entry is added so the adapter has one row;
		// onItemClick ignores null entries.
		if (whatsHotList.size() == 0) {
			whatsHotList.add(null);
		}
		// A new local adapter is built, so the static adapter field keeps the one from the last
		// onCreateView or navSelected.
		MainCustomList adapter = new MainCustomList(MainLayout.activity,
				R.layout.main_list_single, whatsHotList);
		list.setAdapter(adapter);
		((PullToRefreshListView) list).onRefreshComplete();
	}

	/**
	 * used to filter data based on user selection
	 */
	private static boolean navSelected(int i, long l) {
		sLog.w(LOG, "onNavigationItemSelected i=" + i + ", l=" + l);

		String types[] = MainLayout.activity.getResources().getStringArray(
				R.array.action_list);
		// The chosen label is compared with the first five labels of the array in order. An index
		// past the end of the array throws before any filter is applied.
		String tab = types[i];

		// This local variable hides the static selectedIndex, so only preferences and the action
		// bar get the new index. The static value changes when onResume reads it back.
		Integer selectedIndex = 0;

		pageNumber = 1;

		// Choosing the first label clears the filter. For plumbers it uses targetAllOnly, which is
		// set only once setWhereArgs has run for a plumber.
		if (tab.equalsIgnoreCase(types[0])) {
			whereArgs = null;

			if (memberType.equalsIgnoreCase(Constants.regKeyPlumber)) {
				whereArgs = targetAllOnly;
			}
			selectedIndex = 0;
		} else if (tab.equalsIgnoreCase(types[1])) {
			// Each category filter is Constants.productType followed by the quoted type value. For
			// plumbers the target restriction is added with AND.
			whereArgs = Constants.productType + "'"
					+ Constants.productTypeOffersValue + "'";

			if (memberType.equalsIgnoreCase(Constants.regKeyPlumber)) {
				whereArgs = whereArgs + " AND " + targetAllOnly;
			}
			selectedIndex = 1;
		} else if (tab.equalsIgnoreCase(types[2])) {
			whereArgs = Constants.productType + "'"
					+ Constants.productTypeNewsValue + "'";

			if (memberType.equalsIgnoreCase(Constants.regKeyPlumber)) {
				whereArgs = whereArgs + " AND " + targetAllOnly;
			}
			selectedIndex = 2;
		} else if (tab.equalsIgnoreCase(types[3])) {
			whereArgs = Constants.productType + "'"
					+ Constants.productTypeEventsValue + "'";

			if (memberType.equalsIgnoreCase(Constants.regKeyPlumber)) {
				whereArgs = whereArgs + " AND " + targetAllOnly;
			}
			selectedIndex = 3;
		} else if (tab.equalsIgnoreCase(types[4])) {
			whereArgs = Constants.productType + "'"
					+ Constants.productTypeRewardsValue + "'";

			if (memberType.equalsIgnoreCase(Constants.regKeyPlumber)) {
				whereArgs = whereArgs + " AND " + targetAllOnly;
			}
			selectedIndex = 4;
		}

		// Store setting for future reuse.
		try {

			SharedPreferences settings = MainLayout.activity
					.getSharedPreferences(Constants.USER_PREFS,
							Activity.MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();
			editor.putString(Constants.userWhereOption, whereArgs);
			editor.putInt(Constants.userSelectedIndex, selectedIndex);
			editor.putInt(Constants.userPageNumber, pageNumber);
			editor.commit();

		} catch (Exception ex) {
			sLog.w(LOG, "sharedPrefs error=" + ex.toString());
		}

		Integer items = (Constants.newsItemsPerPage * currentPage);
		whatsHotList = Application.productDatasource.getWhatsHot(whereArgs, null,
				items.toString());
		if (whatsHotList.size() == 0) {
			whatsHotList.add(null);
		}

		sLog.w(LOG, "Nav - whatsHotList.size()=" + whatsHotList.size());
		adapter = new MainCustomList(MainLayout.activity,
				R.layout.main_list_single, whatsHotList);
		list.setAdapter(adapter);
		// The item click listener is attached only here and in navListener, so taps do nothing
		// until a navigation callback has run.
		list.setOnItemClickListener(listClick);

		MainLayout.activity.getActionBar().setSelectedNavigationItem(selectedIndex);
		// Stop progress
		MainLayout.screenDialog.dismiss();

		return false;
	}

	/**
	 * listClick listeners for the layout. Loads and handles the corresponding
	 * layout "product" when a main list item is clicked.
	 */
	private static ListView.OnItemClickListener listClick = new ListView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			sLog.w(LOG, "onItemClick " + position);
			// The click position is offset by one to index whatsHotList, so the first row of the
			// list maps to no entry.
			WhatsHot whatsHot = whatsHotList.get(position - 1);

			if (whatsHot != null) {

				// Force Main tab
				MainLayout.manageTabs(0);

				FragmentManager fragmentManager = MainLayout.actSupportFragmentManager();
				// Add new fragment to the stack
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				ProductFragment fragment = new ProductFragment();

				Bundle args = new Bundle();
				WhatsHotParcel whatsHotParcel = new WhatsHotParcel();
				whatsHotParcel.setWhatsHot(whatsHot);
				args.putParcelable("whatshot", whatsHotParcel);
				fragment.setArguments(args);
				// Replacing the container and adding the transaction to the back stack lets Back
				// return to this list.
				fragmentTransaction.replace(R.id.container, fragment);
				fragmentTransaction.addToBackStack("product");
				// Commit the backstack change
				fragmentTransaction.commit();
			}
		}
	};

	public static ActionBar.OnNavigationListener navListener = new ActionBar.OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int i, long l) {

			// The first callback after onResume comes from the selection being restored, so it
			// skips the reload; later callbacks filter with a progress dialog.
			if (!isCalledAfterOnResume) {
				// Display progress
				MainLayout.screenDialog.start();

				try {
					navSelected(i, l);
				} catch (Exception ex) {
					MainLayout.screenDialog.dismiss();
				}
			} else {
				
				list.setOnItemClickListener(listClick);
				MainLayout.activity.getActionBar().setSelectedNavigationItem(selectedIndex);
			}

			isCalledAfterOnResume = false;
			return false;
		}

	};

	Runnable loadWhatsHotRunnable = new Runnable() {

		@Override
		public void run() {
			sLog.w(LOG, "whatsHotProcess.isComplete()= "
					+ whatsHotProcess.isComplete());
			// a finished process sends no more requests: each fetch gets a new one
			whatsHotProcess = new WhatsHotProcess(activity);
			// Fetches the first page only, with newsItemsPerPage items.
			whatsHotProcess.getAllOffers(1, Constants.newsItemsPerPage);
			// The Handler was created without a Looper, so handleMessage runs on the thread that
			// constructed this fragment, not on this worker thread.
			whatsHotHandler.sendEmptyMessage(0);
		}
	};

	Handler whatsHotHandler = new Handler() {
		public void handleMessage(Message msg) {
			sLog.w(LOG, "handleMessage");
			sLog.w(LOG, "whatsHotProcess.isComplete()= "
					+ whatsHotProcess.isComplete());
			// When the fetch is complete, the prize draw runs on its own thread. Otherwise the
			// check is retried after one second.
			if (whatsHotProcess.isComplete()) {
				sLog.w(LOG, "Handler iscomplete ");

				Thread t = new Thread(startPrizeDrawRunnable);
				t.start();

			} else {

				// Poll again after a second until the fetch is complete
				Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						MainLayout.activity.runOnUiThread(new Runnable() {
							public void run() {

								sLog.w(LOG, "new run");
								// When the fetch thread is still alive, no notify thread is
								// started, because that thread sends its own message once
								// getAllOffers returns.
								if (whatsHotThread.isAlive()) {
									// Do nothing
								} else {
									sLog.w(LOG, "create new thread");
									whatsHotThread = new Thread(
											notifyWhatsHotRunnable);
									whatsHotThread.start();
								}
							}
						});
					}
				}, 1000);
			}
		}
	};

	Runnable notifyWhatsHotRunnable = new Runnable() {
		public void run() {
			sLog.w(LOG, "whatsHotProcess.isComplete()=  "
					+ whatsHotProcess.isComplete());
			// Only sends the message again, so whatsHotHandler checks isComplete once more.
			whatsHotHandler.sendEmptyMessage(0);
		}
	};

	Runnable startPrizeDrawRunnable = new Runnable() {

		@Override
		public void run() {
			sLog.w(LOG, "Runnable r01");
			// startProcess runs on this worker thread; the handler then checks whether the prize
			// draw has finished.
			prizeDrawProcess.startProcess();
			prizeDrawHandler.sendEmptyMessage(0);

		}
	};

	Handler prizeDrawHandler = new Handler() {
		public void handleMessage(Message msg) {
			sLog.w(LOG, "handleMessage h01");
			// Completing the prize draw is the last step of a pull. The counts and the list are
			// refreshed, and isRefreshInProgress is cleared so the next pull is accepted.
			if (prizeDrawProcess.isComplete()) {
				sLog.w(LOG, "handleMessage finished, RefreshMainFragment");
				MainLayout.updateEntries();
				RefreshMainFragment();
				isRefreshInProgress = false;

			} else {
				// Poll again after a second until the prize draw is complete
				Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Thread t = new Thread(notifyPrizeDrawRunnable);
								t.start();
							}
						});
					}
				}, 1000);
			}
		}
	};

	Runnable notifyPrizeDrawRunnable = new Runnable() {
		public void run() {
			sLog.w(LOG, "Runnable r02");
			prizeDrawHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Uses the static context captured in onCreate, so a fragment instance has to have been
	 * created before this is called.
	 */
	public static void displayError() {
		CoreMethods.showOfflineDialog(context);
		if (alertDialog != null) {
			alertDialog.dismiss();

		}
	}
}
