/*
 * Shows the user's prizes in one pull-to-refresh list that three buttons switch between three
 * tabs. Prizes from the local datasource are sorted into three static lists by redeem-by date and
 * scratch-card status, and the first non-empty group decides which tab opens. A pull to refresh,
 * or an empty local store when the view is built, starts a chain of worker threads and handlers.
 * MyPrizesProcess fetches prizes and is polled once a second until it is done. PrizeDrawProcess
 * then runs and is polled the same way, and when it completes the lists are rebuilt and the
 * current tab is redrawn. The static list, adapter and view fields are shared with the static
 * click listeners and showPrize.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.UnrevealedPrizes;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.MyPrizesProcess;
import com.quavivia.mobile.rehau.custom.PrizeDrawProcess;
import com.quavivia.mobile.rehau.custom.PullToRefreshListView;
import com.quavivia.mobile.rehau.custom.QRCommon;
import com.quavivia.mobile.rehau.datatypes.Company;
import com.quavivia.mobile.rehau.datatypes.Prize;
import com.quavivia.mobile.rehau.datatypes.PrizeParcel;
import com.quavivia.mobile.rehau.detail.PrizeDetail;
import com.quavivia.mobile.rehau.lists.PrizesCustomList;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class PrizesFragment extends Fragment {
    /**
     * Written by the button listeners; being static, it outlives a single fragment instance.
     */
    public static int selectedButtonIndex = 1;
    /**
     * Static so the static click listeners can read it; populatePrizes swaps in new list objects,
     * so a reference held elsewhere keeps pointing at the old contents.
     */
    public static List<Prize> prizeListUnrevealed = new ArrayList<Prize>();
    public static List<Prize> prizeListAvailable = new ArrayList<Prize>();
    private static String LOG = "PrizesFragment";
    /**
     * One list view serves all three tabs; only its adapter and item click listener change per
     * tab.
     */
    public static ListView prizesListUnrevealed;
    /**
     * The adapter last set on the list; listClickUnrevealed maps a clicked row back to a prize
     * through it.
     */
    private static PrizesCustomList adapterUnrevealed;
    private static TextView prizeEmptyMessage;
    public MyPrizesProcess myPrizesProcess;
    private PrizeDrawProcess prizeDrawProcess;
    private Cursor prizesCursor;
    private Activity activity;
    private Context context;
    private QRCommon qrCommon;
    private Button prizeButton1;
    private Button prizeButton2;
    private Button prizeButton3;
    /**
     * Set true in onCreate and cleared at the end of populatePrizes; displayHandler keeps
     * re-sending itself a message while it is true.
     */
    private boolean screenRefresh;
    private int prizesUnrevealedCount = 0;
    private int prizesAvailableCount = 0;
    private int prizesUsedCount = 0;
    /**
     * Set by populatePrizes when the datasource holds no prizes, so onCreateView starts the
     * download instead of drawing a tab.
     */
    private boolean downloadPrizes = false;
    /**
     * Tab chosen by defaultSwitch from the three counts.
     */
    private int displayedTab = 1;
    /**
     * Last tab drawn by buttonSwitch, also set to 1 or 2 by populatePrizes when those groups have
     * prizes; onResume and the end of the draw redraw this tab.
     */
    private int clickedFromTab = 0;
    private JSONArray responsePrizes = null;

    private static List<Prize> prizeListUsed = new ArrayList<Prize>();
    private static List<Prize> allPrizes = new ArrayList<Prize>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sLog.w(LOG, "onCreate");
        activity = getActivity();
        context = activity;
        // Both process helpers are built with the host activity before any view exists and are
        // later run on worker threads.
        myPrizesProcess = new MyPrizesProcess(activity);

        prizeDrawProcess = new PrizeDrawProcess(activity);
        qrCommon = new QRCommon();
        // The menu is invalidated and options enabled so onCreateOptionsMenu rebuilds the action
        // bar with the prizes title.
        MainLayout.activity.invalidateOptionsMenu();
        setHasOptionsMenu(true);
        screenRefresh = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sLog.w(LOG, "onCreateView");
        View v = inflater.inflate(R.layout.prizes_layout, container, false);

        prizeButton1 = (Button) v.findViewById(R.id.prizesUnrevealed);
        prizeButton2 = (Button) v.findViewById(R.id.prizesAvailable);
        prizeButton3 = (Button) v.findViewById(R.id.prizedUsed);

        prizeButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedButtonIndex = 1;
                buttonSwitch(selectedButtonIndex);
            }
        });

        prizeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedButtonIndex = 2;
                buttonSwitch(selectedButtonIndex);
            }
        });

        prizeButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedButtonIndex = 3;
                buttonSwitch(selectedButtonIndex);
            }
        });

        // The layout's list is a PullToRefreshListView, but the field is typed ListView, so the
        // refresh calls below need a cast.
        prizesListUnrevealed = (PullToRefreshListView) v.findViewById(R.id.prizeListUnrevealed1);
        CoreMethods.setAllTypeface(getActivity(), v);

        ((PullToRefreshListView) prizesListUnrevealed).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            public void onRefresh() {
                // When offline, the refresh header is closed at once so the spinner does not keep
                // running after the dialog.
                if (!CoreMethods.isDeviceOnline(context)) {
                    CoreMethods.showOfflineDialog(context);
                    ((PullToRefreshListView) prizesListUnrevealed).onRefreshComplete();
                } else {
                    SharedPreferences settings = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
                    String lastRefeshDateAndTime = settings.getString(Constants.userLastRefreshDateAndTime, null);
                    // The last-refresh time is seeded with the current time when nothing is stored
                    // yet, so the header label always has a value.
                    if (lastRefeshDateAndTime == null) {
                        SharedPreferences.Editor pref = settings.edit();
                        lastRefeshDateAndTime = CoreMethods.getRefreshTime();
                        pref.putString(Constants.userLastRefreshDateAndTime, lastRefeshDateAndTime);
                        pref.commit();
                    }
                    ((PullToRefreshListView) prizesListUnrevealed).setLastUpdated(context.getString(R.string.lastUpdated) + lastRefeshDateAndTime);
                    runPrizeProcess();//this is where real update is done
                }
            }
        });

        prizeEmptyMessage = (TextView) v.findViewById(R.id.prizeEmptyMessage);

        // populatePrizes has to run before defaultSwitch, which reads the counts it sets.
        populatePrizes();
        defaultSwitch();
        // With nothing stored locally, the download and draw chain runs first, and the tab is
        // drawn when prizeDrawHandler finishes.
        if (downloadPrizes) {
            runPrizeProcess();
        } else {
            sLog.w(LOG, "clickedFromTab=" + clickedFromTab + ", displayedTab=" + displayedTab);
            // Example: with no unrevealed or available prizes, clickedFromTab keeps its earlier
            // value; on a first build that is 0, so displayedTab is used, which is 3 if used
            // prizes exist.
            if (clickedFromTab > 1) {
                buttonSwitch(clickedFromTab);
            } else {
                buttonSwitch(displayedTab);
            }
            checkUnrevealedCount();
        }
        return v;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        sLog.w(LOG, "onCreateOptionsMenu ");
        MainLayout.setupActionBar(menu, inflater, R.string.main_tab_prizes);
    }

    /**
     * Wraps the prize in a PrizeParcel under the key "prize" and replaces the container with a
     * PrizeDetail added to the back stack, so Back returns to this list; it is static so the
     * static listeners can call it.
     */
    public static void showPrize(Prize prize) {
        FragmentManager fragmentManager = MainLayout.actSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        PrizeDetail prizeFragment = new PrizeDetail();
        Bundle args = new Bundle();
        PrizeParcel prizeParcel = new PrizeParcel();
        prizeParcel.setPrize(prize);
        args.putParcelable("prize", prizeParcel);
        prizeFragment.setArguments(args);
        fragmentTransaction.replace(R.id.container, prizeFragment);
        fragmentTransaction.addToBackStack("prize");
        fragmentTransaction.commit();
    }

    /**
     * Compares the count kept by QRCommon with the number of stored prizes of status 4465. Null or
     * zero skips the check, and the count is reset to 0 in both branches so each count is acted on
     * once.
     */
    private void checkUnrevealedCount() {
        sLog.w(LOG, "qrCommon.getUnrevealedCount()= " + qrCommon.getUnrevealedCount());
        if (!(qrCommon.getUnrevealedCount() == null) && (qrCommon.getUnrevealedCount() > 0) ) {
            int totalUnRevealCount = Application.productDatasource.getPrizeCount(4465);
            List<Company> companies = Application.productDatasource.getCompanyByStatus("active");
            sLog.w(LOG, "companies.size()= " + companies.size());
            sLog.w(LOG, "totalUnRevealCount= " + totalUnRevealCount);
            // Example: QRCommon reports 3, the datasource holds 2 and one active company exists,
            // so the alert shows and tab 1 is drawn; with 2 or fewer, the count is only cleared.
            if ((qrCommon.getUnrevealedCount() > totalUnRevealCount) && (companies.size() > 0)) {
                qrCommon.setUnrevealedCount(0);
                SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
                settings.getString(Constants.userMemberStatus, "");
                // the draw can finish after this fragment is detached: the alert is the activity's
                CoreMethods.showAlert(activity, "", activity.getString(R.string.prizeNotAvailable), activity.getString(R.string.ok_button));
                // buttonSwitch uses getResources and this fragment's views, which need the
                // fragment to be attached.
                if (isAdded()) {
                    buttonSwitch(1);
                }
            } else {
                qrCommon.setUnrevealedCount(0);
            }
        }
    }

    /**
     * Rebuilds every list from scratch on each call, so calling it again never duplicates entries;
     * the counts always match the list sizes.
     */
    private void populatePrizes() {
        sLog.w(LOG, "prizeListUnrevealed re init");
        prizeListUnrevealed = new ArrayList<Prize>();
        prizeListAvailable = new ArrayList<Prize>();
        prizeListUsed = new ArrayList<Prize>();
        allPrizes = new ArrayList<Prize>();
        prizesUnrevealedCount = 0;
        prizesAvailableCount = 0;
        prizesUsedCount = 0;

        allPrizes = Application.productDatasource.getPrizeList();
        sLog.w(LOG, "allPrizes= " + allPrizes.size());
        // An empty store leaves all lists empty and marks a download as needed.
        if (allPrizes.size() == 0) {
            downloadPrizes = true;
        } else {
            for (int i = 0; i < allPrizes.size(); i++) {
                Prize currentPrize = allPrizes.get(i);
                sLog.w(LOG, "currentPrize= " + currentPrize.toString());

                String today = CoreMethods.todayInUTC();
                String checkDate = currentPrize.getRedeemByDate();
                // prizes without a redeem-by date or past it count as used
                if (checkDate.equalsIgnoreCase("") || checkDate.equalsIgnoreCase("null") || checkDate.compareTo(today) < 0) {
                    sLog.w(LOG, "1 prizeListUsed");
                    prizeListUsed.add(currentPrize);
                    prizesUsedCount++;
                } else {
                    // Example: a status of 4465 or 4471 goes to the unrevealed list and 4466 to
                    // the available list; any other status, like an expired date, goes to the used
                    // list.
                    if (currentPrize.getScratchCardStatus() == 4465) {
                        sLog.w(LOG, "prizeUnrevealed");
                        prizeListUnrevealed.add(currentPrize);
                        prizesUnrevealedCount++;
                    } else if (currentPrize.getScratchCardStatus() == 4471) {
                        prizeListUnrevealed.add(currentPrize);
                        prizesUnrevealedCount++;
                    } else if (currentPrize.getScratchCardStatus() == 4466) {
                        prizeListAvailable.add(currentPrize);
                        prizesAvailableCount++;
                    } else {
                        sLog.w(LOG, "2 prizeListUsed");
                        prizeListUsed.add(currentPrize);
                        prizesUsedCount++;
                    }
                }
            }
        }
        // Unrevealed takes precedence over available; if neither has prizes, clickedFromTab is
        // left as it was.
        if (prizesUnrevealedCount > 0) {
            clickedFromTab = 1;
        } else if (prizesAvailableCount > 0) {
            clickedFromTab = 2;
        }

        sLog.w(LOG, "prizeListUsed.size= " + prizeListUsed.size() + " prizeListUnrevealed = " + prizeListUnrevealed.size());
        // Clearing this lets displayHandler stop re-sending and draw the tab.
        screenRefresh = false;
    }

    /**
     * Picks the first non-empty tab in the order 1, 2, 3, for example counts 0, 4, 2 give tab 2;
     * if every count is zero it stays on 1.
     */
    private void defaultSwitch() {
        sLog.w(LOG, "defaultSwitch()");
        displayedTab = 1;
        if (prizesUnrevealedCount == 0 && prizesAvailableCount > 0) {
            displayedTab = 2;
        }
        if (prizesUnrevealedCount == 0 && prizesAvailableCount == 0 && prizesUsedCount > 0) {
            displayedTab = 3;
        }
    }

    private void showPrizes(int buttonIndex) {
        sLog.w(LOG, "showPrizes prizeListUnrevealed.size()=" + prizeListUnrevealed.size() + ", prizeListAvailable.size()=" + prizeListAvailable.size() + ", prizeListUsed.size()=" + prizeListUsed.size());
        switch (buttonIndex) {
            case 1:
                // Tab 1 reads the datasource afresh for status 4465 instead of using the static
                // list filled by populatePrizes.
                List<Prize> prizes = Application.productDatasource.getPrizeList(4465);
                if(prizes.size() > 0){
                    for (int i=0; i < prizes.size(); i++){
                        Prize test = prizes.get(i);
                        String today = CoreMethods.todayInUTC();
                        String checkDate = test.getRedeemByDate();
                        if (checkDate.equalsIgnoreCase("") || checkDate.equalsIgnoreCase("null") || checkDate.compareTo(today) < 0) {
                            sLog.w(LOG, "1 prizeListUsed");
                            prizes.remove(test);
                            // Stepping the index back makes the loop recheck the element that
                            // moved into the removed slot; removing index 0 sets i to -1, and the
                            // increment brings it back to 0.
                            i--;
                        }
                        sLog.w(LOG, "test.string " + test.toString());
                    }
                    if (prizes.size() > 0){
                        // The filtered list is published here, and listClickUnrevealed indexes it
                        // by row to read the status.
                        UnrevealedPrizes.prizeListUnrevealed = prizes;
                    } else {
                        // placeholder entry so the list shows its empty row
                        Prize onPrize = new Prize();
                        // The id -1 marks a placeholder; both click listeners ignore rows with
                        // that id.
                        onPrize.setId(-1);
                        prizes.add(onPrize);
                    }

                }else {
                    sLog.w(LOG, "add empty prize unrevealed");
                    Prize onPrize = new Prize();
                    onPrize.setId(-1);
                    prizes.add(onPrize);
                }

                // Each tab passes its own status code to the adapter along with its list.
                adapterUnrevealed = new PrizesCustomList(MainLayout.context, R.layout.prize_list, 4465, prizes);
                prizesListUnrevealed.setAdapter(adapterUnrevealed);

                prizesListUnrevealed.setOnItemClickListener(listClickUnrevealed);
                break;
            case 2:
                // The placeholder goes into a list of its own, so a prize revealed later is not
                // added behind it in the shared list.
                List<Prize> available = prizeListAvailable;
                if (available.size() == 0) {
                    Prize onPrize = new Prize();
                    onPrize.setId(-1);
                    available = new ArrayList<Prize>();
                    available.add(onPrize);
                }
                sLog.w(LOG, "prizeListAvailable.size= " + prizeListAvailable.size());
                sLog.w(LOG, "prizeListAvailable= " + prizeListAvailable.toString());

                adapterUnrevealed = new PrizesCustomList(MainLayout.context, R.layout.prize_list, 4466, available);
                prizesListUnrevealed.setAdapter(adapterUnrevealed);

                prizesListUnrevealed.setOnItemClickListener(listClickAvailable);
                break;
            case 3:
                if (prizeListUsed.size() == 0) {
                    Prize onPrize = new Prize();
                    onPrize.setId(-1);
                    prizeListUsed.add(onPrize);
                }
                adapterUnrevealed = new PrizesCustomList(MainLayout.context, R.layout.prize_list, 4468, prizeListUsed);
                prizesListUnrevealed.setAdapter(adapterUnrevealed);

                // Rows in tab 3 do not respond to clicks.
                prizesListUnrevealed.setOnItemClickListener(null);
                break;

        }
    }

    /**
     * Shared by every instance because it is static, so it reaches prizes and views only through
     * static fields.
     */
    private static AdapterView.OnItemClickListener listClickUnrevealed = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            sLog.w("listClickUnrevealed", "onItemClick " + position+ " prizeListUnrevealed= " + prizeListUnrevealed.size());
            if (prizeListUnrevealed.size() > 0) {
                Prize aPrize;
                // position 0 is the pull-to-refresh header; the row shown is the adapter's
                aPrize = adapterUnrevealed.getItem(position-1);
                if(aPrize != null){
                    if ( aPrize.getId() != -1 ) {
                        // The row's status is read from the list published by showPrizes, and the
                        // detail opens only for status 4466; MainLayout's prizes are refreshed
                        // whether or not it opens.
                        Prize testPrize = UnrevealedPrizes.prizeListUnrevealed.get(position-1);
                        if (testPrize.getScratchCardStatus() == 4466){
                            showPrize(aPrize);
                        }
                    }
                }
                MainLayout.updatePrizes();
            }
        }
    };

    /**
     * Reads the static available list directly; position 1 maps to index 0 because of the header,
     * and the empty-list placeholder is never in this list.
     */
    private static AdapterView.OnItemClickListener listClickAvailable = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            sLog.w("listClickAvailable", "onItemClick " + position+ " prizeListAvailable= " + prizeListAvailable.size());
            if (prizeListAvailable.size() > 0) {
                Prize aPrize;
                aPrize = prizeListAvailable.get(position-1);
                if(aPrize != null){
                    if ( aPrize.getId() != -1 ) {
                        showPrize(aPrize);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Highlights the prizes tab in the main navigation and redraws the last tab, so tab 1
        // reflects datasource changes made while this screen was away.
        MainLayout.manageTabs(R.id.NAVIGATION_PRIZES);
        sLog.w(LOG, "onResume clickedFromTab=" + clickedFromTab);
        buttonSwitch(clickedFromTab);
    }

    /**
     * Rebuilds the adapter first, then resets all three buttons to the unselected style, hides the
     * list and styles only the chosen tab. Any index outside 1 to 3 leaves every button unselected
     * and the list hidden.
     */
    private void buttonSwitch(int buttonPressed) {
        sLog.w(LOG, "buttonSwitch=" + buttonPressed);
        clickedFromTab = buttonPressed;
        showPrizes(buttonPressed);
        prizeButton1.setTextColor(getResources().getColor(R.color.rehauRed));
        prizeButton2.setTextColor(getResources().getColor(R.color.rehauRed));
        prizeButton3.setTextColor(getResources().getColor(R.color.rehauRed));
        CoreMethods.setBackground(prizeButton1, R.drawable.round_corners_white_left);
        CoreMethods.setBackground(prizeButton2, R.drawable.square_corners_white);
        CoreMethods.setBackground(prizeButton3, R.drawable.round_corners_white_right);
        prizesListUnrevealed.setVisibility(View.GONE);
        // The empty-message view stays hidden for every tab; empty tabs show the placeholder row
        // instead.
        prizeEmptyMessage.setVisibility(View.GONE);
        prizeEmptyMessage.setTextColor(getResources().getColor(R.color.rehauRed));
        switch (buttonPressed) {
            case 1:
                prizeButton1.setTextColor(getResources().getColor(R.color.white_opaque));
                CoreMethods.setBackground(prizeButton1, R.drawable.round_corners_red_left);
                prizesListUnrevealed.setVisibility(View.VISIBLE);
                prizeEmptyMessage.setText(R.string.prizeAvailableEmpty);
                prizeEmptyMessage.setText(R.string.prizeUsedEmpty);
                break;
            case 2:
                prizeButton2.setTextColor(getResources().getColor(R.color.white_opaque));
                CoreMethods.setBackground(prizeButton2, R.drawable.square_corners_red);
                prizesListUnrevealed.setVisibility(View.VISIBLE);
                break;
            case 3:
                prizeButton3.setTextColor(getResources().getColor(R.color.white_opaque));
                CoreMethods.setBackground(prizeButton3, R.drawable.round_corners_red_right);
                prizesListUnrevealed.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void runPrizeProcess() {
        // The fetch runs on a worker thread, and its result comes back through prizeHandler.
        Thread t = new Thread(prizeRunnableProcess);
        t.start();
    }

    /**
     * Created without a Looper, so it is bound to the creating thread, the UI thread, and
     * handleMessage runs there even when worker threads send the messages. While the fetch is
     * unfinished, it refreshes MainLayout and checks again after 1000 ms; once done, it starts the
     * draw.
     */
    Handler prizeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!myPrizesProcess.isProcessComplete()) {
                MainLayout.updatePrizes();
                Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask() {
                    public void run() {
                        MainLayout.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Thread t = new Thread(prizeRunnable);
                                t.start();
                            }
                        });
                    }
                }, 1000);//Handler check of success
            } else {
                Thread t = new Thread(prizeDrawRunnable);
                t.start();
            }

        }
    };

    /**
     * Keeps re-sending itself through displayRunner while screenRefresh is true; once it is false,
     * it recomputes the default tab and draws it.
     */
    Handler displayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (screenRefresh) {
                Thread t = new Thread(displayRunner);
                t.start();
            } else {
                sLog.w(LOG, "displayHandler = finished");
                defaultSwitch();
                buttonSwitch(displayedTab);
            }

        }
    };

    /**
     * Started by the poll timer only to send another check message; it does not restart the fetch.
     */
    Runnable prizeRunnable = new Runnable() {
        @Override
        public void run() {
            prizeHandler.sendEmptyMessage(0);
        }
    };

    Runnable prizeRunnableProcess = new Runnable() {
        @Override
        public void run() {
            // getPrizes runs on this worker thread before the first completion check is sent.
            myPrizesProcess.getPrizes();
            prizeHandler.sendEmptyMessage(0);
        }
    };

    Runnable displayList = new Runnable() {
        @Override
        public void run() {
            // populatePrizes clears screenRefresh again, so displayHandler reaches its drawing
            // branch on the first message.
            screenRefresh = true;
            populatePrizes();
            displayHandler.sendEmptyMessage(0);
        }
    };

    Runnable displayRunner = new Runnable() {
        @Override
        public void run() {
            displayHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Polls PrizeDrawProcess once a second the same way prizeHandler polls the fetch. On
     * completion, it rebuilds the lists, checks the unrevealed count, updates MainLayout's entries
     * and prizes, closes the refresh header with the current time and redraws the last tab.
     */
    Handler prizeDrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sLog.w(LOG, "handleMessage h01");
            if (!prizeDrawProcess.isComplete()) {
                Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Thread t = new Thread(prizeDrawWaitRunnable);
                                t.start();
                            }
                        });
                    }
                }, 1000);//Handler check of success
            } else {

                sLog.w(LOG, "handleMessage finished, populatePrizes");
                populatePrizes();
                checkUnrevealedCount();
                MainLayout.updateEntries();
                MainLayout.updatePrizes();

                String myPrizesUpdatedTime = CoreMethods.getRefreshTime();
                // The draw can finish after the user has left this screen; the header and buttons
                // are touched only while the view exists and the fragment is attached.
                if (prizesListUnrevealed != null && isAdded()) {
                    ((PullToRefreshListView) prizesListUnrevealed).onRefreshComplete(myPrizesUpdatedTime);
                    buttonSwitch(clickedFromTab);
                }
            }
        }
    };


    Runnable prizeDrawRunnable = new Runnable() {
        @Override
        public void run() {
            sLog.w(LOG, "Runnable r01");
            // startProcess runs on this worker thread, and the first check follows it.
            prizeDrawProcess.startProcess();
            prizeDrawHandler.sendEmptyMessage(0);
        }
    };

    Runnable prizeDrawWaitRunnable = new Runnable() {
        @Override
        public void run() {
            sLog.w(LOG, "Runnable r02");
            // Sends another check without starting the draw again.
            prizeDrawHandler.sendEmptyMessage(0);
        }
    };


    @Override
    public void onStart() {
        super.onStart();
        // Records a screen view each time the fragment starts, including on returns from the back
        // stack.
        MainLayout.easyTracker.set(Constants.screenNameKey, Constants.myPrizesScreen);
        MainLayout.easyTracker.send(MapBuilder.createAppView().build());
    }
}
