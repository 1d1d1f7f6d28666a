/*
 * Runnable that downloads a JSON array of app-store items and reports the result to a
 * LoadingListener. run reads the body as text with its own Apache HttpClient, shuts that client's
 * connection manager down, then parses the text with Gson into a list of AppStoreItemInfo. An
 * empty URL, a non-200 status, an I/O error, a bad URI or malformed JSON go to onLoadingFailed,
 * and a parsed list goes to onLoadingComplete. The task starts no thread of its own, so callbacks
 * arrive on whichever thread runs it.
 */
package com.telnedor.mobile.network;

import android.text.TextUtils;

import com.telnedor.mobile.Beans.AppStoreItemInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LoadAppTask implements Runnable {

    private HttpClient httpClient;

    private String urlString;

    final LoadingListener<AppStoreItemInfo> listener;

    /**
     * Package-private constructor, so tasks are built inside the network package. Each task owns a
     * client that run shuts down after a single fetch.
     */
    LoadAppTask(String url, LoadingListener<AppStoreItemInfo> listener) {
        urlString = url;
        this.listener = listener;

        HttpParams httpParameters = new BasicHttpParams();

        // Both timeouts are 5000 ms, one for connecting and one for waiting on socket data.
        HttpConnectionParams.setConnectionTimeout(
                httpParameters, 5000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        httpClient = new DefaultHttpClient(httpParameters);
    }

    @Override
    public void run() {
        String jsonString = loadJsonString();
        // Done before parsing and whether or not the fetch succeeded, so the connection is not
        // held during the parse.
        httpClient.getConnectionManager().shutdown();
        if (jsonString != null) {
            parserJson(jsonString);
        }
    }

    private String loadJsonString() {
        // Stays null on any failure, which has been reported to the listener.
        String content = null;

        // An empty URL fails early with the reason "empty" rather than reaching the URI parser.
        if (urlString.length() == 0) {
            fireFailEvent(urlString, "empty");
        } else {
            try {
                HttpGet get = new HttpGet();
                URI url = new URI(urlString);
                get.setURI(url);

                HttpResponse response = httpClient.execute(get);
                if (response.getStatusLine().getStatusCode() == 200){
                    StringBuilder sb = new StringBuilder();

                    InputStreamReader reader = new InputStreamReader(response.getEntity().getContent(), "utf-8");
                    BufferedReader bufReader = new BufferedReader(reader);
                    // Lines are joined without their line breaks, which only removes whitespace
                    // between JSON tokens.
                    String line = bufReader.readLine();

                    while (line != null) {
                        sb.append(line);
                        line = bufReader.readLine();
                    }

                    bufReader.close();
                    content = sb.toString();
                } else {
                    fireFailEvent(urlString, response.getStatusLine().toString());
                }

            } catch (IOException e) {
                fireFailEvent(urlString, e.toString());
            } catch (URISyntaxException e) {
                e.printStackTrace();
                fireFailEvent(urlString, e.toString());
            }
        }
        return content;
    }

    private void parserJson(String jsonString) {
        // An empty body calls neither listener method.
        if(!TextUtils.isEmpty(jsonString)) {
            Gson gson = new Gson();
            List<AppStoreItemInfo> list;
            try {
                // The TypeToken keeps the generic element type, so Gson builds AppStoreItemInfo
                // objects rather than maps; a top-level JSON array is expected.
                list = gson.fromJson(jsonString, new TypeToken<List<AppStoreItemInfo>>() {}.getType());
            } catch (JsonSyntaxException e) {
                fireFailEvent(urlString, e.toString());
                return;
            }
            listener.onLoadingComplete(list);
        }
    }

    private void fireFailEvent(String url, String failReason) {
        if (listener != null) {
            listener.onLoadingFailed(url, failReason);
        }
    }
}
