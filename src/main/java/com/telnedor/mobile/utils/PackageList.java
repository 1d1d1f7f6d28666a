/*
 * Keeps the installed-app list in one static field shared by every caller and turns it into a JSON
 * map from package name to version code. The singleton from getinstance only wraps that field, so
 * setAppListInfo also changes what the static getInstalledPkgList reports.
 */
package com.telnedor.mobile.utils;

import com.telnedor.mobile.Beans.LunchAppItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageList {
	private static  PackageList _instance = null;
	private static List <LunchAppItem> mlistAppInfo = new ArrayList<LunchAppItem>();

	public static  PackageList getinstance()
	{
		if (_instance == null) {
			synchronized (PackageList.class) {
				if (_instance == null) {
					_instance = new PackageList();
				}
			}
		}
		return _instance;
	}
	
	public void setAppListInfo (List<LunchAppItem> app)
	{
		mlistAppInfo = app;
	}
	
	public List<LunchAppItem> getAppListInfo()
	{
		return mlistAppInfo;
	}
	
	public boolean isAppListEmpty() {
		return (mlistAppInfo == null || mlistAppInfo.size() == 0);
	}
	
    public static String getInstalledPkgList() {

		Map<String, Integer> pkgMapList = new HashMap<String, Integer>();

		// A package listed twice keeps the version code of its later entry, and an empty list
		// gives "{}".
		for (int i = 0; i < mlistAppInfo.size(); i++) {
			pkgMapList.put(mlistAppInfo.get(i).pkg, mlistAppInfo.get(i).vercode);
		}
    	return new Gson().toJson(pkgMapList);
    }
	
	
}
