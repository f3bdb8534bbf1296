// Stand-in for the LY super-SDK's Arrays helper: whether an array holds a value.
package com.ly.sdk.utils;

public class Arrays {
    public static boolean contain(String[] array, String value) {
        for (String item : array) {
            if (item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
