/*
 * Single OkHttpClient on which the fragments and the update check enqueue their requests.
 */
package com.telnedor.mobile.network;

import com.squareup.okhttp.OkHttpClient;

public class AsyncHttp {
    public static final OkHttpClient client = new OkHttpClient();
}
