/*
 * Runs a fixed chain of data-loading steps one after another, and sets processComplete when the
 * last step finishes. startProcess begins with either the member-details step or the
 * company-plumber step. From there the order is plumber (only when a company ID is stored),
 * company, invite, prize draw, what's hot, then my prizes. Each step has a run method that starts
 * a thread for its start runnable, a handler that checks the step's completion flag, and a wait
 * runnable that sends another message to that handler. The activity, getMember and processComplete
 * fields are static, so the latest instance's values apply to all instances.
 */
package com.quavivia.mobile.rehau.custom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.sLog;

import java.util.Timer;
import java.util.TimerTask;

public class DataLoadProcess {
    private static String LOG = "DataLoadProcess";
    /**
     * Cleared by startProcess and set only after the my-prizes step, so any instance's run changes
     * what isComplete reports for every instance.
     */
    public static boolean processComplete = false;
    /**
     * Each constructor overwrites this field. Every step and polling callback then uses it to
     * reach shared preferences and the UI thread.
     */
    private static Activity activity;

    /**
     * Picks the first step in startProcess. The one-argument constructor resets it to false.
     */
    private static boolean getMember = false;

    private MemberCompanyProcess companyProcess;
    private CompanyPlumberProcess plumberProcess;
    private InviteProcess inviteProcess;
    private PrizeDrawProcess prizeDrawProcess;
    private WhatsHotProcess whatsHotProcess;
    private MyPrizesProcess myPrizesProcess;
    private DetailsProcess detailsProcess;

    public DataLoadProcess(Activity activity){
        sLog.w(LOG, "DataLoadProcess(activity)");
        getMember = false;
        setupProcess(activity);
    }

    public DataLoadProcess(Activity activity, boolean getMember){
        sLog.w(LOG, "DataLoadProcess(activity, member)");
        // The field is static, so this assignment through this changes the value for every
        // instance.
        this.getMember = getMember;
        setupProcess(activity);
    }

    /**
     * Creates a fresh object for every step. These must exist before startProcess, because the
     * handlers and runnables use them directly.
     */
    private void setupProcess(Activity activity){
        sLog.w(LOG, "setupProcess");
        this.activity = activity;

        companyProcess = new MemberCompanyProcess();
        plumberProcess = new CompanyPlumberProcess();
        inviteProcess = new InviteProcess(activity);
        prizeDrawProcess = new PrizeDrawProcess(activity);
        whatsHotProcess = new WhatsHotProcess(activity);
        myPrizesProcess = new MyPrizesProcess(activity);
        detailsProcess = new DetailsProcess();
    }

    public boolean isComplete(){
        return processComplete;
    }


    /**
     * Returns at once after starting the first step on a new thread, so callers must poll
     * isComplete to learn when the whole chain is done. With getMember true the order is details,
     * then plumber and the rest; otherwise the chain starts at plumber.
     */
    public void startProcess(){
        processComplete = false;

        sLog.w(LOG,"startProcess");
        if(getMember) {
            runMemberDetailProcess();
        } else {
            runPlumberProcess();
        }

    }

