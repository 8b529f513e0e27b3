/*
 * Lenient readers for org.json objects. Each returns the caller's default instead of throwing when
 * a field is missing, null or of the wrong type, and logs the JSONException's stack trace.
 */
package com.calbelio.decorationmate.app.util;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * A missing field makes getString throw, which ends in defaultValue, as does an empty value.
     * Text that DateUtils cannot parse with the timestamp pattern is returned unchanged rather
     * than replaced by the default.
     */
    public static String getFormattedDate(JSONObject jsonObject, String fieldName, String defaultValue, String customFormat) {
        try {
            String dateTimeText = jsonObject.getString(fieldName);
            if (dateTimeText != null && !dateTimeText.equals("")) {
                Date date = DateUtils.parseDate(dateTimeText, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                if (date == null) {
                    return dateTimeText;
                } else {
                    return DateUtils.formatDate(date, customFormat);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    public static String optNonEmptyString(JSONObject jsonObject, String fieldName, String defaultValue) {
        try {
            if (jsonObject.has(fieldName)) {
                String text = jsonObject.getString(fieldName);
                // The literal texts "null" and "<null>", and blank text, are treated as absent.
                // org.json turns a JSON null into the text "null" in getString.
                if (text != null && !text.trim().equals("") && !text.trim().equals("null") && !text.trim().equals("<null>")) {
                    return text;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    public static int optInt(JSONObject jsonObject, String fieldName, int defaultValue) {
        try {
            // The isNull check sends a JSON null to the default. A value getInt cannot convert
            // also ends at the default, through the catch.
            if (jsonObject.has(fieldName) && !jsonObject.isNull(fieldName)) {
                return jsonObject.getInt(fieldName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    public static boolean optBoolean(JSONObject json, String role, boolean def) {
        try {
            if (json.has(role) && !json.isNull(role)) {
                return json.getBoolean(role);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return def;
    }
}
