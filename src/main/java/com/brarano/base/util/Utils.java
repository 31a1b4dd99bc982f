package com.brarano.base.util;

public class Utils {

    /**
     * Examples: 123456 becomes 123500, 1234.56 becomes 1235, and 12.34 becomes 12.3.
     */
    public static float roundWatt(float watt) {
        float result;

        // above 100,000 W round to 100 W, above 1,000 W to 1 W, otherwise to 0.1 W
        if (watt > 100000) {
            result = Math.round(watt / 100) * 100;
        } else if (watt > 1000) {
            result = Math.round(watt);
        } else {
            result = (float) Math.round(watt * 10) / 10;
        }

        return result;
    }
}
