/*
 * An immutable variant stream entry: URL, bandwidth, height, an inline-audio flag and an audio
 * group ID, all stored unchecked.
 */
package com.prinevik.app;

class HlsVariant
{
    final String url;

    final int bandwidth;

    final int height;

    final boolean hasInlineAudio;

    final String audioGroupId;

    HlsVariant(String url,
               int bandwidth,
               int height,
               boolean hasInlineAudio,
               String audioGroupId)
    {
        this.url = url;
        this.bandwidth = bandwidth;
        this.height = height;
        this.hasInlineAudio = hasInlineAudio;
        this.audioGroupId = audioGroupId;
    }
}
