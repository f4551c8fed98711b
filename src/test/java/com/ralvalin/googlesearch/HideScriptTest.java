/*
 * Checks when ResultsActivity injects the hide script into its WebView. finish() starts the
 * activity in Google-page mode, loads a URL and fires onPageFinished by hand, then returns the
 * last JavaScript evaluated, or null when none was. On a Google search page the script is prefixed
 * by two window flags. Other addresses, and activities opened with a url extra, get nothing.
 */
package com.ralvalin.googlesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HideScriptTest {

    private static final String GOOGLE = "https://www.google.com/search?q=x";

    /** Loads url in the results page's WebView and lets its client see the page finish. */
    private static String finish(Intent in, String url) {
        // Google-page mode, so no native fetch starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("results", 0).edit()
                .putBoolean("native_results", false).commit();
        // setup() runs create, start and resume, so the WebView client is installed before the
        // page is made to finish.
        ResultsActivity r = Robolectric.buildActivity(ResultsActivity.class, in).setup().get();
        WebView web = r.findViewById(R.id.web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        web.loadUrl(url);
        // Called directly because the test WebView loads nothing and fires no page callbacks
        // itself.
        client.onPageFinished(web, url);
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static Intent results(String url) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class);
        in.putExtra("query", "x");
        if (url != null) in.putExtra("url", url);
        return in;
    }

    @Test
    public void googleSearchPageGetsFlagsAndScript() throws Exception {
        // The script is read from the assets source path relative to the working directory; the
        // content checks make sure the comparison is not made against an empty file.
        String js = new String(Files.readAllBytes(Paths.get("src/main/assets/hide.js")), StandardCharsets.UTF_8);
        assertTrue(js.length() > 0 && js.contains("AI Overview") && js.contains("gs-hide"));
        // The expected value is an exact string: the flags first, then the script, with no
        // separator.
        assertEquals("window.__gsHeader=true;window.__gsAI=true;" + js, finish(results(null), GOOGLE));
    }

    @Test
    public void otherPagesAndDirectUrlModeGetNothing() {
        assertNull(finish(results(null), "https://example.org/search"));
        // A url extra turns the injection off even on a Google address.
        assertNull(finish(results(GOOGLE), GOOGLE));
    }
}
