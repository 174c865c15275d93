/*
 * Holds one download choice as a value object whose fields are normalised once in the constructor
 * and never change. Each shorter constructor adds defaults (size 0, no audio pair URL, no audio
 * extraction, no explicit type) and passes them to the next, ending in the full constructor. That
 * constructor uses the explicit type when one is given and otherwise derives it from the flags.
 * needsMux and toString read the stored fields.
 */
package com.prinevik.app;

/**
 * One selectable download format. Null strings become "", a null title becomes "PrineVik" and a
 * negative size is clamped to 0. audioPairUrl is kept exactly as given and may stay null.
 */
class DownloadOption {
        final String label;
        final String detail;
        final String url;
        final String extension;
        final boolean audioOnly;
        final String title;
        final long sizeBytes;
        /**
         * Only a non-null, non-empty value sends the option to VIDEO_NEEDS_MUX when no type is
         * given; an empty string counts as absent.
         */
        final String audioPairUrl;
        final boolean extractAudioOnly;
        final DownloadType type;

        /**
         * The shortest form: size 0, no audio pair, no extraction, type derived from audioOnly
         * alone.
         */
        DownloadOption(String label, String detail, String url, String extension, boolean audioOnly, String title) {
            this(label, detail, url, extension, audioOnly, title, 0L, null);
        }

        DownloadOption(String label, String detail, String url, String extension, boolean audioOnly, String title, long sizeBytes) {
            this(label, detail, url, extension, audioOnly, title, sizeBytes, null);
        }

        DownloadOption(String label, String detail, String url, String extension, boolean audioOnly,
                       String title, long sizeBytes, String audioPairUrl) {
            this(label, detail, url, extension, audioOnly, title, sizeBytes, audioPairUrl, false);
        }

        DownloadOption(String label, String detail, String url, String extension, boolean audioOnly,
                       String title, long sizeBytes, String audioPairUrl, boolean extractAudioOnly) {
            this(label, detail, url, extension, audioOnly, title, sizeBytes, audioPairUrl, extractAudioOnly, null);
        }

        /**
         * Constructor utama.
         * @param type Tipe download eksplisit. Jika null, di-derive dari parameter lain
         *             (audioPairUrl, extractAudioOnly, audioOnly).
         */
        DownloadOption(String label, String detail, String url, String extension, boolean audioOnly,
                       String title, long sizeBytes, String audioPairUrl, boolean extractAudioOnly,
                       DownloadType type) {
            this.label = label == null ? "" : label;
            this.detail = detail == null ? "" : detail;
            this.url = url == null ? "" : url;
            this.extension = extension == null ? "" : extension;
            this.audioOnly = audioOnly;
            this.title = title == null ? "PrineVik" : title;
            this.sizeBytes = sizeBytes < 0 ? 0 : sizeBytes;
            this.audioPairUrl = audioPairUrl;
            this.extractAudioOnly = extractAudioOnly;
            // Use explicit type if provided, otherwise derive from the other params
            if (type != null) {
                // An explicit type is kept as given even when it disagrees with the flags, such as
                // AUDIO_DIRECT together with a pair URL.
                this.type = type;
            } else if (audioPairUrl != null && !audioPairUrl.isEmpty()) {
                // The checks run in priority order: a pair URL wins over both audio flags, so pair
                // URL "a" with audioOnly true still gives VIDEO_NEEDS_MUX; extractAudioOnly wins
                // over audioOnly.
                this.type = DownloadType.VIDEO_NEEDS_MUX;
            } else if (extractAudioOnly) {
                this.type = DownloadType.AUDIO_EXTRACT;
            } else if (audioOnly) {
                this.type = DownloadType.AUDIO_DIRECT;
            } else {
                // Neither a pair URL nor an audio flag is set, so the option is a single video
                // stream.
                this.type = DownloadType.VIDEO_MUXED;
            }
        }

        /**
         * True only for VIDEO_NEEDS_MUX, whether that type was passed in or derived from a pair
         * URL.
         */
        boolean needsMux() {
            return type == DownloadType.VIDEO_NEEDS_MUX;
        }

        /**
         * Returns the label, which is "" rather than null when none was given, so any text built
         * from this object shows the label.
         */
        @Override
        public String toString() {
            return label;
        }
    }
