package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' Marker (not served here): the title and snippet of a
 * marker on a map.
 */
public final class Marker {

    private final String title;
    private final String snippet;

    public Marker(String title, String snippet) {
        this.title = title;
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
