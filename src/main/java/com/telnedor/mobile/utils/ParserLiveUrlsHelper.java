/*
 * Parses a JSON array of live-TV tags, each with its channels, into two lists kept in step:
 * liveInfoList holds each tag with its channel objects, and commonlives holds the tag name with
 * numbered channel labels, so index i names the same tag in both. The index getters return null,
 * an empty string or zero when the index is out of range instead of throwing. parseLiveInfoList
 * writes the tag list back out as JSON. One shared instance comes from getInstance, which is
 * synchronized so concurrent first calls build only one.
 */
package com.telnedor.mobile.utils;

import com.telnedor.mobile.Define;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserLiveUrlsHelper {
	private static ParserLiveUrlsHelper singleton = null;
	ArrayList<Define.INFO_TAGLIVE> liveInfoList = new ArrayList<Define.INFO_TAGLIVE>();
	ArrayList<Define.INFO_COMMONLIVE> commonlives = new ArrayList<Define.INFO_COMMONLIVE>();

	private ParserLiveUrlsHelper() {
	}

	public synchronized static ParserLiveUrlsHelper getInstance() {
		if (singleton == null) {
			singleton = new ParserLiveUrlsHelper();
		}
		return singleton;
	}

	public Define.INFO_TAGLIVE getTagLiveInfo(int index) {
		if (index >= 0 && index < liveInfoList.size()) {
			return liveInfoList.get(index);
		} else {
			return null;
		}
	}

	public int getIndexByTagLiveInfo(Define.INFO_TAGLIVE info) {
		// Returns a 1-based position: the first tag gives 1, and a tag not in the list gives 0
		// because indexOf returns -1.
		return liveInfoList.indexOf(info) + 1;
	}

	public ArrayList<Define.INFO_TAGLIVE> getLiveInfoLists() {
		return liveInfoList;
	}

	public void setLiveInfoLists(ArrayList<Define.INFO_TAGLIVE> lists) {
		// Only liveInfoList is replaced; commonlives keeps its old entries, so getLiveTagCount and
		// the label getters can then disagree with getTagLiveInfo.
		liveInfoList = lists;
	}

	public boolean parseLiveListInfo(String jsonString) {
		return parseLocalLiveListInfo(jsonString);
	}

	/**
	 * Null or empty input returns false and leaves the lists untouched. Text that is not a JSON
	 * array, or a tag that lacks a key, also returns false.
	 */
	public boolean parseLocalLiveListInfo(String jsonString) {
		boolean bRet = false;
		if (null == jsonString || 0 == jsonString.length()) {
			return bRet;
		}

		try {
			// The text is parsed before either list is cleared, so input that is not a JSON array
			// keeps the old data; a bad tag further on leaves the lists holding only the tags read
			// before it.
			JSONArray jsonArray = new JSONArray(jsonString);
			liveInfoList.clear();
			commonlives.clear();
			for (int i = 0; i < jsonArray.length(); ++i) {
				ArrayList<Define.INFO_LIVELIST> liveList = new ArrayList<Define.INFO_LIVELIST>();
				Define.INFO_TAGLIVE tagList = new Define.INFO_TAGLIVE();
				Define.INFO_COMMONLIVE infoCommon = new Define.INFO_COMMONLIVE();
				ArrayList<String> channelList = new ArrayList<String>();

				// An element that is not a JSON object fails this cast, and the catch below turns
				// that into a false result, as it does for a missing key.
				JSONObject subObject = (JSONObject) jsonArray.opt(i);
				tagList.tagName = subObject.getString("tagName");
				tagList.tagId = subObject.getInt("tagId");

				JSONArray jsonTagArray = subObject.getJSONArray("channelList");

				for (int j = 0; j < jsonTagArray.length(); ++j) {
					Define.INFO_LIVELIST liveInfo = new Define.INFO_LIVELIST();

					JSONObject tagObject = (JSONObject) jsonTagArray.opt(j);
					liveInfo.name = tagObject.getString("channelName");
					liveInfo.iconUrl = tagObject.getString("channelIcon");
					// Labels are numbered from 1: a first channel named "News" becomes "1.News".
					channelList.add((j + 1) + "." + liveInfo.name);
					liveList.add(liveInfo);
				}

				tagList.liveList = liveList;
				liveInfoList.add(tagList);

				infoCommon.tagName = tagList.tagName;
				infoCommon.channelList = channelList;
				commonlives.add(infoCommon);
			}

			bRet = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}

	public ArrayList<Define.INFO_LIVELIST> getLiveInfoList(int nIndex) {
		if (nIndex >= 0 && nIndex < liveInfoList.size()) {
			return liveInfoList.get(nIndex).liveList;
		} else {
			return null;
		}
	}

	public String getTagNameByIndex(int nIndex) {
		if (nIndex >= 0 && nIndex < commonlives.size()) {
			return commonlives.get(nIndex).tagName;
		} else {
			return "";
		}
	}

	public int getLiveTagCount() {
		return commonlives.size();
	}

	public int getChannelCount(int nIndex) {
		if (nIndex >= 0 && nIndex < commonlives.size()) {
			return commonlives.get(nIndex).channelList.size();
		} else {
			return 0;
		}
	}

	public ArrayList<String> getChannelList(int nIndex) {
		if (nIndex >= 0 && nIndex < commonlives.size()) {
			return commonlives.get(nIndex).channelList;
		} else {
			return null;
		}
	}

	public Define.INFO_LIVELIST getChannelInfo(int tagIndex, int channelIndex) {
		if (tagIndex >= 0 && tagIndex < liveInfoList.size()
				&& channelIndex >= 0
				&& channelIndex < liveInfoList.get(tagIndex).liveList.size()) {
			return liveInfoList.get(tagIndex).liveList.get(channelIndex);
		} else {
			return null;
		}
	}

	public String parseLiveInfoList() {
		JSONObject root = null;
		try {
			root = new JSONObject();
			JSONArray results = new JSONArray();
			for (Define.INFO_TAGLIVE liveinfo : liveInfoList) {
				JSONObject result = new JSONObject();
				result.put("tagName", liveinfo.tagName);
				JSONArray lists = new JSONArray();
				for (Define.INFO_LIVELIST liveList : liveinfo.liveList) {
					JSONObject list = new JSONObject();
					list.put("name", liveList.name);
					// Only tag and channel names are written; iconUrl and program are always empty
					// strings and tagId is left out.
					list.put("iconUrl", "");
					list.put("program", "");
					lists.put(list);
				}
				result.put("list", lists);
				results.put(result);
			}
			root.put("result", results);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}
}
