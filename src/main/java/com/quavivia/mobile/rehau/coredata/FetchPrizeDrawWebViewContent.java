/*
 * Builds the prize-draw page for a WebView and keeps an offline copy. prepare must run first: it
 * sets the context, creates the local folder and binds the handler, and callers must also set
 * displayURL and displayPage. fetchContentRunnable downloads the page, makes relative links
 * absolute, rewrites listed asset URLs to bare file names, and saves the page and any missing
 * assets in the folder. It then signals the handler. getBaseContent instead fills URLcontent from
 * a bundled asset or from the saved copy. All state is static and shared.
 */
package com.quavivia.mobile.rehau.coredata;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 
 * Retrieve the URL content from the configured link
 * and use the result in a WebView
 * Store any necessary files locally.
 * 
 *
 */
public class FetchPrizeDrawWebViewContent{ 

	public static Context context;
	public static String displayURL;
	/**
	 * File name under folderName where the fetched page is saved, and from which getBaseContent
	 * reads it back.
	 */
	public static String displayPage;
	
	public static String folderName;

	/**
	 * Current page HTML, shared by getBaseContent, the runnable and displayURL. prepare empties
	 * it, and displayURL does nothing while it is empty.
	 */
	public static String URLcontent = "";
	private static Handler dataLoadHandler;

	private static String LOG = "PrizeDrawWebViewContent";
	

	/**
	 * Absolute URLs of assets to store, filled from index 0 by the runnable's scan. fileCounter
	 * counts the entries from the last scan, and the array has room for 200.
	 */
	private static String[] fileList = new String[200];
	private static int fileCounter = 0;

