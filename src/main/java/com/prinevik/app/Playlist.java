/*
 * Holds a named list of videos; the constructor trims both inputs and falls back to a random UUID
 * id and the name "Playlist" when either is null or blank.
 */
package com.prinevik.app;

import java.util.ArrayList;
import java.util.UUID;

class Playlist {
    final String id;
    String name;
    final ArrayList<VideoItem> items = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = (id != null && !id.trim().isEmpty()) ? id.trim() : UUID.randomUUID().toString();
        this.name = (name != null && !name.trim().isEmpty()) ? name.trim() : "Playlist";
    }

    Playlist(String name) {
        this(null, name);
    }

    /**
     * The copy gets a new list holding the same VideoItem objects.
     */
    Playlist copy() {
        Playlist p = new Playlist(id, name);
        p.items.addAll(items);
        return p;
    }
}
