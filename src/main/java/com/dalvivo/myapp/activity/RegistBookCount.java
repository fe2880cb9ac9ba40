/*
 * Sends one POST to a per-region URL read from string resources, carrying the book id, password
 * and device name as request headers, and discards the reply. The call blocks the calling thread
 * until the response status arrives. Every failure is only printed, so callers never learn whether
 * the request succeeded.
 */
package com.dalvivo.myapp.activity;

import android.content.Context;

import com.dalvivo.myapp.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistBookCount
{

	private Context context;
	
	public RegistBookCount(Context context)
	{
		this.context = context;
	}
	
	public void registBookCount(String mBookId, int BookCsid, String mBookPassWord)
	{
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("bid", mBookId));
		nvps.add(new BasicNameValuePair("pwd", mBookPassWord));
		nvps.add(new BasicNameValuePair("device", "android"));
		
		String registBookUrl = "";
		// The mapping is 1 Japan, 2 Taiwan, 3 Singapore, 4 China; any other value falls back to
		// Japan.
		switch (BookCsid)
		{
			case 1:
				registBookUrl = context.getString(R.string.regist_book_url_japan);
				break;
			case 2:
				registBookUrl = context.getString(R.string.regist_book_url_taiwan);
				break;
			case 3:
				registBookUrl = context.getString(R.string.regist_book_url_singapore);
				break;
			case 4:
				registBookUrl = context.getString(R.string.regist_book_url_china);
				break;
			default:
				registBookUrl = context.getString(R.string.regist_book_url_japan);
		}
		
		URL myUrl = null;
		// URLオブジェクト作成
		try
		{
			myUrl = new URL(registBookUrl);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		
		// A URL that fails to parse leaves myUrl null, and then no request is made at all.
		if (myUrl != null)
		{
			HttpURLConnection httpURLConnection = null;
			
			try
			{
				// HttpURLConnectionオブジェクト生成
				httpURLConnection = (HttpURLConnection) myUrl.openConnection();
						
				// Request Line
				httpURLConnection.setRequestMethod("POST");
				
				// Request Header
				httpURLConnection.setRequestProperty("Content-length", "0");		
				httpURLConnection.setRequestProperty("Charset", "UTF-8");	
				httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
				httpURLConnection.setRequestProperty("bid", mBookId);
				httpURLConnection.setRequestProperty("pwd", mBookPassWord);
				httpURLConnection.setRequestProperty("device", "android");
						
				// HttpURLConnectionオブジェクトを構成
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setAllowUserInteraction(false);
				
				// リクエスト
				httpURLConnection.connect();
				// Reading the response code forces the request to complete; the code itself is not
				// used.
				httpURLConnection.getResponseCode();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (httpURLConnection != null)
				{
					// Disconnect runs on success and failure alike, releasing the connection.
					httpURLConnection.disconnect();
				}
			}							
		}
	}
}
