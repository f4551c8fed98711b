/*
 * Plain holder for one result row, filled field by field by ResultsFetcher; fields left unset stay
 * null.
 */
package com.ralvalin.googlesearch;

public class SearchResult {
    public String title;
    public String url;
    public String display;    // the address as the result list shows it
    public String snippet;
    public String meta;       // extra line part such as "5 min ago"
}
