/*
 * Holds one menu group: its id, name, top, type and image URL as strings, a hasSub flag and a list
 * of child HomeMenuItem objects, so groups can nest into a tree. Accessors only store and return
 * values with no checks; hasSub and subGroup are set separately and nothing here keeps them in
 * step, and subGroup stays null until set.
 */
package com.zenrolio.chitbox.mobile.model;

import java.util.ArrayList;

public class HomeMenuItem {
	private String groupId, groupName, groupTop, groupType, imageUrl;
	private boolean hasSub;
	private ArrayList<HomeMenuItem> subGroup;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setGroupTop(String groupTop) {
		this.groupTop = groupTop;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public void setSubGroup(ArrayList<HomeMenuItem> subGroup) {
		this.subGroup = subGroup;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupTop() {
		return groupTop;
	}

	public String getGroupType() {
		return groupType;
	}

	/**
	 * Returns the stored list itself, so changes made through it are seen by this item.
	 */
	public ArrayList<HomeMenuItem> getSubGroup() {
		return subGroup;
	}

	public boolean isHasSub() {
		return hasSub;
	}

	public void setHasSub(boolean hasSub) {
		this.hasSub = hasSub;
	}

}
