/*
 * Checks that a string has the form of an email address, with a case-insensitive regular
 * expression; null gives false.
 */
package my.com.valletra.fobotire2.utils;

import java.util.regex.Pattern;

/**
 * Checks the form of an email address, with the same pattern as FoboBaseActivity.isValidEmail.
 */
public final class EmailValidator {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

    private EmailValidator() {
    }

    public static boolean isValidEmail(String inputStr) {
        return inputStr != null && EMAIL_PATTERN.matcher(inputStr).matches();
    }
}
