/*
 * Fetches a version descriptor from a fixed URL on the shared OkHttp client. When its version
 * number is higher than the installed app's, it sends MainActivity.UIHandler.NOTIFY_UPDATE
 * carrying the UpdateBean to the given handler. Network failures, unparsable JSON and other
 * exceptions end silently, without a message.
 */
package com.telnedor.mobile.network;

import android.os.Handler;

import com.telnedor.mobile.Beans.UpdateBean;
import com.telnedor.mobile.MainActivity;
import com.telnedor.mobile.utils.Utils;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class Uptate {
    public static final String update_url = "http://app.tvapp.example/data/phonever.json";
    public static void checkUpdateOkhttp(final Handler handler) {
        Request request = new Request.Builder()
                .url(update_url)
                .build();

        AsyncHttp.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) {
                try {
                    Gson gson = new Gson();
                    UpdateBean updateBean = gson.fromJson(response.body().string(), UpdateBean.class);

                    if (updateBean != null) {
                        // Example: version "12" with an installed code of 10 gives 10 < 12, so a
                        // message is sent, while an equal or higher installed code sends nothing.
                        // A version that is not an integer keeps verCode at -1.
                        int verCode = -1;
                        try{
                            verCode = Integer.valueOf(updateBean.version);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        int versioncode = Utils.getAppVersionCode();
                        if(versioncode < verCode){
                            // The message is obtained from the given handler, so it is handled on
                            // that handler's thread, with updateBean as its obj.
                            handler.sendMessage(handler.obtainMessage(MainActivity.UIHandler.NOTIFY_UPDATE,updateBean));
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    public static void downloadApk(String url){

    }
}
