package com.prinevik.app;

/**
 * Immutable download entry whose fields are never null. An empty or null title becomes "PrineVik",
 * an empty or null status becomes "Mengunduh", and a null URL or filename becomes "".
 */
final class DownloadRecord
{
    final long id;

    final String title;

    final String sourceUrl;

    final String filename;

    final String status;

    DownloadRecord(long id,
                   String title,
                   String sourceUrl,
                   String filename,
                   String status)
    {
        this.id = id;
        this.title = title == null
                || title.isEmpty()
                ? "PrineVik"
                : title;
        this.sourceUrl = sourceUrl == null
                ? ""
                : sourceUrl;
        this.filename = filename == null
                ? ""
                : filename;
        this.status = status == null
                || status.isEmpty()
                ? "Mengunduh"
                : status;
    }
}
