package com.telmerix.rtvbroadcaster.actionBar;

/**
 * Implementers receive UpdateFragment calls carrying the user, category filter, page type and
 * school to load, and whether to force a refresh.
 */
public interface TVBActivityFragmentListener {
	public void UpdateFragment(String userId, String archiveFilter, boolean isPrivate, String schoolId, boolean isForce);
}
