/*
 * Installs a process-wide handler for uncaught exceptions. When a thread dies, it records the
 * time, the package version and each readable field of android.os.Build into one ordered map. It
 * then appends the stack trace and its chain of causes, writes the text to a timestamped log file
 * on external storage, and hands the exception on to the handler that was installed before. init
 * must run first, because the crash path reads the context stored there. The map is never cleared,
 * so entries from one crash stay in place for the next.
 */
package com.calbelio.decorationmate.app.commons;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.calbelio.decorationmate.app.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Handler that was the default when init ran; each crash is passed on to it after the log is
	 * written.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	private static CrashHandler instance = new CrashHandler();
	private Context context;
	/**
	 * LinkedHashMap keeps insertion order, so the report lists the date, then the version, then
	 * the Build fields; a repeated key overwrites its value in place.
	 */
	private Map<String, String> deviceInfo = new LinkedHashMap<String, String>();
	/**
	 * Uses only hyphens so the time can sit inside a file name without colons or spaces.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	private Application application;

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * Call once. A second call would read this same object back as the previous default handler.
	 */
	public void init(Context context, Application application) {
		this.application = application;
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A separate formatter that adds milliseconds for the report body. On the first crash this
		// key goes in first, so it heads the report.
		deviceInfo.put("DATE TIME", new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss:SSS").format(new Date()));
		handleException(ex);
		// Without an earlier handler, the process is killed directly rather than left running
		// after the exception.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private void handleException(Throwable ex) {
		if (ex == null) {
			return;
		}
		collectDeviceInfo(context); 	// 收集设备信息
		saveCrashLog(ex);				// 保存错误报告文件
	}

	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager(); // 获得包管理器
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName); // 保存版本名称
				deviceInfo.put("versionCode", versionCode);	// 保存版本号
			}
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.logException("an error occured when collect package info", e);
		}

		// get(null) reads each field's value. A field whose value is null, or that cannot be read,
		// throws; the exception is caught and logged, and that field is left out.
		Field[] fields = Build.class.getDeclaredFields();	// 使用反射来收集设备信息.在Build类中包含各种设备信息,
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
			} catch (Exception e) {
				AppLogger.logException("an error occured when collect crash info", e);
			}
		}

	}

	/** 保存错误信息到文件中 */ 
	private String saveCrashLog(Throwable ex) {
		// The report body is built as key=value lines, one per map entry.
		StringBuffer sb = new StringBuffer(); 
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) { 
			sb.append(entry.getKey() + "=" + entry.getValue() + "\n"); 
		}
		
		Writer writer = new StringWriter(); 
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter); 
		Throwable cause = ex.getCause();
		
		// Each cause is printed again in full after the main trace.
		while (cause != null) { 
			cause.printStackTrace(printWriter); 
			cause = cause.getCause(); 
		}
		printWriter.close();
		
		String result = writer.toString(); 
		sb.append(result);
		
		String fileName = null;
		try { 
			
			long timeStamp = System.currentTimeMillis(); 
			String time = dateFormat.format(new Date());
			// For example, error-<yyyy-MM-dd-HH-mm-ss>-<epoch millis>.log; the millis part keeps
			// two crashes in the same second apart.
			fileName = "error-" + time + "-" + timeStamp + ".log"; 
			
			// When storage is not mounted, nothing is written, but the file name set above is
			// still returned.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CalbeLioBusiness/cache/crashs";
				
				File dir = new File(path); 
				
				if (!dir.exists()) { 
					dir.mkdirs(); 
				} 
				
				FileOutputStream fos = new FileOutputStream(path + File.separator + fileName); 
				
				fos.write(sb.toString().getBytes()); 
				fos.flush(); 
				fos.close(); 
				
			} 
		} catch (Exception e) { 
			AppLogger.logException("an error occured while writing file...", e); 
			// Null tells the caller that the write failed.
			fileName = null; 
		} 
		
		return fileName; 
	}

}
