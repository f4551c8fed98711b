/*
 * Shows a list of article cards built from RSS/Atom feeds, under a header with search, voice and a
 * menu, and above a footer that serves as a status line. onCreate wires the views and calls
 * loadFeeds. loadFeeds downloads and parses every configured feed on a background thread, then
 * posts the merged, newest-first list through mHandler into mItems, which CardAdapter reads. Each
 * card's thumbnail is fetched by loadImage on a three-thread pool into a shared LruCache bounded
 * by bytes. mLoadGen numbers each load so that only the latest one may replace the list. Feed URLs
 * live in private preferences and are edited through a dialog.
 */
package com.ralvalin.googlesearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The "Discover" start page: a list of feed cards (image, headline, source +
 * relative time) under a search header that opens the search and results pages.
 * Feeds are editable (one RSS/Atom URL per line), defaulting to Google News
 * localised to the device locale plus BBC World news.
 */
public class HomeActivity extends Activity {

    private static final String PREFS = "home";
    private static final String KEY_FEEDS = "feeds";
    private static final int REQ_VOICE = 1;

    private final Handler mHandler = new Handler();
    private final List<FeedItem> mItems = new ArrayList<>();
    private ListView mList;
    private TextView mStatus;
    private CardAdapter mAdapter;
    /**
     * Incremented by every loadFeeds call. A finished load whose number no longer matches is
     * discarded, so a slow earlier refresh can't overwrite a newer one.
     */
    private int mLoadGen;

