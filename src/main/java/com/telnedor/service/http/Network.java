/*
 * Wraps one shared AsyncHttpClient in static helpers that fetch a recommendation list and post the
 * installed-package list to an update-check endpoint. One of those posts also carries the push
 * registration id and the device id. Callers pass their own response handlers, so results arrive
 * asynchronously through them.
 */
package com.telnedor.service.http;

import cn.jpush.android.api.JPushInterface;

import com.telnedor.mobile.EagleApplication;
import com.telnedor.mobile.utils.PackageList;
import com.telnedor.mobile.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;

public class Network {
    private static final String url = "http://app.vendor.example/app/list.php?position=tv1" ;
    /**
     * Shared by every helper; the 8000 ms timeout is set only when a Network instance is
     * constructed, so static calls made before any construction use the client's default.
     */
    private static AsyncHttpClient http = new AsyncHttpClient() ;
    private static final String checkUpdate = "http://app.vendor.example/app/check.php" ;

    public Network() {
        http.setTimeout(8000);
    }
    public static void getRecommendData(ResponseHandlerInterface responseHandlerInterface){
        http.get(url,responseHandlerInterface);
    }
    public static void getAppUpdateList(ResponseHandlerInterface responseHandlerInterface) {
        RequestParams params = new RequestParams() ;
        params.add("applist",PackageList.getInstalledPkgList());
        http.post(checkUpdate,params,responseHandlerInterface);

    }
    public static void sendIdToServer(String id,TextHttpResponseHandler textHttpResponseHandler) {
        RequestParams params = new RequestParams() ;
        params.add("applist",PackageList.getInstalledPkgList());
        params.add("userid", JPushInterface.getRegistrationID(EagleApplication.getInstance()));
        params.add("deviceid", Utils.getImei());
        params.add("app","mobile") ;
        // Posts to the same endpoint as getAppUpdateList, adding the identifier and app fields.
        http.post(checkUpdate,params,textHttpResponseHandler);

    }

    /**
     * The parameter url shadows the class constant, so the request goes to whatever address the
     * caller passes.
     */
    public static void getUrl(String url,ResponseHandlerInterface responseHandlerInterface,Object... arg0){
        http.get(url,responseHandlerInterface);
    }





}
