/*
 * Contract for types that fill themselves from a JSON array.
 */
package com.sytalia.android.object;

import org.json.JSONArray;

public interface FromJSONArray {
	abstract Object fromJSONArray(JSONArray json);
}
