package com.velrano.util;

import org.json.JSONArray;

import java.util.HashSet;
import java.util.Set;

/**
 * JSON array helpers for paged lists.
 */
public class JsonFuns {

	/**
	 * Returns a new array holding the items of first, then those of second. Neither argument is
	 * changed, and a null argument counts as empty.
	 */
	public static JSONArray joinJSONArray(JSONArray first, JSONArray second) {
		JSONArray result = new JSONArray();
		append(result, first, null);
		append(result, second, null);
		return result;
	}

	/**
	 * Like joinJSONArray, but an item whose JSON text equals one already taken is left out, so a
	 * later page that repeats items of an earlier one adds only the new items.
	 */
	public static JSONArray joinJSONArrayQuChong(JSONArray first, JSONArray second) {
		JSONArray result = new JSONArray();
		Set<String> seen = new HashSet<String>();
		append(result, first, seen);
		append(result, second, seen);
		return result;
	}

	private static void append(JSONArray to, JSONArray from, Set<String> seen) {
		if (from == null)
			return;
		for (int i = 0; i < from.length(); i++) {
			Object item = from.opt(i);
			if (seen != null && !seen.add(String.valueOf(item)))
				continue;
			to.put(item);
		}
	}
}
