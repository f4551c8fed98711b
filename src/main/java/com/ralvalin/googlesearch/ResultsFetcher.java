/*
 * Fetches search results over HTTP and turns them into SearchResult rows. web() downloads the
 * whole DuckDuckGo HTML page, splits it into result blocks, drops ads, and pulls the link, title,
 * shown address and snippet out of each block with regexes. news() builds a Google News RSS search
 * URL with locale parameters, hands the stream to FeedParser and maps each FeedItem to a row. Both
 * requests go through open() for the same timeouts and User-Agent, and both disconnect after
 * reading. The two base URLs are mutable statics, so they can be pointed at another server before
 * a call.
 */
package com.ralvalin.googlesearch;

import android.text.Html;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native result lists for ResultsActivity: web results parsed from DuckDuckGo's HTML page and
 * news from Google News' RSS search. Both block, so they run on a worker thread, and throw on a
 * failed request.
 */
public class ResultsFetcher {

    /**
     * The services' addresses, to which the URL-encoded query is appended.
     */
    static String sWebUrl = "https://html.duckduckgo.com/html/?q=";
    /**
     * Like sWebUrl, this can be reassigned; news() appends its locale parameters after the encoded
     * query.
     */
    static String sNewsUrl = "https://news.google.com/rss/search?q=";

    /**
     * Group 1 is the raw href, still HTML-escaped and possibly wrapped; group 2 is the title
     * markup. DOTALL lets the title span lines, and the lazy .*? stops at the first closing
     * anchor.
     */
    private static final Pattern LINK = Pattern.compile(
            "<a[^>]*class=\"result__a\"[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);
    /**
     * Text of the result__url anchor, which is the shown address. It is matched only inside one
     * block, so it cannot pick up the next result's address.
     */
    private static final Pattern DISPLAY = Pattern.compile(
            "class=\"result__url\"[^>]*>(.*?)</a>", Pattern.DOTALL);
    /**
     * The snippet may sit in an anchor or a div, so either closing tag ends it; only group 1 is
     * used.
     */
    private static final Pattern SNIPPET = Pattern.compile(
            "class=\"result__snippet\"[^>]*>(.*?)</(a|div)>", Pattern.DOTALL);

    /**
     * Returns results in page order, or an empty list when no block holds a result link. HTTP or
     * network errors propagate from getInputStream, and an empty body makes Scanner.next() throw
     * NoSuchElementException.
     */
    public static List<SearchResult> web(String q) throws Exception {
        List<SearchResult> out = new ArrayList<>();
        // The query is URL-encoded as UTF-8, so spaces become + and an & in the query cannot end
        // the q parameter.
        HttpURLConnection c = open(sWebUrl + URLEncoder.encode(q, "UTF-8"));
        String html;
        try {
            // \A matches only at the start, so the one token is the whole page.
            html = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } finally {
            // Runs whether or not the read threw, so the connection is released on every path.
            c.disconnect();
        }
        // Each organic result and each ad opens a block with this class; the text before the
        // first block is the page's head.
        String[] blocks = html.split("class=\"result results_links");
        // Starts at 1 to skip the head. A page without results splits into a single element, so
        // the loop does nothing.
        for (int i = 1; i < blocks.length; i++) {
            // Any block that mentions result--ad is dropped, including its link.
            if (blocks[i].contains("result--ad")) continue;
            Matcher link = LINK.matcher(blocks[i]);
            // A block without a result__a anchor yields no row.
            if (!link.find()) continue;
            SearchResult r = new SearchResult();
            r.url = unwrap(link.group(1));
            r.title = clean(link.group(2));
            Matcher m = DISPLAY.matcher(blocks[i]);
            // A missing address or snippet becomes an empty string, never null.
            r.display = m.find() ? clean(m.group(1)) : "";
            m = SNIPPET.matcher(blocks[i]);
            r.snippet = m.find() ? clean(m.group(1)) : "";
            out.add(r);
        }
        return out;
    }

    /**
     * Throws on a failed request or parse. Items map one to one, in FeedParser's order.
     */
    public static List<SearchResult> news(String q) throws Exception {
        // hl, gl and ceid from the default locale, as HomeActivity's default feed builds them.
        Locale loc = Locale.getDefault();
        // An empty language or country falls back to en or US. For example, a bare English locale
        // gives hl=en, gl=US and ceid=US:en.
        String hl = loc.getLanguage().length() == 0 ? "en" : loc.getLanguage();
        String gl = loc.getCountry().length() == 0 ? "US" : loc.getCountry();
        String url = sNewsUrl + URLEncoder.encode(q, "UTF-8")
                + "&hl=" + hl + "&gl=" + gl + "&ceid=" + gl + ":" + hl;
        HttpURLConnection c = open(url);
        List<FeedItem> items;
        try {
            // The feed is parsed before the finally block disconnects, so the whole stream is read
            // while the connection is open.
            items = FeedParser.parse(c.getInputStream());
        } finally {
            c.disconnect();
        }
        List<SearchResult> out = new ArrayList<>();
        for (FeedItem it : items) {
            SearchResult r = new SearchResult();
            r.title = it.title;
            r.url = it.link;
            // The source name takes the place a web row uses for its address; snippet is left
            // null.
            r.display = it.source;
            // meta is the relative age computed from the item's date, as Discover cards show it.
            r.meta = HomeActivity.ago(it.date);
            out.add(r);
        }
        return out;
    }

    /**
     * Only configures the connection; the request goes out when the caller reads the input stream.
     * The 8000 ms limit bounds both the connect and each read, so a stalled server fails with a
     * timeout instead of blocking the worker forever.
     */
    private static HttpURLConnection open(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) GoogleSearch/2.7.9");
        return c;
    }

    /**
     * DuckDuckGo links go through //duckduckgo.com/l/?uddg=<encoded address>&...; this gives the
     * address itself.
     */
    private static String unwrap(String href) throws Exception {
        // The href arrives HTML-escaped, with &amp; between parameters, so it is unescaped first;
        // otherwise the & search below would not find the parameter boundary.
        href = Html.fromHtml(href).toString();
        int i = href.indexOf("uddg=");
        // Without uddg the link is direct; a protocol-relative //host/path gets https: prefixed.
        if (i < 0) return href.startsWith("//") ? "https:" + href : href;
        int end = href.indexOf('&', i);
        return URLDecoder.decode(href.substring(i + 5, end < 0 ? href.length() : end), "UTF-8");
    }

    private static String clean(String html) {
        // Strips tags and decodes entities, so <b>open</b> &amp; free becomes open & free; trim
        // then removes whitespace left over from the markup.
        return Html.fromHtml(html).toString().trim();
    }
}
