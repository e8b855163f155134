/*
 * Serializable container whose content list holds module IDs in server order. getUnreadCount
 * resolves each ID through ContentItemList and counts released modules not yet read.
 */
package com.galvarex.cottonon.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Container View
 */
public class ContainerView implements Serializable {
    private static final long serialVersionUID = 1L;
	public String viewID;
	public String name;
	public String desc;
	public String iconOn;
	public String iconOff;
	public boolean isSystemView;
	public long updateDate;
	public long expireDate;

	private ArrayList<String> _contentList;
	public List<String> getContentList() {
		return _contentList;
	}
	/**
	 * Replaces the list on every call, so a null array clears it to an empty list rather than
	 * keeping the old entries.
	 */
	public void setContentList(JSONArray contentList) {
		_contentList = new ArrayList<>();
		if (contentList != null) {
			for (int i = 0; i < contentList.length(); i ++) {
                String value = contentList.optString(i);
                if (value != null)
                    _contentList.add(value);
			}
		}
	}

	/**
	 * Returns an empty string, not null, when the list is empty or was never set.
	 */
	public String getLastContentModuleID() {
		if (_contentList != null && _contentList.size() > 0)
			return _contentList.get(_contentList.size() - 1);
		else
			return "";
	}

    /**
     * Needs setContentList to have run first, because the loop reads _contentList with no null
     * check. Unknown or unreleased IDs are skipped because getModuleByID returns null for them.
     */
    public int getUnreadCount() {
        int count = 0;
        for (String contentID : _contentList) {
            Module module = ContentItemList.getModuleByID(contentID);
            if (module != null && !module.getIsRead())
                count ++;
        }
        return count;
    }
}
