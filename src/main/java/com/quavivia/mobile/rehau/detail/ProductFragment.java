/*
 * Shows the detail screen for one WhatsHot item passed in the fragment arguments. onCreateView
 * marks the item as read if it has not been read yet. It then inflates the layout into a static
 * root view that is reused across instances and fills it in: an image file picked by screen scale,
 * a category label, a date, the HTML-decoded title and description, and a terms-and-conditions
 * panel that expands and collapses. onCreateOptionsMenu builds the action bar from the
 * actionBarTitle that view creation sets. onStart reports a screen view to the analytics tracker.
 */
package com.quavivia.mobile.rehau.detail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.animation.AnimationFactory;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.FacebookWrapper;
import com.quavivia.mobile.rehau.datatypes.ScreenInfo;
import com.quavivia.mobile.rehau.datatypes.WhatsHot;
import com.quavivia.mobile.rehau.datatypes.WhatsHotParcel;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.GoogleMap;

import java.io.FileInputStream;
import java.util.Calendar;

public class ProductFragment extends Fragment {
	private String LOG = "ProductFragment";
	/**
	 * Static, so it outlives each fragment instance; every new inflation first detaches the
	 * previous view from its parent.
	 */
	private static View v;
	private ProgressDialog mProgress;
	private FacebookWrapper facebookWrapper;
	private String useCode = "3240-1245-2345-0986";
	private WhatsHot whatsHot;
	private int useDisplayFlip = 0;
	private int flipSpeed = 400;
	public static ImageView productImage;
	private static GoogleMap map;
	public static String imageName;
	private boolean productIsSaved;
	private Context context = Application.globalApplicationContext;
	private ViewFlipper viewFlipper;
	/**
	 * String resource id for the action bar title; 0 means not set yet, and onCreateOptionsMenu
	 * then uses the offer title.
	 */
	private int actionBarTitle = 0;
	ScrollView scrollView;
	RelativeLayout termsAndConditionsButton;
	LinearLayout termsAndConditionsLayout;
	TextView terms_and_conditions;
	/**
	 * True while the terms panel is expanded; starts false to match the plus icon set in
	 * onCreateView.
	 */
	private boolean showTerms;
	private ImageView termsImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		facebookWrapper = FacebookWrapper.getInstance(getActivity());
		MainLayout.activity.invalidateOptionsMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		Bundle bundle = getArguments();
		// The arguments must hold a WhatsHotParcel under "whatshot"; a missing bundle or key
		// throws here.
		WhatsHotParcel whatsHotParcel = bundle.getParcelable("whatshot");
		whatsHot = whatsHotParcel.getWhatsHot();

		sLog.w(LOG, "Product=" + whatsHot.toString());

		SharedPreferences prefs = context.getSharedPreferences(
				Constants.USER_PREFS, Context.MODE_PRIVATE);
		
		String token = prefs.getString(Constants.userTwitterOauthToken, "");
		Boolean auth = prefs.getBoolean(Constants.userTwitterLoggedIn, false);
		
		sLog.w(LOG, "twitter token= " + token + " auth= " + auth);
		
		// ** add to reads
		Cursor cursor = Application.productDatasource.getSavedWhatsHotRead(whatsHot.getId());
		// A read record is added only when the lookup returns no rows, so opening the same item
		// again adds no duplicate.
		if (cursor.getCount() == 0) { 
			Application.productDatasource.addWhatsHotRead(whatsHot.getId());
		}

