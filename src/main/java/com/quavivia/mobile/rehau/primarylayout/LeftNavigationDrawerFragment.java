/*
 * Keeps the drawer's rows in two static lists that grow in step: items holds what EntryAdaptor
 * draws, and itemIds holds what a tap or a highlight looks up, so one position names the same row
 * in both. onCreateView and onResume rebuild both lists through setupLayout from USER_PREFS, then
 * re-apply the highlight saved in checkedMenuId. The static update methods find a row by its id
 * with indexOf, patch its badge or profile entry in place and ask the adapter to redraw. When no
 * such row exists they change nothing. Pending badges are counted from invites held by
 * Application.productDatasource.
 */
package com.quavivia.mobile.rehau.primarylayout;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.EntryItem;
import com.quavivia.mobile.rehau.datatypes.Invite;
import com.quavivia.mobile.rehau.datatypes.Item;
import com.quavivia.mobile.rehau.datatypes.SectionItem;
import com.quavivia.mobile.rehau.lists.EntryAdaptor;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The left drawer: a list of EntryAdaptor rows built for the signed-in member's type. Every row
 * carries the R.id.NAVIGATION_* id that MainLayout.navigationItemSelected handles; a tap hands that
 * id over, and MainLayout shows the screen once the drawer has closed. The list and its counted
 * rows are static so MainLayout can update the counts without holding the fragment.
 */
public class LeftNavigationDrawerFragment extends NavigationDrawerFragment {

	private static String LOG = "LeftNavigationDrawerFragment";

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * The profile picture is saved under this name by MainLayout.onActivityResult.
	 */
	private static final String profilePhotoName = "profilePhoto.png";

	/**
	 * Set in onAttach; selectItem skips the callback while it is still null.
	 */
	private NavigationDrawerCallbacks mCallbacks;

	/**
	 * Static, so it outlives a fragment instance; setupLayout and clearAllColours return early
	 * until onCreateView has set it.
	 */
	private static ListView mDrawerListView;

	private static EntryAdaptor adaptor;

	private static ArrayList<Item> items = new ArrayList<Item>();

	/**
	 * The NAVIGATION id of each row, at the same position as in items; 0 for rows that open
	 * nothing (section headers and the version row).
	 */
	private static ArrayList<Integer> itemIds = new ArrayList<Integer>();

	/**
	 * The NAVIGATION id last passed to clearAllColours, or 0 for none. setupLayout re-applies it
	 * because each rebuild installs a new adapter.
	 */
	private static int checkedMenuId = 0;

	/**
	 * Kept apart from the rows because setupLayout throws the old rows away, so a count reported
	 * before a build still reaches the prizes row.
	 */
	private static int myPrizesCount = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement this class's own NavigationDrawerCallbacks, which
		// hides the base class's interface of the same name; otherwise the cast throws
		// ClassCastException.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer_left, container, false);

