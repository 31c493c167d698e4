/*
 * Collects the fields of a Facebook feed post into an Android Bundle through a chained builder.
 * Plain fields go straight into the Builder's bundle, while properties and the action are gathered
 * in two JSONObjects. build() writes each non-empty one into the bundle as a JSON string and
 * passes that same bundle to a new FacebookFeed, whose getBundle() returns it. Calling build()
 * again on one Builder rewrites those strings and returns a feed sharing the same bundle.
 */
package com.quavivia.mobile.rehau.custom;

import android.os.Bundle;

import com.quavivia.mobile.rehau.coredata.sLog;

import org.json.JSONException;
import org.json.JSONObject;

 /*
 *This code builds a bundle parameter for a post to a Facebook wall
 **/
public class FacebookFeed  {
	
		private Bundle mBundle=null;
		private static String LOG="FacebookFeed";
		
	    /**
	     * Private, so instances come only from Builder.build(); the feed keeps a reference to the
	     * Builder's own bundle.
	     */
	    private FacebookFeed(Builder builder) {
	        mBundle = builder.mBundle;
	    }

	    public Bundle getBundle() {
	        return mBundle;
	    }
	
	    /*
		 * This static class is used to build the bundle
		 */
	
	    public static class Builder {
	        JSONObject mProperties = new JSONObject();
	        JSONObject mActions = new JSONObject();
	        Bundle mBundle = new Bundle();

	        public Builder setName(String name) {
	        	mBundle.putString(Parameters.NAME, name);
	            return this;
	        }

	        public Builder setMessage(String message) {
	        	mBundle.putString(Parameters.MESSAGE, message);
	        	return this;
	        }

	        public Builder setLink(String link) {
	        	mBundle.putString(Parameters.LINK, link);
	            return this;
	        }

	        public Builder setPicture(String picture) {
	        	mBundle.putString(Parameters.PICTURE, picture);
	            return this;
	        }

	        public Builder setCaption(String caption) {
	        	mBundle.putString(Parameters.CAPTION, caption);
	            return this;
	        }

	        public Builder setDescription(String description) {
	        	mBundle.putString(Parameters.DESCRIPTION, description);
	            return this;
	        }

	        /**
	         * Stores a text property, and a repeated key replaces the earlier value because
	         * JSONObject.put overwrites. A JSONException is only logged, and the builder is still
	         * returned.
	         */
	        public Builder addProperty(String text, String secondText) {
	        	try {
	        		mProperties.put(text, secondText);
	        	} catch (JSONException e) {
	        		sLog.w(LOG, "error " + e.toString());
	        	}
	        	
	            return this;
	        }

	        /**
	         * Stores a nested link object: ("Site", "Home", "/page") adds
	         * {"Site":{"text":"Home","href":"/page"}} to the properties.
	         */
	        public Builder addProperty(String text, String linkName, String link) {
	            JSONObject json = new JSONObject();
	        	try {
	                json.put("text", linkName);
	                json.put("href", link);
	                mProperties.put(text, json);
	            } catch (JSONException e) {
	            	sLog.w(LOG, "error " + e.toString());
	            }

	            return this;
	        }

	        /**
	         * Holds a single action, so a second call overwrites the name and link set by the
	         * first.
	         */
	        public Builder addAction(String name, String link) {
	        	try {
	        		mActions.put("name", name);
	        		mActions.put("link", link);
	        	} catch (JSONException e) {
	        		sLog.w(LOG, "error" + e.toString());
	        	}
	            return this;
	        }
	        
	        public FacebookFeed build() {
	            // Empty property or action objects are left out of the bundle instead of being
	            // sent as "{}".
	            if (mProperties.length() > 0) {
	            	mBundle.putString(Parameters.PROPERTIES, mProperties.toString());
	            }
	            if (mActions.length() > 0) {
	            	mBundle.putString(Parameters.ACTIONS, mActions.toString());
	            }
	            return new FacebookFeed(this);
	        }

	        static class Parameters {
	            public static final String NAME = "name";
	            public static final String MESSAGE = "message";
	            public static final String LINK = "link";
	            public static final String PICTURE = "picture";
	            public static final String CAPTION = "caption";
	            public static final String DESCRIPTION = "description";
	            public static final String PROPERTIES = "properties";
	            public static final String ACTIONS = "actions";
	        }
	    }
}
