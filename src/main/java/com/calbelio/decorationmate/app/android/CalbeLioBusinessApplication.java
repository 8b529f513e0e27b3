/*
 * Runs once per process, before any screen, in a fixed order. Logging is configured first, so the
 * session-cache failure further down can already be logged. Then come the crash handler, the HTTP
 * client, and the session cache, which is stored under the cache directory and given the app's
 * version code. Last, the RoboGuice injector is built from the default module plus RestfulModule,
 * and the chat setup runs.
 */
package com.calbelio.decorationmate.app.android;

import android.app.Application;
import android.content.pm.PackageManager;

import com.calbelio.decorationmate.app.commons.CrashHandler;
import com.calbelio.decorationmate.app.android.chat.ChatSetup;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.http.HttpClient;
import com.calbelio.decorationmate.app.module.RestfulModule;
import com.calbelio.decorationmate.app.util.AppLogger;

import java.io.File;
import java.io.IOException;

import roboguice.RoboGuice;

/**
 * The application: sets up logging, crash reports, the HTTP stack, the session cache and the
 * injector with the REST services and the chat SDK before any screen starts.
 */
public class CalbeLioBusinessApplication extends Application {

	/**
	 * Set at the start of onCreate, so it stays null until the process has created the
	 * application.
	 */
	public static CalbeLioBusinessApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		try {
			AppLogger.configureLogger();
		} catch (RuntimeException e) {
			// no writable log file: logcat only
			e.printStackTrace();
		}
		CrashHandler.getInstance().init(getApplicationContext(), this);

		HttpClient.init(getApplicationContext());
		try {
			// An IOException here is only logged: startup goes on and the cache init is not tried
			// again.
			SessionCache.init(new File(getCacheDir(), "session"), getVersionCode());
		} catch (IOException e) {
			AppLogger.logException("init session cache", e);
		}

		// With annotation databases off, RoboGuice resolves injections by reflection.
		RoboGuice.setUseAnnotationDatabases(false);
		RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
				RoboGuice.newDefaultRoboModule(this), new RestfulModule());
		ChatSetup.init(this);
	}

	private int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be found, version code 1 is handed to the session cache.
			return 1;
		}
	}
}
