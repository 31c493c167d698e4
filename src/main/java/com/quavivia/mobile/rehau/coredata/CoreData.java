/*
 * Holds session data: loginString is static and shared by all instances, while currentUser belongs
 * to each instance.
 */
package com.quavivia.mobile.rehau.coredata;

import com.quavivia.mobile.rehau.datatypes.User;

public class CoreData {
	
	static public String loginString = null; 
	public void setLoginString(String inString){
		loginString = inString;
	}
	public String getLoginString(){
		return loginString;
	}
	
	public User currentUser = null;
	
	
}
