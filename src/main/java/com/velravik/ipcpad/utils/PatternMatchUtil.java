/*
 * Holds two precompiled patterns and tests a string against each with matches(), which requires
 * the whole string to fit, so null and any extra character give false.
 */
package com.velravik.ipcpad.utils;

import java.util.regex.Pattern;

/**
 * Whole-string checks of user input; surrounding blanks fail.
 */
public class PatternMatchUtil {

    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    /**
     * The alternatives cover 250–255, 200–249, 100–199 and 0–99 without leading zeros, so "01" and
     * "256" fail.
     */
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IP = Pattern.compile(OCTET + "(\\." + OCTET + "){3}");

    public static boolean isEmailAddress(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    /**
     * Dotted IPv4 address such as "192.168.1.10"; "0.0.0.0" passes, "" does not.
     */
    public static boolean isIpAddress(String text) {
        return text != null && IP.matcher(text).matches();
    }
}
