/*
 * Five download kinds; the constants carry no fields or behavior.
 */
package com.prinevik.app;

enum DownloadType
{
    VIDEO_MUXED,

    VIDEO_NEEDS_MUX,

    AUDIO_DIRECT,

    AUDIO_EXTRACT,

    BROWSER_DIRECT
}
