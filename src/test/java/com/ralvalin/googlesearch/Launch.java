/*
 * Manual runner rather than a check. It starts the stub server, points the home feeds and both
 * ResultsFetcher URLs at it, and launches HomeActivity from the package's launch intent. It then
 * waits for loading to finish and prints each card's title and meta line, followed by the status
 * text if it is still showing. It asserts nothing, so it fails only on an exception.
 */
package com.ralvalin.googlesearch;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvalin.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app against the stub server and prints the Discover page. Run: mvn -B -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        String base = StubServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("home", Context.MODE_PRIVATE).edit()
                .putString("feeds", base + "/feeds/rss.xml\n" + base + "/feeds/atom.xml").commit();
        // Points both fetcher URLs at the stub, so any results page opened from here also uses
        // local data.
        ResultsFetcher.sWebUrl = base + "/html/?q=";
        ResultsFetcher.sNewsUrl = base + "/rss/search?q=";
        // getLaunchIntentForPackage returns null when no launcher activity is declared, so this
        // also exercises the manifest entry.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = home.findViewById(R.id.feed);
        TextView status = home.findViewById(R.id.status);
        // The same poll as the tests: up to 400 rounds of a 20 ms sleep and a looper drain.
        for (int i = 0; i < 400 && status.getVisibility() == View.VISIBLE
                && status.getText().toString().startsWith("Loading"); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Excludes header and footer views, so p counts cards only.
        int cards = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        for (int p = 0; p < cards; p++) {
            View card = list.getAdapter().getView(p + list.getHeaderViewsCount(), null, list);
            System.out.println(((TextView) card.findViewById(R.id.title)).getText() + "\n    "
                    + ((TextView) card.findViewById(R.id.meta)).getText());
        }
        if (status.getVisibility() == View.VISIBLE) System.out.println(status.getText());
    }
}
