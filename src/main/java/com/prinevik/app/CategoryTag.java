package com.prinevik.app;

/**
 * A home category chip: the label it shows and the query that fills the feed.
 */
final class CategoryTag {
    final String label;
    final String query;

    CategoryTag(String label, String query) {
        this.label = label;
        this.query = query;
    }
}
