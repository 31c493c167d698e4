/*
 * Stand-in for the Facebook SDK 3 (com.facebook.model.GraphObject): a JSON object returned by
 * the graph service.
 */
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class with a public constructor here. The SDK's GraphObject is an interface whose instances
 * come from GraphObject.Factory.
 */
public class GraphObject {

	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
