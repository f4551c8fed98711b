/*
 * Turns an RSS or Atom stream into FeedItem objects, in document order, in a single pass over
 * pull-parser events. An item or entry start tag opens a current item, and its child tags fill the
 * fields. At the matching end tag the image fallback and the title/source split are applied, and
 * the item is kept only if it has a non-empty title and a link. Tags read while no item is open,
 * such as the channel title, are ignored.
 */
package com.ralvalin.googlesearch;

import android.text.Html;

import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull-based RSS / Atom parser: titles stripped of HTML, a trailing " - Source"
 * split out of the title, and thumbnails taken from media:thumbnail, media:content,
 * enclosure or the first <img> src in the description.
 * Dates normalised to epoch millis for relative "X ago" display and sorting.
 */
public class FeedParser {

    /**
     * Captures the src of an img tag, whether it is quoted with double or single quotes.
     */
    private static final Pattern IMG = Pattern.compile(
            "<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * Tried in this order by parseDate, and the first one that parses wins.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",        // RFC822
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",             // Atom / ISO
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd"
    };

    public static List<FeedItem> parse(InputStream in) throws Exception {
        List<FeedItem> items = new ArrayList<>();
        XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
        p.setInput(in, null);

        FeedItem cur = null;
        // first <img> found in a description; used only when no media image was given
        String descImage = null;
        int ev = p.getEventType();
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                String tag = p.getName();
                if (tag.equals("item") || tag.equals("entry")) {
                    cur = new FeedItem();
                    descImage = null;
                } else if (cur != null) {
                    if (tag.equals("title")) {
                        // nextText reads the text and moves to the end tag, and fromHtml turns
                        // entities and markup into plain text.
                        cur.title = Html.fromHtml(text(p)).toString().trim();
                    } else if (tag.equals("link")) {
                        // Atom links carry the URL in href and are taken only with no rel or rel
                        // alternate. RSS links carry it as element text.
                        String href = p.getAttributeValue(null, "href");
                        if (href != null) {
                            String rel = p.getAttributeValue(null, "rel");
                            if (rel == null || rel.equals("alternate")) cur.link = href;
                        } else {
                            cur.link = text(p).trim();
                        }
                    } else if (tag.equals("pubDate") || tag.equals("updated")
                            || tag.equals("published") || tag.equals("dc:date")) {
                        long d = parseDate(text(p).trim());
                        // The first date that parses is kept, and later date tags are ignored.
                        if (d > 0 && cur.date == 0) cur.date = d;
                    } else if (tag.equals("source")) {
                        cur.source = Html.fromHtml(text(p)).toString().trim();
                    } else if (tag.equals("description") || tag.equals("summary")
                            || tag.equals("content") || tag.equals("content:encoded")) {
                        Matcher m = IMG.matcher(text(p));
                        // Only the first img in the first matching description is kept. At the end
                        // tag it is used only if no media tag gave an image.
                        if (descImage == null && m.find()) descImage = m.group(1);
                    } else if (tag.equals("media:thumbnail") || tag.equals("media:content")
                            || tag.equals("enclosure")) {
                        String url = p.getAttributeValue(null, "url");
                        String type = p.getAttributeValue(null, "type");
                        String medium = p.getAttributeValue(null, "medium");
                        // A media tag counts as an image if its type starts with image, its medium
                        // is image, it is a thumbnail, or its URL ends in jpg, jpeg, png or webp,
                        // with an optional query string. The first such URL wins.
                        boolean isImage = (type != null && type.startsWith("image"))
                                || "image".equals(medium)
                                || tag.equals("media:thumbnail")
                                || (url != null && url.toLowerCase(Locale.US)
                                        .matches(".*\\.(jpe?g|png|webp)(\\?.*)?"));
                        if (isImage && url != null && cur.image == null) cur.image = url;
                    }
                }
            } else if (ev == XmlPullParser.END_TAG) {
                String tag = p.getName();
                if ((tag.equals("item") || tag.equals("entry")) && cur != null) {
                    if (cur.image == null) cur.image = descImage;
                    if (cur.title != null && cur.title.length() > 0 && cur.link != null) {
                        // Google News titles look like "Headline - Publisher"
                        if (cur.source == null || cur.source.length() == 0) {
                            int dash = cur.title.lastIndexOf(" - ");
                            // The " - " must sit after index 0 and within the last 40 characters.
                            // For "Storm hits coast - Local Times" (30 chars) the dash is at 16,
                            // which is greater than -10, so the title becomes "Storm hits coast"
                            // and the source "Local Times". Otherwise the link's host is used as
                            // the source.
                            if (dash > 0 && dash > cur.title.length() - 40) {
                                cur.source = cur.title.substring(dash + 3);
                                cur.title = cur.title.substring(0, dash);
                            } else {
                                cur.source = host(cur.link);
                            }
                        } else if (cur.title.endsWith(" - " + cur.source)) {
                            cur.title = cur.title.substring(0, cur.title.length() - cur.source.length() - 3);
                        }
                        items.add(cur);
                    }
                    cur = null;
                }
            }
            ev = p.next();
        }
        return items;
    }

    /**
     * Returns an empty string instead of throwing, for example when nextText meets child tags.
     */
    private static String text(XmlPullParser p) {
        try { return p.nextText(); } catch (Exception e) { return ""; }
    }

    private static String host(String url) {
        try {
            String h = new URI(url).getHost();
            if (h != null && h.startsWith("www.")) h = h.substring(4);
            return h == null ? "" : h;
        } catch (Exception e) { return ""; }
    }

    static long parseDate(String s) {
        if (s.length() == 0) return 0;
        // Offsets such as +05:30 become +0530, and a trailing Z becomes +0000, so the Z pattern
        // letter can read them. The result is 0 for empty or unparseable text.
        s = s.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2").replaceAll("Z$", "+0000");
        for (String f : DATE_FORMATS) {
            try { return new SimpleDateFormat(f, Locale.US).parse(s).getTime(); }
            catch (Exception ignored) {}
        }
        return 0;
    }
}
