/*
 * Contract for types that fill themselves from one JSON object.
 */
package com.sytalia.android.object;

import org.json.JSONObject;

public interface FromJSON {
	abstract Object fromJSON(JSONObject json);
}