	/**
	 * Prepares the local folder and the handler that displays
	 * the content in the given Activity.
	 * @param cntxt
	 */
	public static void prepare(Activity cntxt) {
		context = cntxt;


		folderName = Constants.ROOT_PATH+"app_files/";
		File dir = new File(folderName);
		dir.mkdirs();



		// Handler() binds to the looper of the thread calling prepare, so the display step runs
		// there even when the runnable runs on another thread. The page is displayed only when the
		// device is online.
		dataLoadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				sLog.w(LOG, "in Handler() ");

				// Display the content
				if (CoreMethods.isDeviceOnline(context)) {
					displayURL(cntxt);
				}
			}
		};

		URLcontent = "";

	}

	/**
	 * Same as prepare(Activity), but it uses the application context and later shows the page in
	 * the WebView found under rootView.
	 */
	public static void prepare(View rootView) {

		context = Application.globalApplicationContext;


		folderName = Constants.ROOT_PATH+"app_files/";
		File dir = new File(folderName);
		dir.mkdirs();
		URLcontent = "";
		dataLoadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				sLog.w(LOG, "in Handler() ");


				// Display the content
				if (CoreMethods.isDeviceOnline(context)) {
					
					displayURL(rootView);
				}
			}
		};

	}
	

	/**
	 * Loads the bundled HTML asset into URLcontent, joining its lines with no separator. If
	 * folderName+displayPage already exists, that saved page replaces it. If the asset read fails,
	 * URLcontent keeps its previous value.
	 */
	public static void getBaseContent(){
		AssetManager am = context.getAssets();
		InputStream inputStream;
		String myLine="";
		String ASSETFILE = "prize_draw_webview_content.html";
		try {
			inputStream = am.open(ASSETFILE, AssetManager.ACCESS_STREAMING);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = reader.readLine()) != null) {
				myLine += line;
			}
			// save as baseContent
			URLcontent = myLine;
			
			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Does a file exist in directory
		File myFile = new File(folderName+displayPage);
		String myContent ="";
		if (myFile.exists()){
			try {

				// If file exists use its content instead
				InputStream is = new FileInputStream(myFile);

				byte[] buffer =new byte[0];
				try {
					// The buffer is sized from available() and filled by repeated reads until it
					// is full or read returns -1.
					buffer = new byte[is.available()];
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					int offset = 0;
					int numRead = 0;
					while (offset < buffer.length
							&& (numRead = is.read(buffer, offset, buffer.length - offset)) >= 0) {
						offset += numRead;
					}

					myContent += new String( buffer );
					
					URLcontent = myContent;

				} catch (IOException e) {
					e.printStackTrace();
				}


			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

	}


	public static final Runnable fetchContentRunnable = new Runnable() {

		@Override
		public void run() {
			HttpURLConnection con = null;
			URL url = null;

			String myURL = FetchPrizeDrawWebViewContent.displayURL;
			// get position of the last "/"; the base keeps it
			int slashPosn = myURL.lastIndexOf("/");
			String baseUrl = myURL.substring(0, slashPosn + 1);

			try {
				url = new URL(myURL);
			
			try {
				con = (HttpURLConnection) url.openConnection();
			
			try {

				URLcontent = readStream(con.getInputStream());

				// replace url references in link and script tags
				String doubleQuotePlusHref = "href="+Character.toString ((char) 34);
				String doubleQuotePlusSrc = "src="+Character.toString ((char) 34);
				// Only href values starting with css, theme or content, and src values starting
				// with js, get baseUrl prefixed. For example, href="css/x.css" becomes
				// href="a/b/css/x.css". Inline width: 100% rules are then removed.
				URLcontent = URLcontent.replace(doubleQuotePlusHref+"css",doubleQuotePlusHref+baseUrl+"css");
				URLcontent = URLcontent.replace(doubleQuotePlusHref+"theme",doubleQuotePlusHref+baseUrl+"theme");
				URLcontent = URLcontent.replace(doubleQuotePlusHref+"content",doubleQuotePlusHref+baseUrl+"content");
				URLcontent = URLcontent.replace(doubleQuotePlusSrc+"js",doubleQuotePlusSrc+baseUrl+"js");
				URLcontent = URLcontent.replace("width: 100%;","");
				URLcontent = URLcontent.replace("width:100%;","");


				// now add the referenced files to the list
				// and update their paths to local file names

				String myContent = URLcontent;
				int myPosn0 = 0;
				fileCounter = 0;
				// Scans for attribute values opening with ="http:. After skipping the = and the
				// quote, each value runs to the next double quote.
				String startImage = "=\""+"http:";
				String quote1 = "\""; 
				do {
					myPosn0 = myContent.indexOf(startImage, myPosn0);

					sLog.w(LOG, "myPosn0="+myPosn0);
					if (myPosn0 >= 0) {
						// skip the = and double quote
						myPosn0++;
						myPosn0++;
						int myPosnJs = myContent.indexOf(quote1, myPosn0 + 1);
						String foundURL = myContent.substring(myPosn0, myPosnJs);
						sLog.w(LOG, "foundURL="+foundURL);
						int slashPos = foundURL.lastIndexOf("/");
						String URLfilename = foundURL.substring(slashPos+1);
						sLog.w(LOG, "URLfilename="+URLfilename);

						String fileExt = URLfilename.substring(URLfilename.lastIndexOf(".")+1);

						// only these file types are stored locally
						String allowable = ",js,css,png,jpg,gif,";


						// The extension is looked up in the comma-delimited list. For pic.png,
						// indexOf returns 8, so the URL is recorded and its attribute becomes
						// ="pic.png", which the scan no longer matches. In every case the search
						// resumes two characters past the match.
						if (allowable.indexOf(fileExt)>0){
							// update the fileList
							fileList[fileCounter++] = foundURL;
							// update the content with relative file name
							myContent = myContent.replace("=\""+foundURL+"\"", "=\""+URLfilename+"\"");

						}


					}
				} while (myPosn0 >= 0);

				URLcontent = myContent;

				writeFile(URLcontent, displayPage);


				File[] existingFiles = new File(folderName).listFiles();
				// Store the listed files in folderName
				// Check if file already exists before storing

				for (int filePtr=0;filePtr<fileCounter;filePtr++){
					// does this file exist?
					// get the filename out of the url
					boolean foundFile = false;

					// An asset is downloaded only when no file of that name is in the folder, so
					// an existing file is never replaced by a newer remote one.
					for (int i = 0; i < existingFiles.length; i++) {
						int slashPos = fileList[filePtr].lastIndexOf("/");
						String URLfilename = fileList[filePtr].substring(slashPos+1);

						if ( URLfilename.equals(existingFiles[i].getName()) ){
							foundFile = true;
							break;
						}

					}

					if (!foundFile) {
						// if not found then download
						// get the filename out of the url
						int slashPos = fileList[filePtr].lastIndexOf("/");
						String URLfilename = fileList[filePtr].substring(slashPos + 1);

						con = (HttpURLConnection) new URL(fileList[filePtr]).openConnection();
						// get the contents of the file to store depending on file type
						String fileExt = URLfilename.substring(URLfilename.lastIndexOf(".") + 1);
						// Images are copied byte for byte. js and css files go through readStream,
						// so they get the same line trimming and meta filtering as the page.
						if (fileExt.equals("jpg") || fileExt.equals("png")
								|| fileExt.equals("gif")) {
							readWriteBinaryStream(con.getInputStream(), URLfilename);

						} else {
							writeFile(readStream(con.getInputStream()), URLfilename);

						}
					}
				}


			} catch (IOException e) {
				e.printStackTrace();
			}
			} catch (IOException e) {
				e.printStackTrace();
			} 
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			// Sent after the fetch, including when an IOException was caught, so the handler still
			// gets the chance to display whatever URLcontent holds.
			dataLoadHandler.sendEmptyMessage(0);

		}
	};


	/**
	 * Read the http content of the given input stream into a String.
	 * 
	 * @param in
	 *            InputStream with http content.
	 * @return String with contents from the InputStream.
	 */
	public static String readStream(InputStream in) {

		String newURLcontent = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line;
			boolean echoLine;
			int count = 0;
			// Each line is trimmed and ended with \n. Lines containing <META or <meta are dropped
			// unless they also contain <script or <link, which are checked first.
			while ((line = reader.readLine()) != null) {
				echoLine = true;
				// does line contain "script" ?
				if ((line.indexOf("<script") >= 0)||
						(line.indexOf("<link") >= 0)) {
					echoLine = true;
				} else if (line.indexOf("<META") >= 0 ) {
					sLog.w(LOG, "contains <META - skipping");
					echoLine = false;
				} else if (line.indexOf("<meta") >= 0) {
					sLog.w(LOG, "contains <meta - skipping");
					echoLine = false;
				}


				if (echoLine) {
					newURLcontent += line.trim() + "\n";
				}
				count++;

			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return newURLcontent;
	}

	/**
	 * Copies the stream into folderName/fileName in 1024-byte chunks until read returns -1, then
	 * closes both streams.
	 */
	public static void readWriteBinaryStream(InputStream in, String fileName) {
		BufferedInputStream reader = null;

		final File myFile = new File(folderName, fileName);
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(myFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			reader = new BufferedInputStream(in);

			byte[] buffer =  new byte[1024];
			int byteCount;

			while ((byteCount = reader.read(buffer, 0, 1024)) > 0) {
				fos.write(buffer, 0, byteCount);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
				fos.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Overwrites folderName/FILENAME with the string's bytes in the platform default charset.
	 * Open, write and close errors are only printed.
	 */
	public static void writeFile(String newURLcontent, String FILENAME) {

		// Create the page on the device in folderName

		final File myFile = new File(folderName, FILENAME);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(myFile);

			try {
				fos.write(newURLcontent.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows nothing until URLcontent has content. When online, the WebView loads
	 * Constants.getPrizeContent directly. When offline, it shows the stored HTML with the asset
	 * and local-folder prefixes stripped, so bare file names resolve against the folder given as
	 * the base URL.
	 */
	public static void  displayURL(Activity cntxt ) {

		if (URLcontent.length() > 0) {

			WebView myWebView = (WebView) cntxt.findViewById(R.id.terms_and_privacy_webView);

			if (CoreMethods.isDeviceOnline(context)) {
				myWebView.loadUrl(Constants.getPrizeContent);
				
			} else {
				String newOutput = URLcontent;
				
				newOutput = newOutput.replace("file:///android_asset/","");
				newOutput = newOutput.replace("file://"+folderName, "");

				
				myWebView.loadDataWithBaseURL("file://"+folderName,
						newOutput, "text/html", "utf-8", null);

				myWebView.getSettings().setFixedFontFamily("file:///android_asset/"+Constants.Application_Font_Name);
				
			}
		}
	}

	/**
	 * Same as the Activity version, but it finds the WebView under rootView and clears its form
	 * data before loading the offline copy.
	 */
	public static void  displayURL(View rootView ) {

		if (URLcontent.length() > 0) {

			WebView myWebView = (WebView) rootView.findViewById(R.id.webView);

			if (CoreMethods.isDeviceOnline(context)) {
				myWebView.loadUrl(Constants.getPrizeContent);
				
			} else {
				String newOutput = URLcontent;
				
				newOutput = newOutput.replace("file:///android_asset/","");
				newOutput = newOutput.replace("file://"+folderName, "");

				myWebView.clearFormData();
				myWebView.loadDataWithBaseURL("file://"+folderName,
						newOutput, "text/html", "utf-8", null);

				myWebView.getSettings().setFixedFontFamily("file:///android_asset/"+Constants.Application_Font_Name);
			}
		}
	}

}
