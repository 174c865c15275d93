/*
 * Pairs a video playlist with an audio playlist, storing both references unchanged.
 */
package com.prinevik.app;

class HlsResolvedMedia
{
    final HlsMediaPlaylist video;

    final HlsMediaPlaylist audio;

    HlsResolvedMedia(
            HlsMediaPlaylist video,
            HlsMediaPlaylist audio)
    {
        this.video = video;
        this.audio = audio;
    }
}
