package com.ralvalin.googlesearch;

public class FeedItem {
    public String title;
    public String link;
    public String source;     // publisher, from the source tag, the title or the link's host
    public String image;      // thumbnail / media url for the card
    /**
     * Epoch millis; stays 0 when no date tag parsed.
     */
    public long date;
}
