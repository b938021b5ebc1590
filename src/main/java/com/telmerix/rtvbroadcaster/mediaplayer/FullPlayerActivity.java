package com.telmerix.rtvbroadcaster.mediaplayer;

import android.os.Bundle;

import com.telmerix.rtvbroadcaster.archive.ArchivePlayerActivityFullScreen;

/**
 * The full-screen player as the archive and search lists open it: the chosen source comes as the
 * intent's data and is played as the player's "videoUrl".
 */
public class FullPlayerActivity extends ArchivePlayerActivityFullScreen {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("videoUrl", getIntent().getDataString());
		super.onCreate(savedInstanceState);
	}
}
