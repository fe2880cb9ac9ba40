/*
 * Static helpers for building request URLs: percent-encoding strings, turning an 's'-separated
 * list of numbers back into text, and mapping language flags in SharedPreferences to a code and
 * then to a language-specific string resource.
 */
package com.dalvivo.actibook.util;

import android.content.SharedPreferences;

import com.dalvivo.actibook.global.AppInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtil {

	/**
	 * URLエンコード
	 * @param url
	 * @return
	 */
	public static String encodeUrl(String url) {
		String strInit = null;
		if (url == null) {
			strInit = null;
		} else {
			strInit = "";
			try {
				strInit = URLEncoder.encode(url, "UTF-8");
				// URLEncoder produces form encoding, in which a space becomes '+', and this
				// replacement turns it into '%20'. A literal '+' was already encoded as '%2B', so
				// 'a b+c' becomes 'a+b%2Bc' and then 'a%20b%2Bc'. Null gives null.
				strInit = strInit.replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return strInit;
	}
	
	/** URLデコード. */
	public static String decodeUrl(String url) {
		String strInit = null;
		if (url == null) {
			strInit = null;
		} else {
			StringBuffer sbUrl = new StringBuffer();
			// Splits on the letter 's', parses each piece as a decimal int, subtracts 2105 and
			// appends the result as a char. A non-numeric or empty piece, such as the one before a
			// leading 's', throws an uncaught NumberFormatException.
			String[] arrUrl = url.split("s");
			for(int i = 0; i < arrUrl.length; i++){
				sbUrl.append((char) (Integer.parseInt(arrUrl[i]) - 2105));
			}
			strInit = sbUrl.toString();
		}

		return strInit;
	}

    /**
     * 言語識別IDを取得する
     */
    public static String getCurrentLanguageForUrl(SharedPreferences mSharedPreferences) {
        String currentSelectedLanguage;

        // Flags are checked in this fixed order and the first true one wins, so with both the
        // Japan and China flags set the result is 'JP'; with none set it is null.
        if (mSharedPreferences.getBoolean("is_japan_select", false)) {
            currentSelectedLanguage = "JP";
        } else if (mSharedPreferences.getBoolean("is_china_select", false)) {
            currentSelectedLanguage = "CN";
        } else if (mSharedPreferences.getBoolean("is_taiwan_select", false)) {
            currentSelectedLanguage = "TW";
        } else if (mSharedPreferences.getBoolean("is_other_select", false)) {
            currentSelectedLanguage = "EN";
        } else {
            currentSelectedLanguage = null;
        }

        return currentSelectedLanguage;

    }

    /**
     * 言語を特定の言語識別IDに指定する
     * @param baseTagName
     * @return
     */
    public static String getCurrentLanguageUrl(String baseTagName, String currentSelectedLanguage) {
        // Appends the lowercase suffix for the code and looks that key up through AppInfo, so 'x'
        // with 'CN' looks up 'x_cn'. For null or any other code, baseTagName itself is returned,
        // not a looked-up value.
        String str = baseTagName;
        if ("JP".equals(currentSelectedLanguage)) {
            str = AppInfo.getString(str + "_jp");
        } else if ("CN".equals(currentSelectedLanguage)) {
            str = AppInfo.getString(str + "_cn");
        } else if ("TW".equals(currentSelectedLanguage)) {
            str = AppInfo.getString(str + "_tw");
        } else if ("EN".equals(currentSelectedLanguage)) {
            str = AppInfo.getString(str + "_en");
        }
        return str;
    }

}
