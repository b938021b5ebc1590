// Stand-in for ExoPlayer's SmoothStreaming parser: reads the SmoothStreamingMedia element's
// Duration and TimeScale and each StreamIndex's Url.
package com.google.android.exoplayer.smoothstreaming;

import com.google.android.exoplayer.ParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SmoothStreamingManifestParser {
	private static final long DEFAULT_TIMESCALE = 10000000L;

	/**
	 * This stub keeps only the duration and each StreamIndex's Url, whereas ExoPlayer's parser
	 * also reads quality levels, chunk timings and protection data.
	 */
	public SmoothStreamingManifest parse(InputStream input, String inputEncoding) throws XmlPullParserException, IOException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(input, inputEncoding);
		long duration = -1, timescale = DEFAULT_TIMESCALE;
		ArrayList<String> urls = new ArrayList<String>();
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG)
				continue;
			if ("SmoothStreamingMedia".equals(parser.getName())) {
				String scale = parser.getAttributeValue(null, "TimeScale");
				try {
					if (scale != null)
						timescale = Long.parseLong(scale);
					duration = Long.parseLong(required(parser, "Duration"));
				} catch (NumberFormatException e) {
					throw new ParserException(e);
				}
			} else if ("StreamIndex".equals(parser.getName())) {
				urls.add(required(parser, "Url"));
			}
		}
		if (duration < 0)
			throw new ParserException("No SmoothStreamingMedia element");
		return new SmoothStreamingManifest(duration * 1000000L / timescale, urls);
	}

	private static String required(XmlPullParser parser, String name) throws ParserException {
		String value = parser.getAttributeValue(null, name);
		if (value == null)
			throw new ParserException(parser.getName() + " has no " + name);
		return value;
	}
}
