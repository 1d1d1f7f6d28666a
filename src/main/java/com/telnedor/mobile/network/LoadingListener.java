package com.telnedor.mobile.network;

import java.util.List;

public interface LoadingListener<T> {
    /**
     * Is called when loading is started
     **/
    public void onLoadingStarted(String url);

    /**
     * Is called when loading is failed
     **/
    public void onLoadingFailed(String url, String failReason);

    /**
     * Is called when loading is completed
     **/
    public void onLoadingComplete(List<T> obj);

    /**
     * Is called when loading is cancelled
     **/
    public void onLoadingCancelled(String url);
}
