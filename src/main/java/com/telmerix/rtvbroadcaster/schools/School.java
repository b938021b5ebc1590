/*
 * Immutable record of one school: an id, a name, a display name and a timezone string (the tests
 * pass a region id such as Asia/Jakarta). All four are set once in the constructor, and there are
 * no setters.
 */
package com.telmerix.rtvbroadcaster.schools;

public class School {
	private String schoolId;
	private String schoolName;
	private String schoolDisplayName;
	private String schoolTimezone;

	public School(String schoolId, String schoolName, String schoolDisplayName, String schoolTimezone) {
		this.schoolId = schoolId;
		this.schoolName = schoolName;
		this.schoolDisplayName = schoolDisplayName;
		this.schoolTimezone = schoolTimezone;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public String getSchoolDisplayName() {
		return schoolDisplayName;
	}

	public String getSchoolTimezone() {
		return schoolTimezone;
	}
}
