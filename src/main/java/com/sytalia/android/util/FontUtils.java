package com.sytalia.android.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FontUtils {

	private static Typeface normal;
	private static Typeface bold;

	public static void setCustomFont(View topView, AssetManager am) {
		if(normal == null || bold==null) {
			// Loaded from the app assets on first use, then kept in static fields and reused
			// across calls; bold is the same face, made bold.
			normal = Typeface.createFromAsset(am, "fonts/Lobster-1.4.otf");
			bold = Typeface.create(normal, Typeface.BOLD);
		}
		if(topView instanceof ViewGroup) {
			setCustomFont((ViewGroup)topView);
		}
		else if(topView instanceof TextView) {
			setCustomFont((TextView)topView);
		}
		else if(topView instanceof Button) {
			setCustomFont((Button)topView);
		}
	}

	/**
	 * Only TextView and ViewGroup children are handled. A Button is a TextView and takes that
	 * path, and nested groups are walked recursively.
	 */
	private static void processViewGroup(ViewGroup v, int len) {
		for(int i = 0; i < len; i++) {
			View c = v.getChildAt(i);
			if(c instanceof TextView) {
				setCustomFont((TextView)c);
			}
			else if(c instanceof ViewGroup) {
				setCustomFont((ViewGroup)c);
			}
		}
	}

	private static void setCustomFont(ViewGroup v) {
		int len = v.getChildCount();
		processViewGroup(v, len);
	}

	private static void setCustomFont(TextView c) {
		// check tag to decide if bold or not
		Object tag = c.getTag();
		// Any String tag containing "bold", for example "header_bold", selects the bold face. Any
		// other tag, or none, selects the normal face.
		if(tag instanceof String && ((String)tag).contains("bold")) {

			c.setTypeface(bold);
		}
		else {
			c.setTypeface(normal);
		}
	}

	private static void setCustomFont(Button b) {
		// check tag to decide if bold or not
		Object tag = b.getTag();
		if(tag instanceof String && ((String)tag).contains("bold")) {
			b.setTypeface(bold);
		}
		else {
			b.setTypeface(normal);
		}
	}
}
