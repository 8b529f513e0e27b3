/*
 * Prefixes a relative path with either the shared external storage root or the app's own external
 * files directory, adding a leading slash when one is missing. A null or empty path is returned
 * unchanged.
 */
package com.calbelio.decorationmate.app.util;

import android.content.Context;
import android.os.Environment;

import roboguice.util.Strings;

/**
 * 对SD卡路径进行操作
 */
public class StoragePaths {

	/**
	 * 返回外置存储卡下的路径
	 */
	public static String getExternalPath(String path) {
		if (!Strings.isEmpty(path)) {
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			path = Environment.getExternalStorageDirectory() + path;
		}
		return path;
	}

	/**
	 * 返回应用程序在外部存储器上的专用文件目录下的路径，该目录在用户卸载应用程序时被删除。
	 */
	public static String getExternalFilesPath(Context context, String path) {
		if (!Strings.isEmpty(path)) {
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			// The directory File is joined to the path by string concatenation, which uses its
			// path text.
			path = context.getExternalFilesDir(null) + path;
		}
		return path;
	}
}
