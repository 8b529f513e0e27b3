/*
 * Thin wrappers over one private SharedPreferences file, named by PREFS_NAME, that store long and
 * string values. ApkDownloader keeps its download ids here. Writes use commit, so they finish
 * before returning and report whether they were saved.
 */
package com.calbelio.decorationmate.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPrefs {
	/**
	 * The field is public and not final, so reassigning it sends every later read and write to a
	 * different file.
	 */
	public static String PREFS_NAME = "VersionUpdate";

	public static boolean putLong(Context context, String key, long value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putLong(key, value);
		return editor.commit();
	}

	public static long getLong(Context context, String key) {
		// Callers treat -1 as absent, so a stored -1 cannot be told apart from a missing key.
		return getLongOrDefault(context, key, -1);
	}

	public static long getLongOrDefault(Context context, String key, long defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(key, defaultValue);
	}

	/**
	 * Removing a key that is not present still commits the editor.
	 */
	public static boolean remove(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.remove(key);
		return editor.commit();
	}

	public static boolean putString(Context context, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	public static String getString(Context context, String key, String defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}
}
