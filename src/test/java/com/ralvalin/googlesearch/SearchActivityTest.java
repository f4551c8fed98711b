/*
 * Robolectric tests that drive the search page the way a user would: typing and submitting a
 * query, picking and filtering history, filling a row into the box, clearing it, and coming back
 * from the results plate. Each test opens fresh SearchActivity instances, and the history one page
 * writes is read by pages opened later in the same test. Because of this, the number and order of
 * earlier searches determine what a later page lists.
 */
package com.ralvalin.googlesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so views exist and listeners
     * are attached before the caller touches them.
     */
    private static SearchActivity open(Intent i) {
        return Robolectric.buildActivity(SearchActivity.class, i).setup().get();
    }

    /**
     * An explicit intent with no extras, so the page starts with an empty query box.
     */
    private static SearchActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
    }

    /** Types q into a fresh search page, submits it with the IME action and returns the page. */
    private static SearchActivity search(String q) {
        // Every call builds a new page, and its submitted query feeds the history that later
        // open() calls read.
        SearchActivity s = open();
        EditText box = s.findViewById(R.id.query);
        box.setText(q);
        // Runs the box's editor-action listener as the keyboard's search key would, without
        // showing a keyboard.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return s;
    }

    private static void assertStartsResults(SearchActivity s, String query) {
        // getNextStartedActivity takes the recorded intent off Robolectric's queue, so a second
        // check on the same page would see the next start or null.
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(query, next.getStringExtra("query"));
    }

    private static String rows(SearchActivity s) {
        ListAdapter a = ((ListView) s.findViewById(R.id.suggestions)).getAdapter();
        StringBuilder b = new StringBuilder();
        // Joins each item's string form with "|". For example, three items a, b and c give
        // "a|b|c", so the order of rows is part of the comparison.
        for (int i = 0; i < a.getCount(); i++) b.append(i == 0 ? "" : "|").append(a.getItem(i));
        return b.toString();
    }

    @Test
    public void typeSearchFromHomeThenPickItFromHistory() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.search_box).performClick();
        // Opening with the intent that the home search box started checks that the page accepts
        // exactly what home sends.
        SearchActivity s = open(shadowOf(home).getNextStartedActivity());
        EditText box = s.findViewById(R.id.query);
        box.setText("kittens");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertStartsResults(s, "kittens");
        // A successful submit also finishes the search page.
        assertTrue(s.isFinishing());

        // A brand-new page lists "kittens", so history outlives the page that wrote it.
        SearchActivity again = open();
        ListView list = again.findViewById(R.id.suggestions);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("kittens", ((TextView) row.findViewById(R.id.text)).getText().toString());
        // Routes to the list's item-click listener at position 0, which must start the results
        // page with that row's text.
        list.performItemClick(row, 0, 0);
        assertStartsResults(again, "kittens");
    }

    @Test
    public void blankQueryHistoryOrderFilterFillAndClear() {
        // A query of only spaces starts nothing and leaves the page open.
        SearchActivity blank = search("   ");
        assertNull(shadowOf(blank).getNextStartedActivity());
        assertFalse(blank.isFinishing());

        for (int i = 0; i < 21; i++) search("q" + i);
        search("apple");
        search("Banana");
        search(" apple pie ");
        search("Banana");

        SearchActivity s = open();
        EditText box = s.findViewById(R.id.query);
        View clear = s.findViewById(R.id.clear);
        ListView list = s.findViewById(R.id.suggestions);
        // Worked count: the 25 non-blank submits hold 24 distinct entries, because "Banana"
        // repeats and " apple pie " is trimmed. Newest comes first, a repeat moves to the top
        // instead of being added twice, and the list stops at 20, ending at q4.
        assertEquals(20, list.getAdapter().getCount());
        assertTrue(rows(s).startsWith("Banana|apple pie|apple|q20|q19|"));
        assertEquals(View.GONE, clear.getVisibility());

        box.setText("AP");
        // "AP" matches without regard to case and keeps history order, while Banana and the q
        // entries drop out.
        assertEquals("apple pie|apple", rows(s));
        assertEquals(View.VISIBLE, clear.getVisibility());

        list.getAdapter().getView(0, null, list).findViewById(R.id.fill).performClick();
        assertEquals("apple pie", box.getText().toString());
        // Filling puts the cursor at the end of the text: "apple pie" is 9 characters, so both
        // selection ends are 9.
        assertEquals(9, box.getSelectionStart());
        assertEquals(9, box.getSelectionEnd());

        clear.performClick();
        assertEquals("", box.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        // Clearing the box hides the clear button and brings back the full unfiltered history.
        assertEquals(20, list.getAdapter().getCount());
    }

    @Test
    public void resultsPlateReopensSearchWithQuery() {
        // Google-page mode: the results page loads its WebView instead of fetching natively.
        RuntimeEnvironment.getApplication().getSharedPreferences("results", 0).edit()
                .putBoolean("native_results", false).commit();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class);
        in.putExtra("query", "red fox");
        ResultsActivity r = Robolectric.buildActivity(ResultsActivity.class, in).setup().get();
        r.findViewById(R.id.plate).performClick();
        Intent next = shadowOf(r).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(r.isFinishing());
        // The query travels in the intent the plate started, and the new search page shows it in
        // its box.
        EditText box = open(next).findViewById(R.id.query);
        assertEquals("red fox", box.getText().toString());
    }
}