    // image cache + a tiny loader pool
    private LruCache<String, Bitmap> mCache;
    /**
     * Shut down with shutdownNow in onDestroy, which interrupts running downloads and drops queued
     * ones.
     */
    private final ExecutorService mImagePool = Executors.newFixedThreadPool(3);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImagePool.shutdownNow();
    }

    @Override
    protected void onCreate(Bundle i) {
        super.onCreate(i);
        setContentView(R.layout.home);

        // Bounded at 12 MiB of pixel memory, because sizeOf reports each bitmap's byte count
        // instead of counting entries.
        mCache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
            @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
        };

        mList = (ListView) findViewById(R.id.feed);
        View header = LayoutInflater.from(this).inflate(R.layout.home_header, mList, false);
        View footer = LayoutInflater.from(this).inflate(R.layout.home_footer, mList, false);
        mStatus = (TextView) footer.findViewById(R.id.status);
        // Header and footer are not selectable but still take list positions, so the click handler
        // checks the item's type instead of indexing mItems directly.
        mList.addHeaderView(header, null, false);
        mList.addFooterView(footer, null, false);

        mAdapter = new CardAdapter();
        mList.setAdapter(mAdapter);

        ((ImageView) header.findViewById(R.id.header_bg)).setImageResource(headerForNow());

        // bar controls
        header.findViewById(R.id.search_box).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(HomeActivity.this, SearchActivity.class)); }
        });
        View mic = header.findViewById(R.id.mic);
        // The mic is hidden when no installed activity handles a speech-recognition intent.
        mic.setVisibility(getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty()
                ? View.GONE : View.VISIBLE);
        mic.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startVoice(); }
        });
        header.findViewById(R.id.overflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View anchor) {
                PopupMenu pm = new PopupMenu(HomeActivity.this, anchor);
                pm.inflate(R.menu.home_overflow);
                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem mi) {
                        // Any menu entry other than refresh opens the feed editor.
                        if (mi.getItemId() == R.id.menu_refresh) loadFeeds(); else editFeeds();
                        return true;
                    }
                });
                pm.show();
            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // getItemAtPosition allows for the header offset. Header and footer rows give no
                // FeedItem and are ignored.
                Object o = p.getItemAtPosition(pos);
                if (o instanceof FeedItem) open((FeedItem) o);
            }
        });

        loadFeeds();
    }

    /** Pick the header art for the local time of day. */
    private int headerForNow() {
        // Hours 5–7 give dawn, 8–16 daylight and 2–4 twilight. Every other hour, 17 through 1,
        // falls to dusk; for example, hour 1 gives dusk.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h >= 5 && h < 8) return R.drawable.context_header_bg_dawn;
        else if (h >= 8 && h < 17) return R.drawable.context_header_bg_daylight;
        else if (h >= 2 && h < 5) return R.drawable.context_header_bg_twilight;
        return R.drawable.context_header_bg_dusk;
    }

    private void open(FeedItem it) {
        Intent i = new Intent(this, ResultsActivity.class);
        // The article link is passed as url and its headline as query.
        i.putExtra("url", it.link);
        i.putExtra("query", it.title);
        startActivity(i);
    }

    private void startVoice() { startActivityForResult(new Intent(this, VoiceActivity.class), REQ_VOICE); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful voice request with data continues. The recognised phrases are read
        // from EXTRA_RESULTS.
        if (requestCode != REQ_VOICE || resultCode != RESULT_OK || data == null) return;
        ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (r == null || r.isEmpty()) return;
        Intent i = new Intent(this, ResultsActivity.class);
        // Only the first transcription is searched.
        i.putExtra("query", r.get(0));
        startActivity(i);
    }

    // ==== feeds ===================================================================

    private String defaultFeeds() {
        Locale loc = Locale.getDefault();
        // Language and country fall back to en and US when the locale lacks them. A
        // French-in-France locale gives hl=fr, gl=FR and ceid=FR:fr.
        String hl = loc.getLanguage().length() == 0 ? "en" : loc.getLanguage();
        String gl = loc.getCountry().length() == 0 ? "US" : loc.getCountry();
        return "https://news.google.com/rss?hl=" + hl + "&gl=" + gl + "&ceid=" + gl + ":" + hl
                + "\nhttps://feeds.bbci.co.uk/news/world/rss.xml";
    }

    private String[] feedUrls() {
        String s = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_FEEDS, null);
        // A missing or blank saved value means the defaults. Each line is trimmed and empty lines
        // are dropped, so blank lines or trailing spaces don't become bad URLs.
        if (s == null || s.trim().length() == 0) s = defaultFeeds();
        List<String> out = new ArrayList<>();
        for (String line : s.split("\n")) {
            line = line.trim();
            if (line.length() > 0) out.add(line);
        }
        return out.toArray(new String[0]);
    }

    private void editFeeds() {
        final EditText input = new EditText(this);
        input.setMinLines(4);
        input.setGravity(Gravity.TOP);
        // Prefills with the saved text, or with the defaults when nothing has been saved.
        input.setText(getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_FEEDS, defaultFeeds()));
        new AlertDialog.Builder(this)
                .setTitle("Discover feeds (one RSS/Atom URL per line)")
                .setView(input)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The raw text is stored as typed. feedUrls does the cleanup when it reads
                        // it.
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                                .putString(KEY_FEEDS, input.getText().toString()).apply();
                        loadFeeds();
                    }
                })
                .setNeutralButton("Reset", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Removing the key, instead of saving the default text, keeps the defaults
                        // following the current locale.
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_FEEDS).apply();
                        loadFeeds();
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void loadFeeds() {
        // Captured on the main thread before the worker starts. The posted result compares it with
        // mLoadGen.
        final int gen = ++mLoadGen;
        final String[] urls = feedUrls();
        mStatus.setText("Loading Discover…");
        mStatus.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<FeedItem> all = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                // Feeds are fetched one after another on this single thread, each with 8-second
                // connect and read timeouts.
                for (String u : urls) {
                    HttpURLConnection c = null;
                    try {
                        c = (HttpURLConnection) new URL(u).openConnection();
                        c.setConnectTimeout(8000);
                        c.setReadTimeout(8000);
                        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) GoogleSearch/2.7.9");
                        InputStream in = c.getInputStream();
                        List<FeedItem> items = FeedParser.parse(in);
                        in.close();
                        int n = 0;
                        for (FeedItem it : items) {
                            // Titles are deduplicated across all feeds. Because && short-circuits,
                            // n counts only new titles, so each feed adds at most 25 items. Titles
                            // past that cap are still recorded in seen.
                            if (seen.add(it.title) && n++ < 25) all.add(it);
                        }
                    } catch (Exception e) {
                        // skip a broken feed, keep going
                    } finally {
                        // A feed that fails to connect or parse adds nothing, since parse returns
                        // items only after the whole document succeeds.
                        if (c != null) c.disconnect();
                    }
                }
                Collections.sort(all, new Comparator<FeedItem>() {
                    @Override public int compare(FeedItem a, FeedItem b) {
                        // Newest first. Undated items (date 0) sort last, and the stable sort
                        // keeps feed order among equal dates.
                        return a.date == b.date ? 0 : (a.date < b.date ? 1 : -1);
                    }
                });
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer load has started, so this result is dropped.
                        if (gen != mLoadGen) return;
                        mItems.clear();
                        // At most 60 cards are shown.
                        mItems.addAll(all.size() > 60 ? all.subList(0, 60) : all);
                        mAdapter.notifyDataSetChanged();
                        // The footer keeps an error message when nothing loaded, and is hidden
                        // once cards exist.
                        if (mItems.isEmpty()) {
                            mStatus.setText("Couldn't load Discover.\nCheck your connection or edit the feeds from the ⋮ menu.");
                        } else {
                            mStatus.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    // ==== adapter =================================================================

    private class CardAdapter extends BaseAdapter {
        @Override public int getCount() { return mItems.size(); }
        @Override public Object getItem(int p) { return mItems.get(p); }
        @Override public long getItemId(int p) { return p; }

        @Override
        public View getView(final int pos, View cv, ViewGroup parent) {
            // Rows are recycled, so every view in the card is reset below.
            if (cv == null) cv = LayoutInflater.from(HomeActivity.this).inflate(R.layout.card, parent, false);
            final FeedItem it = mItems.get(pos);

            ((TextView) cv.findViewById(R.id.title)).setText(it.title);
            String ago = ago(it.date), src = it.source == null ? "" : it.source;
            // Joins source and age with a dot and drops whichever is empty. Source "Local Times"
            // with age "5 min ago" gives "Local Times · 5 min ago", and an undated item shows only
            // the source.
            String meta = ago.length() > 0 ? (src.length() > 0 ? src + " · " + ago : ago) : src;
            ((TextView) cv.findViewById(R.id.meta)).setText(meta);

            ImageView img = (ImageView) cv.findViewById(R.id.image);
            // The tag records which URL this row wants now. A download that finishes after the row
            // was reused sees a different tag and does not draw.
            img.setTag(it.image);
            img.setImageDrawable(null);
            // Hidden until a bitmap arrives, so rows without an image, or whose download fails,
            // show no empty frame.
            img.setVisibility(View.GONE);
            if (it.image != null) loadImage(it.image, img);

            View more = cv.findViewById(R.id.more);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View anchor) {
                    PopupMenu pm = new PopupMenu(HomeActivity.this, anchor);
                    pm.inflate(R.menu.card_overflow);
                    pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem mi) {
                            // Failures such as no app to open or share the link are swallowed.
                            try {
                                if (mi.getItemId() == R.id.menu_open) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(it.link)));
                                } else {
                                    Intent send = new Intent(Intent.ACTION_SEND);
                                    send.setType("text/plain");
                                    send.putExtra(Intent.EXTRA_SUBJECT, it.title);
                                    send.putExtra(Intent.EXTRA_TEXT, it.title + "\n" + it.link);
                                    startActivity(Intent.createChooser(send, "Share"));
                                }
                            } catch (Exception ignored) {}
                            return true;
                        }
                    });
                    pm.show();
                }
            });
            return cv;
        }
    }

    private void loadImage(final String url, final ImageView iv) {
        Bitmap cached = mCache.get(url);
        // Cache hits are drawn at once on the calling thread.
        if (cached != null) { iv.setImageBitmap(cached); iv.setVisibility(View.VISIBLE); return; }
        mImagePool.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    in.close();
                    byte[] data = bo.toByteArray();
                    // downsample wide images to keep memory sane
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, o);
                    int s = 1;
                    while (o.outWidth / (s * 2) >= 720) s *= 2;
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = s;
                    final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
                    if (bmp == null) return;
                    // Filled from the worker thread, which LruCache allows since its operations
                    // are synchronised.
                    mCache.put(url, bmp);
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            // Draws only if the view still wants this URL.
                            if (url.equals(iv.getTag())) {
                                iv.setImageBitmap(bmp);
                                iv.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception ignored) {
                } finally {
                    // Any failure leaves the image view hidden.
                    if (c != null) c.disconnect();
                }
            }
        });
    }

    /** Relative time such as "5 min ago". */
    static String ago(long millis) {
        if (millis <= 0) return "";
        // Dates of 0 or less give an empty string. Minutes are truncated: 90 gives "1 hr ago" and
        // 3000 gives "2 d ago". A future date gives a negative count and "just now".
        long m = (System.currentTimeMillis() - millis) / 60000L;
        if (m < 1) return "just now";
        if (m < 60) return m + " min ago";
        if (m < 1440) return (m / 60) + " hr ago";
        return (m / 1440) + " d ago";
    }
}
