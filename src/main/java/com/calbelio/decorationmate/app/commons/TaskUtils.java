/*
 * Cancels an AsyncTask with interruption, unless the task is null or already cancelled.
 */
package com.calbelio.decorationmate.app.commons;

import android.os.AsyncTask;

public class TaskUtils {
	
	public static void cancelTask(AsyncTask<?,?,?> task) {
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
	}

}
