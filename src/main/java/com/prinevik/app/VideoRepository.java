package com.prinevik.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Kontrak untuk fetch + cache data video. Memisahkan concern
 * "how to get videos" dari concern "how to render them".
 *
 * loadHomeVideos dan searchVideos secara default throw UnsupportedOperationException.
 */
interface VideoRepository {

    // Home feed

    default List<VideoItem> loadHomeVideos(String query, int offset, boolean activity) throws Exception {
        throw new UnsupportedOperationException("VideoRepository.loadHomeVideos: not implemented yet");
    }
    /**
     * Both defaults throw an unchecked exception. Callers of an implementation that doesn't
     * override them get UnsupportedOperationException, not a checked Exception.
     */
    default List<VideoItem> searchVideos(String query, int offset, boolean playlist) throws Exception {
        throw new UnsupportedOperationException("VideoRepository.searchVideos: not implemented yet");
    }

    // Cache

    ArrayList<VideoItem> readHomeFromCache(String source);
    void writeHomeToCache(String source, List<VideoItem> items);
}
