/*
 * Read-only triple of tag, setting label and value, fixed at construction. The settings list reads
 * the value, for example the chosen school's display name.
 */
package com.telmerix.rtvbroadcaster.settings;

public class Setting {
	private String tag;
	private String settingName;
	private String settingValue;

	public Setting(String tag, String settingName, String settingValue) {
		this.tag = tag;
		this.settingName = settingName;
		this.settingValue = settingValue;
	}

	public String getTag() {
		return tag;
	}

	public String getSettingName() {
		return settingName;
	}

	public String getSettingValue() {
		return settingValue;
	}
}
