/*
 * Sets up process-wide state when the app starts: static handles to itself, its package name and
 * the analytics tracker, the image folder with a .nomedia marker, and an opened ProductDatasource
 * shared through a static field. This runs before any activity, so other code reads these statics
 * without creating them.
 */
package com.quavivia.mobile.rehau;

import android.content.Context;

import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.database.ProductDatasource;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.RandomAccessFile;

public class Application extends android.app.Application {
	private static Context context;
	public static Application globalApplicationContext;
	public static String PACKAGE_NAME;
	public static ProductDatasource productDatasource;
	private String LOG = "Application";
	
	public Application() { }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        PACKAGE_NAME = getApplicationContext().getPackageName();
        globalApplicationContext = this;
        MainLayout.easyTracker = EasyTracker.getInstance(this);
        
        File newFolder = new File(Constants.IMAGE_PATH);
		newFolder.mkdirs();
    
		try {
			// IMAGE_PATH must end with a separator for the file to land inside the folder.
			// setLength(0) truncates first, so the file is exactly the 7 bytes of "nomedia" after
			// every start.
			String thisFile 				= Constants.IMAGE_PATH + ".nomedia";
		    RandomAccessFile ram 			= new RandomAccessFile(thisFile, "rw");
		    ram.setLength(0);
		    ram.write("nomedia".getBytes());
		    ram.close();
		} catch (Exception e) {
        	sLog.i(LOG, "error in write:" + e.toString());
		    e.printStackTrace();
		}
		
        productDatasource = new ProductDatasource(this);
        productDatasource.open();

    }

    @Override
    public void onTerminate() { super.onTerminate(); }
}
