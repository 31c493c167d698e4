/*
 * Stand-in for the Facebook SDK 3 (com.facebook.Request). A plain posting service in memory:
 * a POST to a graph path (e.g. "me/feed") from an open session holding "publish_actions" is kept
 * in a list of posts, and the Response carries a GraphObject with the post's new "id".
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	/** Key under which a kept post holds its graph path; its "id" is kept under "id". */
	public static final String GRAPH_PATH = "graph_path";

	private static final List<Bundle> posts = new ArrayList<Bundle>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	/**
	 * The HTTP method is ignored here. Every request is answered as a post, whereas the SDK sends
	 * it with the method given.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	/** The posts kept so far, oldest first: each the request's parameters plus graph path and id. */
	public static List<Bundle> getPosts() {
		synchronized (posts) {
			return new ArrayList<Bundle>(posts);
		}
	}

	Callback getCallback() {
		return callback;
	}

	/** Answers the request as the graph service would. */
	Response run() {
		if (session == null || !session.isOpened() || !session.getPermissions().contains("publish_actions")) {
			return new Response(null, new FacebookRequestError("(#200) The user hasn't authorized the application to perform this action"));
		}
		Bundle post = parameters == null ? new Bundle() : new Bundle(parameters);
		String id;
		synchronized (posts) {
			id = "1000_" + (posts.size() + 1);
			post.putString(GRAPH_PATH, graphPath);
			post.putString("id", id);
			posts.add(post);
		}
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return new Response(new GraphObject(json), null);
	}
}
