/*
 * Holds one list's settings (type, tag, covers, recommend flag) together with its items parsed
 * from a JSON array. Paging works by parsing further pages with MODE_MORE and asking getNextIndex
 * for the index to request next, which comes from the last item.
 */
package com.peldevo.doudou.model;

import com.peldevo.doudou.util.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A list of items: the hot list, a tag, or one of the user's own lists.
 */
public class Section {
	private SectionType sectionType;
	private ArrayList<Item> itemList = new ArrayList<Item>();
	private String tagID;
	private String tagTitle;
	private String previewCover;
	private String cover;
	private boolean recommand;

	/**
	 * MODE_REFRESH replaces the list, MODE_MORE appends to it. A new list is built each time, so an
	 * adapter keeps showing the old one until its update().
	 */
	public void parseSectionItemList(String json, int mode) throws JSONException {
		JSONArray jsonArray = new JSONArray(json);
		ArrayList<Item> newList = new ArrayList<Item>();
		// The old items are copied first so the new page follows them; any other mode starts from
		// an empty list.
		if (mode == Constants.MODE_MORE) {
			newList.addAll(itemList);
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			// If an element fails to parse the exception leaves itemList as it was, since newList
			// is never assigned.
			newList.add(new Item(jsonArray.getJSONObject(i)));
		}
		itemList = newList;
	}

	/**
	 * The last item's next index, or null while the list is empty.
	 */
	public String getNextIndex() {
		if (itemList.isEmpty()) {
			return null;
		}
		return itemList.get(itemList.size() - 1).getNextIndex();
	}

	/**
	 * Returns the current list object; a reference held across the next parse keeps the old list.
	 */
	public ArrayList<Item> getItemList() {
		return itemList;
	}

	public SectionType getSectionType() {
		return sectionType;
	}

	public void setSectionType(SectionType sectionType) {
		this.sectionType = sectionType;
	}

	public String getTagID() {
		return tagID;
	}

	public void setTagID(String tagID) {
		this.tagID = tagID;
	}

	public String getTagTitle() {
		return tagTitle;
	}

	public void setTagTitle(String tagTitle) {
		this.tagTitle = tagTitle;
	}

	public void setPreviewCover(String previewCover) {
		this.previewCover = previewCover;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public boolean isRecommand() {
		return recommand;
	}

	public void setRecommand(boolean recommand) {
		this.recommand = recommand;
	}
}
