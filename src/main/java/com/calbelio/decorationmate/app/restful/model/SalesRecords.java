/*
 * Read-only model set by decoding. created_at is kept as the raw text the server sends, and images
 * stays null when the key is absent.
 */
package com.calbelio.decorationmate.app.restful.model;

import java.io.Serializable;
import java.util.List;

/**
 * One sales follow-up of a project (an item of "sales_records"): who wrote it, when, the text and
 * image URLs.
 */
public class SalesRecords implements Serializable {
	private static final long serialVersionUID = 1L;

	private String created_user;
	private String created_at;
	private String content;
	private List<String> images;

	public String getCreated_user() {
		return created_user;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getContent() {
		return content;
	}

	public List<String> getImages() {
		return images;
	}
}
