/*
 * Reads single entries of an android.graphics.Matrix, such as a page view's image matrix, each
 * call copying all nine values into a fresh array.
 */
package com.dalvivo.actibook.util;

import android.graphics.Matrix;

/**
 * Reads the scale and the translation of a page view's matrix.
 */
public class MatrixUtil {

    private static float getValue(Matrix matrix, int index) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[index];
    }

    /**
     * Only the horizontal scale entry is read.
     */
    public static float getScale(Matrix matrix) {
        return getValue(matrix, Matrix.MSCALE_X);
    }

    public static float getTransX(Matrix matrix) {
        return getValue(matrix, Matrix.MTRANS_X);
    }

    public static float getTransY(Matrix matrix) {
        return getValue(matrix, Matrix.MTRANS_Y);
    }
}
