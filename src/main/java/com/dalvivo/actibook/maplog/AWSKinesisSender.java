/*
 * Sends one log bundle to Kinesis on the calling thread, using the same token handling as
 * AWSIntentService. sendBundleLog loads the cached session token from the "heatmap_sp" preferences
 * through the AppApplication singleton, and refreshes it from the token service when it is missing
 * or within ten minutes of expiry. It then builds a recorder and queues (type 101) or submits
 * (type 102) records. The credential fields are the state these steps share, and sendBundleLog
 * runs them in that order. All of the work, network calls included, blocks the caller, followed by
 * a fixed one-second wait.
 */
package com.dalvivo.actibook.maplog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.application.AppApplication;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AWSKinesisSender {
    /**
     * Credentials set from preferences by read(), replaced by a successful requestToken, then
     * copied into the recorder's provider.
     */
    private String accessKey;
    private String secretKey;
    private String sessionToKen;
    /**
     * Empty means no known expiry, so isOverdue returns true and a token request follows.
     */
    private String expiration = "";
    private KinesisRecorder mKinesisRecorder;
    public static final String CHANNEL_ID_STRING = "nyd001";

    public AWSKinesisSender() {
        // Permits network calls under StrictMode for the thread that constructs the sender.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * The token counts as current only when the expiry parses and is at least 600000 ms (10
     * minutes) ahead. For example, 12 minutes left gives 720000 and skips the request, while 5
     * minutes gives 300000 and triggers one.
     */
    private boolean isOverdue() {
        boolean isOverdue = true;
        if (!expiration.equals("")) {
            String currentStr = getCurrentTime();
            // Stores the rewritten string back into the field before comparing.
            expiration = formatTime(expiration);
            long interval = getInterval(currentStr, expiration);
            if (interval >= 10 * 60 * 1000)
                isOverdue = false;
        }
        return isOverdue;
    }

    /**
     * Formats now in GMT, so the zone part is "+0000" and the string parses with the same pattern
     * as the expiry.
     */
    private String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.getDefault());
        Date currentTime = new Date();
        sdf.format(currentTime);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(currentTime);
    }

    /*
     * 返回 endTime 减去 startTime 的时间差(毫秒数)，endTime 早于 startTime 时为负数，解析失败时为 0
     * */
    private long getInterval(String startTime, String endTime) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
        Date dt1;
        long interval = 0;
        try {
            dt1 = df.parse(startTime);
            Date dt2 = df.parse(endTime);
            interval = dt2.getTime() - dt1.getTime();//两个时间相差毫秒数
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        return interval;
    }

    /**
     * Replaces each "Z" with " UTC", turning a trailing zone letter into a space and a zone name
     * that the parse pattern accepts.
     */
    private String formatTime(String time) {
        return time.replace("Z", " UTC");
    }
    /**
     * Runs only when overdue, with up to 3 attempts that end at the first HTTP 200 with a result.
     * On total failure the values read from preferences stay in use.
     */
    private void initIntentService() {
        if (isOverdue()) {
            String url = AppInfo.getString("token_url");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id", "YOUR_TOKEN_SERVICE_ID"));
            params.add(new BasicNameValuePair("pass", "YOUR_TOKEN_SERVICE_PASSWORD"));
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            // Uses the same client and request for all three tries. JSON errors are handled inside
            // requestToken here, so only protocol and I/O failures reach these catches.
            for (int i = 0; i < 3; i++) {
                boolean isSuc = false;
                try {
                    isSuc = requestToken(httpClient, httpPost);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (isSuc)
                    break;
            }
            // Shuts down the client's connections once the loop ends, whether or not an attempt
            // succeeded.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Only status 200 with a parsable result counts as success and updates the fields and
     * preferences. Anything else returns false and changes nothing.
     */
    private boolean requestToken(HttpClient httpclient, HttpPost httpRequest) throws IOException, ClientProtocolException {
        boolean issuc = false;
        HttpResponse httpResponse = httpclient.execute(httpRequest);
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
            // Reading the entity into a string consumes it and frees the connection.
            String strResult = EntityUtils.toString(httpResponse.getEntity());
            Gson gson = new Gson();
            Type type = new TypeToken<JsonBean>() {
            }.getType();
            JsonBean jsonBean = null;
            try {
                // A parse error is caught here and leaves jsonBean null, which the check below
                // turns into a failed attempt.
                jsonBean = gson.fromJson(strResult, type);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            if (jsonBean == null || jsonBean.result == null)
                return false;
            // Success is marked only after the reply is known to hold a result.
            issuc = true;
            accessKey = jsonBean.result.AccessKeyId;
            secretKey = jsonBean.result.SecretAccessKey;
            sessionToKen = jsonBean.result.SessionToken;
            expiration = jsonBean.result.Expiration;
            save(jsonBean);
        } else {
            String errorResponse = "Error Response: " + httpResponse.getStatusLine().toString();
            // Consumes any error body so the connection is released before the next try.
            if (httpResponse.getEntity() != null)
                httpResponse.getEntity().consumeContent();
        }
        return issuc;
    }

    /**
     * Uses the application context because the sender has no Context of its own; commit writes
     * before returning.
     */
    private void save(JsonBean jsonBean) {
        SharedPreferences mySharedPreferences = AppApplication.getInstance().getSharedPreferences("heatmap_sp",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("accessKey", jsonBean.result.AccessKeyId);
        editor.putString("secretKey", jsonBean.result.SecretAccessKey);
        editor.putString("sessionToKen", jsonBean.result.SessionToken);
        editor.putString("expiration", jsonBean.result.Expiration);
        editor.commit();
    }

    /**
     * Missing keys read as "", so a first run has an empty expiry and requests a token.
     */
    private void read() {
        SharedPreferences sharedPreferences = AppApplication.getInstance().getSharedPreferences("heatmap_sp",
                Activity.MODE_PRIVATE);
        String accessKey = sharedPreferences.getString("accessKey", "");
        String secretKey = sharedPreferences.getString("secretKey", "");
        String sessionToKen = sharedPreferences.getString("sessionToKen", "");
        String expiration = sharedPreferences.getString("expiration", "");
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToKen = sessionToKen;
        this.expiration = expiration;
    }

    /**
     * A failed build is printed and leaves mKinesisRecorder as it was, null if it was never built,
     * which makes sendBundleLog skip the bundle.
     */
    private void initKinesisRecorder() {
        try {
            BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(accessKey, secretKey, sessionToKen);
            MyBasicCredentialsProvider awsCredentialsProvider = new MyBasicCredentialsProvider(basicSessionCredentials);
            mKinesisRecorder = new KinesisRecorder(createFile(), Regions.AP_NORTHEAST_1, awsCredentialsProvider);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when external storage is not mounted; otherwise returns the KinesisTemp
     * directory at its root, created if absent.
     */
    private File createFile() {
        File tmpFile = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            String path = sdcardDir.getPath() + File.separator + "KinesisTemp";
            tmpFile = new File(path);
            if (!tmpFile.exists())
                tmpFile.mkdirs();
        }
        return tmpFile;
    }

    /**
     * Each call reloads the credentials and rebuilds the recorder before it acts on the bundle.
     */
    protected void sendBundleLog(Bundle bundle) {
        read();
        initIntentService();
        // init kinesis recorder
        initKinesisRecorder();
        if (mKinesisRecorder != null) {
            try {
                // An absent "type" reads as 0, which matches no case, so only the one-second wait
                // runs.
                int bundle_type = bundle.getInt("type");
                MapLogBean bundle_data = (MapLogBean) bundle.getSerializable("data");
                switch (bundle_type) {
                    case 101:
                        String streamName = "prod-log-kinesis";
                        // Null fields are written out, and HTML characters are left unescaped.
                        Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
                        String json = gson.toJson(bundle_data);
                        // Stores the record locally only; a later 102 bundle sends it.
                        mKinesisRecorder.saveRecord(json.getBytes(), streamName);
                        Log.d("Actibook", "AWSIntentService Log 101:" + json);
                        break;
                    case 102:
                        try {
                            // Sends all stored records with the current provider's credentials;
                            // errors are printed and not rethrown.
                            mKinesisRecorder.submitAllRecords();
                            Log.d("Actibook", "AWSIntentService Log: 102");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // Blocks the caller for one second after either action.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the recorder a fixed copy of the credentials captured at construction.
     */
    private class MyBasicCredentialsProvider extends BasicCredentialsProvider implements AWSCredentialsProvider {

        private String accessKey;
        private String secretKey;
        private String sessionToKen;

        public MyBasicCredentialsProvider(BasicSessionCredentials basicSessionCredentials) {
            this.accessKey = basicSessionCredentials.getAWSAccessKeyId();
            this.secretKey = basicSessionCredentials.getAWSSecretKey();
            this.sessionToKen = basicSessionCredentials.getSessionToken();
        }

        @Override
        public BasicSessionCredentials getCredentials() {
            BasicSessionCredentials MyAWSCredentials = new BasicSessionCredentials(accessKey, secretKey, sessionToKen);
            return MyAWSCredentials;
        }

        @Override
        public void refresh() {

        }
    }
}
