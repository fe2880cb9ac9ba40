/*
 * Captures a one-time snapshot of the default display's metrics for an Activity and exposes each
 * value through a getter and setter. The usable height is reduced by a status-bar height the
 * caller supplies, and that height is also kept separately. Values are copied at construction and
 * never refreshed, so the object must be rebuilt after rotation or other display changes.
 */
package com.dalvivo.actibook.component;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Get Window information
 * mDensity ( Density )
 * mDensityDpi ( Dot density )
 * mScaledDensity (  font proportion )
 * mWidthPixels ( Screen width )
 * mHeightPixels ( Screen height )
 * mXDpi ( Horizontal dot density )
 * mYDpi ( Vertical dot density )
 *
 */
public class DisplayInfo {
	private float mDensity;
	private float mDensityDpi;
	private float mScaledDensity;
	private float mWidthPixels;
	private float mHeightPixels;
	private float mXDpi;
	private float mYDpi;

	public static final float BASIS_DENSITY = 1.5f;
	public static final float HONYCOMB_DENSITY = 1.0f;
	private float mStatusBarHeight;
	
	public DisplayInfo(Activity act, float mStatusbarHeight) {
		DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics fills the DisplayMetrics object passed in.
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDensity = metrics.density;
		// densityDpi is an int in DisplayMetrics, widened here to float like the other fields.
		mDensityDpi = metrics.densityDpi;
		mScaledDensity = metrics.scaledDensity;
		mWidthPixels = metrics.widthPixels;
		// Stores usable height, not the raw display height. For example, 1920 pixels with a
		// 75-pixel status bar gives 1845.
		mHeightPixels = metrics.heightPixels - mStatusbarHeight;
		mStatusBarHeight = mStatusbarHeight;
		mXDpi = metrics.xdpi;
		mYDpi = metrics.ydpi;
	}

	public float getDensity() {
		return mDensity;
	}

	public float getDensityDpi() {
		return mDensityDpi;
	}

	public float getScaledDensity() {
		return mScaledDensity;
	}

	public float getWidthPixels() {
		return mWidthPixels;
	}

	public float getHeightPixels() {
		return mHeightPixels;
	}

	public float getXDpi() {
		return mXDpi;
	}

	public float getYDpi() {
		return mYDpi;
	}

	public void setDensity(float density) {
		mDensity = density;
	}

	public void setDensityDpi(float densityDpi) {
		mDensityDpi = densityDpi;
	}

	public void setScaledDensity(float scaledDensity) {
		mScaledDensity = scaledDensity;

	}

	public void setWidthPixels(float widthPixels) {
		mWidthPixels = widthPixels;

	}

	/**
	 * Stores the value as given, with no status-bar subtraction, unlike the constructor.
	 */
	public void setHeightPixels(float heightPixels) {
		mHeightPixels = heightPixels;
	}

	public void setXDpi(float dpi) {
		mXDpi = dpi;
	}

	public void setYDpi(float dpi) {
		mYDpi = dpi;
	}

	public float getmStatusBarHeight() {
		return mStatusBarHeight;
	}

	/**
	 * Changing the status-bar height does not recompute mHeightPixels. Call setHeightPixels as
	 * well to keep them consistent.
	 */
	public void setmStatusBarHeight(float mStatusBarHeight) {
		this.mStatusBarHeight = mStatusBarHeight;
	}
	
	
}
