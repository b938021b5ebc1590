/*
 * Supplies the SmoothStreaming parsing step for a ManifestFetcher. Each fetcher owns one parser,
 * created in either constructor. parse rewraps XML pull errors as ParserException.
 */
package com.google.android.exoplayer.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link ManifestFetcher} which can consume SmoothStreaming files.
 */
public final class SmoothStreamingManifestFetcher extends ManifestFetcher<SmoothStreamingManifest> {

  private final SmoothStreamingManifestParser parser;

  public SmoothStreamingManifestFetcher(ManifestCallback<SmoothStreamingManifest> callback) {
    super(callback);
    this.parser = new SmoothStreamingManifestParser();
  }

  public SmoothStreamingManifestFetcher(ManifestCallback<SmoothStreamingManifest> callback,
      int timeout) {
    super(callback, timeout);
    this.parser = new SmoothStreamingManifestParser();
  }

  @Override
  protected SmoothStreamingManifest parse(InputStream manifestInput, String inputEncoding,
      String contentId, Uri manifestBaseUri) throws IOException, ParserException {
    try {
      // Only the stream and encoding reach this parser; contentId and manifestBaseUri go unused in
      // this call.
      return parser.parse(manifestInput, inputEncoding);
    } catch (XmlPullParserException e) {
      throw new ParserException(e);
    }
  }

}
