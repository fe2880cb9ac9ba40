package com.dalvivo.actibook.util;

import java.util.Random;

/**
 * <p>
 * This utility class provides methods of generating unique numbers and random numbers. This
 * utility class cannot be instantiated. All methods offered are static.
 * </p>
 */
public class LogUtil {
    public LogUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Creates the unique number.
     *
     * @return unique number
     */
    public static String CreateUniqueNumber() {
        // The result is the millisecond clock followed by exactly 10 random digits.
        StringBuffer UniqueNumber = new StringBuffer();
        UniqueNumber
                .append(System.currentTimeMillis())
                .append(CreateRadomNumber(10));
        return UniqueNumber.toString();
    }


    /**
     * Creates a random number.
     */
    public static String CreateRadomNumber(int ElemNumber) {
        String result = "";
        if (ElemNumber <= 0)
            return "";

        // The generator is seeded from the clock, so two calls in the same millisecond return the
        // same digits.
        Random ran = new Random(System.currentTimeMillis());
        StringBuffer nums = new StringBuffer();
        while (nums.length() < ElemNumber) {
            nums.append(Math.abs(ran.nextLong()));
        }
        // Digits are gathered until there are at least ElemNumber, then trimmed to exactly that
        // many.
        result = nums.substring(0, ElemNumber);
        return result;
    }
}
