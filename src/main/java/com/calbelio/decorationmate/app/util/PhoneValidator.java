/*
 * Checks whether a string is eleven characters: "1", one character from the bracketed class, then
 * nine digits; null or empty input returns false.
 */
package com.calbelio.decorationmate.app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.util.Strings;

public class PhoneValidator {
    public static boolean isPhoneNumber(String number) {
        if (Strings.isEmpty(number)) {
            return false;
        }
        String reg = "^1[3,4,5,7,8][0-9]{9}$";
        final Pattern p = Pattern.compile(reg);
        final Matcher m = p.matcher(number);
        return m.matches();
    }

}
