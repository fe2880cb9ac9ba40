/*
 * Gson target for the token reply; result carries the session credentials and their expiry.
 */
package com.dalvivo.actibook.maplog;

public class JsonBean {
    public String status;
    public Result result;
    public static class Result{
        public String AccessKeyId;
        public String SecretAccessKey;
        public String SessionToken;
        public String Expiration;
    }
}
