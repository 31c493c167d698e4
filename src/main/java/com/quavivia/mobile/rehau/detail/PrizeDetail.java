/*
 * Shows one prize's detail screen and lets the member use it, forward it, mark it as used or
 * redeem it by email. onCreateView reads the PrizeParcel stored under "prize", fills the image,
 * title, code, description, terms and claim sections from the Prize, and wires every button; the
 * shipping channel decides which sections and labels appear. Email redemption is two chained
 * Volley POSTs whose callbacks either pop the back stack or start a MyPrizesCommon status update,
 * after which a Handler polls once a second until it reports complete, then updates the local
 * database and pops the back stack. The map is added as a SupportMapFragment, and a second Handler
 * polls every 100 ms until getMap returns a map before the marker is placed.
 * MainLayout.screenDialog is started before each network step and dismissed when that step
 * completes or fails.
 */
package com.quavivia.mobile.rehau.detail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.quavivia.mobile.rehau.coredata.AlertDialogBuilder;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.MyPrizesCommon;
import com.quavivia.mobile.rehau.datatypes.Prize;
import com.quavivia.mobile.rehau.datatypes.PrizeParcel;
import com.quavivia.mobile.rehau.datatypes.ProductParcel;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.quavivia.mobile.rehau.tabbar.PostalViewFragment;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeDetail extends Fragment {

    private String LOG = "PrizeDetail";

    private Prize prize;
    /**
     * Static, so every instance shares it; onCreate overwrites it, and the click handlers and
     * Volley queues in this class use whichever activity was stored last.
     */
    private static Activity activity;
    private Context context;

    double latitude;
    double longitude;

    /**
     * Passed as the speed argument to AnimationFactory.flipTransition whenever flipUseDisplay is
     * called without one.
     */
    private int flipSpeed = 400;
    private int useDisplayFlip = 0;
    private LinearLayout ClaimInstructionsLayout;
    private LinearLayout termsAndConditionsLayout;

    public RelativeLayout termsAndConditionsButton;
    public RelativeLayout claimInstructionsButton;
    private ScrollView scroll;
    private ImageView termsImage;
    private ImageView claimsImage;


    /**
     * showTerms and showClaim record whether the terms or the claim-instructions section is
     * expanded; the two click handlers keep at most one of them true.
     */
    private boolean showTerms;
    private TextView termsAndConditionsText;
    private boolean showClaim;

    private ViewFlipper viewFlipper;

    /**
     * Static and written by onMapReady, mapRunnable and onCreateView; mapSetup only runs once the
     * polling loop sees it non-null.
     */
    private static GoogleMap map;
    SupportMapFragment supportMapFragment;

    private View rootView;

    public static boolean isPushBack;

    public static boolean isFlipRequired;

    /**
     * Static; onCreateView sets both from the current prize each time a view is built.
     */
    public static ImageView prizeImage;
    public static String fileName;

    public MyPrizesCommon myPrizesCommon;

    public ScreenDialog screenDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and activity refer to the same object; both are captured here, before
        // onCreateView and the listeners use them.
        activity = getActivity();
        context = activity;
        MainLayout.activity.invalidateOptionsMenu();

        myPrizesCommon = new MyPrizesCommon(activity);
        // The status is reset before any request is made, so the two status handlers start polling
        // myPrizesCommon from that reset state rather than from an earlier screen's result.
        myPrizesCommon.resetStatusUpdate();

        showTerms=false;

        setHasOptionsMenu(true);
    }


    @Override
     public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        sLog.w(LOG, "onCreateOptionsMenu ");
        // onCreateView calls manageTabs(0) first, and this call then sets the detail navigation id
        // once the menu is built.
        MainLayout.setupActionBar(menu, inflater, R.string.main_tab_prizes_details);
        MainLayout.manageTabs(R.id.NAVIGATION_PRIZE_DETAIL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        MainLayout.manageTabs(0);

        // Expects a PrizeParcel under the key "prize", which is the same key postalView uses when
        // it passes the prize on.
        PrizeParcel prizeParcel = (PrizeParcel) getArguments().getParcelable("prize");
        prize = prizeParcel.getPrize();

        try {
            // If inflation throws, the error is only logged, and the following findViewById calls
            // then run on a null rootView.
            rootView = inflater.inflate(R.layout.prize_detail, container, false);

        } catch (Exception e) {
            sLog.e(LOG, "error:" + e.toString());
        }

        sLog.w(LOG, "v="+rootView);

        // The image is read straight from the local file IMAGE_PATH + imageName. A missing or
        // unreadable file is only logged, and the layout's own image stays in place.
        fileName = prize.imageName();
        prizeImage = (ImageView) rootView.findViewById(R.id.prizeImage);

        String checkFile = Constants.IMAGE_PATH + prize.imageName();
        sLog.w(LOG, "checkFile=" + checkFile);

        try {
            FileInputStream ims = new FileInputStream(checkFile);

            Drawable drawable = Drawable.createFromStream(ims, null);
            prizeImage.setImageDrawable(drawable);
            prizeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } catch (Exception e) {
            sLog.w(LOG,"image error=" + e.toString());
        }
        
        LinearLayout onlineLinearLayout = (LinearLayout) rootView.findViewById(R.id.onlineLayout);
        LinearLayout emailLinearLayout = (LinearLayout) rootView.findViewById(R.id.emailLayout);

        TextView titleText = (TextView) rootView.findViewById(R.id.titleText);

        String tempTitleString = prize.getPrizeName();

        try
        {
            byte[] sByte = tempTitleString.getBytes("UTF-8");
            tempTitleString = new String(sByte, "UTF-8");
        }
        catch (Exception e) {sLog.e(LOG, "byte error=" + e.toString());}

        // The inner fromHtml decodes entities and the string concatenation drops its spans. The
        // outer call then renders any tags that arrived escaped. For example,
        // "&lt;b&gt;Gift&lt;/b&gt;" first becomes "<b>Gift</b>" as text and then shows as bold
        // "Gift".
        titleText.setText(Html.fromHtml("" + Html.fromHtml(tempTitleString)));


        // ***************  PRIZE USE SECTION   **************** //

        TextView prizeUseTitle = (TextView) rootView.findViewById(R.id.prizeUseTitle);
        prizeUseTitle.setText(prize.getPrizeName());

        ImageView timeClock = (ImageView) rootView.findViewById(R.id.timeClock);
        // A LightingColorFilter multiplies each RGB channel by the first value and then adds the
        // second. With a multiplier of 0, every pixel becomes exactly the added colour, so the
        // icon is drawn flat in rehauFontBlack. useImage below uses the same technique with
        // white_opaque.
        timeClock.setColorFilter(new LightingColorFilter(0x000000000, getResources().getColor(R.color.rehauFontBlack)));

        TextView timeMessage = (TextView) rootView.findViewById(R.id.timeMessage);

        // The redeem-by date is skipped both when it is null and when it holds the text "null"; in
        // those cases the layout's default text stays.
        if (prize.getRedeemByDate() != null && !prize.getRedeemByDate().equalsIgnoreCase("null")) {

            timeMessage.setText(CoreMethods.formatDate(CoreMethods.getDate(prize.getRedeemByDate()),1));
        }

        TextView prizeUseCode = (TextView) rootView.findViewById(R.id.prizeUseCode);
        TextView prizeCode = (TextView) rootView.findViewById(R.id.emailAddressLabel);
        TextView prizeUseURL = (TextView) rootView.findViewById(R.id.prizeUseUrl);


        // The colour name acts as a placeholder in the font tag and is replaced on the next line.
        // Masking with 0xFFFFFF drops the alpha, so a colour of 0xFF336699 gives "#336699".
        String useCode = "<font color=\"rehauScanValidatedDropDownAddCompanyTextColor\">" + prize.getRedemptionCode() + "</font>";

        useCode = useCode.replace("rehauScanValidatedDropDownAddCompanyTextColor", String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.rehauScanValidatedDropDownAddCompanyTextColor))));
        String useURL = prize.getPartnerLinkURL();

        // When the redemption code is null or empty, both code fields end up blank. A null code
        // would otherwise have been concatenated above as the text "null". A code such as "AB12"
        // is shown as "CODE: AB12" in the configured colour.
        if (prize.getRedemptionCode() != null && !prize.getRedemptionCode().equalsIgnoreCase(""))
            useCode = "CODE: " + useCode;
        else useCode = ("");

        // The fallback only changes the displayed URL text. The use button's visibility and its
        // click handler still read prize.getPartnerLinkURL() directly.
        if (useURL == null || useURL.equalsIgnoreCase("")) {
            useURL = "www.rehau.com";
        }

        prizeUseCode.setText(Html.fromHtml(useCode));
        prizeCode.setText(Html.fromHtml(useCode));
        prizeUseURL.setText(useURL);

        ImageView useImage = (ImageView) rootView.findViewById(R.id.useImage);
        useImage.setColorFilter(new LightingColorFilter(0x000000000, getResources().getColor(R.color.white_opaque)));

        // ************************ //

        TextView descriptionText = (TextView) rootView.findViewById(R.id.descriptionText);

        String tempString = prize.getPrizeDescription();

        try
        {
            byte[] sByte = tempString.getBytes("UTF-8");
            tempString = new String(sByte, "UTF-8");
        }
        catch (Exception e) {sLog.e(LOG, "byte error=" + e.toString());}

        descriptionText.setText(Html.fromHtml(tempString));

        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView useButton = (TextView) rootView.findViewById(R.id.UseButton);
        useButton.setText(R.string.prizeDetailUseButton);

        // Button label by channel: "Physical" shows the enter-address text, "Online" shows the
        // online text, and any other channel keeps the default use text set just above.
        if (prize.getShippingChannel().equalsIgnoreCase("Physical"))
            useButton.setText(R.string.prizeDetailUseEnterAddress);
        else if (prize.getShippingChannel().equalsIgnoreCase("Online"))
            useButton.setText(R.string.prizeDetailUseOnline);

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);

        RelativeLayout prizeUseLayout = (RelativeLayout) rootView.findViewById(R.id.prizeUseLayout);

        prizeUseLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // For the "Physical" channel a tap opens the postal-address screen; for every
                // other channel it flips the view flipper and decrements useDisplayFlip.
                if (prize.getShippingChannel().equalsIgnoreCase("Physical"))
                    postalView(); else {
                    flipUseDisplay();
                    useDisplayFlip--;
                }
            }

        });


        Button prizeUseButton = (Button) rootView.findViewById(R.id.prizeUseButton);

        // The button is shown only when the trimmed partner URL is non-empty and is not the text
        // "null". For example, "  " and "null" both hide it.
        if ((prize.getPartnerLinkURL().trim().length() != 0) && (!prize.getPartnerLinkURL().trim().equalsIgnoreCase("null")))
            prizeUseButton.setVisibility(View.VISIBLE);
        else prizeUseButton.setVisibility(View.GONE);
        
        prizeUseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                flipUseDisplay();
                useDisplayFlip++;

                // Add a scheme if the URL has none
                String url = prize.getPartnerLinkURL();

                if (!url.startsWith("https://") && !url.startsWith("http://")){
                    url = "http://" + url;
                }
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                activity.startActivity(i);
            }
        });

        LinearLayout forwardVoucher = (LinearLayout) rootView.findViewById(R.id.forwardVoucherLayout);

        forwardVoucher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                sLog.w(LOG, "forwardVoucher");

                // Forwarding needs a network connection and a stored user email. Being offline
                // shows the offline alert; an empty saved email shows the email-required alert.
                // Only when both are present does forwardEmail run.
                if (!CoreMethods.isDeviceOnline(activity)) {
                    CoreMethods.showAlert(
                            activity,
                            "",
                            getResources().getString(R.string.offlineMessage),
                            getResources().getString(R.string.ok_button));
                }
                else {
                    SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
                    if (!settings.getString(Constants.userEmail, "").equalsIgnoreCase(""))
                        forwardEmail();
                    else
                        CoreMethods.showAlert(
                                activity,
                                "",
                                getResources().getString(R.string.prize_detail_email_required),
                                getResources().getString(R.string.ok_button));
                }
            }

        });

        // This second forward control runs the same online and email checks as forwardVoucher,
        // followed by the same forwardEmail call.
        LinearLayout useForwardVoucher = (LinearLayout) rootView.findViewById(R.id.useForwardVoucherLayout);

        useForwardVoucher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                sLog.w(LOG, "forwardVoucher");

                if (!CoreMethods.isDeviceOnline(activity)) {
                    CoreMethods.showAlert(
                            activity,
                            "",
                            getResources().getString(R.string.offlineMessage),
                            getResources().getString(R.string.ok_button));
                }
                else {
                    SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
                    if (!settings.getString(Constants.userEmail, "").equalsIgnoreCase(""))
                        forwardEmail();
                    else
                        CoreMethods.showAlert(
                                activity,
                                "",
                                getResources().getString(R.string.prize_detail_email_required),
                                getResources().getString(R.string.ok_button));
                }
            }

        });


        // The email section replaces the online section for both "Email" and "EmailOffLine". It is
        // prefilled with the saved user email, which the member can edit before submitting.
        if (prizeParcel.getPrize().getShippingChannel().equalsIgnoreCase("Email") || prizeParcel.getPrize().getShippingChannel().equalsIgnoreCase("EmailOffLine")) {

            onlineLinearLayout.setVisibility(View.GONE);
            emailLinearLayout.setVisibility(View.VISIBLE);

            TextView prizeTitle = (TextView) rootView.findViewById(R.id.prizeTitle);
            prizeTitle.setText(prizeParcel.getPrize().getPrizeName());

            SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
            String email = settings.getString(Constants.userEmail, "");

            final EditText emailAddress = (EditText) rootView.findViewById(R.id.emailAddressEditText);
            emailAddress.setText(email);

            Button prizeSubmitButton = (Button) rootView.findViewById(R.id.prizeSubmitButton);
            TextView emailEmailVoucherText = (TextView) rootView.findViewById(R.id.emailEmailVoucherText);

            // The two email channels differ only in their button and message texts here, and later
            // in which branch the Volley callbacks take.
            if (prizeParcel.getPrize().getShippingChannel().equalsIgnoreCase("Email")) {

                prizeSubmitButton.setText(getString(R.string.prizeEmailButtonText));
                emailEmailVoucherText.setText(getString(R.string.prize_detail_redeem_by_email_message_optional));

            } else {
                prizeSubmitButton.setText(getString(R.string.prizeEmailOffLineButtonText));
                emailEmailVoucherText.setText(getString(R.string.prize_detail_redeem_by_email_message));
            }

            prizeSubmitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!CoreMethods.isDeviceOnline(activity)) {
                        CoreMethods.showAlert(
                                activity,
                                "",
                                getResources().getString(R.string.offlineMessage),
                                getResources().getString(R.string.ok_button));
                    }
                    else {
                        // The address is trimmed before validation and again before sending. The
                        // progress dialog starts only once the address is valid, because every
                        // outcome of redeemPrizeByEmail dismisses it, either on error or at the
                        // end of the chain.
                        if (CoreMethods.isValidEmail(emailAddress.getText().toString().trim())) {

                            MainLayout.screenDialog.start();

                            redeemPrizeByEmail(prizeParcel.getPrize().getOrderId(), emailAddress.getText().toString().trim());

                        } else {

                            CoreMethods.showAlert(
                                    context,
                                    "",
                                    getResources().getString(R.string.login_form_validation_email_not_valid),
                                    getResources().getString(R.string.ok_button));
                        }
                    }
                }

            });

        }
         else if (prize.getShippingChannel().equalsIgnoreCase("Online")) {

                // Any channel other than the email ones and "Online" leaves both layouts as the
                // XML defines them.
                onlineLinearLayout.setVisibility(View.VISIBLE);
                emailLinearLayout.setVisibility(View.GONE);

        }

        TextView rejectPrize = (TextView) rootView.findViewById(R.id.rejectPrize);

        rejectPrize.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Builds the mark-as-used confirmation. The handlers and show() are applied only
                // when showAlert returns a builder.
                AlertDialogBuilder alertDialogBuilder = CoreMethods.showAlert(
                        context,
                        "",
                        context.getString(R.string.prize_detail_mark_as_used_message),
                        getResources().getString(R.string.ok_button),
                        false
                );

                if (alertDialogBuilder != null)
                    {
                    alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // On confirmation, the status update runs on a new thread through
                        // usedStatusRunnable, and usedStatusHandler then polls until it completes.
                        // When offline, only the offline dialog appears and nothing is sent.
                        if (CoreMethods.isDeviceOnline(context)) {

                            MainLayout.screenDialog.start();

                            Thread t = new Thread(usedStatusRunnable);
                            t.start();

                        } else {

                            CoreMethods.showOfflineDialog(context);
                        }
                    }
                });

                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no_button), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });


                alertDialogBuilder.show();
            }
            }
        });


        // START MAP ASSIGN

        latitude = prize.getLatitude();
        longitude = prize.getLongitude();

        sLog.w(LOG, prize.toString());

        LinearLayout productMap = (LinearLayout) rootView.findViewById(R.id.prizeMap);

        boolean validPosition = false;

        try {

            // (0, 0) counts as no position, and values outside ±90 latitude or ±180 longitude are
            // rejected. For example, (48.1, 11.6) shows the map, while (0, 0) or (95, 10) hide the
            // map section.
            if (
                    !((latitude==0) && (longitude==0)) &&
                    (latitude>=-90)&&(latitude<=90) &&
                    (longitude>=-180)&&(longitude<=180)
            ) validPosition = true;

            sLog.w(LOG,"latitude="+latitude+", longitude="+longitude);

            if (!validPosition) {

                productMap.setVisibility(View.GONE);

            } else {

                MainLayout.actSupportFragmentManager();

                productMap.setVisibility(View.VISIBLE);
                supportMapFragment = SupportMapFragment.newInstance();

                FrameLayout mapContainer = (FrameLayout) rootView.findViewById(R.id.mapContainer);
                mapContainer.removeAllViews();
                // The map fragment is added through the activity's support fragment manager into
                // mapContainer, which is cleared first. commit() is asynchronous, so getMap just
                // below may still return null.
                MainLayout.actSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, supportMapFragment).commit();

                map = supportMapFragment.getMap();

                // Starts the polling loop: mapRunnable reads getMap on a background thread and
                // hands control to mapHandler, which places the marker or tries again.
                new Thread(mapRunnable).start();
            }
        } catch (Exception e) {sLog.e(LOG, "map error=" + e.toString());}

        // END MAP ASSIGN


        termsAndConditionsLayout = (LinearLayout) rootView.findViewById(R.id.termsAndConditionsLayout);
        ClaimInstructionsLayout = (LinearLayout) rootView.findViewById(R.id.claim_instructions_Layout);


        TextView termsAndConditions = (TextView) rootView.findViewById(R.id.termsAndConditions);
        termsAndConditions.setText(Html.fromHtml(prize.getTermsAndConditions()));

        termsImage = (ImageView) rootView.findViewById(R.id.terms_image);
        termsImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_plus_01));

        TextView claimInstructions = (TextView) rootView.findViewById(R.id.claim_instructions_text);
        claimInstructions.setText(Html.fromHtml(prize.getClaimInstructions()));

        claimsImage = (ImageView) rootView.findViewById(R.id.claim_image);
        claimsImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_plus_01));

        termsAndConditionsButton = (RelativeLayout) rootView.findViewById(R.id.terms_and_conditions_button_layout);
        claimInstructionsButton = (RelativeLayout) rootView.findViewById(R.id.claim_instructions_button_layout);

        // The terms button is hidden when the terms text is empty. The claim-instructions button
        // has no such check and is always left as the layout defines it.
        if (prize.getTermsAndConditions().length() > 0) {
            termsAndConditionsButton.setVisibility(View.VISIBLE);
        }
        else {
            termsAndConditionsButton.setVisibility(View.GONE);
        }

        scroll = (ScrollView) rootView.findViewById(R.id.scrollView);

        termsAndConditionsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                sLog.w(LOG, "showTerms= " + showTerms);

                // Accordion behaviour: expanding the terms also collapses the claim instructions
                // if they are open. For example, with claims open, one tap leaves showTerms true
                // and showClaim false. The plus and minus icons follow each state.
                if (!showTerms) {
                    CoreMethods.expand(termsAndConditionsLayout, activity, scroll);
                    termsImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_minus_01));

                    if (showClaim) {
                        showClaim = !showClaim;
                        CoreMethods.collapse(ClaimInstructionsLayout, activity);
                        claimsImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_plus_01));
                    }

                } else {
                    CoreMethods.collapse(termsAndConditionsLayout, activity);
                    termsImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_plus_01));
                }
                // Toggled after the branch, so the branch above acted on the state from before the
                // tap.
                showTerms = (showTerms)?false:true;
            }
        });

        claimInstructionsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                sLog.w(LOG, "showTerms= " + showTerms);

                // Mirrors the terms handler. Unlike the terms expand call, this expand call passes
                // no scroll view.
                if (!showClaim) {
                    CoreMethods.expand(ClaimInstructionsLayout, activity);
                    claimsImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_minus_01));

                    if (showTerms) {
                        showTerms = !showTerms;
                        CoreMethods.collapse(termsAndConditionsLayout, activity);
                        termsImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_plus_01));
                    }

                } else {
                    CoreMethods.collapse(ClaimInstructionsLayout, activity);
                    claimsImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_plus_01));
                }
                showClaim = (showClaim)?false:true;
            }
        });

        // set the custom font for all the TextViews in this screen
        CoreMethods.setAllTypeface(activity, rootView);
        
        return rootView;
    }

    /**
     * Shares the prize through any app that handles ACTION_SEND. The subject is "Rehau - "
     * followed by the prize name. The body holds the name, the description and a validity line,
     * and the local prize image is attached as EXTRA_STREAM.
     */
    private void forwardEmail() {

        // The expiry date is parsed with this pattern and reformatted as day, full month name and
        // year. If it cannot be parsed, savedDateObject stays null and the "Valid until:" line is
        // left empty.
        SimpleDateFormat sdfCurrent = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");

        Date savedDateObject = null;

        try {savedDateObject = sdfCurrent.parse(prize.getPrizeExpiryDate());}
        catch (Exception e) {}

        SimpleDateFormat sdfNew = new SimpleDateFormat("dd MMMM yyyy");

        String subject = "Rehau - " + prize.getPrizeName();

        String text = "<html><body>" +

                "<p>" + prize.getPrizeName() + " - " + prize.getPrizeDescription() + "</p> " +
                "<p>Valid until: "+(savedDateObject == null ? "" : sdfNew.format(savedDateObject))+"</p>" +

                "</body></html>";

        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Constants.IMAGE_PATH + prize.imageName())));
        i.setType("text/html");
        // The HTML body is passed through fromHtml().toString(), so the receiving app gets plain
        // text with the tags removed, even though the type is declared as text/html.
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text).toString());

        startActivity(i);
    }

    private void flipUseDisplay() {

        flipUseDisplay(flipSpeed);
    }

    /**
     * Flips viewFlipper from right to left at the given speed. Callers track the direction
     * separately through useDisplayFlip.
     */
    private void flipUseDisplay(int speed) {

        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT, speed);
    }

    /**
     * Refreshes the shared map reference from the current map fragment.
     */
    public void onMapReady() {
        map = supportMapFragment.getMap();
    }

    /**
     * Runs on the looper of the thread that constructed the fragment. When no map is available
     * yet, a new Timer waits 100 ms and then, on the UI thread, starts a new thread with
     * mapRunnable again. The loop repeats until getMap returns a map, and then mapSetup runs once.
     */
    Handler mapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            sLog.w(LOG, "handleMessage");

            if (map != null) {
                mapSetup();
            } else {

                Timer pollTimer = new Timer();

                pollTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        MainLayout.activity.runOnUiThread(new Runnable() {
                            public void run() {

                                Thread t = new Thread(mapRunnable);
                                t.start();
                            }
                        });
                    }

                }, 100);
            }
        }
    };

    /**
     * The background half of the map polling loop: it reads getMap and always signals mapHandler,
     * which decides whether to retry.
     */
    Runnable mapRunnable = new Runnable() {

        @Override
        public void run() {

            map = supportMapFragment.getMap();
            mapHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Needs a non-null map and the latitude and longitude saved in onCreateView. It enables the
     * my-location layer, adds a marker titled with the prize name, and centres the camera on it at
     * zoom 15.
     */
    private void mapSetup() {

        map.setMyLocationEnabled(true);

        LatLng latLng = new LatLng(latitude, longitude);

        map.addMarker(new MarkerOptions().position(latLng).title(prize.getPrizeName()).snippet(prize.getPrizeName()));

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

        // A tap anywhere on the map replaces the main container with a full ProductMap. It is
        // added to the back stack under "prizeMap", so pressing back returns to this detail
        // screen.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng clickedLatLng) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                ProductMap prizeMap = new ProductMap();

                // ProductMap reads a ProductParcel under "product": the prize's name and position
                // as a product (an offer, for its title)
                Bundle args = new Bundle();
                Product mapProduct = new Product();
                mapProduct.setEntryType("Offers");
                mapProduct.setName(prize.getPrizeName());
                mapProduct.setLatitude("" + latitude);
                mapProduct.setLongitude("" + longitude);
                ProductParcel productParcel = new ProductParcel();
                productParcel.setProduct(mapProduct);
                args.putParcelable("product", productParcel);

                prizeMap.setArguments(args);

                fragmentTransaction.replace(R.id.container, prizeMap);

                fragmentTransaction.addToBackStack("prizeMap");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Opens PostalViewFragment with a slide animation, passes the same prize under "prize", and
     * pushes it on the back stack under "postalView".
     */
    public void postalView() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setCustomAnimations(R.anim.slide_fragment_in, R.anim.slide_fragment_out);

        PostalViewFragment postalView = new PostalViewFragment();

        Bundle args = new Bundle();

        PrizeParcel prizeParcel = new PrizeParcel();
        prizeParcel.setPrize(prize);
        args.putParcelable("prize", prizeParcel);
        postalView.setArguments(args);

        ft.replace(R.id.container, postalView);

        ft.addToBackStack("postalView");
        ft.commit();
    }

    /**
     * The first step of email redemption is a POST to the order's email endpoint. Its body has the
     * definition key set to the order-email value, plus a values object holding the address. For
     * "EmailOffLine" a successful response ends with an alert and the status update. For any other
     * channel it chains to redeemPrizeByEmailSecondedCall. A null response or a Volley error goes
     * to displayError.
     */
    public void redeemPrizeByEmail(int orderId, String email) {

        final int oID = orderId;
        final String emailAddress = email;

        RequestQueue queue = Volley.newRequestQueue(activity);

        JSONObject requestObj = new JSONObject();

        JSONObject valuesObj = new JSONObject();

        try {

            requestObj.put(Constants.dataJSONDefinition, Constants.regKeyOrderEmail);

            valuesObj.put(Constants.regKeyValue, emailAddress);

            requestObj.put(Constants.regKeyValues, valuesObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sLog.w(LOG, "requestObj= " + requestObj);

        // The URL is the common prize URL, then the order id, then the email suffix. For example,
        // order 123 gives getPrizeCommonURL + "123" + getPrizeByEmail.
        String emailPostURL = Constants.getPrizeCommonURL + oID + Constants.getPrizeByEmail;

        sLog.w(LOG, "physicalPostURL= " + emailPostURL);

        JsonObjectRequest request = new JsonObjectRequest (Request.Method.POST, emailPostURL, requestObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {

                            sLog.w(LOG, "response= "+response);

                            if (prize.getShippingChannel().equalsIgnoreCase("EmailOffLine")) {

                                CoreMethods.showAlert(
                                        context,
                                        context.getString(R.string.prize_detail_send_price_by_email_offline_title),
                                        context.getString(R.string.prize_detail_send_price_by_email_offline_message),
                                        context.getString(R.string.ok_button));

                                Thread t = new Thread(emailStatusRunnable);
                                t.start();

                            } else {

                                redeemPrizeByEmailSecondedCall(oID, emailAddress);
                            }
                        }
                        else
                        {
                            displayError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse (VolleyError error){
                        displayError();
                    }
                }
        )

        {
            // Volley uses getParams only to form-encode a body. JsonObjectRequest supplies its own
            // JSON body, so this map does not change what is sent.
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Gives a 30 s timeout with one retry. Volley adds timeout × multiplier before retrying,
        // so the retry waits 60 s and a request can take about 90 s before onErrorResponse runs.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        queue.add(request);
    }

    /**
     * The second step sends the voucher email through the communication service for the stored
     * member. The JSON context object carries the order id under the user-id key and the prize's
     * description, terms, claim instructions, code, name, image URL and redeem-by date, together
     * with the target address. For "Email" a success returns to the previous screen. For other
     * channels it starts the status update.
     */
    public void redeemPrizeByEmailSecondedCall(int orderId, String email) {

        RequestQueue queue = Volley.newRequestQueue(activity);

        JSONObject requestObj = new JSONObject();
        JSONObject emailObj = new JSONObject();

        JSONObject valuesObj = new JSONObject();

        JSONArray linksArray = new JSONArray();
        JSONArray relatedArray = new JSONArray();
        JSONArray relationshipsArray = new JSONArray();

        try {

            // Several fields are filled with the "<NULL>" marker string, because JSONObject.put
            // with a null value removes the key instead of writing null. The marker is replaced
            // below once the object is serialised.
            emailObj.put(Constants.dataJSONDefinition, Constants.dataJSONItemDefinition);
            emailObj.put(Constants.dataJSONUserID, orderId);

            emailObj.put(Constants.regKeyIntent, "<NULL>");
            emailObj.put(Constants.dataJSONPrizesLinks, linksArray);
            emailObj.put("RelatedInstances", relatedArray);
            emailObj.put("Relationships", relationshipsArray);
            emailObj.put("Tag", "<NULL>");
            emailObj.put("TransientEventId", "<NULL>");
            emailObj.put("Verb", "<NULL>");

            valuesObj.put(Constants.dataJSONPrizesPrizeDescription, prize.getPrizeDescription());
            valuesObj.put(Constants.dataJSONPrizesTermsAndConditions, prize.getTermsAndConditions());
            valuesObj.put(Constants.dataJSONPrizesClaimInstructions, prize.getClaimInstructions());
            valuesObj.put(Constants.dataJSONPrizesRedemptionCode, prize.getRedemptionCode());
            valuesObj.put(Constants.dataJSONPrizesPrizeName, prize.getPrizeName());

            valuesObj.put(Constants.dataJSONPrizesEmailAddress, email);

            valuesObj.put(Constants.dataJSONPrizesImageUrlForEmail, prize.getImageUrl());
            valuesObj.put(Constants.dataJSONPrizesRedeemByDate, prize.getRedeemByDate());

            emailObj.put(Constants.regKeyValues, valuesObj);

            requestObj.put(Constants.dataJSONContext, emailObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // the "<NULL>" placeholders are sent as JSON null
        String voucherString = requestObj.toString().replace("\"<NULL>\"", "null");

        SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);

        // The member number is read from preferences with a default of 0, so a missing id still
        // produces a URL ending in "/member/0/using/RewardVoucherEmail".
        Integer memberNumber = settings.getInt(Constants.userID, 0);

        sLog.w(LOG, "requestObj= " + requestObj);


        String url = Constants.webServiceURL() + "/Communication/SendEmail/EML_VCH_RDMP/member/" + memberNumber + "/using/RewardVoucherEmail";

        sLog.w(LOG, "RewardVoucherEmailURL= " + url);

        // Uses the String-body constructor, so the text with nulls restored is sent exactly as
        // built rather than being serialised again.
        JsonObjectRequest request = new JsonObjectRequest( Request.Method.POST, url, voucherString,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {

                            sLog.w(LOG, "response= " + response);

                            // On success for "Email", the alert is shown, the progress dialog
                            // dismissed, the use display flipped, and the back stack popped, with
                            // no status update. Any other channel shows the offline alert and
                            // waits for the status update to complete before leaving.
                            if (prize.getShippingChannel().equalsIgnoreCase("Email")) {

                                CoreMethods.showAlert(
                                        context,
                                        context.getString(R.string.prize_detail_send_price_by_email_title),
                                        context.getString(R.string.prize_detail_send_price_by_email_message),
                                        context.getString(R.string.ok_button));

                                try {MainLayout.screenDialog.dismiss();} catch (Exception e) {}

                                flipUseDisplay();
                                useDisplayFlip++;

                                FragmentManager fragmentManager = getFragmentManager();
                                fragmentManager.popBackStack();

                            } else {

                                CoreMethods.showAlert(
                                        context,
                                        context.getString(R.string.prize_detail_send_price_by_email_offline_title),
                                        context.getString(R.string.prize_detail_send_price_by_email_offline_message),
                                        context.getString(R.string.ok_button));

                                Thread t = new Thread(emailStatusRunnable);

                                t.start();
                            }
                        }
                        else
                        {
                            displayError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse (VolleyError error){
                        displayError();
                    }
                }
        )

        {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        queue.add(request);
    }

    /**
     * Polls myPrizesCommon after a mark-as-used request. While it is incomplete, a new Timer waits
     * one second and then starts usedStatusWaitRunnable, which only re-signals this handler
     * without sending again. Once it is complete, the dialog is dismissed, and only a valid result
     * updates the database and pops the back stack.
     */
    Handler usedStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (!myPrizesCommon.isComplete()) {

                Timer pollTimer = new Timer();

                pollTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        MainLayout.activity.runOnUiThread(new Runnable() {
                            public void run() {

                                Thread t = new Thread(usedStatusWaitRunnable);
                                t.start();
                            }
                        });
                    }

                }, 1000);

            } else {

                // Dismissal is wrapped in a catch, so a dialog that is already closed or not
                // attached does not stop the database update or the navigation.
                try {MainLayout.screenDialog.dismiss();} catch (Exception e) {}

                if (myPrizesCommon.isValid()) {

                    updateDatabase();

                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.popBackStack();
                }
            }
        }

    };

    /**
     * Performs the status update on a worker thread, using the scratch-card id and the code 4468,
     * and then starts the polling in usedStatusHandler.
     */
    Runnable usedStatusRunnable = new Runnable() {
        @Override
        public void run() {

            myPrizesCommon.statusUpdate(prize.getScratchCardId(), 4468);
            usedStatusHandler.sendEmptyMessage(0);
        }

    };

    /**
     * Re-signals usedStatusHandler without calling statusUpdate again, so each poll only checks
     * the result of the one request already sent.
     */
    Runnable usedStatusWaitRunnable = new Runnable() {
        @Override
        public void run() {
            usedStatusHandler.sendEmptyMessage(0);
        }
    };


    /**
     * Same polling scheme as usedStatusHandler, but driven by emailStatusRunnable after an offline
     * email redemption.
     */
    Handler emailStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (!myPrizesCommon.isComplete()) {

                Timer pollTimer = new Timer();

                pollTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        MainLayout.activity.runOnUiThread(new Runnable() {
                            public void run() {

                                Thread t = new Thread(emailStatusWaitRunnable);
                                t.start();
                            }
                        });
                    }

                }, 1000);

            } else {

                try {MainLayout.screenDialog.dismiss();} catch (Exception e) {}

                if (myPrizesCommon.isValid()) {

                    updateDatabase();

                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.popBackStack();
                }
            }
        }

    };

    /**
     * Sends the same status update as usedStatusRunnable and hands its result to
     * emailStatusHandler.
     */
    Runnable emailStatusRunnable = new Runnable() {
        @Override
        public void run() {

            myPrizesCommon.statusUpdate(prize.getScratchCardId(), 4468);
            emailStatusHandler.sendEmptyMessage(0);
        }

    };

    Runnable emailStatusWaitRunnable = new Runnable() {
        @Override
        public void run() {
            emailStatusHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Marks the local copy of the prize, by its database id rather than its scratch-card id, with
     * the same code the status update sent to the server.
     */
    private void updateDatabase() {

        Application.productDatasource.setPrizeState(prize.getId(), 4468);
    }

    /**
     * A common failure path for both Volley requests: it closes the progress dialog started before
     * the request and shows the online-error alert with no title.
     */
    private void displayError() {

        MainLayout.screenDialog.dismiss();

        CoreMethods.showAlert(
                getActivity(),
                null, // title
                R.string.onlineErrorMessage,
                R.string.ok_button);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records the prize-detail screen name on the tracker before sending an app-view hit, so
        // the hit is attributed to this screen each time the fragment starts.
        MainLayout.easyTracker.set(Constants.screenNameKey, Constants.myPrizesDetailScreen);
        MainLayout.easyTracker.send(MapBuilder.createAppView().build());
    }
}
