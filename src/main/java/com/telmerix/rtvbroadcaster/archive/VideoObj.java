package com.telmerix.rtvbroadcaster.archive;

/**
 * One archive video as listed by the API or the local database. The id is set by the API; rows
 * read back from the database have none.
 */
public class VideoObj {
	private String id;
	private String title;
	private String category;
	private String category_id;
	private String duration;
	private String thumbUrl;
	private String videoUrl;
	private int isPrivate;

	public VideoObj(String title, String category, String category_id, String duration, String thumbUrl, String videoUrl) {
		this(title, category, category_id, duration, thumbUrl, videoUrl, 0);
	}

	public VideoObj(String title, String category, String category_id, String duration, String thumbUrl, String videoUrl, int isPrivate) {
		this.title = title;
		this.category = category;
		this.category_id = category_id;
		this.duration = duration;
		this.thumbUrl = thumbUrl;
		this.videoUrl = videoUrl;
		this.isPrivate = isPrivate;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public String getCategory() {
		return category;
	}

	public String getCategory_id() {
		return category_id;
	}

	public String getDuration() {
		return duration;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public int getIsPrivate() {
		return isPrivate;
	}
}
