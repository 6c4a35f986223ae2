package com.sytalia.android.util;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ArrayUtils {
	/**
	 * Joins an ArrayList
	 * @param array ArrayList<String>
	 * @param delim delimiter
	 */
	public static String implode(ArrayList<String> array, String delim) {
		// Elements are joined in list order. An empty list gives "".
		return StringUtils.join(array, delim);
	}
}
