package com.dalvivo.actibook.util;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvivo.actibook.component.DisplayInfo;

/**
 * Helpers that keep a zoomed pen layer on screen and copy its paint.
 */
public class PenUtil {
    /**
     * Controls the movements of pen's matrix in order to keep the image inside of screen.
     *
     * @param matrix                          matrix object of pen
     * @param scrollableAreaHeight          the maximum height area image can be placed
     * @param scrollableAreaWidth the maximum width area image can be placed
     * @param isImageWidthLargerThanDisplayWidth indicates whether image is larger than screen or not
     */
    public static void keepInsideDisplay(Matrix matrix, float scrollableAreaHeight, float scrollableAreaWidth, boolean isImageWidthLargerThanDisplayWidth, boolean isImageHeightLargerThanDisplayHeight) {
        // Horizontally keep the image inside the screen
        if (isImageWidthLargerThanDisplayWidth) {
            // With a wider image, scrollableAreaWidth is negative and transX is held in
            // [scrollableAreaWidth, 0], so the image always covers the screen. For example, a
            // display of 1080 and a page of 1500 give a range of [-420, 0].
            if (MatrixUtil.getTransX(matrix) > 0) {
                matrix.postTranslate(-MatrixUtil.getTransX(matrix), 0);
            }
            if (MatrixUtil.getTransX(matrix) < scrollableAreaWidth) {
                matrix.postTranslate(scrollableAreaWidth - MatrixUtil.getTransX(matrix), 0);
            }
        } else {
            // With a narrower image, transX is held in [0, scrollableAreaWidth], so the whole
            // image stays visible. If the flag disagrees with the area, the second clamp wins.
            if (MatrixUtil.getTransX(matrix) < 0) {
                matrix.postTranslate(-MatrixUtil.getTransX(matrix), 0);
            }
            if (scrollableAreaWidth < MatrixUtil.getTransX(matrix)) {
                matrix.postTranslate(scrollableAreaWidth - MatrixUtil.getTransX(matrix), 0);
            }
        }

        // Vertically keep the image inside the screen
        final float paddingAreaHeight = 60.0f;
        if (isImageHeightLargerThanDisplayHeight) {
            if (paddingAreaHeight < MatrixUtil.getTransY(matrix)) {
                matrix.postTranslate(0, paddingAreaHeight - MatrixUtil.getTransY(matrix));
            }
            if (MatrixUtil.getTransY(matrix) < scrollableAreaHeight - paddingAreaHeight) {
                matrix.postTranslate(0, scrollableAreaHeight - paddingAreaHeight - MatrixUtil.getTransY(matrix));
            }
        } else {
            if (MatrixUtil.getTransY(matrix) < paddingAreaHeight) {
                matrix.postTranslate(0, paddingAreaHeight - MatrixUtil.getTransY(matrix));
            }
            if (scrollableAreaHeight - paddingAreaHeight < MatrixUtil.getTransY(matrix)) {
                matrix.postTranslate(0, scrollableAreaHeight - paddingAreaHeight - MatrixUtil.getTransY(matrix));
            }
        }
    }

    /**
     * Gets the the maximum width area image can be placed
     *
     * @param displayInfo   screen information
     * @param width page width
     * @param scale current scale
     * @return the maximum width area image can be placed
     */
    public static float getScrollableAreaWidth(DisplayInfo displayInfo, float width, Float scale) {
        // This is negative when the scaled page is wider than the display, e.g. 1080 - 1200 * 1.0
        // = -120. A null scale throws on unboxing.
        return displayInfo.getWidthPixels() - (width * scale);
    }

    /**
     * Gets the maximum height area image can be placed.
     *
     * @param displayInfo screen information
     * @param height page height
     * @param scale page scale
     * @return the maximum height area image can be placed
     */
    public static float getScrollableAreaHeight(DisplayInfo displayInfo, float height, Float scale) {
        return displayInfo.getHeightPixels() - (height * scale);
    }

    /**
     * Checks whether image width is larger because of zooming process or not
     *
     * @param displayInfo    screen information
     * @param width page width
     * @param scale page scale
     * @return true if is larger, false otherwise
     */
    public static boolean isImageWidthLargerThanDisplayWidth(DisplayInfo displayInfo, float width, float scale) {
        // The comparison is strict. An exact fit counts as not larger, and the in-bounds branch
        // then pins transX to 0.
        return displayInfo.getWidthPixels() < (width * scale);
    }

    /**
     * Checks whether image height is larger because of zooming process or not
     *
     * @param displayInfo     screen information
     * @param height page height
     * @param scale page scale
     * @return true if is larger, false otherwise
     */
    public static boolean isImageHeightLargerThanDisplayHeight(DisplayInfo displayInfo, float height, float scale) {
        return displayInfo.getHeightPixels() < (height * scale);
    }

    /**
     * Clones current paint object
     *
     * @param currentPaint paint object to clone
     * @return cloned paint object
     */
    public static Paint cloneCurrentPaint(Paint currentPaint) {
        // Only the properties set below are copied. Anti-aliasing and dithering are always on,
        // whatever the source paint has.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setAlpha(currentPaint.getAlpha());
        paint.setColor(currentPaint.getColor());
        paint.setDither(true);
        paint.setStrokeCap(currentPaint.getStrokeCap());
        paint.setStrokeJoin(currentPaint.getStrokeJoin());
        paint.setStrokeWidth(currentPaint.getStrokeWidth());
        paint.setStyle(currentPaint.getStyle());
        paint.setXfermode(currentPaint.getXfermode());

        return paint;
    }
}
