package com.telmerix.rtvbroadcaster.archive.category;

/**
 * A category row: type "1" is public and "0" private. Drawer headers carry a separator title,
 * account rows an icon.
 */
public class ArchiveCategoryObj {
	private String id;
	private String title;
	private String type;
	private String separatorTitle;
	private int icon;

	public ArchiveCategoryObj(String id, String title, String type) {
		this.id = id;
		this.title = title;
		this.type = type;
	}

	public ArchiveCategoryObj(String id, String title, String type, String separatorTitle) {
		this(id, title, type);
		this.separatorTitle = separatorTitle;
	}

	public ArchiveCategoryObj(String id, String title, String type, int icon) {
		this(id, title, type);
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getSeparatorTitle() {
		return separatorTitle;
	}

	public int getIcon() {
		return icon;
	}
}
