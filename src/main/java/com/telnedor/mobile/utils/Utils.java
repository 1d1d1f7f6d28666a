/*
 * Static helpers for the app and the device: formatting byte counts, reading the app's own version
 * code, reading the Wi-Fi MAC, SSID, address, mask and broadcast address, picking a cache
 * directory, stripping whitespace, launching the installer for an APK, and reading the device id,
 * a local IPv4 address and the vibrator. Most of them get system services from
 * EagleApplication.getInstance(), so they depend on that instance when called. RegId and
 * updateApps are public mutable statics that any caller can read or replace.
 */
package com.telnedor.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.telnedor.mobile.Beans.AppStoreItemInfo;
import com.telnedor.mobile.EagleApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class Utils {
	public static final int KB_2_BYTE = 1024;
    public static final int MB_2_BYTE = 1048576;	
    public static String RegId = "";
    /**
     * Shows at most two decimals and drops trailing zeros, so 1.5 prints as "1.5" and 2.0 as "2".
     */
    static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat("0.##");
    public static ArrayList<AppStoreItemInfo> updateApps = new ArrayList<AppStoreItemInfo>();

    /**
     * Picks the largest unit the size reaches: 1572864 bytes is 1.5 MB and gives "1.5M", 2048
     * gives "2K", 500 gives "500B", and zero or a negative size gives "0M".
     */
    public static CharSequence getAppSize(long size) {
        if (size <= 0) return "0M";
        if (size >= MB_2_BYTE) {
            return new StringBuilder(16).append(DOUBLE_DECIMAL_FORMAT.format((double) size/MB_2_BYTE)).append("M");
        } else if (size >= KB_2_BYTE) {
            return new StringBuilder(16).append(DOUBLE_DECIMAL_FORMAT.format((double)size/KB_2_BYTE)).append("K");
        } else {
            return size+"B";
        }
    }
    
    public static int getAppVersionCode() {
    	 Context context = EagleApplication.getInstance();
    	 if(context != null) {
	    	 PackageManager pm = context.getPackageManager();
	    	 if(pm != null) {
	    		 try{
	    			 PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	    			 if(pi != null) {
	    				 return pi.versionCode;
	    			 }
	    		 } catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	    	 }
    	 }
    	 // Reached when the application instance, the package manager or the package info is
    	 // missing, or when the own package name is not found.
    	 return -1;
    }

    public static String getWifiMac()
    {
    	String Macaddr = "";
    	
 		WifiManager wm =  (WifiManager) EagleApplication.getInstance().getSystemService(Context.WIFI_SERVICE);

		WifiInfo info = wm.getConnectionInfo();
 		// getBSSID is the MAC of the access point the device is joined to, not this device's own;
 		// it is null when not joined, which leaves the empty string. Colons are removed, so
 		// "01:23:45:67:89:ab" becomes "0123456789ab".
 		if(info.getBSSID() != null){
			Log.i("Mac:",info.getBSSID());
			Macaddr = info.getBSSID();	
			Macaddr = Macaddr.replace(":", "");
 		}
 		
 		return Macaddr;
    }
 
    public static String getWifiName()
    {
 		WifiManager wm =  (WifiManager) EagleApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		Log.i("Mac:",info.getSSID());
		// Android wraps a UTF-8 SSID in double quotes, and this strips them, so a network shown
		// with quote marks around home is returned as plain home.
		return info.getSSID().replace("\"", "");
    }
    
    public static  boolean isWifiConnected() {
    	ConnectivityManager connManager = (ConnectivityManager)EagleApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	return mWifi.isConnected();
    }  
    
    public static InetAddress getBroadcastAddress() throws IOException {
    	WifiManager wifi = (WifiManager)EagleApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
    	DhcpInfo dhcp = wifi.getDhcpInfo();
    	int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
    	byte[] quads = new byte[4];
    	// Takes the lowest byte of the int as the first octet, the same order long2ip uses for
    	// DhcpInfo values.
    	for (int k = 0; k < 4; k++) {
    		quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
    	}
    	return InetAddress.getByAddress(quads);
    }
    
    public static String getWifiIp(){ 
        WifiManager wifiManager=(WifiManager)EagleApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo= wifiManager.getDhcpInfo(); 
        int ip=0;
        if(null != dhcpInfo) {
        	ip = dhcpInfo.ipAddress;
        }
        Log.d("wifi", "ip = " + ip);
        return long2ip(ip);
    } 
    
    public static String getWifiMask(){ 
        WifiManager wifiManager=(WifiManager)EagleApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo= wifiManager.getDhcpInfo(); 
        int mask=0;
        if(null != dhcpInfo) {
        	mask = dhcpInfo.netmask;
        }
        Log.d("wifi", "mask = " + mask);	
        return long2ip(mask);
    }
    
    public static String long2ip(long ip) { 
        StringBuffer sb = new StringBuffer(); 
        sb.append(String.valueOf((int) (ip & 0xff))).append('.'); 
        sb.append(String.valueOf((int) ((ip >> 8) & 0xff))).append('.'); 
        sb.append(String.valueOf((int) ((ip >> 16) & 0xff))).append('.');  
        sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));  
        return sb.toString();  
    }
    
    public static Boolean isExternalDirAccessable() {
    	String cacheDir = "/Android/data/" + EagleApplication.getInstance().getPackageName() + "/cache/";
    	File file = new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    	return file.isDirectory() || file.mkdirs();
    }
    
    public static File getExternalCacheDir() {
	    String cacheDir = "/Android/data/" + EagleApplication.getInstance().getPackageName() + "/cache/";
	    File file = new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	    // Only when the directory is missing and cannot be created does the app's internal cache
	    // directory take its place.
	    if (!file.exists()) {
	        if (!file.mkdirs()) {
	            file = EagleApplication.getInstance().getCacheDir();
	        }
	    }
	    Log.d("Utils", "" + file.getPath());
	    return file;
    }
    
    public static String replaceBlank(String str) {
    	String dest = "";
    	if (str!=null) {
    	    // \s* already matches tab, CR and LF, so every whitespace character is removed: "a b"
    	    // followed by a tab and "c" becomes "abc"; null input gives the empty string.
    	    Pattern p = Pattern.compile("\\s*|\t|\r|\n");
    	    Matcher m = p.matcher(str);
    	    dest = m.replaceAll("");
    	}
    	Log.d("replaceBlank", dest);
    	return dest;
    }
    
    public static void installApk(Context cxt, File file) {
         // 修改文件权限, 确保安装包可以读取  
         setFilePermissionsFromMode(file.getAbsolutePath());  
         Intent intent = new Intent(Intent.ACTION_VIEW); 
         // NEW_TASK lets the installer start from a context that is not an Activity, such as the
         // application.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
         intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
         cxt.startActivity(intent);
    }
    
	// Calls the hidden android.os.FileUtils.setPermissions through reflection
	public static void setFilePermissionsFromMode(String name) {  
		// Every reflection failure below is only printed, so installApk still launches the
		// installer when the mode could not be changed.
		try {
		    // These octal flags add up to 0664: read and write for owner and group, read for
		    // others.
		    int perms = S_IRUSR | S_IWUSR | S_IRGRP | S_IWGRP | S_IROTH;  
		    Class<?> hideClass = Class.forName("android.os.FileUtils");
		    Method setPermissions = hideClass.getMethod("setPermissions", String.class, int.class, int.class, int.class);
		    try {
		    	setPermissions.invoke(hideClass.newInstance(), name, perms, -1, -1);
		    } catch (InstantiationException e) {
		    	e.printStackTrace();
		    } catch (InvocationTargetException e) {
		    	e.printStackTrace();
		    }
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}  
	
	public static String getDevicesName() {
		return Build.DEVICE;
	}
	
	public static String getImei() {
		String imei;
		// On any exception, such as a missing phone permission, the build device name is used
		// instead; a null result from getDeviceId is returned as it is.
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) EagleApplication
					.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			imei = mTelephonyMgr.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			imei = Build.DEVICE;
		}

		return imei;
	}
	// 获取本地IP函数  
    public static InetAddress getLocalIpAddress() {  
        // Walks every interface and returns the first non-loopback address whose text form is
        // IPv4, in the order the system lists them, so it need not be the Wi-Fi address; null when
        // none is found or listing fails.
        try {  
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface nif = en.nextElement();  
                for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                	InetAddress inetAddress = enumIpAddr.nextElement();  
                    if (!inetAddress.isLoopbackAddress()&&InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {  
                        return inetAddress;  
                    }  
                }  
            }  
        } catch (SocketException ex) {  
            Log.e("MyFeiGeActivity", "获取本地IP地址失败");  
        }  
        return null;  
    }  
    
    public static void Vibrate(final Context context, long milliseconds) {
		Vibrator vib = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}
    
    /**
     * A leading zero makes these literals octal, so 0400 is 256; they are Unix mode bits for
     * owner, group and others, and each RWX form combines the three bits of one class.
     */
    public static final int   S_IRUSR   =   0400;   
	public static final int   S_IWUSR   =   0200;   
	public static final int   S_IXUSR   =   0100;   
	public static final int   S_IRGRP   =   0040;   
	public static final int   S_IWGRP   =   0020;   
	public static final int   S_IXGRP   =   0010;   
	public static final int   S_IROTH   =   0004;   
	public static final int   S_IWOTH   =   0002;   
	public static final int   S_IXOTH   =   0001;   
	public static final int   S_IRWXG   =    S_IRGRP   |   S_IWGRP   |   S_IXGRP;   
	public static final int   S_IRWXO   =   S_IROTH   |   S_IWOTH   |   S_IXOTH;   
	public static final int   S_IRWXU   =   S_IRUSR   |   S_IWUSR   |   S_IXUSR;

}