		// Single choice lets clearAllColours mark exactly one row with setItemChecked.
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the list position is used; the row id argument is ignored.
				selectItem(position);
			}
		});

		// MainLayout marks the first screen right after its layout is set, so the rows must exist
		// by then.
		setupLayout();

		return mDrawerListView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Picks up a new profile picture, name or member type.
		setupLayout();
	}

	/**
	 * Rows with no screen (section headers, the version row) do nothing.
	 */
	private void selectItem(int position) {

		// Valid for any tapped row because every row added its id to itemIds at the same time it
		// was added to items.
		int menuId = itemIds.get(position);

		sLog.w(LOG, "selectItem position=" + position + ", menuId=" + menuId);

		if (menuId == 0) {
			return;
		}

		if (mCallbacks != null) {
			// The activity is told the list position, whereas MainLayout below gets the NAVIGATION
			// id.
			mCallbacks.onNavigationDrawerItemSelected(position);
		}

		MainLayout.navigationItemSelected(menuId);
	}

	/**
	 * Builds the rows for the member type in USER_PREFS ("plumber" unless set to "principal"):
	 * the profile row, the screens, the social switches, logout and the version row.
	 */
	public void setupLayout() {

		Context context = getActivity();

		// Also reached from onResume, so it does nothing while detached or before the list view
		// exists.
		if (context == null || mDrawerListView == null) {
			return;
		}

		SharedPreferences settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);

		// Any stored value other than "principal", in any letter case, gets the plumber rows
		// below.
		String userType = settings.getString(Constants.userType, "plumber");

		// A photo saved by MainLayout becomes the profile picture.
		File profilePhoto = new File(Constants.IMAGE_PATH + profilePhotoName);
		// Checked on every build, so once the file exists its path is written to USER_PREFS again
		// each time; commit writes it before the rows are built.
		if (profilePhoto.exists()) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(Constants.userProfileImagePath, profilePhoto.getPath());
			editor.commit();
		}

		// New lists rather than clear(), so the old adapter keeps its own rows until setAdapter
		// replaces it.
		items = new ArrayList<Item>();
		itemIds = new ArrayList<Integer>();

		addEntry(profileItem(context), R.id.NAVIGATION_PROFILE);

		addEntry(context, R.string.main_tab_main, R.id.NAVIGATION_MAIN);
		addEntry(context, R.string.title_activity_barcode_scanner, R.id.NAVIGATION_SCAN);
		// The badge comes from myPrizesCount, so the last reported count survives the rebuild.
		addEntry(new EntryItem(context.getString(R.string.main_tab_prizes), null, 0, false, myPrizesCount), R.id.NAVIGATION_PRIZES);

		if (userType.equalsIgnoreCase("principal")) {

			addEntry(context, R.string.prizeDrawsTitle, R.id.NAVIGATION_PRIZE_DRAWS);

			String companyName = settings.getString(Constants.userCompanyName, "");
			// An empty company name adds no header. A header gets id 0, so a tap on it is ignored.
			if (companyName.length() > 0) {
				items.add(new SectionItem(companyName));
				itemIds.add(0);
			}

			addEntry(context, R.string.title_activity_my_companies, R.id.NAVIGATION_MYCOMPANIES);
			addEntry(context, R.string.titleActivityAddCompany, R.id.NAVIGATION_ADD_COMPANY);
			addEntry(context, R.string.myPlumbersTitle, R.id.NAVIGATION_PLUMBERS_SCANNING);
			addEntry(context, R.string.invitePlumberTitle, R.id.NAVIGATION_INVITE_PLUMBER);
			// Counted afresh on every rebuild.
			addEntry(new EntryItem(context.getString(R.string.pendingPlumbersTitle), null, 0, false, pendingCount()), R.id.NAVIGATION_PENDING_PLUMBERS);

		} else {

			addEntry(context, R.string.title_activity_my_companies, R.id.NAVIGATION_MYCOMPANIES);
			addEntry(context, R.string.titleActivityAddCompany, R.id.NAVIGATION_ADD_COMPANY);
			addEntry(new EntryItem(context.getString(R.string.pendingCompaniesTitle), null, 0, false, pendingCount()), R.id.NAVIGATION_PENDING_COMPANIES);

		}

		addEntry(context, R.string.title_activity_contact_us, R.id.NAVIGATION_CONTACT_US);
		addEntry(context, R.string.custom_more_activity_facebook_title, R.id.NAVIGATION_FACEBOOK_SWITCH);
		addEntry(context, R.string.custom_more_activity_twitter_title, R.id.NAVIGATION_TWITTER_SWITCH);
		addEntry(context, R.string.main_tab_terms, R.id.NAVIGATION_TERMS);
		addEntry(context, R.string.main_tab_privacy, R.id.NAVIGATION_PRIVACY);
		addEntry(context, R.string.logout_dialog_title, R.id.NAVIGATION_LOGOUT);

		// the version row
		addEntry(context, R.string.app_name, 0);

		adaptor = new EntryAdaptor(context, items, this);
		mDrawerListView.setAdapter(adaptor);

		// keep the highlight on the screen being shown
		clearAllColours(null, checkedMenuId);
	}

	private static void addEntry(Context context, int title, int menuId) {
		// A plain row with no subtitle and icon 0.
		addEntry(new EntryItem(context.getString(title), null, 0, false), menuId);
	}

	private static void addEntry(EntryItem entryItem, int menuId) {
		items.add(entryItem);
		// Every row is added here, or has its id added right after it as the company header does,
		// which keeps the two lists the same length.
		itemIds.add(menuId);
	}

	/**
	 * The member's name, with the award balance underneath.
	 */
	private static EntryItem profileItem(Context context) {

		SharedPreferences settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);

		// A missing part leaves a stray space that trim removes below. With neither part stored,
		// the row title is empty.
		String name = settings.getString(Constants.userFirstName, "") + " " + settings.getString(Constants.userLastName, "");

		// The balance is grouped by the default locale: 12345 shows as "12,345 Points" in an
		// English locale, and an unset balance shows as "0 Points".
		String points = NumberFormat.getInstance().format(settings.getInt(Constants.userBalanceAward, 0)) + " Points";

		return new EntryItem(name.trim(), points, R.drawable.ico_member_01, true);
	}

	/**
	 * Highlights the row of menuId, the screen now shown, and clears every other row. A menuId
	 * with no row (such as a screen opened from elsewhere) leaves no row highlighted.
	 */
	public void clearAllColours(View view, int menuId) {

		// Saved before the null check, so a menuId set while the list is absent is applied by the
		// next setupLayout.
		checkedMenuId = menuId;

		if (mDrawerListView == null) {
			return;
		}

		// Clears the previous mark first; otherwise an id with no row would leave the old row
		// highlighted.
		mDrawerListView.clearChoices();

		int position = itemIds.indexOf(menuId);

		// Id 0 is excluded because indexOf(0) would find a section header or the version row.
		if (menuId != 0 && position >= 0) {
			mDrawerListView.setItemChecked(position, true);
		}

		if (adaptor != null) {
			adaptor.notifyDataSetChanged();
		}
	}

	/**
	 * The Facebook row reads its switch from USER_PREFS each time it is drawn.
	 */
	public void updateFacebook() {
		if (adaptor != null) {
			adaptor.notifyDataSetChanged();
		}
	}

	/**
	 * The Twitter row reads its switch from USER_PREFS each time it is drawn.
	 */
	public void updateTwitter() {
		if (adaptor != null) {
			adaptor.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the profile row from the stored name and balance.
	 */
	public void updateName() {

		// This is -1 until setupLayout has built the rows at least once.
		int position = itemIds.indexOf(R.id.NAVIGATION_PROFILE);

		if (getActivity() == null || position < 0) {
			return;
		}

		items.set(position, profileItem(getActivity()));
		// position >= 0 means a full setupLayout has run, and that run also set adaptor.
		adaptor.notifyDataSetChanged();
	}

	/**
	 * Counts the stored invites waiting for this member (sent to the member's id in the member's
	 * role), each distinct invite once.
	 */
	private static int pendingCount() {

		// Reads through the application context, so it works for static callers with no fragment
		// attached.
		SharedPreferences settings = Application.globalApplicationContext.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);

		int userId = settings.getInt(Constants.userID, 0);
		String userType = settings.getString(Constants.userType, "plumber");

		// The whole stored list is fetched and scanned on each call.
		List<Invite> allInvites = Application.productDatasource.getInvites("InviteFromCompanyName");
		List<String> counted = new ArrayList<String>();

		for (int i = 0; i < allInvites.size(); i++) {
			Invite invite = allInvites.get(i);
			// Duplicates are judged by toString: three matching invites of which two print alike
			// count as 2. counted.contains is a linear search, so the loop is quadratic in the
			// number of matches.
			if (invite.getInviteToAssociationType().equalsIgnoreCase(userType)
					&& invite.getInviteToMemberId().intValue() == userId
					&& !counted.contains(invite.toString())) {
				counted.add(invite.toString());
			}
		}

		return counted.size();
	}

	/**
	 * Puts the number of waiting invites on the pending row.
	 */
	public static void updatePendingCount() {

		// A build has only one of the two pending rows, either the plumbers' one or the
		// principals' one.
		int position = itemIds.indexOf(R.id.NAVIGATION_PENDING_COMPANIES);

		if (position < 0) {
			position = itemIds.indexOf(R.id.NAVIGATION_PENDING_PLUMBERS);
		}

		if (position < 0) {
			return;
		}

		((EntryItem) items.get(position)).badgeCount = pendingCount();

		if (adaptor != null) {
			adaptor.notifyDataSetChanged();
		}
	}

	/**
	 * Puts the number of unrevealed prizes on the prizes row.
	 */
	public static void updateMyPrizesCount(int count) {

		// Stored even when no prizes row exists yet, so the next setupLayout shows it.
		myPrizesCount = count;

		int position = itemIds.indexOf(R.id.NAVIGATION_PRIZES);

		if (position < 0) {
			return;
		}

		((EntryItem) items.get(position)).badgeCount = count;

		if (adaptor != null) {
			adaptor.notifyDataSetChanged();
		}
	}

	/**
	 * The largest power of two that keeps both sides of the decoded image at least as large as
	 * the requested size.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		// options.outHeight and options.outWidth must already hold the image's size when this is
		// called.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image no larger than the request on both sides keeps 1, meaning no reduction.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Example: a 2000 by 1500 image requested at 400 by 300 gives halves of 1000 and 750.
			// A sample size of 1 passes and becomes 2; 2 (500 and 375) passes and becomes 4; 4
			// (250 is below 400) stops. The result is 4, which decodes to 500 by 375.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

}
