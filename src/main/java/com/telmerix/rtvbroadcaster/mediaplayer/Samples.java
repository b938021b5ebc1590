package com.telmerix.rtvbroadcaster.mediaplayer;

/**
 * What the lists hand to the player: a source to play with its name.
 */
public class Samples {
	public static class Sample {
		public final String name;
		public final String contentId;
		public final String uri;
		/**
		 * The source type, numbered as in Common.getPrioritySource(String, int).
		 */
		public final int type;
		public final boolean isSecure;
		public final boolean isFullPlayer;

		public Sample(String name, String contentId, String uri, int type, boolean isSecure, boolean isFullPlayer) {
			this.name = name;
			this.contentId = contentId;
			this.uri = uri;
			this.type = type;
			this.isSecure = isSecure;
			this.isFullPlayer = isFullPlayer;
		}
	}
}
