/*
 * Checks FeedParser on RSS and Atom input built as strings and fed in as UTF-8 bytes. The RSS case
 * covers splitting a trailing source off the title, taking the link's host when the title is kept
 * whole, and RFC 822, ISO and date-only dates. It also checks that media:content is chosen over an
 * image in the description. The Atom case checks that the alternate link wins over the self link.
 * Runs under Robolectric.
 */
package com.ralvalin.googlesearch;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    @Test
    public void rssSplitsSourceFromTitleAndParsesDates() throws Exception {
        List<FeedItem> items = parse("<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>T</title>"
                + "<item><title>Big news today - Daily Planet</title><link>https://planet.example/a</link>"
                + "<pubDate>Fri, 02 Jan 2026 10:00:00 -0500</pubDate>"
                + "<description>&lt;img src=\"https://img.example/desc.jpg\"&gt;</description>"
                + "<media:content url=\"https://img.example/m.jpg\" medium=\"image\"/></item>"
                + "<item><title>A - headline that goes on well past the forty character limit</title>"
                + "<link>https://www.example.com/b</link><pubDate>2026-01-02T10:00:00+05:30</pubDate>"
                + "<description>&lt;img src=\"https://img.example/only.jpg\"&gt;</description></item>"
                + "<item><title>Storm ahead - Wire</title><link>https://wire.example/c</link>"
                + "<source url=\"https://wire.example\">Wire</source><pubDate>2026-01-02</pubDate></item>"
                + "</channel></rss>");
        assertEquals(3, items.size());
        FeedItem a = items.get(0), b = items.get(1), c = items.get(2);
        // The text after " - " becomes the source and is removed from the title.
        assertEquals("Big news today", a.title);
        assertEquals("Daily Planet", a.source);
        // The -0500 offset is honoured: 10:00 there is 15:00 UTC.
        assertEquals(millis("2026-01-02T10:00:00-05:00"), a.date);
        // media:content is preferred over the img in the description.
        assertEquals("https://img.example/m.jpg", a.image);
        assertEquals("A - headline that goes on well past the forty character limit", b.title);
        assertEquals("example.com", b.source);
        assertEquals(millis("2026-01-02T10:00:00+05:30"), b.date);
        // With no media:content, the img in the description is used.
        assertEquals("https://img.example/only.jpg", b.image);
        assertEquals("Storm ahead", c.title);
        assertEquals("Wire", c.source);
        // A date-only value is read as local midnight, so the expected value uses the system zone.
        assertEquals(LocalDate.of(2026, 1, 2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), c.date);
    }

    @Test
    public void atomTakesAlternateLinkNotSelf() throws Exception {
        List<FeedItem> items = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>T</title>"
                + "<entry><title>Atom headline</title><link rel=\"alternate\" href=\"https://www.alt.example/y\"/>"
                + "<link rel=\"self\" href=\"https://self.example/x\"/><updated>2026-01-02T10:00:00Z</updated></entry>"
                + "</feed>");
        assertEquals(1, items.size());
        assertEquals("Atom headline", items.get(0).title);
        assertEquals("https://www.alt.example/y", items.get(0).link);
        assertEquals("alt.example", items.get(0).source);
        assertEquals(millis("2026-01-02T10:00:00Z"), items.get(0).date);
    }

    private static List<FeedItem> parse(String xml) throws Exception {
        return FeedParser.parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
    }

    /**
     * Parses an ISO timestamp with an offset into epoch milliseconds, the unit FeedItem.date
     * holds.
     */
    private static long millis(String iso) {
        return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
    }
}
