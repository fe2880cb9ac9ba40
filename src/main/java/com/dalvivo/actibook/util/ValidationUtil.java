package com.dalvivo.actibook.util;

/**
 * Checks on the text of XML attributes and links.
 */
public class ValidationUtil {

    private static boolean matches(String str, String regex) {
        return str != null && str.matches(regex);
    }

    /** An http or https address. */
    public static boolean isHomepage(String str) {
        return matches(str, "(?i)https?://\\S+");
    }

    /** 0, 1, 2, ... */
    public static boolean isNatureNumber(String str) {
        return matches(str, "\\d+");
    }

    /** 1, 2, 3, ... */
    public static boolean isPositiveInteger(String str) {
        return matches(str, "0*[1-9]\\d*");
    }

    /** -1, -2, ... */
    public static boolean isNegativeInteger(String str) {
        return matches(str, "-0*[1-9]\\d*");
    }

    /** A decimal number such as 12, -3 or 0.25. */
    public static boolean isRealNumber(String str) {
        return matches(str, "[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }
}
