/*
 * Exponential smoothing with a fixed factor of 0.25, applied to each array element.
 */
package de.bradalor.mobile.util;

/**
 * Smooths sensor readings: each new reading moves the filtered values a quarter of the way toward
 * it.
 */
public class LowPassFilter {
    private static final float ALPHA = 0.25f;

    /**
     * Returns input itself when there is no earlier output, else output updated in place.
     */
    public static float[] filter(float[] input, float[] output) {
        if (output == null) {
            return input;
        }
        for (int i = 0; i < input.length; i++) {
            // With output 0 and input 8, the new value is 0 + 0.25 × 8 = 2. Output must be at
            // least as long as input.
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }
}