		// A View can have only one parent, so the view left by an earlier instance is removed
		// before a new one is inflated into the static field.
		if (v != null) {
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null)
				parent.removeView(v);
		}
		// If inflation throws, the error is logged and v keeps its earlier value, which may be
		// null.
		try {
			v = inflater.inflate(R.layout.fragment_product_detail, container,
					false);
		} catch (Exception e) {
			sLog.e(LOG, "error:" + e.toString());
		}
		try {
			ViewGroup vg = (ViewGroup) v.findViewById(R.id.scrollView);
			MainLayout.setAllTypeface(vg);
		} catch (Exception e) {
			sLog.e(LOG, "error:" + e.toString());
		}
		scrollView = (ScrollView) v.findViewById(R.id.scrollView);
		//keep scrollview to top
		scrollView.fullScroll(ScrollView.FOCUS_UP);

		productImage = (ImageView) v.findViewById(R.id.productImage);

		ScreenInfo screenInfo = CoreMethods.screenSize(getActivity());
		// For example, a scale factor of 2.0 picks the large image and 1.5 picks the small one.
		if (screenInfo.getScaleFactor() >= 2) {
			// use large images
			imageName = whatsHot.getLargeImageName();
		} else {
			// use small images
			imageName = whatsHot.getSmallImageName();
		}
		// The name is appended directly, so any separator must already end IMAGE_PATH.
		String checkFile = Constants.IMAGE_PATH + imageName;
		Drawable d;
		sLog.w(LOG, "checkFile=" + checkFile);
		// A missing or unreadable file is only logged, and the image view keeps whatever its
		// layout gives it.
		try {
			FileInputStream ims = new FileInputStream(checkFile);
			d = Drawable.createFromStream(ims, null);
			productImage.setImageDrawable(d);
			productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} catch (Exception e) {
			sLog.w(LOG, "image error=" + e.toString());
		}
		TextView detailText = (TextView) v.findViewById(R.id.detailText);
		TextView timeMessage = (TextView) v.findViewById(R.id.timeMessage);
		ImageView view = (ImageView) v.findViewById(R.id.timeClock);

		Resources res = getResources();
		String prodDateDisplay;

		// The effective date is parsed and then formatted with style 1; for offers, the branch
		// below replaces this with the raw effective-date string.
		Calendar prodDate = CoreMethods.getDate(whatsHot.getEffectiveDate());
		prodDateDisplay = CoreMethods.formatDate(prodDate, 1);

		detailText.setTypeface(detailText.getTypeface(), Typeface.BOLD);
		// The category is matched against four constants; any other value leaves detailText with
		// its layout text.
		if (whatsHot.getCategoryValue().equals(Constants.productTypeOffers)) {
			detailText.setText(res.getString(R.string.productTypeOffer));
			actionBarTitle = R.string.productTypeOfferTitle;
			prodDateDisplay = whatsHot.getEffectiveDate();
		} else if (whatsHot.getCategoryValue().equals(
				Constants.productTypeEvents)) {
			detailText.setText(getResources().getString(R.string.productTypeEvent));
			actionBarTitle = R.string.productTypeEventTitle;
		} else if (whatsHot.getCategoryValue().equals(Constants.productTypeNews)) {
			detailText.setText(getResources().getString(R.string.productTypeNews));
			actionBarTitle = R.string.productTypeNewsTitle;
		} else if (whatsHot.getCategoryValue().equals(
				Constants.productTypeRewards)) {
			detailText.setText(getResources().getString(R.string.productTypeRewards));
			actionBarTitle = R.string.productTypeRewardsTitle;
		}
		// action bar title
		actionBarTitle = R.string.DetailsTitle;
		((MainLayout) getActivity()).setActionBarTitle(actionBarTitle);

		timeMessage.setText(prodDateDisplay);

		TextView titleText = (TextView) v.findViewById(R.id.titleText);
		// Entities are decoded first, then parsed as HTML; toString drops the styling, and the
		// outer fromHtml parses the plain result a second time.
		String title = deFormatHTML(whatsHot.getTitle());
		titleText.setText(Html.fromHtml("" + Html.fromHtml(title).toString()));

		TextView descriptionText = (TextView) v
				.findViewById(R.id.descriptionText);
		String str = whatsHot.getDescription();
		try {
			byte[] sByte = str.getBytes("UTF-8");
			str = new String(sByte, "UTF-8");
		} catch (Exception e) {
			sLog.e(LOG, "byte error=" + e.toString());
		}
		// Concatenating with "" turns the first parse into a plain string, so the outer fromHtml
		// sees text with no styling spans.
		descriptionText.setText(Html.fromHtml("" + Html.fromHtml(str)));
		
		termsAndConditionsButton = (RelativeLayout) v.findViewById(R.id.terms_and_conditions_button_layout);
		termsAndConditionsLayout = (LinearLayout) v.findViewById(R.id.termsAndConditionsLayout);
		
		// The button shows only for terms that are non-null, non-empty and not the literal "null"
		// in any letter case.
		if (whatsHot.getTermsAndCondtions() != null && whatsHot.getTermsAndCondtions().length() > 0 && (!whatsHot.getTermsAndCondtions().equalsIgnoreCase("null"))) {
			termsAndConditionsButton.setVisibility(View.VISIBLE);
		} else {
			termsAndConditionsButton.setVisibility(View.GONE);
		}
		
		terms_and_conditions = (TextView) termsAndConditionsLayout
				.findViewById(R.id.termsAndConditions);
		// Null terms, which the check above hides, parse as empty text.
		terms_and_conditions.setText(Html.fromHtml(""
				+ Html.fromHtml(whatsHot.getTermsAndCondtions() == null ? "" : whatsHot.getTermsAndCondtions())));
		
		termsImage = (ImageView) v.findViewById(R.id.terms_image);
		// Starts with the plus icon because the panel starts collapsed.
		termsImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_plus_01));
		
		 termsAndConditionsButton.setOnClickListener(new View.OnClickListener() {

		      @Override
			public void onClick(View v) {
		    	  sLog.w(LOG, "showTerms= " + showTerms);

		    	  // Expand gets the scroll view while collapse does not; the flag flips only after
		    	  // the icon changes, so the next tap reverses this one.
		    	  if (!showTerms) {
		    		  CoreMethods.expand(termsAndConditionsLayout, getActivity(), scrollView);
		    		  termsImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_minus_01));
		    	  } else {
		    		  CoreMethods.collapse(termsAndConditionsLayout, getActivity());
		    		  termsImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_plus_01));
		    	  }
		    	  
		    	  showTerms = !showTerms;
		      }

		    });
		return v;
	}

	/**
	 * "&amp;" is replaced first, so "&amp;lt;" becomes "&lt;" and then "<" in the same call.
	 */
	private String deFormatHTML(String myCode) {
		// A null input throws on the first replace, so callers must pass a non-null string.
		String deFormatted = myCode;
		deFormatted = deFormatted.replace("&amp;", "&");
		deFormatted = deFormatted.replace("&lt;", "<");
		deFormatted = deFormatted.replace("&gt;", ">");
		return deFormatted;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		sLog.w(LOG, "onCreateOptionsMenu ");

		// Covers a menu built before onCreateView has set a title.
		if (actionBarTitle == 0) {
			actionBarTitle = R.string.productTypeOfferTitle;
		}
		MainLayout.setupActionBar(menu, inflater, actionBarTitle);
		// Marks the What's Hot detail entry as the current tab.
		MainLayout.manageTabs(R.id.NAVIGATION_WHATS_HOT_DETAIL);
	}

	/**
	 * Uses the field's default speed of 400 ms.
	 */
	private void flipUseDisplay() {
		flipUseDisplay(flipSpeed);
	}

	private void flipUseDisplay(int flipSpeed) {
		// Always flips right to left; only the duration varies between the two overloads.
		AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT,
				flipSpeed);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Puts the flipper back on its first child only when useDisplayFlip is 1.
		if (useDisplayFlip == 1) {
			viewFlipper.setDisplayedChild(0);
		}
		// Any exception from clearing the map, including one for an unset static map, is ignored.
		try {
			map.clear();
		} catch (Exception e) {
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetches the wrapper again on each resume so it is bound to the current activity.
		facebookWrapper = FacebookWrapper.getInstance(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		// The screen name is set before the send so that the app-view hit carries it.
		MainLayout.easyTracker.set(Constants.screenNameKey,
				Constants.ProductDetailScreen);
		MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}
}
