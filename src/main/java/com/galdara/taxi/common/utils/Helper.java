/*
 * String check: true only for a non-null string with at least one character.
 */
package com.galdara.taxi.common.utils;

public class Helper {
    public static boolean isNotNullOrEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
