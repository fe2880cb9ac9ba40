/*
 * Reports the status bar height for a window: one named device gets a fixed constant, and every
 * other device reads the top edge of the window's visible display frame.
 */
package com.dalvivo.actibook.util;

import android.graphics.Rect;
import android.os.Build;
import android.view.Window;

import com.dalvivo.actibook.constants.AppConstants;

/**
 * ウィンドウの状況を取得するクラス
 */
public class WindowUtil {

	/**
	 * ステータスバーの高さを取得する
	 */
	public static final float getStatusBarHeight(Window window) {
		float statusBarHeight;

		if (Build.DEVICE.equals("l06c")) {
			// この端末の場合だけステータスバーの高さを固定値として登録。
			statusBarHeight = AppConstants.HONYCOMB_SYSTEMBAR_HEIGHT;
		} else {
			Rect rectangle = new Rect();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			statusBarHeight = rectangle.top;
		}

		return statusBarHeight;
	}
}
