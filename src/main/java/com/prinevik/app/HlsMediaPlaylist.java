/*
 * Holds one media playlist as an optional init segment plus an ordered segment list, with a
 * parallel list of plain URLs. One constructor wraps bare URLs into HlsSegment values with no byte
 * range, key or sequence; the other takes parsed segments and derives the URLs. Null or empty URLs
 * never enter segments.
 */
package com.prinevik.app;

import java.util.ArrayList;
import java.util.List;

class HlsMediaPlaylist
{
    final String initUrl;

    final HlsSegment initSegment;

    final ArrayList<String> segmentUrls;

    final ArrayList<HlsSegment> segments;

    HlsMediaPlaylist(
            String initUrl,
            ArrayList<String> segmentUrls)
    {
        this.initUrl = initUrl;
        initSegment = initUrl == null
                ? null
                : new HlsSegment(
                initUrl,
                -1,
                -1,
                null,
                0);
        // A non-null list is kept by reference and may still hold null or empty entries that
        // segments skips, so its indexes can differ from those of segments here.
        this.segmentUrls =
                segmentUrls == null
                        ? new ArrayList<>()
                        : segmentUrls;

        segments = new ArrayList<>();

        for (String url : this.segmentUrls)
        {
            if (url != null
                    && !url.isEmpty())
            {
                segments.add(
                        new HlsSegment(
                                url,
                                -1,
                                -1,
                                null,
                                0));
            }
        }
    }

    /**
     * Here both lists gain entries together, so segmentUrls.get(i) equals segments.get(i).url.
     */
    HlsMediaPlaylist(
            HlsSegment initSegment,
            List<HlsSegment> segments)
    {
        this.initSegment = initSegment;

        initUrl = initSegment == null
                ? null
                : initSegment.url;
        this.segments = new ArrayList<>();
        segmentUrls = new ArrayList<>();

        if (segments != null)
        {
            for (HlsSegment segment : segments)
            {
                if (segment != null
                        && segment.url != null
                        && !segment.url.isEmpty())
                {
                    this.segments.add(segment);
                    segmentUrls.add(segment.url);
                }
            }
        }
    }
}
