/*
 * Plain holder that pairs a list position with a video URL.
 */
package com.telmerix.rtvbroadcaster.archive;

public class VideoPosition {
    public int position;
    public String videoUrl;
}
