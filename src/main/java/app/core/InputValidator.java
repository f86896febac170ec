/*
 * Accepts names of 1 to 10 characters made only of ASCII letters, digits and CJK Unified
 * Ideographs (U+4E00 to U+9FA5).
 */
package app.core;

public abstract class InputValidator {
    public static boolean isValidName(String name) {
        if ((name == null) || name.isEmpty()) {
            return false;
        }

        if (name.length() > 10) {
            return false;
        }

        return name.matches("^[\\u4e00-\\u9fa5a-zA-Z0-9]+$");
    }
}
