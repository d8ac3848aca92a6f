/*
 * Wraps one shared asynchronous HTTP client so that requests made through it share the same
 * timeouts and retry policy. It also holds the server addresses and broadcast action names that
 * other code refers to. Each post and get overload passes its arguments unchanged to that client,
 * which calls the given handler when the response arrives; the handler type decides how the body
 * is parsed. The client is created and configured once, when the class loads, before any of these
 * methods can run.
 */
package com.obnelio.speedy.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

public class HttpUtil {

    public static final String ACTION_DOWNLOAD_COMPLETE = "com.obnelio.speedy.action.DOWNLOAD_COMPLETE";
    public static final String ACTION_NEW_VERSION_DOWNLOAD_COMPLETE = "com.obnelio.speedy.action.NEW_VERSION_DOWNLOAD_COMPLETE";
    public static final String URL_STATISTICS = "http://api.example:8280/getme/heartbeat.do";
    public static final String URL_RECOMMEND = "http://api.example:8280/getme/getRecommand.do";
    public static final String URL_APK_DOWNLOAD = "http://www.download.example/file/GetMe.apk";
    private static final String IMAGE_ADDRESS_PREFIX = "http://files.example:17777/micfile/";

    /**
     * Static and shared by every caller, so settings changed here or through getClient affect all
     * later requests.
     */
    private static AsyncHttpClient sClient = new AsyncHttpClient();
    static {
        sClient.setTimeout(5000);
        sClient.setConnectTimeout(5000);
        // A failed request is retried up to three times, with 1500 ms between attempts.
        sClient.setMaxRetriesAndTimeout(3, 1500);
    }

    public static void post(String urlString, AsyncHttpResponseHandler res) {
        sClient.post(urlString, res);
    }

    public static void get(String urlString, RequestParams params,
                           AsyncHttpResponseHandler res) {
        sClient.get(urlString, params, res);
    }

    public static void post(String urlString, RequestParams params,
                            AsyncHttpResponseHandler res) {
        sClient.post(urlString, params, res);
    }

    public static void post(String urlString, JsonHttpResponseHandler res) {
        sClient.post(urlString, res);
    }

    public static void post(String urlString, RequestParams params,
                            JsonHttpResponseHandler res) {
        sClient.post(urlString, params, res);
    }

    /**
     * Takes a prebuilt body and content type, such as the JSON entity from
     * Utils.createStatisticsEntity.
     */
    public static void post(Context context, String urlString, HttpEntity params,
                            String contentType, JsonHttpResponseHandler res) {
        sClient.post(context, urlString, params, contentType, res);
    }

    public static void post(String urlString, BinaryHttpResponseHandler res) {
        sClient.post(urlString, res);
    }

    public static AsyncHttpClient getClient() {
        return sClient;
    }

    /**
     * Plain concatenation, and the prefix already ends in a slash, so path should be relative:
     * "a/b.jpg" yields the prefix followed by a/b.jpg.
     */
    public static String getImageUrl(String path) {
        return IMAGE_ADDRESS_PREFIX + path;
    }
}
