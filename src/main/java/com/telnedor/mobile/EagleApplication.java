/*
 * Sets up process-wide services when the app starts: Universal Image Loader with one default icon
 * for loading, empty URIs and failures, memory and disc caching and no image scaling, then the
 * JPush SDK. app holds the instance for getInstance and stays null until onCreate assigns it,
 * after the image loader is ready.
 */
package com.telnedor.mobile;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class EagleApplication extends Application{
	 public static EagleApplication app;
	public static EagleApplication getInstance() {
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initiImageLoader();
		app = this;
		JPushInterface.init(this);
	}
	private void initiImageLoader() {
		DisplayImageOptions opt = new DisplayImageOptions.Builder()
				.cacheInMemory(true).showImageForEmptyUri(R.drawable.app_icon_default)
				.showImageOnFail(R.drawable.app_icon_default)
				.showImageOnLoading(R.drawable.app_icon_default)
				.imageScaleType(ImageScaleType.NONE).cacheOnDisc(true)
				.build();
		ImageLoaderConfiguration.Builder b = new ImageLoaderConfiguration.Builder(
				this);
		b.defaultDisplayImageOptions(opt);
		ImageLoader.getInstance().init(b.build());
	}
}
