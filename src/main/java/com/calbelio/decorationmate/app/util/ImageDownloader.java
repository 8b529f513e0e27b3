/*
 * Starts a new thread for each call. The thread builds a file name from the last path segment of
 * the address, reserves that file in the cache folder, then streams the HTTP body into it. save
 * throws on any folder, status or I/O failure, and download catches every exception, so the thread
 * simply ends after logging.
 */
package com.calbelio.decorationmate.app.util;

import com.calbelio.decorationmate.commons.digest.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image on a worker thread into the app's image cache on external storage and
 * hands the local path to the callback, on that worker thread. A failed download is logged and
 * the callback is not called.
 */
public class ImageDownloader {

	public interface DownloadCallback {
		void onDownloaded(String localPath);
	}

	public static void download(final String url, final DownloadCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String path = save(url);
					if (callback != null) {
						callback.onDownloaded(path);
					}
				} catch (Exception e) {
					AppLogger.logException("image download failed " + url, e);
				}
			}
		}, "ImageDownloader").start();
	}

	private static String save(String url) throws Exception {
		File dir = new File(StoragePaths.getExternalPath("/CalbeLioBusiness/cache/image"));
		if (!dir.exists() && !dir.mkdirs()) {
			throw new java.io.IOException("cannot create " + dir);
		}
		String name = url;
		if (name.contains("?")) {
			// The query is cut off before the name is taken, so ".../a/photo.png?w=200" gives
			// "photo.png"; a name with no dot then gets ".jpg".
			name = name.substring(0, name.indexOf("?"));
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.length() == 0) {
			// An address that ends in "/" leaves an empty name, which is replaced by the current
			// time in milliseconds.
			name = String.valueOf(System.currentTimeMillis());
		}
		if (!name.contains(".")) {
			name += ".jpg";
		}
		File file = new File(dir, name);
		// A name already taken, possibly by another address with the same file name, gets the
		// address's hash in front, so one download never overwrites another's file.
		if (!file.createNewFile()) {
			file = new File(dir, Md5Util.md5(url) + "_" + name);
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 throws before the body is read, so the callback is not
			// called.
			if (code < 200 || code >= 300) {
				throw new java.io.IOException("download failure " + code + " " + url);
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				// out is closed before in, and both are closed even when a read or write fails.
				out.close();
				in.close();
			}
		} finally {
			// Runs after the streams close, and also after any throw.
			connection.disconnect();
		}
		return file.getAbsolutePath();
	}
}
