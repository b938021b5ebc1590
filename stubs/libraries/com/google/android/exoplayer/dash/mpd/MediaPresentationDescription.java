// Stand-in for ExoPlayer's DASH manifest, cut to what a player starts from: the duration and the
// media URLs.
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public class MediaPresentationDescription {
	public final long durationMs;
	public final List<String> mediaUrls;

	public MediaPresentationDescription(long durationMs, List<String> mediaUrls) {
		this.durationMs = durationMs;
		this.mediaUrls = mediaUrls;
	}
}
