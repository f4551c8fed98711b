/*
 * Shows search results for the query in the launching intent, either as a native list filled by a
 * background fetch or as a Google results page in a WebView; when the intent carries a URL, it
 * opens that URL instead. onCreate wires the views, then calls setTab and loadSearch. Tab clicks,
 * voice input, the native toggle and list refresh all go back through loadSearch, which chooses
 * between the list and the WebView. showWeb keeps one of the two visible and records which in
 * mShowingWeb, which back handling, refresh and currentUrl read. mFromList and mClearHistory let
 * back return from an opened page to the list, and the mGen counter discards fetches that a newer
 * search has replaced.
 */
package com.ralvalin.googlesearch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ResultsActivity extends Activity {
    /**
     * Query suffix for each tab index: 0 (web) adds nothing, 1 (images) adds &tbm=isch and 2
     * (news) adds &tbm=nws. The indices match mTabIds and mTab.
     */
    private static final String[] TBM = {"", "&tbm=isch", "&tbm=nws"};
    private static final int REQ_VOICE = 1;
    private static final boolean HIDE_HEADER = true;
    private static final boolean HIDE_AI = true;
    private ResultAdapter mAdapter;
    /**
     * Set when a page is loaded over the list; onPageFinished consumes it once to clear the
     * WebView history.
     */
    private boolean mClearHistory;
    /**
     * When non-null the activity is in direct-URL mode: the tabs are hidden, no search runs, the
     * mic is hidden and no hide script is injected.
     */
    private String mDirectUrl;
    private TextView mFooter;
    /**
     * True when the WebView was opened over the native list, so back with no WebView history
     * returns to the list instead of leaving.
     */
    private boolean mFromList;
    /**
     * Incremented by each loadSearch; a background fetch keeps its own copy and shows its results
     * only if the copy still matches.
     */
    private int mGen;
    private ListView mList;
    private TextView mPlateText;
    private ProgressBar mProgress;
    /**
     * Mirrors which view showWeb last made visible.
     */
    private boolean mShowingWeb;
    private int mTab;
    private WebView mWeb;
    private String mQuery = "";
    private String mHideJs = "";
    /**
     * Read and changed only on the main thread: cleared in loadSearch and filled in the runnable
     * posted back from the fetch thread.
     */
    private final List<SearchResult> mResults = new ArrayList<>();
    /**
     * Created with the activity, so runnables posted to it run on the main thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Defaults to true; onCreate replaces it with the persisted native_results preference.
     */
    private boolean mNative = true;
    private final int[] mTabIds = {R.id.tab_web, R.id.tab_images, R.id.tab_news};

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.results);
        this.mQuery = getIntent().getStringExtra("query");
        if (this.mQuery == null) {
            this.mQuery = "";
        }
        this.mDirectUrl = getIntent().getStringExtra("url");
        this.mNative = getSharedPreferences("results", MODE_PRIVATE).getBoolean("native_results", true);
        // Reads the hide.js asset in 4 KB chunks. If reading fails, mHideJs keeps its initial
        // value, and injectHide then sends only its two flag assignments.
        try {
            InputStream is = getAssets().open("hide.js");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (true) {
                int n = is.read(buf);
                if (n <= 0) {
                    break;
                } else {
                    bo.write(buf, 0, n);
                }
            }
            is.close();
            this.mHideJs = bo.toString("UTF-8");
        } catch (Exception e) {
        }
        this.mList = (ListView) findViewById(R.id.results_list);
        // The footer is inflated without being attached, then added as a non-selectable footer, so
        // list position mResults.size() is the footer.
        this.mFooter = (TextView) LayoutInflater.from(this).inflate(R.layout.result_footer, this.mList, false);
        this.mList.addFooterView(this.mFooter, null, false);
        this.mAdapter = new ResultAdapter();
        this.mList.setAdapter(this.mAdapter);
        this.mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // This guard keeps a click on the footer position, which equals the size, from
                // indexing past mResults.
                if (pos < ResultsActivity.this.mResults.size()) {
                    ResultsActivity.this.openResult(ResultsActivity.this.mResults.get(pos).url);
                }
            }
        });
        this.mFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer opens the full Google page for the same query and tab. It does
                // nothing while the list is empty, which includes the "Searching…" state.
                if (!ResultsActivity.this.mResults.isEmpty()) {
                    ResultsActivity.this.mFromList = true;
                    ResultsActivity.this.mClearHistory = true;
                    ResultsActivity.this.showWeb(true);
                    ResultsActivity.this.mWeb.loadUrl(ResultsActivity.this.googleUrl());
                }
            }
        });
        this.mProgress = (ProgressBar) findViewById(R.id.progress);
        this.mPlateText = (TextView) findViewById(R.id.plate_text);
        this.mPlateText.setText(this.mQuery);
        this.mWeb = (WebView) findViewById(R.id.web);
        WebSettings ws = this.mWeb.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        this.mWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri u = Uri.parse(url);
                String s = u.getScheme();
                if ("http".equals(s) || "https".equals(s)) {
                    return false;
                }
                try {
                    ResultsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, u));
                    return true;
                } catch (Exception e) {
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ResultsActivity.this.mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ResultsActivity.this.mProgress.setVisibility(View.GONE);
                // Clearing history after the new page finishes leaves that page as the only entry.
                // Back from it then finds canGoBack false and, with mFromList set, returns to the
                // list.
                if (ResultsActivity.this.mClearHistory) {
                    ResultsActivity.this.mClearHistory = false;
                    view.clearHistory();
                }
                ResultsActivity.this.injectHide(view);
            }
        });
        this.mWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int p) {
                ResultsActivity.this.mProgress.setProgress(p);
                // Above 40 percent, the script is injected on every progress update as well as in
                // onPageFinished. It therefore runs several times per load, starting before the
                // page finishes; injectHide skips non-search pages each time.
                if (p > 40) {
                    ResultsActivity.this.injectHide(view);
                }
            }
        });
        findViewById(R.id.plate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing the query hands over to SearchActivity and finishes this activity. In
                // direct-URL mode no query extra is passed.
                Intent i = new Intent(ResultsActivity.this, SearchActivity.class);
                if (ResultsActivity.this.mDirectUrl == null) {
                    i.putExtra("query", ResultsActivity.this.mQuery);
                }
                ResultsActivity.this.startActivity(i);
                ResultsActivity.this.finish();
            }
        });
        View mic = findViewById(R.id.mic);
        // Checks whether any activity handles ACTION_RECOGNIZE_SPEECH. VoiceActivity's result
        // comes back in onActivityResult under REQ_VOICE.
        boolean hasVoice = !getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
        // The mic is hidden when no speech recognizer is installed and in direct-URL mode.
        mic.setVisibility((!hasVoice || this.mDirectUrl != null) ? View.GONE : View.VISIBLE);
        mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultsActivity.this.startActivityForResult(new Intent(ResultsActivity.this, VoiceActivity.class), REQ_VOICE);
            }
        });
        // Each listener captures its own index in the final variable tab, then selects that tab
        // and reruns the search for the current query.
        for (int i = 0; i < 3; i++) {
            final int tab = i;
            findViewById(this.mTabIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResultsActivity.this.setTab(tab);
                    ResultsActivity.this.loadSearch();
                }
            });
        }
        findViewById(R.id.overflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultsActivity.this.showOverflow(v);
            }
        });
        // The tab row is hidden but keeps its space. No search runs, and mFromList stays
        // false, so back leaves the activity once WebView history is exhausted.
        if (this.mDirectUrl != null) {
            findViewById(R.id.tabs).setVisibility(View.INVISIBLE);
            showWeb(true);
            this.mWeb.loadUrl(this.mDirectUrl);
            return;
        }
        // Outside direct-URL mode, the activity starts on the web tab.
        setTab(0);
        loadSearch();
    }

    // Runs the hide.js script on Google search pages only.
    private void injectHide(final WebView view) {
        String url = view.getUrl();
        // In direct-URL mode nothing is injected, even on a Google search page.
        if (this.mDirectUrl != null || url == null || !url.contains("google.") || !url.contains("/search")) {
            return;
        }
        // The two flags are set as globals before the script text, giving for example
        // "window.__gsHeader=true;window.__gsAI=true;" followed by hide.js. API 19 and later use
        // evaluateJavascript; older versions load the text as a javascript: URL.
        String s = "window.__gsHeader=" + HIDE_HEADER + ";window.__gsAI=" + HIDE_AI + ";" + this.mHideJs;
        if (Build.VERSION.SDK_INT >= 19) {
            view.evaluateJavascript(s, null);
        } else {
            view.loadUrl("javascript:" + s);
        }
    }

    /**
     * Highlights one tab (0 web, 1 images, 2 news) by swapping each icon and label color. It loads
     * nothing, so callers follow it with loadSearch.
     */
    private void setTab(int tab) {
        this.mTab = tab;
        int[] icons = {R.id.tab_web_icon, R.id.tab_images_icon, R.id.tab_news_icon};
        int[] texts = {R.id.tab_web_text, R.id.tab_images_text, R.id.tab_news_text};
        int[] normal = {R.drawable.ic_search_web_normal, R.drawable.ic_search_images_normal, R.drawable.ic_search_news_normal};
        int[] selected = {R.drawable.ic_search_web_selected, R.drawable.ic_search_images_selected, R.drawable.ic_search_news_selected};
        for (int i = 0; i < 3; i++) {
            boolean sel = i == this.mTab;
            ((ImageView) findViewById(icons[i])).setImageResource(sel ? selected[i] : normal[i]);
            ((TextView) findViewById(texts[i])).setTextColor(getResources().getColor(sel ? R.color.tab_selected : R.color.tab_normal));
        }
    }

    private String googleUrl() {
        try {
            // For the query "cats & dogs", tab 0 gives ...search?q=cats+%26+dogs&udm=14 and tab 1
            // gives ...search?q=cats+%26+dogs&tbm=isch. The catch returns the bare Google home
            // page if encoding throws.
            return "https://www.google.com/search?q=" + URLEncoder.encode(this.mQuery, "UTF-8") + TBM[this.mTab] + (this.mTab == 0 ? "&udm=14" : "");
        } catch (Exception e) {
            return "https://www.google.com";
        }
    }

    private void showWeb(boolean on) {
        this.mShowingWeb = on;
        // Only one of list and WebView shows. The spinner is hidden for the list because no page
        // events will clear it.
        this.mWeb.setVisibility(on ? View.VISIBLE : View.GONE);
        this.mList.setVisibility(on ? View.GONE : View.VISIBLE);
        if (!on) {
            this.mProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Both flags are set before loading, so the first finished page clears history and back can
     * then return to the list.
     */
    private void openResult(String url) {
        this.mFromList = true;
        this.mClearHistory = true;
        showWeb(true);
        this.mWeb.loadUrl(url);
    }

    /**
     * Chooses between the WebView and the native list for the current mQuery and mTab. The
     * generation is bumped first, so any fetch already in flight is ignored.
     */
    private void loadSearch() {
        this.mPlateText.setText(this.mQuery);
        final int gen = this.mGen + 1;
        this.mGen = gen;
        this.mFromList = false;
        // Native results exist only for web and news. The images tab, or native mode turned off,
        // always shows the Google page.
        boolean nativeOk = this.mNative && (this.mTab == 0 || this.mTab == 2);
        if (!nativeOk) {
            showWeb(true);
            this.mWeb.loadUrl(googleUrl());
            return;
        }
        // The list is emptied and shown with a "Searching…" footer before the fetch starts.
        this.mResults.clear();
        this.mAdapter.notifyDataSetChanged();
        this.mFooter.setText("Searching…");
        showWeb(false);
        final boolean news = this.mTab == 2;
        final String q = this.mQuery;
        // The fetch runs off the main thread. Any exception becomes an empty list, which the
        // posted step treats the same as no results.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SearchResult> r;
                try {
                    if (news) {
                        r = ResultsFetcher.news(q);
                    } else {
                        r = ResultsFetcher.web(q);
                    }
                } catch (Exception e) {
                    r = new ArrayList<>();
                }
                final List<SearchResult> fetched = r;
                ResultsActivity.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drop results of a search that a newer one has replaced.
                        if (gen != ResultsActivity.this.mGen) {
                            return;
                        }
                        // When nothing was fetched, it falls back to the Google page for the same
                        // query and tab.
                        if (fetched.isEmpty()) {
                            Toast.makeText(ResultsActivity.this, "Couldn't load native results – showing Google", Toast.LENGTH_SHORT).show();
                            ResultsActivity.this.showWeb(true);
                            ResultsActivity.this.mWeb.loadUrl(ResultsActivity.this.googleUrl());
                            return;
                        }
                        ResultsActivity.this.mResults.addAll(fetched);
                        ResultsActivity.this.mAdapter.notifyDataSetChanged();
                        // Scrolls back to the top for the new result set.
                        ResultsActivity.this.mList.setSelection(0);
                        ResultsActivity.this.mFooter.setText((news ? "Results from Google News" : "Results from DuckDuckGo") + " · Search on Google");
                    }
                });
            }
        }).start();
    }

    /**
     * Gives the URL that open and share act on. That is the WebView's page while it is shown;
     * otherwise it is the direct URL or the Google URL for the current query and tab, even while
     * the native list is showing.
     */
    private String currentUrl() {
        if (this.mShowingWeb && this.mWeb.getUrl() != null) {
            return this.mWeb.getUrl();
        }
        return this.mDirectUrl != null ? this.mDirectUrl : googleUrl();
    }

    private void showOverflow(View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.inflate(R.menu.results_overflow);
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem it) {
                int id = it.getItemId();
                // Refresh reloads the page when the WebView is shown and otherwise reruns the
                // native search.
                if (id == R.id.menu_refresh) {
                    if (ResultsActivity.this.mShowingWeb) {
                        ResultsActivity.this.mWeb.reload();
                    } else {
                        ResultsActivity.this.loadSearch();
                    }
                } else if (id == R.id.menu_open) {
                    // A missing handler for the URL is ignored.
                    try {
                        ResultsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ResultsActivity.this.currentUrl())));
                    } catch (Exception e) {
                    }
                } else if (id == R.id.menu_share) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, ResultsActivity.this.currentUrl());
                    ResultsActivity.this.startActivity(Intent.createChooser(i, "Share"));
                } else if (id == R.id.menu_native) {
                    // The toggle is saved under the same preference file and key that onCreate
                    // reads, and the search then reruns in the new mode. In direct-URL mode the
                    // setting is only saved.
                    ResultsActivity.this.mNative = !ResultsActivity.this.mNative;
                    ResultsActivity.this.getSharedPreferences("results", MODE_PRIVATE).edit().putBoolean("native_results", ResultsActivity.this.mNative).apply();
                    Toast.makeText(ResultsActivity.this, ResultsActivity.this.mNative ? "Native results" : "Google page results", Toast.LENGTH_SHORT).show();
                    if (ResultsActivity.this.mDirectUrl == null) {
                        ResultsActivity.this.loadSearch();
                    }
                }
                return true;
            }
        });
        pm.show();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        ArrayList<String> r;
        // Only the first recognition hypothesis is used.
        if (req == REQ_VOICE && res == RESULT_OK && data != null && (r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)) != null && !r.isEmpty()) {
            // The new query keeps the current tab; loadSearch also updates the plate text.
            this.mQuery = r.get(0);
            loadSearch();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through WebView history, then returns to the list if the page was
        // opened from it, and otherwise falls through to the default, which leaves the activity.
        if (this.mShowingWeb) {
            if (this.mWeb.canGoBack()) {
                this.mWeb.goBack();
                return;
            } else if (this.mFromList) {
                showWeb(false);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Binds mResults to result_item rows, reusing recycled views; the ListView supplies the footer
     * separately.
     */
    private class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ResultsActivity.this.mResults.size();
        }

        @Override
        public Object getItem(int p) {
            return ResultsActivity.this.mResults.get(p);
        }

        @Override
        public long getItemId(int p) {
            return p;
        }

        @Override
        public View getView(int p, View v, ViewGroup parent) {
            if (v == null) {
                v = LayoutInflater.from(ResultsActivity.this).inflate(R.layout.result_item, parent, false);
            }
            SearchResult r = ResultsActivity.this.mResults.get(p);
            ((TextView) v.findViewById(R.id.r_title)).setText(r.title);
            // The subtitle joins display and meta: display "A" with meta "B" gives "A · B", meta
            // alone gives "B", and a null display with no meta gives an empty line.
            String line = r.display != null ? r.display : "";
            if (r.meta != null && r.meta.length() > 0) {
                line = line.length() > 0 ? line + " · " + r.meta : r.meta;
            }
            ((TextView) v.findViewById(R.id.r_url)).setText(line);
            TextView snippet = (TextView) v.findViewById(R.id.r_snippet);
            snippet.setText(r.snippet);
            // An empty snippet takes no space.
            snippet.setVisibility((r.snippet == null || r.snippet.length() == 0) ? View.GONE : View.VISIBLE);
            return v;
        }
    }
}
