/*
 * Drives HomeActivity against feeds served by StubServer on a local address. Before each test,
 * setUp starts the server and stores two feed URLs in the home preferences, so every activity
 * loads the merged RSS and Atom items. Loading is asynchronous, so the helpers poll by sleeping
 * and draining the main looper until the status leaves Loading or a thumbnail appears. card() and
 * titles() read rows through the adapter, skipping the list's header views. menu() and editor()
 * open popup menus and the feed dialog the way a tap would.
 */
package com.ralvalin.googlesearch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralvalin.stubs.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The expected titles, newest first. The assertions take indices 0, 1 and 3 from the RSS feed
     * and 1, 2 and 4 from the Atom feed, so the shared item 1 appears once in the merged list.
     */
    private static final List<String> ALL = Arrays.asList("Open source robot kits arrive in schools",
            "Storm warning issued for mountain passes", "Robot explorers map lava caves",
            "Bakers & cafes celebrate bread week", "Robot makers report record chip demand");
    private String base;
    private HomeActivity home;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        base = StubServer.start();
        // Written with commit(), so the value is stored before the activity reads it.
        setFeeds(base + "/feeds/rss.xml\n" + base + "/feeds/atom.xml");
    }

    @Test
    public void startShowsHeaderAndFeedList() {
        start();
        ImageView art = home.findViewById(R.id.header_bg);
        // getCreatedFromResId tells which drawable the header used; the test accepts any of the
        // four.
        int res = shadowOf(art.getDrawable()).getCreatedFromResId();
        assertTrue(Arrays.asList(R.drawable.context_header_bg_dawn, R.drawable.context_header_bg_daylight,
                R.drawable.context_header_bg_dusk, R.drawable.context_header_bg_twilight).contains(res));
        assertNotNull(home.findViewById(R.id.search_box));
        assertNotNull(list);
        // No speech recognizer is registered in this test, and the mic is expected to stay hidden.
        assertEquals(View.GONE, home.findViewById(R.id.mic).getVisibility());
    }

    @Test
    public void discoverShowsMergedFeedNewestFirstWithThumbnails() throws Exception {
        start();
        assertEquals(ALL, titles());
        // The meta line joins the source and the age with a middle dot.
        assertEquals("Tech Daily · 5 min ago", ((TextView) card(0).findViewById(R.id.meta)).getText().toString());
        ImageView img = card(0).findViewById(R.id.image);
        // Thumbnails load after the list, so this polls up to 200 rounds of 20 ms, about four
        // seconds.
        for (int i = 0; i < 200 && img.getVisibility() != View.VISIBLE; i++) idle();
        assertEquals(View.VISIBLE, img.getVisibility());
        assertNotNull(((BitmapDrawable) img.getDrawable()).getBitmap());
    }

    @Test
    public void unreachableFeedsShowStatus() throws Exception {
        // Replaces setUp's feeds with an address that is expected to fail.
        setFeeds(base + "/nope.xml");
        start();
        assertTrue(titles().isEmpty());
        assertTrue(((TextView) home.findViewById(R.id.status)).getText().toString().startsWith("Couldn't load Discover"));
    }

    @Test
    public void editFeedsSavesResetsCancelsAndRefreshes() throws Exception {
        start();
        String rssOnly = base + "/feeds/rss.xml";
        AlertDialog d = editor();
        // The dialog starts with the stored list, one URL per line.
        assertEquals(base + "/feeds/rss.xml\n" + base + "/feeds/atom.xml", text(d).getText().toString());
        text(d).setText(rssOnly);
        // The positive button stores the edited text and reloads the feed.
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(rssOnly, prefs().getString("feeds", null));
        waitLoaded();
        assertEquals(Arrays.asList(ALL.get(0), ALL.get(1), ALL.get(3)), titles());

        d = editor();
        text(d).setText(base + "/nope.xml");
        // The negative button leaves the stored feeds unchanged.
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(rssOnly, prefs().getString("feeds", null));

        // Changed behind the activity's back, so the new value is picked up only by Refresh.
        setFeeds(base + "/feeds/atom.xml");
        menu(home.findViewById(R.id.overflow), R.id.menu_refresh);
        waitLoaded();
        assertEquals(Arrays.asList(ALL.get(1), ALL.get(2), ALL.get(4)), titles());

        // The neutral button removes the key; the reopened dialog then shows the built-in default
        // list, with a Google News feed for the locale first.
        click(editor(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs().contains("feeds"));
        String shown = text(editor()).getText().toString();
        assertTrue(shown, shown.startsWith("https://news.google.com/rss?hl="));
        assertTrue(shown, shown.endsWith("\nhttps://feeds.bbci.co.uk/news/world/rss.xml"));
    }

    @Test
    public void tappingCardOpensItsPageInResults() {
        start();
        // Position 1 is the first card, with one header view before it.
        list.performItemClick(card(0), 1, 1);
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://techdaily.example.com/robot-kits", i.getStringExtra("url"));
        // Building the results activity from the started intent shows the link is loaded straight
        // into its WebView.
        ResultsActivity r = Robolectric.buildActivity(ResultsActivity.class, i).setup().get();
        WebView web = r.findViewById(R.id.web);
        assertEquals("https://techdaily.example.com/robot-kits", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void cardMenuOpensAndShares() {
        start();
        String link = "https://weatherwire.example.net/storm";
        menu(card(1).findViewById(R.id.more), R.id.menu_open);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
        // Open sends ACTION_VIEW with the card's link. Share's text is the title, a newline and
        // the link.
        menu(card(1).findViewById(R.id.more), R.id.menu_share);
        // The started intent is a chooser, and the send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ALL.get(1) + "\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void start() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = home.findViewById(R.id.feed);
        waitLoaded();
    }

    private void waitLoaded() {
        TextView status = home.findViewById(R.id.status);
        // Stops once the status is hidden or shows something other than Loading, giving up after
        // 400 rounds, about eight seconds.
        for (int i = 0; i < 400 && status.getVisibility() == View.VISIBLE
                && status.getText().toString().startsWith("Loading"); i++) idle();
    }

    private static void idle() {
        try {
            // The sleep gives background fetch threads time to post; idle() then runs what they
            // posted to the main looper.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(getMainLooper()).idle();
    }

    private View card(int n) {
        // Builds a fresh row view with no recycled view, offset past the header views.
        return list.getAdapter().getView(n + list.getHeaderViewsCount(), null, list);
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        // Excludes header and footer views, so the indices are card numbers.
        int n = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        for (int i = 0; i < n; i++) out.add(((TextView) card(i).findViewById(R.id.title)).getText().toString());
        return out;
    }

    private void menu(View anchor, int item) {
        anchor.performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        // Invokes the popup's item listener directly with the item, as a tap on that item would.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(item));
    }

    private AlertDialog editor() {
        menu(home.findViewById(R.id.overflow), R.id.menu_feeds);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idles so that work posted by the button handler runs before the assertions.
        shadowOf(getMainLooper()).idle();
    }

    private static EditText text(AlertDialog d) {
        // The dialog's custom view is the EditText itself.
        return (EditText) shadowOf(d).getView();
    }

    private SharedPreferences prefs() {
        return home.getSharedPreferences("home", Context.MODE_PRIVATE);
    }

    private void setFeeds(String feeds) {
        // commit() rather than apply(), so the value is stored synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("home", Context.MODE_PRIVATE)
                .edit().putString("feeds", feeds).commit();
    }
}
