package com.telmerix.rtvbroadcaster.actionBar;

/**
 * Implementers receive UpdateFragment calls carrying the fragment's id, text and state.
 */
public interface TVBActivityFragmentListener {
	public void UpdateFragment(String id, String text, boolean active, String selectedArchiveType, boolean isChildren);
}
