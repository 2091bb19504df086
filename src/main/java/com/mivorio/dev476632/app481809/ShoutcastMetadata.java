/*
 * A plain holder whose public fields callers fill in directly. empty() returns one shared
 * instance, so writing to its fields would change the "nothing known" result for every caller that
 * holds it.
 */
package com.mivorio.dev476632.app481809;

/** What a Shoutcast server's status page, or a file's tags, tell of a track. */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    /** 0 when the stream is down. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    String title = "";

    /** The shared instance that stands for "nothing known". */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
