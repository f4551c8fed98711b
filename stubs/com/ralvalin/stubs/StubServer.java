/*
 * Local stand-in for services the app can't reach here: DuckDuckGo's HTML
 * results page, Google News' RSS search, and the Discover news feeds (RSS
 * and Atom). Answers are built per request from stubs/data.txt.
 */
package com.ralvalin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Small HTTP server answering from a tab-separated data file. */
public class StubServer {
    private static final DateTimeFormatter RFC822 = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC);
    private static final String BLOCK = "<div class=\"result results_links results_links_deep %s\">\n"
            + " <h2 class=\"result__title\"><a rel=\"nofollow\" class=\"result__a\" href=\"%s\">%s</a></h2>\n"
            + " <a class=\"result__url\" href=\"%s\">%s</a>\n"
            + " <a class=\"result__snippet\" href=\"%4$s\">%s</a>\n</div>\n";
    private static final String ITEM = "<item><title>%s</title><link>%s</link><pubDate>%s</pubDate>"
            + "<source url=\"https://%s\">%s</source>%s</item>\n";
    private static final String ENTRY = "<entry><title>%s</title><link rel=\"alternate\" href=\"%s\"/>"
            + "<updated>%s</updated><source>%5$s</source>%6$s</entry>\n";

    private final List<String[]> rows = new ArrayList<>();
    private final byte[] thumb;
    private String base;

    private StubServer() throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/data.txt"))) {
            rows.add(line.split("\t"));
        }
        thumb = Files.readAllBytes(Path.of("stubs/thumb.png"));
    }

    /** Starts a new server on a free local port and returns its base URL. */
    public static String start() throws IOException {
        StubServer stub = new StubServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", stub::handle);
        stub.base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The dispatcher thread inherits daemon status from the thread starting it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return stub.base;
    }

    private void handle(HttpExchange ex) throws IOException {
        String q = "";
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            q = pair.startsWith("q=") ? URLDecoder.decode(pair.substring(2), UTF_8) : q;
        }
        List<String> words = q.isBlank() ? List.of() : List.of(q.toLowerCase(Locale.ROOT).trim().split("\\s+"));
        String rss = "application/rss+xml; charset=UTF-8";
        switch (ex.getRequestURI().getPath()) {
            case "/html/" -> send(ex, 200, "text/html; charset=UTF-8", html(words).getBytes(UTF_8));
            case "/rss/search" -> send(ex, 200, rss, feed(words, null));
            case "/feeds/rss.xml" -> send(ex, 200, rss, feed(null, "rss"));
            case "/feeds/atom.xml" -> send(ex, 200, "application/atom+xml; charset=UTF-8", feed(null, "atom"));
            case "/thumb.png" -> send(ex, 200, "image/png", thumb);
            default -> send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
        }
    }

    /** True when text contains every (non-empty list of) word. */
    private static boolean matches(String text, List<String> words) {
        String lower = text.toLowerCase(Locale.ROOT);
        return !words.isEmpty() && words.stream().allMatch(lower::contains);
    }

    private String html(List<String> words) {
        StringBuilder b = new StringBuilder("<html><body>\n");
        String[] ad = rows.stream().filter(r -> r[0].equals("ad")).findFirst().orElse(null);
        boolean any = false;
        for (String[] p : rows) {
            // A page is listed only when every query word appears as a plain substring of its
            // title plus snippet, so an empty query lists nothing; the real search engine ranks
            // loosely matching pages instead of filtering on exact substrings.
            if (!p[0].equals("page") || !matches(p[2] + " " + p[3], words)) {
                continue;
            }
            if (!any && ad != null) {
                String host = URI.create(ad[1]).getHost();
                b.append(String.format(BLOCK, "result--ad", "https://duckduckgo.com/y.js?ad_domain="
                        + host + "&amp;u3=" + enc(ad[1]), ad[2], "https://duckduckgo.com/y.js?u3=x", host, ad[3]));
            }
            String href = "//duckduckgo.com/l/?uddg=" + enc(p[1]) + "&amp;rut=abc";
            String snippet = p[3].replaceAll("(?iu)" + Pattern.quote(words.get(0)), "<b>$0</b>");
            b.append(String.format(BLOCK, "web-result", href, p[2], href,
                    p[1].replaceFirst("^https?://", ""), snippet));
            any = true;
        }
        if (!any) {
            b.append("<div class=\"no-results\">No results.</div>\n");
        }
        return b.append("</body></html>\n").toString();
    }

    /** News search results (words given) or a Discover feed ("rss" or "atom"). */
    private byte[] feed(List<String> words, String kind) {
        long now = System.currentTimeMillis() / 1000;
        boolean atom = "atom".equals(kind);
        String media = " xmlns:media=\"http://search.yahoo.com/mrss/\"";
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        b.append(atom ? "<feed xmlns=\"http://www.w3.org/2005/Atom\"" + media + "><title>Discover</title>\n"
                : "<rss version=\"2.0\"" + (kind == null ? "" : media) + "><channel><title>News</title>\n");
        for (String[] n : rows) {
            if (!n[0].equals("news") || (kind == null ? !matches(n[4], words) : !n[5].contains(kind))) {
                continue;
            }
            // Each item's time is the request time minus the minutes given in the row, so the same
            // article's date moves forward on every request, whereas real feeds keep a fixed date
            // per article.
            Instant when = Instant.ofEpochSecond(now - 60 * Long.parseLong(n[1]));
            b.append(String.format(atom ? ENTRY : ITEM, esc(kind == null ? n[4] + " - " + n[2] : n[4]),
                    esc(n[3]), atom ? when : RFC822.format(when), URI.create(n[3]).getHost(), esc(n[2]),
                    kind == null ? "" : "<media:thumbnail url=\"" + base + "/thumb.png\"/>"));
        }
        b.append(atom ? "</feed>\n" : "</channel></rss>\n");
        return b.toString().getBytes(UTF_8);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
