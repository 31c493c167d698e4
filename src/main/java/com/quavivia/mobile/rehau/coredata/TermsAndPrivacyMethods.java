/*
 * Loads a terms or privacy HTML page into a WebView, either from a bundled asset, from a copy
 * cached under folderName, or by downloading it. A prepare overload must run first: it sets the
 * context, creates the cache folder and binds a Handler to the calling thread's looper.
 * fetchContentRunnable then downloads displayURL, rewrites its links, caches the page as
 * displayPage along with its js, css and image files, and signals that Handler. The Handler then
 * calls the matching displayURL overload, which loads URLcontent into the WebView. All state lives
 * in static fields shared by every caller.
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

public class TermsAndPrivacyMethods {
	
	// displayPage and displayURL must be set by the caller.
	//
	public static Context context                           = null;
	/**
	 * File name under folderName used to save and later reload the fetched page; getBaseContent
	 * and the runnable both need it.
	 */
	public static String  displayPage                       = null;
	public static String  displayURL                        = null;
	
	public static String folderName;
	/**
	 * Holds the HTML currently to be shown; it starts as a placeholder and is replaced by asset,
	 * cached or downloaded content.
	 */
	public static String URLcontent                         = "Please wait while we download the content";

	private static Handler dataLoadHandler                  = null;
    private static String LOG                               = "TermsAndPrivacyMethods";
    /**
     * URLs of referenced resources found in the fetched page; at most 200 are recorded, and
     * fileCounter counts the used slots.
     */
    private static String[] fileList                        = new String[200];
    private static int fileCounter                          = 0;

    public static void prepare(Activity activity)
	{
        context = activity;

		folderName = Constants.ROOT_PATH + "app_files/";
        File folder = new File(folderName);
        folder.mkdirs();
        
        // A Handler built without a looper is bound to the current thread, so the page display
        // always runs on the thread that called prepare, whichever thread runs the runnable.
        dataLoadHandler = new Handler( ) {
			public void handleMessage( Message message ) {
		    	sLog.w(LOG, "in Handler() ");
		    	displayURL(activity);
			}
		};
	}
	
	/**
	 * Needs prepare and displayURL set beforehand; it reads the displayURL field, not the method.
	 */
	public static final Runnable fetchContentRunnable = new Runnable(){
		public void run() {
			String myURL = displayURL;
			// Reset on every run so resources from an earlier page are not fetched again.
			fileCounter = 0;
			int slashPosn = myURL.lastIndexOf("/");
			String baseUrl = myURL.substring(0, slashPosn + 1); // the base keeps its last "/"
			URL url;
			try {
				url = new URL(myURL);
				HttpURLConnection con;
				try {
					con = (HttpURLConnection)url.openConnection();
					try {		
						URLcontent = readStream(con.getInputStream());
						// make relative links to these folders absolute
						String doubleQuotePlusHref = "href=" + Character.toString('"');
						String doubleQuotePlusSrc = "src=" + Character.toString('"');

						URLcontent = URLcontent.replace(doubleQuotePlusHref+"css", doubleQuotePlusHref+baseUrl + "css");				
						URLcontent = URLcontent.replace(doubleQuotePlusHref+"theme", doubleQuotePlusHref+baseUrl + "theme");				
						URLcontent = URLcontent.replace(doubleQuotePlusHref+"content", doubleQuotePlusHref+baseUrl + "content");		
						URLcontent = URLcontent.replace(doubleQuotePlusSrc+"js", doubleQuotePlusSrc+baseUrl + "js");
						
						// we also try to prevent the webView from forcing a horizontal pan
						URLcontent = URLcontent.replace("width: 100%;", "");
						URLcontent = URLcontent.replace("width:100%;", "");
						
						// now do a search for other referenced files.
						String searchItem = "=\"http:";
						int myPosn0 = -1;
						int myPosn1 = -1;
						int myPosn2 = 0;
						do {
							myPosn0 = URLcontent.indexOf(searchItem,myPosn2);	
							sLog.w(LOG, "myPosn0=" + myPosn0);
							if (myPosn0 >= 0) {
								// The search resumes just past the match; the link is replaced
								// with a shorter file name at the same spot, so earlier text does
								// not move.
								myPosn2 = myPosn0 + 2;
								myPosn1 = URLcontent.indexOf("\"", myPosn0+3);

								String foundURL = URLcontent.substring(myPosn0+2, myPosn1);
								sLog.w(LOG, "foundURL=" + foundURL);

								String URLfilename = foundURL.substring(foundURL.lastIndexOf("/")+1);
								sLog.w(LOG, "URLfilename=" + URLfilename);
								// files of these types are cached locally and referenced by file name
								String fileExt = URLfilename.substring(URLfilename.lastIndexOf(".")+1);
								String djtFileTypes = ",js,css,png,jpg,gif,";
								// The type list starts with a comma, so a match is at a position
								// above zero; e.g. "logo.png" gives "png" at index 8 and is
								// recorded, while a not-found -1 is skipped.
								int djtFileTypePosition = djtFileTypes.indexOf(fileExt);
								if (djtFileTypePosition > 0 && fileCounter < fileList.length) {						
									fileList[fileCounter++] = foundURL;
									// The page now refers to the bare file name, which displayURL
									// resolves against the cache folder.
									URLcontent = URLcontent.replace("=\"" + foundURL + "\"", "=\"" + URLfilename + "\"");
								}								
							}
						} while (myPosn0 >= 0);
						
						writeFile(URLcontent, displayPage);
						
						// The folder is listed once, before any download, so only files that were
						// already cached count as present.
						File[] files = new File(folderName).listFiles();
						 
						for (int j = 0; j < fileCounter; j++ ) {							
						
							// for this file, check if it exists. If it does, no need to download it.							
								
							boolean fileFound = false;		
							// Matching is by file name only, so a cached file with the same name
							// is reused even if it came from a different URL.
							for (int i = 0; i < files.length; i++) {
								myPosn2 = fileList[j].lastIndexOf("/");
								String URLfilename = fileList[j].substring(myPosn2+1);								
									if(URLfilename.equals(files[i].getName())) {
										fileFound = true;
										break;
									}							
							}
								
							// if the file IS NOT FOUND, download it and save it
							if (!fileFound) {
									
								myPosn2 = fileList[j].lastIndexOf("/");
								String URLfilename = fileList[j].substring(myPosn2+1);								
								URL fileURL = new URL(fileList[j]);
								HttpURLConnection con2 = (HttpURLConnection)fileURL.openConnection();
								//check for image and if so get binary
								String fileExt = URLfilename.substring(URLfilename.lastIndexOf(".")+1);
								// Images are copied byte for byte; js and css go through
								// readStream, which trims lines and drops meta lines.
								if ((fileExt.equals("jpg")) || (fileExt.equals("png")) || (fileExt.equals("gif"))) {
									readWriteBinaryStream( con2.getInputStream(), URLfilename);
								} else {
									writeFile(readStream(con2.getInputStream()), URLfilename);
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
			
			// Sent even when a step above failed, so the display then shows whatever URLcontent
			// holds at that point.
			dataLoadHandler.sendEmptyMessage(0);			
		}
	};

	/**
	 * Same as the Activity overload, but uses the global application context and looks up the
	 * WebView under the given view.
	 */
	public static void prepare(View rootView)
	{
        context = Application.globalApplicationContext;

		folderName = Constants.ROOT_PATH + "app_files/";
        File folder = new File(folderName);
        folder.mkdirs();
        
        dataLoadHandler = new Handler( ) {
            public void handleMessage( Message message ) {
            	sLog.w(LOG, "in Handler() ");
            	displayURL(rootView);
            }
        };       
	}
		
	/**
	 * Needs context and folderName from prepare. The asset lines are joined with no line breaks;
	 * if displayPage was already cached, its content replaces the asset version.
	 */
	public static void getBaseContent() {
		// Retrieve the data in the general html file from assets.
        AssetManager am = context.getAssets();
		String line;
        String assetContent = "";
		String fileContent = "";
		final String ASSETFILE = "terms_and_privacy.html";
		
        try {
              InputStream is = am.open(ASSETFILE, AssetManager.ACCESS_STREAMING);	
              BufferedReader assetReader = new BufferedReader(new InputStreamReader(is));
              while((line = assetReader.readLine()) != null) {
            	  assetContent = assetContent + line;
              }
              URLcontent = assetContent;
              assetReader.close();
        } catch (IOException e) {
              e.printStackTrace();
        }
        
		// Use the downloaded copy of the page if there is one.
		File file = new File (folderName + displayPage);
		if (file.exists()) {
			FileInputStream fs;
			try {
				fs = new FileInputStream(file);
				byte[] buffer = new byte[1024];
				int i = 0;
				int len;
				try {
					while ((len = fs.read(buffer)) != -1)	{
						line = new String(buffer, 0, len);
						fileContent = fileContent + line;
						i++;
					}
					fs.close();
					URLcontent = fileContent;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
	}

    /**
	 * readStream
	 * fetch entire string data stream from Inputstream and write the results back in a string,
	 * skipping meta lines
	 *
	 * @param
	 * InputStream
	 *
	 * @return
	 * String
	 */
	public static String readStream(InputStream in)
	{
		BufferedReader reader = null;
		String newURLcontent = "";
		
		try {
			  reader = new BufferedReader(new InputStreamReader(in));    
			  String line = "";
			  int i = 0;
			  // A line containing "<script" or "<link" is always kept, even if it also contains a
			  // meta tag; any other line containing "<META" or "<meta" is dropped. Kept lines are
			  // trimmed and end with "\n".
			  while ((line = reader.readLine()) != null) {
			    boolean addLine = true;
			    if ((line.indexOf("<script") >= 0) || (line.indexOf("<link")) >= 0 ) {
			    	// script and link lines are always kept
			    } else if (line.indexOf("<META") >= 0 ) {
			    	addLine = false;
			    	sLog.w(LOG, "contains <META - skipping");
			    } else if (line.indexOf("<meta") >= 0 ) {
			    	addLine = false;
			    	sLog.w(LOG, "contains <meta - skipping");
			    }		    
			    if (addLine) {
			    	newURLcontent = newURLcontent + line.trim() + "\n";
			    }
			    i++;
			  }
			  reader.close();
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
     * Copies the stream in 1024-byte chunks to folderName/fileName, replacing any existing file.
     */
    public static void readWriteBinaryStream(InputStream in, String fileName) {

		BufferedInputStream reader = null;
		
        File file = new File(folderName, fileName);
        FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		try {
			  reader = new BufferedInputStream(in);    
			  byte[] buffer = new byte[1024];
			  int len1 = 0;
			  while ((len1 = reader.read(buffer, 0, 1024)) > 0) {
			        output.write(buffer, 0, len1); //Write new file
			  }
			  reader.close();
			  output.close();
			  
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
		return;
	}
	
	// Method for when file data is a string
	public static void writeFile(String content, String FILENAME) {
		File file = new File (folderName, FILENAME);
		FileOutputStream fos;
		try {		  			
			fos = new FileOutputStream(file);	
			try {
			  fos.write(content.getBytes());		 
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
		return;
	}

	public static void displayURL(Activity activity)
	{
		// An empty URLcontent leaves the WebView unchanged.
		if (URLcontent.length() > 0 ) {
            WebView myWebView = (WebView) activity.findViewById(R.id.terms_and_privacy_webView);
            String newOutput = URLcontent;
            newOutput = newOutput.replace("file:///android_asset/","");
            newOutput = newOutput.replace("file://"+folderName,"");

			myWebView.loadDataWithBaseURL("file://"+folderName, newOutput, "text/html", "utf-8", null);
			myWebView.getSettings().setFixedFontFamily("file:///android_asset/" + Constants.Application_Font_Name);
		}
		
		return;	
	}

    /**
     * Same as the Activity overload, but finds the WebView under rootView.
     */
    public static void displayURL(View rootView)
    {
        if (URLcontent.length() > 0 ) {
            WebView myWebView = (WebView) rootView.findViewById(R.id.terms_and_privacy_webView);
            String newOutput = URLcontent;
            newOutput = newOutput.replace("file:///android_asset/","");
            newOutput = newOutput.replace("file://"+folderName,"");

            myWebView.loadDataWithBaseURL("file://"+folderName, newOutput, "text/html", "utf-8", null);
            myWebView.getSettings().setFixedFontFamily("file:///android_asset/" + Constants.Application_Font_Name);
        }

        return;
    }
}
