// Stand-in for ExoPlayer's MPD parser: reads the MPD element's mediaPresentationDuration (an
// ISO 8601 duration such as PT1M30.5S) and every BaseURL, resolved as a URI reference against the
// manifest's folder.
package com.google.android.exoplayer.dash.mpd;

import android.net.Uri;

import com.google.android.exoplayer.ParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MediaPresentationDescriptionParser {
	private static final Pattern DURATION = Pattern.compile("^P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?$");

	/**
	 * This stub ignores contentId and keeps only the duration and the BaseURL values, whereas
	 * ExoPlayer's parser builds periods, adaptation sets and representations from the manifest.
	 */
	public MediaPresentationDescription parseMediaPresentationDescription(InputStream input, String inputEncoding,
			String contentId, Uri baseUri) throws XmlPullParserException, IOException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(input, inputEncoding);
		long durationMs = -1;
		ArrayList<String> urls = new ArrayList<String>();
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG)
				continue;
			if ("MPD".equals(parser.getName())) {
				durationMs = parseDuration(parser.getAttributeValue(null, "mediaPresentationDuration"));
			} else if ("BaseURL".equals(parser.getName())) {
				String url = parser.nextText().trim();
				urls.add(URI.create(baseUri.toString()).resolve(url).toString());
			}
		}
		if (durationMs < 0)
			throw new ParserException("No MPD element");
		return new MediaPresentationDescription(durationMs, urls);
	}

	private static long parseDuration(String value) throws ParserException {
		Matcher m = value == null ? null : DURATION.matcher(value);
		if (m == null || !m.matches())
			throw new ParserException("Bad mediaPresentationDuration: " + value);
		double seconds = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 86400)
				+ (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 3600)
				+ (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 60)
				+ (m.group(4) == null ? 0 : Double.parseDouble(m.group(4)));
		return (long) (seconds * 1000);
	}
}
