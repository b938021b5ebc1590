// Stand-in for ExoPlayer's SmoothStreaming manifest, cut to what a player starts from: the
// duration and the stream URL templates.
package com.google.android.exoplayer.smoothstreaming;

import java.util.List;

public class SmoothStreamingManifest {
	public final long durationUs;
	public final List<String> streamUrls;

	public SmoothStreamingManifest(long durationUs, List<String> streamUrls) {
		this.durationUs = durationUs;
		this.streamUrls = streamUrls;
	}
}
