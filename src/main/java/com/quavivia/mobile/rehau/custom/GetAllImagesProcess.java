/*
 * Downloads, in the background, every image URL from the what's-hot and prize lists whose file is
 * not yet stored in the image folder, and asks the main layout to recheck its images after each
 * new file and once at the end. startProcess builds the URL list on the calling thread, removes
 * duplicates, then starts an AsyncTask that fetches the files in order, pausing half a second
 * between them. The flags and URL list are static, so every instance shares one run state:
 * isRunning stays true from startProcess until onPostExecute sets isComplete.
 */
package com.quavivia.mobile.rehau.custom;

import android.app.Activity;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.Prize;
import com.quavivia.mobile.rehau.datatypes.ScreenInfo;
import com.quavivia.mobile.rehau.datatypes.WhatsHot;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class GetAllImagesProcess {
    private String LOG = "GetAllImages";
    private Activity activity;
    private static boolean isComplete = false;
    private static boolean isRunning = false;
    private static List<WhatsHot> whatsHotList = new ArrayList<WhatsHot>();
    private static List<Prize> prizeList = new ArrayList<Prize>();
    private static List<String> imagesList;

    public GetAllImagesProcess(Activity activity) {
        this.activity = activity;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void startProcess() {
        isComplete = false;
        isRunning = true;

        whatsHotList = Application.productDatasource.getWhatsHot();
        prizeList = Application.productDatasource.getPrizeList();
        imagesList = new ArrayList<String>();

        ScreenInfo screenInfo = CoreMethods.screenSize(activity);

        for (int i = 0; i < whatsHotList.size(); i++) {
            String url;
            // Screens with a scale factor of 2.0 or more take the large image and fall back to the
            // small one when the large URL is not valid; a factor of 1.5 always takes the small
            // image.
            if (screenInfo.getScaleFactor() >= 2.0) {
                url = whatsHotList.get(i).getLargeImageUrl();
                if (!URLUtil.isValidUrl(url)) {
                    url = whatsHotList.get(i).getSmallImageUrl();
                }

            } else {
                url = whatsHotList.get(i).getSmallImageUrl();
            }
            sLog.w(LOG, "url= " + url);
            if (URLUtil.isValidUrl(url)) {
                imagesList.add(url);
            }
        }


        for (int i = 0; i < prizeList.size(); i++) {
            String url = prizeList.get(i).getMobileImageUrl();
            if (URLUtil.isValidUrl(url)) {
                imagesList.add(url);
            }
        }

        // A LinkedHashSet keeps the first occurrence in order, so a list of a, b, a becomes a, b
        // and each file is fetched once.
        List<String> listWithoutDuplicates = new ArrayList<String>(
                new LinkedHashSet<String>(imagesList));
        imagesList = listWithoutDuplicates;

        ImportImages runner = new ImportImages();
        runner.execute("");
    }

    private void refreshScreen() {
        // The extra thread only posts to the UI thread, where imageScreenChecker runs.
        Thread t = new Thread() {
            public void run() {

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        sLog.w(LOG, "updateScreen");
                        MainLayout.imageScreenChecker();
                    }
                });
            }
        };

        t.start();
    }

    private void grabImage(int position) {
        // Guards against the list being replaced or shortened while the background loop is
        // running.
        if (imagesList != null && imagesList.size() > position) {
            String imageURL = imagesList.get(position);

            sLog.w(LOG, "imageURL= " + imageURL);

            // The local file name is the last path segment, so a URL ending in /img/photo.png is
            // stored as photo.png.
            String fileName = imageURL.substring(imageURL.lastIndexOf('/') + 1);

            if (imageURL != null) {
                File currentFile = new File(Constants.IMAGE_PATH, fileName);
                sLog.w(LOG, "currentFile.exists()= " + currentFile.exists());
                // Files already on disk are skipped, so a repeat run downloads and redraws only
                // for new images.
                if (!currentFile.exists()) {
                    CoreMethods.downloadFile(imageURL, fileName);
                    refreshScreen();
                }
            }
        }
    }

    private class ImportImages extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... param) {
            if (imagesList != null) {

                sLog.w(LOG, "start ImportImages");

                for (int i = 0; i < imagesList.size(); i++) {
                    grabImage(i);
                    try {
                        // Spaces out the downloads; ten images take at least five seconds.
                        Thread.sleep(500);
                    } catch (Exception err) {
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String params) {

            sLog.w(LOG, "onPostExecute ImportImages");
            refreshScreen();
            isComplete = true;
            isRunning = false;

        }
    }
}