    // Each step polls its process once a second and starts the next step when it is complete.
    Handler plumberHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            // The no-argument Handler constructor binds to the Looper of the thread that built
            // this instance, so that thread must have one, and every check runs there.
            sLog.w(LOG,"handleMessage 0");
            // If the step is unfinished, a one-shot Timer fires after 1000 ms. From the UI thread
            // it starts a thread that only sends message 0 back here. The check repeats, with no
            // cap, until the flag turns true.
            if(!plumberProcess.isProcessComplete()){
                Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask(){
                    public void run(){
                        pollTimer.cancel(); // the timer's one task ends its thread
                        // The Timer thread is not the UI thread. The hop through runOnUiThread
                        // only starts a new thread, and the next check still runs on this
                        // handler's thread.
                        activity.runOnUiThread(new Runnable(){
                            public void run(){
                                Thread t = new Thread(plumberWaitRunnable);
                                t.start();
                            }
                        });
                    }
                }, 1000);
            } else {
                sLog.w(LOG,"handleMessage finished, runCompanyProcess");
                // CompanyPlumberProcess also marks itself complete on a request error, so a failed
                // fetch still moves the chain on to the company step.
                runCompanyProcess();
            }
        }
    };
    Runnable plumberRunnable = new Runnable() {
        public void run(){
            sLog.w(LOG,"Runnable r01");
            // startProcess only queues the request and returns, so the first check may find the
            // step unfinished.
            plumberProcess.startProcess(activity);

            // Sends the first check; later checks come from plumberWaitRunnable.
            plumberHandler.sendEmptyMessage(0);
        }
    };
    Runnable plumberWaitRunnable = new Runnable() {
        public void run() {
            sLog.w(LOG,"Runnable r02");
            // Message 0 carries no data, and the handler ignores it and simply rechecks the flag.
            plumberHandler.sendEmptyMessage(0);
        }
    };

    Handler companyHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            sLog.w(LOG,"handleMessage h1");
            // Uses the same polling pattern as plumberHandler. When the step is done, the chain
            // moves on to the invite step.
            if(!companyProcess.isProcessComplete()){
                Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask(){
                    public void run(){
                        pollTimer.cancel(); // the timer's one task ends its thread
                        activity.runOnUiThread(new Runnable(){
                            public void run(){
                                Thread t = new Thread(companyWaitRunnable);
                                t.start();
                            }
                        });
                    }
                }, 1000);
            } else {
                sLog.w(LOG,"handleMessage finished, runInviteProcess");
                runInviteProcess();
            }
        }
    };
    Runnable companyRunnable = new Runnable() {
        public void run(){
            sLog.w(LOG,"Runnable r11");
            // preProcess is called first and startProcess second, both on this background thread.
            // Only afterwards is the first check sent.
            companyProcess.preProcess();
            companyProcess.startProcess(activity, true);

            companyHandler.sendEmptyMessage(0);
        }
    };
    Runnable companyWaitRunnable = new Runnable() {
        public void run() {
            sLog.w(LOG,"Runnable r12");
            companyHandler.sendEmptyMessage(0);
        }
    };

    Handler inviteHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            sLog.w(LOG,"handleMessage h2");
            if(!inviteProcess.isComplete()){
                Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask(){
                    public void run(){
                        pollTimer.cancel(); // the timer's one task ends its thread
                        activity.runOnUiThread(new Runnable(){
                            public void run(){
                                Thread t = new Thread(inviteWaitRunnable);
                                t.start();
                            }
                        });
                    }
                }, 1000);
            } else {
                sLog.w(LOG,"handleMessage finished, runPrizeDrawProcess");
                // After invites, the chain goes on to the prize draw.
                runPrizeDrawProcess();
            }
        }
    };
    Runnable inviteRunnable = new Runnable() {
        public void run(){
            sLog.w(LOG,"Runnable r21");
            inviteProcess.startProcess(true);

            inviteHandler.sendEmptyMessage(0);
        }
    };
    Runnable inviteWaitRunnable = new Runnable() {
        public void run() {
            sLog.w(LOG,"Runnable r22");
            inviteHandler.sendEmptyMessage(0);
        }
    };

    Handler prizeDrawHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            sLog.w(LOG,"handleMessage h3");
            if(!prizeDrawProcess.isComplete()){
                Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask(){
                    public void run(){
                        pollTimer.cancel(); // the timer's one task ends its thread
                        activity.runOnUiThread(new Runnable(){
                            public void run(){
                                Thread t = new Thread(prizeDrawWaitRunnable);
                                t.start();
                            }
                        });
                    }
                }, 1000);
            } else {
                sLog.w(LOG,"handleMessage finished, runWhatsHotProcess");
                // After the prize draw, the chain goes on to the what's-hot step.
                runWhatsHotProcess();
            }
        }
    };
    Runnable prizeDrawRunnable = new Runnable() {
        public void run(){
            sLog.w(LOG,"Runnable r31");
            prizeDrawProcess.startProcess(true);

            prizeDrawHandler.sendEmptyMessage(0);
        }
    };
    Runnable prizeDrawWaitRunnable = new Runnable() {
        public void run() {
            sLog.w(LOG,"Runnable r32");
            prizeDrawHandler.sendEmptyMessage(0);
        }
    };

    Handler whatsHotHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            sLog.w(LOG,"handleMessage h4");
            if(!whatsHotProcess.isComplete()){
                Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask(){
                    public void run(){
                        pollTimer.cancel(); // the timer's one task ends its thread
                        activity.runOnUiThread(new Runnable(){
                            public void run(){
                                Thread t = new Thread(whatsHotWaitRunnable);
                                t.start();
                            }
                        });
                    }
                }, 1000);
            } else {
                sLog.w(LOG,"handleMessage finished, runMyPrizes()");
                // After what's hot, the chain goes on to my prizes, the final step.
                runMyPrizes();
            }
        }
    };
    Runnable whatsHotRunnable = new Runnable() {
        public void run(){
            sLog.w(LOG,"Runnable r41");
            whatsHotProcess.startProcess(1, Constants.newsItemsPerPage);

            whatsHotHandler.sendEmptyMessage(0);
        }
    };
    Runnable whatsHotWaitRunnable = new Runnable() {
        public void run() {
            sLog.w(LOG,"Runnable r42");
            whatsHotHandler.sendEmptyMessage(0);
        }
    };

    Handler myPrizesHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            sLog.w(LOG,"handleMessage h5");
            if(!myPrizesProcess.isProcessComplete()){
                Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask(){
                    public void run(){
                        pollTimer.cancel(); // the timer's one task ends its thread
                        activity.runOnUiThread(new Runnable(){
                            public void run(){
                                Thread t = new Thread(myPrizesWaitRunnable);
                                t.start();
                            }
                        });
                    }
                }, 1000);
            } else {
                sLog.w(LOG,"handleMessage finished, setProcessComplete");
                // The last step of every chain. Only here does processComplete become true.
                setProcessComplete();
            }
        }
    };
    Runnable myPrizesRunnable = new Runnable() {
        public void run(){
            sLog.w(LOG,"Runnable r51");
            myPrizesProcess.startProcess(true);

            myPrizesHandler.sendEmptyMessage(0);
        }
    };
    Runnable myPrizesWaitRunnable = new Runnable() {
        public void run() {
            sLog.w(LOG,"Runnable r52");
            myPrizesHandler.sendEmptyMessage(0);
        }
    };

    Handler detailsHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            sLog.w(LOG,"handleMessage 6");
            if(!detailsProcess.isProcessComplete()){
                Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask(){
                    public void run(){
                        pollTimer.cancel(); // the timer's one task ends its thread
                        activity.runOnUiThread(new Runnable(){
                            public void run(){
                                Thread t = new Thread(detailsWaitRunnable);
                                t.start();
                            }
                        });
                    }
                }, 1000);
            } else {
                sLog.w(LOG,"handleMessage finished, setProcessComplete");
                // When details finish, the chain continues into the plumber step instead of
                // ending. A getMember run therefore goes through details first and then every
                // normal step.
                runPlumberProcess();
            }
        }
    };
    Runnable detailsRunnable = new Runnable() {
        public void run(){
            sLog.w(LOG,"Runnable r61");
            detailsProcess.startProcess(activity, true);

            detailsHandler.sendEmptyMessage(0);
        }
    };
    Runnable detailsWaitRunnable = new Runnable() {
        public void run() {
            sLog.w(LOG,"Runnable r62");
            detailsHandler.sendEmptyMessage(0);
        }
    };


    private void runPlumberProcess(){
        sLog.w(LOG, "runPlumberProcess()");
        SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        sLog.w(LOG, "settings.getInt(Constants.userCompanyID, 0)= "+settings.getInt(Constants.userCompanyID, 0));
        // A stored company ID of 0, or none stored (the default is 0), skips the plumber step. For
        // example, userCompanyID 0 goes straight to company, while 12 runs plumber first.
        if(settings.getInt(Constants.userCompanyID, 0)>0){
            // Every step start and every poll uses a new thread; no thread is reused.
            Thread t = new Thread(plumberRunnable);
            t.start();
        } else {
            runCompanyProcess();
        }
    }

    /**
     * Every chain passes through here, whether or not the plumber step ran.
     */
    private void runCompanyProcess(){
        sLog.w(LOG, "runCompanyProcess()");
        Thread t = new Thread(companyRunnable);
        t.start();
    }

    private void runInviteProcess(){
        sLog.w(LOG, "runInviteProcess()");
        Thread t = new Thread(inviteRunnable);
        t.start();
    }

    private void runPrizeDrawProcess(){
        sLog.w(LOG, "runPrizeDrawProcess()");
        Thread t = new Thread(prizeDrawRunnable);
        t.start();
    }

    private void runWhatsHotProcess(){
        sLog.w(LOG, "runWhatsHotProcess()");
        Thread t = new Thread(whatsHotRunnable);
        t.start();
    }

    private void runMyPrizes(){
        sLog.w(LOG, "runMyPrizes()");
        Thread t = new Thread(myPrizesRunnable);
        t.start();
    }

    private void runMemberDetailProcess(){
        sLog.w(LOG, "runMemberDetailProcess()");
        Thread t = new Thread(detailsRunnable);
        t.start();
    }


    /**
     * Reached only from myPrizesHandler, once my prizes report complete.
     */
    private void setProcessComplete(){
        processComplete = true;
    }
}
