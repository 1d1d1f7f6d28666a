/*
 * Shared constants and plain holders for live-channel lists; REMOTE_VERCODE is the TV client
 * version below which CoreService.setCurrentDevice starts an adb upgrade instead of connecting.
 */
package com.telnedor.mobile;

import java.util.ArrayList;

public class Define {
	public static final int STATE_ERROR = 0x0001;
	public static final int STATE_SUCCESS = 0x0002;
	public static final int REMOTE_VERCODE = 3;
	public static class INFO_COMMONLIVE{
		public String tagName;
		public ArrayList<String> channelList;
	}
	public static class INFO_TAGLIVE{
		public int tagId;
		public String tagName;
		public ArrayList<INFO_LIVELIST> liveList;
	}
	public static class INFO_LIVELIST {
		public String name;
		public String iconUrl;
		public String pragram;
	}
}
