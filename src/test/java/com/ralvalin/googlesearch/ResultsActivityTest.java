/*
 * Exercises ResultsActivity's native lists, its fallback to Google and its direct-page mode
 * against StubServer. Before each test the fetcher's static URLs are pointed at the stub; after it
 * they are restored and the results preferences are cleared, so a mode switch does not leak into
 * other tests. Fetches run off the main thread, so loaded() and waitWeb() poll by sleeping and
 * draining the main looper until the footer shows the expected text or the WebView appears. row()
 * builds rows through the adapter, with -1 for the footer. assertWeb() checks page mode: WebView
 * visible, list gone, expected URL last loaded.
 */
package com.ralvalin.googlesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralvalin.stubs.StubServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {
    /**
     * The Google URL for "open source". Fallback and footer links add udm=14, and the images tab
     * adds tbm=isch.
     */
    private static final String GOOGLE = "https://www.google.com/search?q=open+source";
    private static String base;
    private String oldWeb, oldNews;

    @BeforeClass
    public static void startStub() throws Exception {
        // Started once for the class; every test shares base.
        base = StubServer.start();
    }

    @Before
    public void pointFetcher() {
        // Saved so that restore() can put back whatever the statics held before.
        oldWeb = ResultsFetcher.sWebUrl;
        oldNews = ResultsFetcher.sNewsUrl;
        ResultsFetcher.sWebUrl = base + "/html/?q=";
        ResultsFetcher.sNewsUrl = base + "/rss/search?q=";
    }

    @After
    public void restore() {
        ResultsFetcher.sWebUrl = oldWeb;
        ResultsFetcher.sNewsUrl = oldNews;
        // Clearing the results preferences undoes the switch to Google pages made in overflowMenu.
        RuntimeEnvironment.getApplication().getSharedPreferences("results", 0).edit().clear().commit();
    }

    @Test
    public void webResultsListOpenBackAndFooter() throws Exception {
        ResultsActivity a = loaded(start("query", "open source"), "Results from DuckDuckGo · Search on Google");
        ListView list = a.findViewById(R.id.results_list);
        // One is subtracted for the footer row, leaving the two results the stub page yields once
        // its ad is skipped.
        assertEquals(2, list.getAdapter().getCount() - 1);
        View row = row(list, 0);
        assertEquals("Open Source Robots & Kits", text(row, R.id.r_title));
        assertEquals("example.org/robots", text(row, R.id.r_url));
        assertEquals("Build open source robots with free designs & community firmware.", text(row, R.id.r_snippet));

        WebView web = a.findViewById(R.id.web);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertWeb(a, "https://example.org/robots");
        // Opening a result is expected to clear the WebView history, and Back then returns to the
        // list without finishing.
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        a.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(a.isFinishing());

        // The footer opens the Google page for the same query.
        row(list, -1).performClick();
        assertWeb(a, GOOGLE + "&udm=14");
    }

    @Test
    public void newsTabListsNews() throws Exception {
        ResultsActivity a = start("query", "open source");
        a.findViewById(R.id.tab_news).performClick();
        loaded(a, "Results from Google News · Search on Google");
        // News rows put the source and the age in the address line.
        assertEquals("Tech Daily · 5 min ago", text(row(a.findViewById(R.id.results_list), 0), R.id.r_url));
    }

    @Test
    public void imagesTabLoadsGooglePage() throws Exception {
        ResultsActivity a = loaded(start("query", "open source"), "Results from DuckDuckGo · Search on Google");
        a.findViewById(R.id.tab_images).performClick();
        assertWeb(a, GOOGLE + "&tbm=isch");
    }

    @Test
    public void noResultsOrFailedFetchFallBackToGoogle() throws Exception {
        // A query expected to have no stub results falls back to Google with a toast; note the +
        // in the encoded query.
        assertWeb(waitWeb(start("query", "zebra pancakes")), "https://www.google.com/search?q=zebra+pancakes&udm=14");
        assertEquals("Couldn't load native results – showing Google", ShadowToast.getTextOfLatestToast());
        // A path the stub does not serve makes the fetch fail, and it falls back the same way.
        ResultsFetcher.sWebUrl = base + "/nothing/?q=";
        assertWeb(waitWeb(start("query", "open source")), GOOGLE + "&udm=14");
        assertEquals("Couldn't load native results – showing Google", ShadowToast.getTextOfLatestToast());
        // One toast per fallback, two in all.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void overflowMenu() throws Exception {
        ResultsActivity a = loaded(start("query", "open source"), "Results from DuckDuckGo · Search on Google");
        TextView footer = (TextView) row(a.findViewById(R.id.results_list), -1);
        menu(a, R.id.menu_refresh);
        // Refresh shows "Searching…" in the footer until new results arrive.
        assertEquals("Searching…", footer.getText().toString());
        loaded(a, "Results from DuckDuckGo · Search on Google");

        menu(a, R.id.menu_open);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(GOOGLE + "&udm=14", view.getDataString());
        menu(a, R.id.menu_share);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(GOOGLE + "&udm=14", send.getStringExtra(Intent.EXTRA_TEXT));

        // menu_native switches to Google pages, and the choice persists: a newly started activity
        // also opens the Google page.
        menu(a, R.id.menu_native);
        assertWeb(a, GOOGLE + "&udm=14");
        assertWeb(start("query", "open source"), GOOGLE + "&udm=14");
    }

    @Test
    public void directUrlShowsOnlyThatPageAndBackFinishes() {
        // Registering a resolver for the speech action makes the mic visible in normal mode, so
        // its hiding below comes from url mode alone.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.voice";
        ri.activityInfo.name = "com.example.voice.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.speech.action.RECOGNIZE_SPEECH"), ri);
        assertEquals(View.VISIBLE, start("query", "open source").findViewById(R.id.mic).getVisibility());

        ResultsActivity a = start("url", "https://example.org/page");
        // The tabs are INVISIBLE, keeping their space, and the footer is empty.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.mic).getVisibility());
        assertWeb(a, "https://example.org/page");
        assertEquals("", ((TextView) row(a.findViewById(R.id.results_list), -1)).getText().toString());
        WebView web = a.findViewById(R.id.web);
        // With two history entries, the first Back goes back in the WebView; the second finishes
        // the activity, as the assertions show.
        shadowOf(web).pushEntryToHistory("https://example.org/page");
        shadowOf(web).pushEntryToHistory("https://example.org/next");
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void fetcherUnwrapsLinksSkipsAdsAndSplitsNews() throws Exception {
        // Calls the fetcher directly on the test thread against the stub.
        List<SearchResult> web = ResultsFetcher.web("open source");
        assertEquals(2, web.size());
        // The url is the target address, not the wrapping redirect.
        assertEquals("https://robots.example.com/arms", web.get(1).url);
        assertEquals("Robot Arms: Open Source Designs", web.get(1).title);

        List<SearchResult> news = ResultsFetcher.news("robot");
        assertEquals(3, news.size());
        SearchResult n = news.get(0);
        assertEquals("Open source robot kits arrive in schools", n.title);
        assertEquals("https://techdaily.example.com/robot-kits", n.url);
        assertEquals("Tech Daily", n.display);
        assertEquals("5 min ago", n.meta);
        // News rows leave snippet null, while web rows use empty strings.
        assertNull(n.snippet);
    }

    private static ResultsActivity start(String key, String value) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class).putExtra(key, value);
        return Robolectric.buildActivity(ResultsActivity.class, i).setup().get();
    }

    /** Waits until the list footer shows the given text, i.e. the fetch has posted its results. */
    private static ResultsActivity loaded(ResultsActivity a, String footer) throws Exception {
        TextView f = (TextView) row(a.findViewById(R.id.results_list), -1);
        // Polls up to 250 rounds of 20 ms, about five seconds. The assertion after it then reports
        // the actual footer text on a timeout.
        for (int i = 0; i < 250 && !footer.equals(f.getText().toString()); i++) idle();
        assertEquals(footer, f.getText().toString());
        return a;
    }

    private static ResultsActivity waitWeb(ResultsActivity a) throws Exception {
        // Returns even if the WebView never appears; the caller's assertWeb then fails.
        for (int i = 0; i < 250 && a.findViewById(R.id.web).getVisibility() != View.VISIBLE; i++) idle();
        return a;
    }

    private static void idle() throws Exception {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row p of the list, footer included; -1 is the footer. */
    private static View row(ListView list, int p) {
        // The last adapter position, count minus 1, is the footer.
        return list.getAdapter().getView(p < 0 ? list.getAdapter().getCount() - 1 : p, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertWeb(ResultsActivity a, String url) {
        WebView web = a.findViewById(R.id.web);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.results_list).getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    private static void menu(ResultsActivity a, int id) {
        // Opens the overflow popup, then clicks the item through its listener.
        a.findViewById(R.id.overflow).performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
    }
}
