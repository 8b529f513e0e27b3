/*
 * A lazily created singleton that wraps a SparseArray. Every method is synchronized, so puts and
 * gets from different threads see each other's changes; get returns null for a missing key.
 */
package com.calbelio.decorationmate.cache;

import android.util.SparseArray;

/**
 * Process-wide in-memory map from small integer keys to objects.
 */
public class SparseCache {

	private static SparseCache instance;

	private final SparseArray<Object> values = new SparseArray<>();

	public static synchronized SparseCache getInstance() {
		if (instance == null) {
			instance = new SparseCache();
		}
		return instance;
	}

	public synchronized void put(int key, Object value) {
		values.put(key, value);
	}

	public synchronized Object get(int key) {
		return values.get(key);
	}

	public synchronized void remove(int key) {
		values.remove(key);
	}
}
