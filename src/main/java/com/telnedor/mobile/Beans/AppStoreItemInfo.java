/*
 * Holds one app-store entry as public fields with plain getters, plus a status code that the store
 * list adapters read to pick each row's action label and icon. Callers fill the fields directly,
 * and the getters only return them.
 */
package com.telnedor.mobile.Beans;

import java.util.ArrayList;

public class AppStoreItemInfo {
	/**
	 * Created non-null, and getSnapshot returns this same list object, so changes made through it
	 * change this entry.
	 */
	public ArrayList<String> snapshot = new ArrayList<String>();

	public String description;

	public String publishdate;

	public double rate;

	public String md5;

	/**
	 * STATUS_NORMAL and any code outside 1 to 5 both reach the adapters' final else branch, which
	 * shows the install action.
	 */
	public static final int STATUS_NORMAL = -1;
	public static final int STATUS_OPEN = 1;
	public static final int STATUS_NEED_UPDATE = 2;
	public static final int STATUS_DOWNLOADING = 3;
	public static final int STATUS_INSTALLING = 4;
	public static final int STATUS_DOWNLOAD_FAILED = 5;
	
	/**
	 * Starts at STATUS_NORMAL, so a new entry shows the install action until something assigns
	 * another code.
	 */
	public int status = STATUS_NORMAL;

	public int size;

	public int count;

	public String download;

	public String name;

	public String pkg;

	public int vercode;

	public String updateInfo;

	public String version;

	public String signature;

	public String icon;

	public int getSize() {
		return size;
	}

	public String getDescription() {
		return description;
	}

	public int getVercode() {
		return vercode;
	}

	public double getRate() {
		return rate;
	}

	public String getDownloadUrl() {
		return download;
	}

	public String getMd5() {
		return md5;
	}

	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	public String getPkg() {
		return pkg;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	public String getPublishdate() {
		return publishdate;
	}

	public String getVersion() {
		return version;
	}

	public ArrayList<String> getSnapshot() {
		return snapshot;
	}

	public String getSignature() {
		return signature;
	}

	public String getIcon() {
		return icon;
	}
}
