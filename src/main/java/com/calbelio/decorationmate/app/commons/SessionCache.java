/*
 * Keeps session objects under small integer keys in two layers: an in-process SparseCache and a
 * DiskLruCache of up to 64 MB in a given directory. put writes both layers. get reads memory
 * first, falls back to disk, and copies any disk hit back into memory. Disk entries are named by
 * the MD5 of the key's decimal string and hold the serialized object. getInstance returns null
 * until init has run, and only Serializable values reach disk.
 */
package com.calbelio.decorationmate.app.commons;

import com.calbelio.decorationmate.cache.SparseCache;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.commons.digest.Md5Util;
import com.calbelio.decorationmate.commons.serialize.ObjectCodec;
import com.jakewharton.disklrucache.DiskLruCache;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public class SessionCache {

	/**
	 * Each key's decimal text is hashed for the disk name, so the same number always maps to the
	 * same disk entry.
	 */
	public static int KEY_LOGIN_RESULT = 1;
	public static int KEY_USER_INFO = 2;

	public static int KEY_ROLE_USERS = 3;
	public static int KEY_DEPT_USERS = 4;
	public static int KEY_DEPARTMENTS = 5;
	public static int KEY_OPERATE_DEPARTMENTS = 6;
	public static int KEY_USERS = 7;

	private SparseCache memoryCache;
	private DiskLruCache diskCache;

	public SessionCache(File dir, int appVersion) throws IOException {
		memoryCache = SparseCache.getInstance();
		// One value slot per entry, written and read at index 0.
		int valueCount = 1;
		// 64 * 1024 * 1024 = 67,108,864 bytes.
		long maxSize = 64 * 1024 * 1024;
		diskCache = DiskLruCache.open(dir, appVersion, valueCount, maxSize);
	}

	/**
	 * volatile, so a thread calling getInstance sees the instance that init assigned on another
	 * thread.
	 */
	private static volatile SessionCache instance;

	public static SessionCache getInstance() {
		return instance;
	}

	public static void init(File dir, int appVersion) throws IOException {
		// Each call replaces the instance and opens the disk cache again.
		instance = new SessionCache(dir, appVersion);
	}

	public void put(int key, Object object) {
		// Null is ignored, so put(key, null) does not clear a key; use remove for that.
		if (object != null) {
			memoryCache.put(key, object);

			saveToDisk(key, object);
		}
	}

	private void saveToDisk(int key, Object value) {
		if (value instanceof Serializable) {
			String md5Key = Md5Util.md5(key + "");
			boolean ok = false;
			try {
				// Any old entry is removed before a new edit is opened on the same name.
				if (diskCache.get(md5Key) != null) {
					diskCache.remove(md5Key);
				}
				DiskLruCache.Editor editor = diskCache.edit(md5Key);
				
				ok = writeValue((Serializable) value, editor);

				// Commit only after a full write; abort discards a partial one, so the old value
				// is simply gone rather than corrupted.
				if (ok) {
					editor.commit();
				} else {
					editor.abort();
				}
			} catch (Exception e) {
				AppLogger.logException("save to local dir", e);
			}
		}
	}

	private boolean writeValue(Serializable value, DiskLruCache.Editor editor) {
		boolean isOk = false;
		OutputStream stream = null;
		try {
			stream = editor.newOutputStream(0);

			byte[] buf = ObjectCodec.serialize(value);
			stream.write(buf);
			isOk = true;
		} catch (IOException e) {
			AppLogger.logException("save to local dir", e);
		} catch (Exception e) {
			AppLogger.logException("save to local dir", e);
		} finally {
			if (stream != null) {
				try {
					stream.flush();
					stream.close();
				} catch (IOException e) {
					AppLogger.logException("save to local dir", e);
				}
			}
		}
		return isOk;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(int key) {
		T object = (T) memoryCache.get(key);

		// an incomplete login result in memory is treated as missing
		if (object != null && object instanceof LoginResult) {
			LoginResult lr = (LoginResult) object;
			// The completeness check applies only to the memory copy. A login result with, for
			// example, an empty auth list falls through to disk, and the disk copy is returned
			// without this check.
			if (lr.getAuth().size() == 0 || lr.getCompany() == null
					|| lr.getCompanyName().equals("")
					|| lr.getCuser_id() == null
					|| lr.getShortName().equals("")
					|| lr.getCompany_id() == null) {
				object = null;
			}
		}

		if (object == null) {
			AppLogger.logInfo("app session get value is null, key = " + key);
			object = (T) readFromDisk(key);
			if (object != null) {
				AppLogger.logInfo("put cache, key = " + key);
				// A disk hit is put back into memory only, without being rewritten to disk.
				memoryCache.put(key, object);
			}
		}
		return object;
	}

	private Serializable readFromDisk(int key) {
		Serializable object = null;
		String md5Key = Md5Util.md5(key + "");

		try {
			if (diskCache.get(md5Key) != null) {
				DiskLruCache.Snapshot snapshot = diskCache.get(md5Key);
				if (snapshot != null) {
					object = ObjectCodec.deserialize(IOUtils.toByteArray(snapshot.getInputStream(0)));
				}
			}
		} catch (IOException e) {
			AppLogger.logException("get to local dir", e);
		} catch (Exception e) {
			AppLogger.logException("get to local dir", e);
		}
		// Null on a miss or on any read or deserialize failure; errors are logged, not thrown.
		return object;
	}

	public void remove(int key) {
		// Removes the key from both layers.
		memoryCache.remove(key);
		try {
			diskCache.remove(Md5Util.md5(key + ""));
		} catch (IOException e) {
			AppLogger.logException("remove to local dir", e);
		}
	}

	public LoginResult getLoginResult() {
		return get(KEY_LOGIN_RESULT);
	}

	/**
	 * Returns the same object as getLoginResult.
	 */
	public LoginResult getCompanyUser() {
		return getLoginResult();
	}

	public void setUserInfo(UserInfo ui) {
		// Memory only. Unlike put, this value is not written to disk, so after memory is lost
		// getUserInfo finds only what an earlier put(KEY_USER_INFO, ...) stored on disk.
		memoryCache.put(KEY_USER_INFO, ui);
	}

	/**
	 * 首先从memory中获取，如果没有再去获取disk中的缓存
	 * */
	public UserInfo getUserInfo() {
		UserInfo ui = (UserInfo) memoryCache.get(KEY_USER_INFO);
		// On a memory miss, get checks memory again and then disk.
		return ui == null ? (UserInfo) get(KEY_USER_INFO) : ui;
	}
	
	/**
	 * 只从内存中获取
	 * */
	public LoginResult peekLoginResult(){
		// Skips both the completeness check and the disk fallback, so it returns null whenever
		// memory holds nothing.
		return (LoginResult)memoryCache.get(KEY_LOGIN_RESULT);
	}

}
