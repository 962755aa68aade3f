/*
 * Runs one HTTP exchange off the main thread. doInBackground opens the url, writes the optional
 * XML body, reads the whole answer as UTF-8 and returns it. Any exception is logged and becomes
 * null. onPostExecute then passes that string to the RequestTaskInterface given at construction.
 */
package com.evmelin.wclm1013.request;

import android.content.Context;
import android.os.AsyncTask;

import com.evmelin.wclm1013.tools.FileUtils;
import com.evmelin.wclm1013.tools.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends param as the request body with the given method and hands the answer's text, or null when
 * the request fails, to the interface on the main thread.
 */
public class RequestTask extends AsyncTask<String, Void, String> {
    private RequestTaskInterface mInterface;
    private String mUrl;
    private String mParam;
    private String mMethod;

    public RequestTask(RequestTaskInterface requestTaskInterface, String url, String param, String method, Context context) {
        this.mInterface = requestTaskInterface;
        this.mUrl = url;
        this.mParam = param;
        this.mMethod = method;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // Connecting and reading are each limited to 10 s, so an unreachable server yields
            // null within that time instead of holding the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(mMethod);
            // A null param sends no body, so the request goes out without output and without the
            // XML Content-Type header.
            if (mParam != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(mParam.getBytes("utf-8"));
                out.close();
            }
            // For an error status such as 404 or 500, getInputStream throws, and the catch below
            // turns that into a null result.
            InputStream in = connection.getInputStream();
            try {
                return new String(FileUtils.readAll(in), "utf-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.i("RequestTask", mUrl + " 请求失败 = " + e, true);
            return null;
        } finally {
            // This runs on every path, including the return of the body text and the null return
            // from the catch.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs on the main thread, so the callback may update views directly.
        mInterface.postExecute(result);
    }
}
