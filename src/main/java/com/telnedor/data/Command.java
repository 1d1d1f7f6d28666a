package com.telnedor.data;

import java.io.Serializable;

/**
 * Sent to the remote device as JSON by Gson in CoreService.sendMsg; null fields are left out.
 */
public class Command implements Serializable {
	/**
	 * md5 校验码
	 vercode 版本号
	 pkg 包名
	 name 应用名
	 channelnum 频道号
	 appState 应用状态
	 */
    private static final long serialVersionUID = -654246192690733181L;
    public String command;
    public String appState;
    public String tagid;
	public String md5;
	public String vercode;
	public String pkg;
	public String name;
    public String channelnum;
    public String content;
    public String keyCode;
}
