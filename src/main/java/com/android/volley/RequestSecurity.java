/*
 * Builds signed request headers. calculateHMAC reduces the called URL to a bare path, hashes
 * non-GET bodies with MD5, and signs a newline-joined text of method, path, content type, body
 * hash and callDate with HMAC-SHA256 under Constants.securityKey. makeHeaders then copies the
 * static dataHash and callDate into the headers, so the two must run in that order without another
 * call in between, and the date header always matches the signed date.
 */
package com.android.volley;

import android.util.Base64;

import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.sLog;

import java.util.HashMap;

public class RequestSecurity {
	public RequestSecurity() { }
	
	private static String LOG 					= "Volley RequestSecurity";
	
	private static String[] methods	= {"GET",
		"POST",
		"PUT"};
	
	public static String callDate = "Tue, 24 Jun 2014 13:38:10";
	public static String dataHash = "";
	
	public static String calculateHMAC(int httpmethod, String calledPath, String data) {
		/**
			This method calculates the HMAC authorisation header key using the API key, the API URL called, 
			the date of the API call, the data tagged on to the API call, and the HTTP method (GET, POST or PUT) used to make 
			the API call.
		 */
		String result = "";
		String calcPath = calledPath;
		if (calcPath.regionMatches(true, 0, Constants.webServiceURL, 0, Constants.webServiceURL.length())) {
			calcPath = calcPath.substring(Constants.webServiceURL.length());
		}
		sLog.w(LOG, "calcPath a="+calcPath);
		
		// An empty path, as when calledPath is exactly the base URL, throws here; makeHeaders
		// catches it and returns an empty map.
		if (!calcPath.substring(0, 1).equalsIgnoreCase("/")) {
			calcPath = "/".concat(calcPath);
		}
		sLog.w(LOG, "calcPath b="+calcPath);
		
		//strip off the query string ?a=b&c=d
		if (calcPath.indexOf("?") > 0) {
			// Example: base URL plus Products?id=3 becomes Products?id=3, then /Products?id=3,
			// then /Products.
			calcPath = calcPath.substring(0, calcPath.indexOf("?"));
		}
		sLog.w(LOG, "calcPath final="+calcPath);
		
		sLog.w(LOG, "callDate="+callDate);
		sLog.w(LOG, "ready to do body");
		String contentType = "application/json";
		sLog.w(LOG, "starting contentType");
		
		if (httpmethod==Request.Method.GET) {
    		dataHash = "";
    		contentType = "";
    	} else {
    		sLog.w(LOG, "building requestData");
    		
    		try {
    			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
    			md.update(data.getBytes());
        		byte[] sourceDataBytes = md.digest();
        		byte [] sourceDataEncoded = Base64.encode(sourceDataBytes, Base64.DEFAULT);
        		// Base64.DEFAULT ends its output with a newline; trim removes it so the header and
        		// the signed text carry only the 24-character form of the 16-byte digest.
        		dataHash = (new String(sourceDataEncoded)).trim();
        		sLog.w(LOG, "dataHash="+dataHash);
    		} catch (Exception e) { }
    	}
		
		sLog.w(LOG, "contentType="+contentType);

        // Indexes methods by the Volley constant (GET 0, POST 1, PUT 2); any other value throws
        // out of range, and makeHeaders then returns an empty map. For a GET of /Products the
        // signed text is GET, /Products, two empty lines, then callDate.
        String resource = methods[httpmethod] + "\n" + calcPath + "\n" + contentType + "\n" + dataHash + "\n" + callDate;

        sLog.w(LOG, "resource=\n"+resource);
        
    	try {
    		javax.crypto.Mac sha256_HMAC = javax.crypto.Mac.getInstance("HMACSHA256");
    		javax.crypto.spec.SecretKeySpec secret = new javax.crypto.spec.SecretKeySpec(Constants.securityKey.getBytes(), sha256_HMAC.getAlgorithm());
    		
            sha256_HMAC.init(secret);
            byte[] prerequestbytes = sha256_HMAC.doFinal(resource.getBytes()); 
    		byte [] requestdataEncoded = Base64.encode(prerequestbytes, Base64.DEFAULT);
    		// If the MAC step throws, result stays empty and the header reads just "ApiAuth ".
    		result = (new String(requestdataEncoded)).trim();
    	} catch (Exception e) { }

		sLog.w(LOG, "auth="+result);
		
		return result;
	}
	
	public static HashMap<String, String> makeHeaders(int httpmethod, String calledPath, String data) {
		sLog.w(LOG, "makeHeaders()");
		HashMap<String, String> params = new HashMap<String, String>();
		try {
    		String authValue = calculateHMAC(httpmethod, calledPath, data);
    		params.put("X-ApiAuth-Date", callDate);
    		params.put("X-ApiAuth-Username", Constants.securityUser);
    		// Content-Md5 is sent only when calculateHMAC left a body hash, so never for GET.
    		if (dataHash.length()>0) { params.put("Content-Md5", dataHash); }
    		params.put("Authorization", "ApiAuth ".concat(authValue));
    	} catch (Exception e) { }
		return params;
	}
}
