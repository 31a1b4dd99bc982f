/*
 * Scores how alike two numbers are, where 1 means equal and lower values mean a larger relative
 * gap. The named float variants differ only in three settings: a floor for the divisor, a noise
 * allowance subtracted from the gap, and an optional cube root. The thresholds and weights are
 * static and mutable, so any setter changes them for every caller in the JVM; this class only
 * stores and returns them.
 */
package com.brarano.base.util;

public class Similarity {

    private static float limit = 0.89f;
    private static float limitWatt = 0.985f;
    private static float limitCluster = 0.71f;

    private static float wattWeight = 1.0f;
    private static float varWeight = 0.5f;
    private static float relVarWeight = 0.5f;
    private static float durationWeight = 0.5f;
    private static float spikeWeight = 0.2f;


    /**
     * Compares magnitudes only, so 5 and −5 score 1. The divisor is at least 10: a=100, b=90 gives
     * 1 − 10/100 = 0.9, and a=3, b=0 gives 1 − 3/10 = 0.7. The result stays between 0 and 1.
     */
    public static float similarity(long a, long b) {

        float result = 1;
        long max = Math.max(Math.abs(a), Math.max(Math.abs(b), 10));
        if (max > 0) {
            result = 1 - (float) Math.abs(Math.abs(a) - Math.abs(b)) /
                max;
        }

        return result;
    }

    /**
     * Unlike the long version, this uses the signed gap, so values of opposite sign can score
     * below 0; for example, 10 and −10 with no floor or noise give −1. For wattSimilarity, 100 and
     * 90 give a gap of 10 − 1 = 9 and a score of 1 − 9/100 = 0.91. With both values 0 and minValue
     * 0, max is 0 and the result stays 1.
     */
    private static float similarity(float a, float b, float minValue, float noiseReduction, boolean applyRoot) {
        float result = 1;
        float max = Math.max(Math.abs(a), Math.max(Math.abs(b), minValue));
        if (max > 0) {
            float delta = Math.abs(a - b);
            // Gaps up to noiseReduction count as no gap at all.
            delta = Math.max(0, delta - noiseReduction);
            result = 1 - delta / max;

            if (applyRoot) {
                // The cube root raises scores between 0 and 1. For example, durationSimilarity of
                // 2000 and 1500 gives 1 − 250/2000 = 0.875, which becomes about 0.956.
                result = (float) Math.cbrt(result);
            }
        }

        return result;
    }


    public static float wattSimilarity(float a, float b) {
        return similarity(a, b, 10, 1, false);
    }

    public static float wattSpikeSimilarity(float a, float b) {
        return similarity(a, b, 10, 1, true);
    }

    public static float varSimilarity(float a, float b) {
        return similarity(a, b, 3, 0.3f, false);
    }

    public static float varSpikeSimilarity(float a, float b) {
        return similarity(a, b, 3, 0.3f, true);
    }

    public static float durationSimilarity(float a, float b) {
        return similarity(a, b, 1000, 250, true);
    }

    public static float scalarSimilarity(float a, float b) {
        return similarity(a, b, 0, 0, false);
    }

    public static float getLimit() {
        return limit;
    }

    public static void setLimit(float simLimit) {
        Similarity.limit = simLimit;
    }

    public static float getLimitWatt() {
        return limitWatt;
    }

    public static void setLimitWatt(float limitWatt) {
        Similarity.limitWatt = limitWatt;
    }

    public static float getLimitCluster() {
        return limitCluster;
    }

    public static void setLimitCluster(float limitCluster) {
        Similarity.limitCluster = limitCluster;
    }

    public static float getWattWeight() {
        return wattWeight;
    }

    public static void setWattWeight(float wattWeight) {
        Similarity.wattWeight = wattWeight;
    }

    public static float getVarWeight() {
        return varWeight;
    }

    public static void setVarWeight(float varWeight) {
        Similarity.varWeight = varWeight;
    }

    public static float getRelVarWeight() {
        return relVarWeight;
    }

    public static void setRelVarWeight(float relVarWeight) {
        Similarity.relVarWeight = relVarWeight;
    }

    public static float getDurationWeight() {
        return durationWeight;
    }

    public static void setDurationWeight(float durationWeight) {
        Similarity.durationWeight = durationWeight;
    }

    public static float getSpikeWeight() {
        return spikeWeight;
    }

    public static void setSpikeWeight(float spikeWeight) {
        Similarity.spikeWeight = spikeWeight;
    }
}
