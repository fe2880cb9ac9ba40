/*
 * Handles each logging intent on the service's worker thread. It loads the cached temporary AWS
 * session token from the "heatmap_sp" preferences, and asks the token service for a fresh one when
 * none is stored or it expires within ten minutes. It then builds a Kinesis recorder from those
 * credentials and either queues the intent's MapLogBean as a JSON record (type 101) or submits the
 * queued records (type 102). The four credential fields are the state these steps share, so read,
 * initIntentService and initKinesisRecorder must run in that order. On Android O and later it also
 * runs as a foreground service while handling the intent.
 */
package com.dalvivo.actibook.maplog;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.R;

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

public class AWSIntentService extends IntentService {
    /**
     * Current credentials: read() loads them from preferences, a successful requestToken
     * overwrites them, and initKinesisRecorder copies them into the provider.
     */
    private String accessKey;
    private String secretKey;
    private String sessionToKen;
    /**
     * An empty string means no expiry is known, which isOverdue treats as overdue and so forces a
     * token request.
     */
    private String expiration = "";
    private KinesisRecorder mKinesisRecorder;
    /**
     * Notification channel id used for the foreground notification on Android O and later.
     */
    public static final String CHANNEL_ID_STRING = "nyd001";

    public AWSIntentService() {
        super("AWSIntentService");
        // Sets the StrictMode policy of the thread running the constructor so that network access
        // is permitted there.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Returns false only when the stored expiry parses and lies at least ten minutes after now; an
     * empty, unparsable or near expiry returns true, because getInterval yields 0 on a parse
     * failure.
     */
    private boolean isOverdue() {
        boolean isOverdue = true;
        if (!expiration.equals("")) {
            String currentStr = getCurrentTime();
            // Writes the result back into the field, so the stored expiry now has " UTC" in place
            // of each "Z" before it is compared.
            expiration = formatTime(expiration);
            long interval = getInterval(currentStr, expiration);
            // 10 * 60 * 1000 = 600000 ms. An expiry 9 minutes away gives 540000, which is below
            // the margin, so the token counts as overdue and is refreshed.
            if (interval >= 10 * 60 * 1000)
                isOverdue = false;
        }
        return isOverdue;
    }

    /**
     * Returns now in GMT with the same pattern getInterval parses, so the zone part is "+0000" and
     * both operands share one layout.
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
     * Turns a trailing zone letter "Z" into a space and a zone name, so the expiry fits the
     * space-separated zone part of the parse pattern.
     */
    private String formatTime(String time) {
        return time.replace("Z", " UTC");
    }

    /**
     * Calls the token service only when isOverdue, with at most 3 attempts, stopping at the first
     * HTTP 200 with a result. Exceptions and other responses each use up an attempt. If all fail,
     * the fields keep the values read from preferences.
     */
    private void initIntentService() {
        if (isOverdue()) {
            //http 请求 token 的路径
            String url = AppInfo.getString("token_url");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            //添加id
            params.add(new BasicNameValuePair("id", "YOUR_TOKEN_SERVICE_ID"));
            //添加key
            params.add(new BasicNameValuePair("pass", "YOUR_TOKEN_SERVICE_PASSWORD"));
            // 创建 httpClient
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpRequest = new HttpPost(url);
            try {
                httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }

            // Reuses the same client and request for each attempt; isSuc starts each round as
            // false, so an exception counts as a failed attempt.
            for (int i = 0; i < 3; i++) {
                boolean isSuc = false;
                try {
                    isSuc = requestToken(httpclient, httpRequest);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                if (isSuc)
                    break;
            }
            // Closes the client's connections after the loop, whether or not any attempt
            // succeeded.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Success needs status 200 and a result in the body. The four values are then copied into
     * fields and preferences. Anything else leaves the fields untouched.
     */
    private boolean requestToken(HttpClient httpclient, HttpPost httpRequest) throws IOException, ClientProtocolException {
        boolean issuc = false;
        HttpResponse httpResponse = httpclient.execute(httpRequest);
        // issuc is set before the body is parsed, but the null check below still returns false
        // when no result came back.
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
            issuc = true;
            // Reading the body into a string also consumes the entity, which releases the
            // connection for the client.
            String strResult = EntityUtils.toString(httpResponse.getEntity());
            Gson gson = new Gson();
            Type type = new TypeToken<JsonBean>() {
            }.getType();
            JsonBean jsonBean = gson.fromJson(strResult, type);
            // An empty body or a reply without a result object ends here, and the fields keep
            // their earlier values.
            if (jsonBean == null || jsonBean.result == null)
                return false;
            accessKey = jsonBean.result.AccessKeyId;
            secretKey = jsonBean.result.SecretAccessKey;
            sessionToKen = jsonBean.result.SessionToken;
            expiration = jsonBean.result.Expiration;
            save(jsonBean);
        } else {
            // Drains an error body so the client's connection is released before the next attempt
            // uses it.
            if (httpResponse.getEntity() != null)
                httpResponse.getEntity().consumeContent();
            String errorResposne = "Error Response: " + httpResponse.getStatusLine().toString();
        }
        return issuc;
    }


    /**
     * commit writes synchronously before returning, so the next read() picks up the refreshed
     * token and expiry.
     */
    private void save(JsonBean jsonBean) {
        SharedPreferences mySharedPreferences = getSharedPreferences("heatmap_sp",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("accessKey", jsonBean.result.AccessKeyId);
        editor.putString("secretKey", jsonBean.result.SecretAccessKey);
        editor.putString("sessionToKen", jsonBean.result.SessionToken);
        editor.putString("expiration", jsonBean.result.Expiration);
        editor.commit();
    }

    /**
     * Missing keys default to "", so on a first run expiration is empty and isOverdue forces a
     * token request.
     */
    private void read() {
        SharedPreferences sharedPreferences = getSharedPreferences("heatmap_sp",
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
     * Any exception while building the recorder is caught and printed, leaving mKinesisRecorder at
     * its previous value, or null if it was never built.
     */
    private void initKinesisRecorder() {
        try {
            BasicSessionCredentials basicSessionCredential = new BasicSessionCredentials(accessKey, secretKey, sessionToKen);
            MyBasicCredentialsProvider awsCredentialsProvider = new MyBasicCredentialsProvider(basicSessionCredential);
            mKinesisRecorder = new KinesisRecorder(createFile(), Regions.AP_NORTHEAST_1, awsCredentialsProvider);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the KinesisTemp directory at the root of external storage, creating it if absent, or
     * null when external storage is not mounted.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        //设置前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING, getString(R.string.ga_appName), NotificationManager.IMPORTANCE_MIN);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            Notification notification = new Notification.Builder(this.getApplicationContext(), CHANNEL_ID_STRING).build();
            // Uses notification id 1 on the minimum-importance channel created above.
            startForeground(1, notification);
        }
        // read() must come first so isOverdue sees the stored expiry, and the refresh must come
        // before initKinesisRecorder so the recorder gets the new credentials.
        read();
        initIntentService();
        // init kinesis recorder
        initKinesisRecorder();
        // Without a recorder the intent is dropped and no retry is made.
        if (mKinesisRecorder != null) {
            try {
                Bundle bundle = new Bundle();
                bundle = intent.getExtras();
                // The type selects the action: 101 queues the data and 102 submits; any other
                // value does nothing except the wait below.
                int bundle_type = bundle.getInt("type");
                MapLogBean bundle_data = (MapLogBean) bundle.getSerializable("data");
                switch (bundle_type) {
                    case 101:
                        String streamName = "prod-log-kinesis";
                        // serializeNulls keeps null fields such as an absent params.value in the
                        // JSON, and disableHtmlEscaping leaves characters such as < and =
                        // unescaped.
                        Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
                        String json = gson.toJson(bundle_data);
                        // saveRecord only stores the record in the recorder's local directory for
                        // the stream; nothing is sent until a 102 intent calls submitAllRecords.
                        mKinesisRecorder.saveRecord(json.getBytes(), streamName);
                        System.out.print("AWSIntentService Log 101:" + json);
                        break;
                    case 102:
                        try {
                            // Sends every stored record with the provider's credentials; failures
                            // are printed and the intent still ends normally.
                            mKinesisRecorder.submitAllRecords();
                            System.out.print("AWSIntentService Log: 102");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // Keeps the worker thread busy for one second before it takes the next intent.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Gives the recorder a fixed snapshot of the session credentials.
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
            // Builds a new credentials object on each call from the values captured at
            // construction.
            BasicSessionCredentials MyAWSCredentials = new BasicSessionCredentials(accessKey, secretKey, sessionToKen);
            return MyAWSCredentials;
        }

        /**
         * Does nothing, so the recorder keeps these credentials until a later intent builds a new
         * recorder.
         */
        @Override
        public void refresh() {

        }
    }
}
