/*
 * An immutable alternate rendition: group ID, playlist URL, and default and autoselect flags, all
 * stored as given without checks.
 */
package com.prinevik.app;

class HlsRendition
{
    final String groupId;

    final String url;

    final boolean isDefault;

    final boolean autoselect;

    HlsRendition(String groupId,
                 String url,
                 boolean isDefault,
                 boolean autoselect)
    {
        this.groupId = groupId;
        this.url = url;
        this.isDefault = isDefault;
        this.autoselect = autoselect;
    }
}
