/*
 * Sends a content ID, password and device string as a UTF-8 form POST to the given URL and returns
 * the response body as the check result. Each call builds its own HttpClient and shuts down its
 * connection manager before returning.
 */
package com.dalvivo.actibook.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Contents check client
 *
 * 1.checkContentsResult(String cId, String cPass,
 String cDevice, String registLogUrl)
 * Check and return a string
 *
 */
public class BookClient {

  public static String checkContentsResult(String cId, String cPass,
                                           String cDevice, final  String registLogUrl)
    throws IOException {
    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    // Starts empty, so a non-200 status or a caught failure returns "" rather than null.
    String result="";
    // Request parameters
    nvps.add(new BasicNameValuePair("Contents_ID", cId));
    nvps.add(new BasicNameValuePair("Contents_PWD", cPass));
    nvps.add(new BasicNameValuePair("Contents_Device", cDevice));

    // HttpPost connection object established
    HttpPost httpRequest = new HttpPost(registLogUrl);
    // HttpClient object is established
    HttpClient httpclient = new DefaultHttpClient();
    try {
      // Set the HTTP request parameters
    	httpRequest.setEntity(new UrlEncodedFormEntity(nvps,
        "UTF-8"));
      // Send the request and get the response
      HttpResponse response = httpclient.execute(httpRequest);
      // This is the only path that returns null. Callers must handle both null and "".
      if (response == null) {
    	  httpclient.getConnectionManager().shutdown();
        return null;
      }
      // Only a 200 status reads the body. Any other status falls through and returns the empty
      // result.
      if (response.getStatusLine().getStatusCode() == 200) {
        String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");
        result = strResult;
        System.out.println("result return：" + result);
      }
      // This shutdown covers the normal path. The catch block repeats it, so the client is
      // released whether or not the request fails.
      httpclient.getConnectionManager().shutdown();
    } catch (Exception e) {
      // Any exception inside the try is caught here and only printed. The declared IOException can
      // therefore come only from code before the try.
      e.printStackTrace();
      httpclient.getConnectionManager().shutdown();
    }
    return result;
 }

}
