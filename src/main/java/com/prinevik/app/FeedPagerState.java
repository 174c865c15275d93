/*
 * Gates paged feed loading. startNextPage gives a page number only when no load is running, the
 * end is not reached and the pause has passed, and finish or fail must follow each start to clear
 * loading. An empty page adds a 1.5 s pause; four empty pages in a row, or hasMore false, end
 * paging until reset or startRefresh.
 */
package com.prinevik.app;

import android.os.SystemClock;

class FeedPagerState
{
    private static final long EMPTY_PAGE_COOLDOWN_MS = 1500L;

    int page;

    boolean loading;

    boolean endReached;

    int emptyStreak;

    long cooldownUntilMs;

    void reset()
    {
        page = 0;
        loading = false;
        endReached = false;
        emptyStreak = 0;
        cooldownUntilMs = 0L;
    }

    void startRefresh()
    {
        reset();
        loading = true;
    }

    boolean isLoading()
    {
        return loading;
    }

    boolean canLoadMore()
    {
        // elapsedRealtime ignores wall-clock changes.
        return !loading
                && !endReached
                && SystemClock.elapsedRealtime() >= cooldownUntilMs;
    }

    /**
     * Returns -1 when blocked; after reset the first number given is 1.
     */
    int startNextPage()
    {
        if (!canLoadMore())
        {
            return -1;
        }

        loading = true;
        return ++page;
    }

    void finish(int appendedCount,
                boolean hasMore)
    {
        loading = false;

        if (appendedCount > 0)
        {
            emptyStreak = 0;
            cooldownUntilMs = 0L;
        }
        else
        {
            emptyStreak++;
            cooldownUntilMs = SystemClock.elapsedRealtime()
                    + EMPTY_PAGE_COOLDOWN_MS;
        }

        if (!hasMore
                || emptyStreak >= 4)
        {
            endReached = true;
        }
    }

    /**
     * Applies the same 1.5 s pause but does not add to emptyStreak. The page counter steps back,
     * so the next startNextPage asks for the failed page again.
     */
    void fail()
    {
        loading = false;
        page--;
        cooldownUntilMs = SystemClock.elapsedRealtime()
                + EMPTY_PAGE_COOLDOWN_MS;
    }
}
