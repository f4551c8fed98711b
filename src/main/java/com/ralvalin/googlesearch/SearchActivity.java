/*
 * Search page that shows past queries as suggestions and opens results. Every text change runs
 * update(), which rereads history from SharedPreferences and keeps the entries that start with the
 * typed text, ignoring case. The adapter reads mSuggestions directly, so the list must be changed
 * only before notifyDataSetChanged. Submitting from the keyboard or tapping a suggestion goes
 * through search(), which saves history and then starts ResultsActivity and finishes this page.
 * The arrow on a suggestion only copies it into the box, and a query extra fills the box on start.
 */
package com.ralvalin.googlesearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The search page: a query box over the past queries that start with what is typed. A submitted
 * query is recorded and opens ResultsActivity.
 */
public class SearchActivity extends Activity {

    /**
     * History is stored as one newline-joined string under KEY_HISTORY in the search preferences
     * file, capped at MAX_HISTORY entries.
     */
    private static final String PREFS = "search";
    private static final String KEY_HISTORY = "history";
    private static final int MAX_HISTORY = 20;

    /**
     * Filled by update(). Item clicks index into this list by position, so it must match what the
     * adapter last showed.
     */
    private final List<String> mSuggestions = new ArrayList<>();
    private EditText mQuery;
    private View mClear;
    private SuggestionAdapter mAdapter;

    @Override
    protected void onCreate(Bundle i) {
        super.onCreate(i);
        setContentView(R.layout.search);

        mQuery = (EditText) findViewById(R.id.query);
        mClear = findViewById(R.id.clear);
        ListView list = (ListView) findViewById(R.id.suggestions);
        mAdapter = new SuggestionAdapter();
        list.setAdapter(mAdapter);

        // afterTextChanged also fires for programmatic setText, so fill() and the clear button
        // refresh the list as well.
        mQuery.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { update(); }
        });
        mQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int action, KeyEvent e) {
                // The keyboard's search action, or Enter from a hardware keyboard (on key down
                // only, so one press searches once).
                if (action == EditorInfo.IME_ACTION_SEARCH || (e != null
                        && e.getKeyCode() == KeyEvent.KEYCODE_ENTER && e.getAction() == KeyEvent.ACTION_DOWN)) {
                    search(mQuery.getText().toString());
                    // Returning true consumes the event, so the keyboard action does nothing
                    // further.
                    return true;
                }
                return false;
            }
        });
        mClear.setOnClickListener(new View.OnClickListener() {
            // Clearing the text triggers update(), which hides this button and lists all history,
            // because every entry matches an empty prefix.
            @Override public void onClick(View v) { mQuery.setText(""); }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                search(mSuggestions.get(pos));
            }
        });

        // The box is filled before update() runs, so the first list already matches q; the
        // explicit update() also covers starts without a query extra.
        String q = getIntent().getStringExtra("query");
        if (q != null) fill(q);
        update();
    }

    private void fill(String q) {
        mQuery.setText(q);
        // Puts the cursor at the end, so typing continues the query.
        mQuery.setSelection(q.length());
    }

    /** Records a non-blank query, newest first and without repeats, then shows its results. */
    private void search(String q) {
        // Trimmed first, so " cats " and "cats" are stored as one entry and a blank query does
        // nothing.
        q = q.trim();
        if (q.length() == 0) return;
        List<String> h = history();
        // remove(Object) drops an earlier equal entry, so a repeat moves to the front instead of
        // appearing twice. The match is exact, so entries that differ only in case stay separate.
        h.remove(q);
        // Newest first. The loop below trims the tail: for example, 20 stored entries plus one new
        // query make 21, and the oldest is dropped.
        h.add(0, q);
        while (h.size() > MAX_HISTORY) h.remove(h.size() - 1);
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new string for the next read.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_HISTORY, TextUtils.join("\n", h)).apply();
        Intent i = new Intent(this, ResultsActivity.class);
        i.putExtra("query", q);
        startActivity(i);
        // Finishing takes the search page off the back stack, so Back from the results does not
        // return here.
        finish();
    }

    private List<String> history() {
        List<String> out = new ArrayList<>();
        // An empty preference splits into one empty string, which the length check drops, so no
        // history gives an empty list.
        for (String line : getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_HISTORY, "").split("\n")) {
            if (line.length() > 0) out.add(line);
        }
        return out;
    }

    /** Follows the box: clear shows only while it holds text, and the list keeps the matches. */
    private void update() {
        String t = mQuery.getText().toString();
        mClear.setVisibility(t.length() > 0 ? View.VISIBLE : View.GONE);
        mSuggestions.clear();
        for (String h : history()) {
            // regionMatches with ignoreCase compares the first t.length() characters. It is false
            // when the entry is shorter than t, and true for every entry when t is empty.
            if (h.regionMatches(true, 0, t, 0, t.length())) mSuggestions.add(h);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Views each entry of mSuggestions; item ids are simply positions.
     */
    private class SuggestionAdapter extends BaseAdapter {
        @Override public int getCount() { return mSuggestions.size(); }
        @Override public Object getItem(int p) { return mSuggestions.get(p); }
        @Override public long getItemId(int p) { return p; }

        @Override
        public View getView(int pos, View cv, ViewGroup parent) {
            // Reuses a recycled row when one is given. The fill listener is set again on every
            // call, so a reused row fills its current string.
            if (cv == null) cv = LayoutInflater.from(SearchActivity.this).inflate(R.layout.suggestion, parent, false);
            final String s = mSuggestions.get(pos);
            ((TextView) cv.findViewById(R.id.text)).setText(s);
            cv.findViewById(R.id.fill).setOnClickListener(new View.OnClickListener() {
                // Fills the box without searching; the watcher then narrows the list to that entry
                // and longer ones.
                @Override public void onClick(View v) { fill(s); }
            });
            return cv;
        }
    }
}
