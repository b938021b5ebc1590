/*
 * Supplies the MPD parsing step for a ManifestFetcher. parse passes the stream, encoding, content
 * id and base URI to a parser built in either constructor. It turns XML pull errors into
 * ParserException, so callers see one parse failure type.
 */
package com.google.android.exoplayer.dash.mpd;

import android.net.Uri;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link ManifestFetcher} which can consume MPD files.
 */
public final class MediaPresentationDescriptionFetcher extends
    ManifestFetcher<MediaPresentationDescription> {

  private final MediaPresentationDescriptionParser parser;

  public MediaPresentationDescriptionFetcher(
      ManifestCallback<MediaPresentationDescription> callback) {
    super(callback);
    parser = new MediaPresentationDescriptionParser();
  }

  public MediaPresentationDescriptionFetcher(
      ManifestCallback<MediaPresentationDescription> callback, int timeoutInMs) {
    super(callback, timeoutInMs);
    parser = new MediaPresentationDescriptionParser();
  }

  @Override
  protected MediaPresentationDescription parse(InputStream inputStream, String inputEncoding,
      String contentId, Uri manifestBaseUri) throws IOException, ParserException {
    try {
      return parser.parseMediaPresentationDescription(inputStream, inputEncoding, contentId,
          manifestBaseUri);
    } catch (XmlPullParserException e) {
      // XmlPullParserException is not in the declared throws list, so it is wrapped with the
      // original as the cause.
      throw new ParserException(e);
    }
  }

}
