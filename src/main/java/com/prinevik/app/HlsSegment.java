/*
 * An immutable segment: URL, optional byte range, optional key and sequence number.
 */
package com.prinevik.app;

class HlsSegment
{
    final String url;

    final long byteRangeStart;

    final long byteRangeLength;

    final HlsKey key;

    final long sequence;

    HlsSegment(String url,
               long byteRangeStart,
               long byteRangeLength,
               HlsKey key,
               long sequence)
    {
        this.url = url;
        this.byteRangeStart = byteRangeStart;
        this.byteRangeLength = byteRangeLength;
        this.key = key;
        this.sequence = sequence;
    }

    /**
     * -1 marks no range. A range needs start >= 0 and length > 0, so start 0 with length 500
     * qualifies and length 0 does not.
     */
    boolean hasByteRange()
    {
        return byteRangeStart >= 0
                && byteRangeLength > 0;
    }
}
