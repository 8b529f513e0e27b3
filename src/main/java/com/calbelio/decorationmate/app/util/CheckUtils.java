/*
 * Turns acceptance-check JSON into a display status. getCheckedRoles collects the five known role
 * flags whose value is 1 and sorts them. buildAcceptanceStatus takes that role list plus a body
 * holding per-role ok counts and a total count, and returns one of three status strings. The
 * STATE_ constants are public mutable ints that neither method reads.
 */
package com.calbelio.decorationmate.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CheckUtils {

    public static int STATE_1 = 1;

    public static int STATE_2 = 2;

    public static int STATE_3 = 3;

    public static int STATE_4 = 4;

    public static int STATE_5 = 5;

    public static int STATE_6 = 6;

    public static int STATE_7 = 7;

    /**
     * Keys other than the five role flags keep the value 0, so unknown keys are never added. A
     * missing or null flag also counts as 0.
     */
    public static List<String> getCheckedRoles(JSONObject json) {
        Iterator<String> roles = json.keys();
        List<String> checkedRoles = new ArrayList<>();
        while (roles.hasNext()) {
            String role = roles.next();
            int personCheckedValue = 0;
            if (role.equals("is_customer_check")) {
                personCheckedValue = JsonUtils.optInt(json, role, 0);
            } else if (role.equals("is_designer_check")) {
                personCheckedValue = JsonUtils.optInt(json, role, 0);
            } else if (role.equals("is_foreman_check")) {
                personCheckedValue = JsonUtils.optInt(json, role, 0);
            } else if (role.equals("is_project_checker_check")) {
                personCheckedValue = JsonUtils.optInt(json, role, 0);
            } else if (role.equals("is_project_manager_check")) {
                personCheckedValue = JsonUtils.optInt(json, role, 0);
            }
            if (personCheckedValue == 1) {
                checkedRoles.add(role);
            }
        }

        // Sorting gives a fixed alphabetic order, because the order of JSONObject keys is not
        // specified.
        Collections.sort(checkedRoles, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareStrings((String)lhs, (String)rhs);
            }

            public int compareStrings(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });
        return checkedRoles;
    }

    /**
     * Roles whose matching ok-count field is absent get -1 and are skipped. The others are added
     * into percent, and empty counts how many were found. If none were found the result is "未施工".
     * Otherwise it is "验收中", or "已验收" when the summed counts equal total_count times the number of
     * roles.
     */
    public static String buildAcceptanceStatus(JSONObject body, List<String> checkedCount) {
        int percent = 0;
        int empty = 0;
        for (String key : checkedCount) {
            int nonDefaultValueNum = 0;
            if (key.equals("is_customer_check")) {
                if (body.has("customer_ok_count"))
                    nonDefaultValueNum = JsonUtils.optInt(body, "customer_ok_count", 0);
                else
                    nonDefaultValueNum = -1;
            } else if (key.equals("is_designer_check")) {
                if (body.has("designer_ok_count"))
                    nonDefaultValueNum = JsonUtils.optInt(body, "designer_ok_count", 0);
                else
                    nonDefaultValueNum = -1;
            } else if (key.equals("is_foreman_check")) {
                if (body.has("foreman_ok_count"))
                    nonDefaultValueNum = JsonUtils.optInt(body, "foreman_ok_count", 0);
                else
                    nonDefaultValueNum = -1;
            } else if (key.equals("is_project_checker_check")) {
                if (body.has("project_checker_ok_count"))
                    nonDefaultValueNum = JsonUtils.optInt(body, "project_checker_ok_count", 0);
                else
                    nonDefaultValueNum = -1;
            } else if (key.equals("is_project_manager_check")) {
                if (body.has("project_manager_ok_count"))
                    nonDefaultValueNum = JsonUtils.optInt(body, "project_manager_ok_count", 0);
                else
                    nonDefaultValueNum = -1;
            }
            if (nonDefaultValueNum != -1) {
                percent = percent + nonDefaultValueNum;
                empty++;
            }
        }

        int sum = JsonUtils.optInt(body, "total_count", 0);
        // Example: total_count 4 with roles customer and designer gives sum 8. Counts 4 and 4 make
        // percent 8, so the result is "已验收", while 4 and 3 give "验收中". If only customer_ok_count
        // is present with value 4, percent is 4 against sum 8, because sum counts every listed
        // role, including skipped ones.
        sum = sum * checkedCount.size();

        String statusText = "未施工";
        if (empty > 0) {
            statusText = "验收中";
            if (percent == sum)
                statusText = "已验收";
        }
        return statusText;
    }
}
