/*
 * Plain holder of title, summary and detail text with getters and setters and no checks; each
 * field stays null until set.
 */
package com.pritarel.ebalance.model2;

public class ItemInfo {
	private String title;
	private String summary;
	private String detail;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
