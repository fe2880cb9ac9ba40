/*
 * Reads device facts for the app. It derives an MD5-hashed device identifier from the first
 * available source, and it sorts the device into phone or tablet by physical diagonal. It also
 * reports SDK level, orientation and screen size in pixels, and converts between dp and px using
 * the display density.
 */
package com.dalvivo.actibook.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dalvivo.actibook.util.crypto.MD5;

import java.security.NoSuchAlgorithmException;

public class DeviceUtil {
	
	/**
	 * 
	 * @return deviceId
	 */
	@SuppressLint("HardwareIds")
	static public String getDeviceId(Context context) {
		
		// The sources are tried in order SIM serial, Wi-Fi MAC, then ANDROID_ID. The first
		// non-empty one is hashed and returned.
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null) {
		    //SIMカードシリアルID取得
		    String simId = tm.getSimSerialNumber();
		    if (!TextUtils.isEmpty(simId)) {
		        try {
					return MD5.crypt(simId);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
		    }
		}

		// Wifiマネージャを取得
		WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// If hashing fails, the exception is printed and the next source is tried.
		if(wm != null) {
		    // WifiInfoから情報を取得
		    WifiInfo info = wm.getConnectionInfo();
		    // macアドレス
		    String macAddr = info.getMacAddress();
		    if (!TextUtils.isEmpty(macAddr)) {
		        try {
					return MD5.crypt(macAddr);
				} catch (NoSuchAlgorithmException e) {
					 e.printStackTrace();
				}
		    }
		}

		//それでダメならandroidid
		String id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		if(!TextUtils.isEmpty(id)) {
			try {
				return MD5.crypt(id);
			} catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
			}
		}

		// Reached only when every source was empty or could not be hashed.
		return null;
	}
	
	/*
	 * デバイスタイプ取得
	 * 戻り値：デバイスタイプ（ 1：スマートフォン、2：タブレット ）
	 */
	static public int getDeviceType(Context context){
		// Diagonal inches = diagonal pixels / (160 × density). For example, 1080×1920 at density
		// 3.0 gives 2202.9 / 480 ≈ 4.59, so 1 (phone); 1600×2560 at density 2.0 gives 3018.9 / 320
		// ≈ 9.43, so 2 (tablet).
		DisplayMetrics metrics = new DisplayMetrics();
		// The context must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity)context;
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double x = Math.pow(metrics.widthPixels,2);
		double y = Math.pow(metrics.heightPixels,2);
		//画面の対角線の大きさ（ピクセル）
		double diagonal = Math.sqrt(x+y);
		//画面サイズ（インチ）
		double screenSize = diagonal/(160*metrics.density);
		//タブレットと判断する閾値
		double threshold = 6.5;
		
		int deviceTarget = 0;
		if(screenSize >= threshold){
			//タブレット
			deviceTarget = 2;
		}else{
			//スマートフォン
			deviceTarget = 1;
		}
		
		return deviceTarget;
	}
	
	/*
	 * Android SDKバージョン取得
	 */
	static public int getDeviceAndroidSDKVersion(){
		// Build.VERSION.SDK holds the API level as a string, so it is parsed to an int.
		int version = Integer.parseInt(Build.VERSION.SDK);
		return version;
	}

	/**
	 * 現在端末向き取得
	 * 戻り値：Configuration.ORIENTATION_...
	 * ( 1：PORTRAIT、2：LANDSCAPE )
	 */
	public static int getOrientation(Context context){
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * 端末向きの判定
	 * 戻り値：(true:PORTRAIT、false:LANDSCAPE)
	 */
	public static Boolean isPortrait(Context context){
		// Any orientation other than portrait, including undefined, yields false.
		return (getOrientation(context) == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * 端末の画面サイズを取得(Width)
	 */
	public static int getWidth(Context context){
		DisplayMetrics metrics = getDisplayMetrics(context);
		return metrics.widthPixels;
	}

	/**
	 * 端末の画面サイズを取得(Height)
	 */
	public static int getHeight(Context context){
		DisplayMetrics metrics = getDisplayMetrics(context);
		return metrics.heightPixels;
	}

	/**
	 * 端末のDisplayMetricsを取得
	 */
	protected static DisplayMetrics getDisplayMetrics(Context context){
		// Uses the WindowManager system service, so any Context works, unlike getDeviceType.
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 *補正係数を考慮した座標指定
	 */
	public static int dip2px(Context context, float dipValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before truncation rounds non-negative results to the nearest pixel; for
	    // example, 10 dp at density 2.625 gives 26.75, so 26.
	    return (int) (dipValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    // For example, 100 px at density 3.0 gives 33.33 + 0.5, which truncates to 33.
	    return (int) (pxValue / scale + 0.5f);
	}
}
