/*
 * Helpers for approval states: a reverse lookup from a state number to the JSON key that holds it,
 * and fixed labels for states 0 to 3.
 */
package com.calbelio.decorationmate.app.util;

import java.util.Iterator;

import org.json.JSONObject;

public class AuditStatus {

	/**
	 * Returns the first key, in the JSON object's key iteration order, whose int value equals
	 * state. Returns "" when no key matches.
	 */
	public static String findStatusKey(int state, JSONObject json) {
		Iterator<String> iter = json.keys();
		String key = "";
		while (iter.hasNext()) {
			key = iter.next();
			Integer val = JsonUtils.optInt(json, key, 0);
			if (val == state) {
				return key;
			}
		}
		return "";
	}

	// 0 已撤回 1 审批中 2 审批同意 3 审批拒绝
	public static String auditStatusText(int status) {
		if (status == 0) {
			return "已撤回";
		}
		if (status == 1) {
			return "审批中";
		}
		if (status == 2) {
			return "审批同意";
		}
		if (status == 3) {
			return "审批拒绝";
		}
		// Codes outside 0 to 3 give null.
		return null;
	}
	
}
