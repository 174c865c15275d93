/*
 * Attaches a scroll listener to a RecyclerView that uses the same scroll deltas for two jobs. It
 * asks the host's four loaders for more items when the list reaches its bottom or moves down a
 * modest distance. It also hides or shows the host's chrome once enough downward or upward
 * movement has built up. Each listener keeps its own two counters, and every threshold is scaled
 * through host.dp. When hiding is enabled, reaching the top shows the chrome again.
 */
package com.prinevik.app;

import androidx.recyclerview.widget.RecyclerView;

final class ScrollBehaviorHelper {
    /**
     * Callbacks the helper drives; isChromeHidden is checked before every setChromeHidden call, so
     * the chrome is only changed when its state actually flips.
     */
    interface Host {
        boolean isChromeHidden();

        boolean shouldHideChromeOnScroll();

        void setChromeHidden(boolean hidden, boolean animate);

        void maybeLoadMoreHomeFromScroll();

        void maybeLoadMoreMixFromScroll();

        void maybeLoadMoreSearchFromScroll();

        void maybeLoadMoreRelatedFromScroll();

        int dp(int value);
    }

    private final Host host;

    ScrollBehaviorHelper(Host host) {
        this.host = host;
    }

    /**
     * Asks every loader after the scroll callback: the list may call it inside its layout pass,
     * where the loaders' adapter changes would be refused.
     */
    private void loadMore(RecyclerView recyclerView) {
        recyclerView.post(() -> {
            host.maybeLoadMoreHomeFromScroll();
            host.maybeLoadMoreMixFromScroll();
            host.maybeLoadMoreSearchFromScroll();
            host.maybeLoadMoreRelatedFromScroll();
        });
    }

    void attachChromeScrollBehavior(RecyclerView recyclerView) {
        // A null list gets no listener and the call does nothing.
        if (recyclerView == null) {
            return;
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // These counters belong to this listener, so each attached list tracks its own
            // distances.
            private int loadMoreAccumulatedDy = 0;
            private int chromeAccumulatedDy = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // At the bottom edge, every scroll event asks for more, whatever its distance.
                if (!recyclerView.canScrollVertically(1)) {
                    loadMoreAccumulatedDy = 0;
                    loadMore(recyclerView);
                } else {
                    loadMoreAccumulatedDy += dy;
                    if (Math.abs(loadMoreAccumulatedDy) >= host.dp(6)) {
                        int maxDelta = host.dp(120);
                        int clampedDy = Math.max(-maxDelta, Math.min(maxDelta, loadMoreAccumulatedDy));
                        // Only an accumulated distance within the cap triggers loading; otherwise it is clamped.
                        if (clampedDy == loadMoreAccumulatedDy) {
                            if (clampedDy > 0) {
                                loadMore(recyclerView);
                            }
                            loadMoreAccumulatedDy = 0;
                        } else {
                            // A jump beyond the cap, say 200 px with a 120 px cap, is stored as
                            // 120 instead of loading; further downward deltas keep it there until
                            // upward movement brings the sum back inside the cap.
                            loadMoreAccumulatedDy = clampedDy;
                        }
                    }
                }
                if (!host.shouldHideChromeOnScroll() || dy == 0) {
                    return;
                }

                if (!recyclerView.canScrollVertically(-1)) {
                    chromeAccumulatedDy = 0;
                    if (host.isChromeHidden()) {
                        host.setChromeHidden(false, true);
                    }
                    return;
                }

                // A change of direction drops the progress made the other way, so both hiding and
                // showing need uninterrupted movement.
                if ((chromeAccumulatedDy > 0 && dy < 0) || (chromeAccumulatedDy < 0 && dy > 0)) {
                    chromeAccumulatedDy = 0;
                }
                int maxDelta = host.dp(72);
                int cappedDy = Math.max(-maxDelta, Math.min(maxDelta, dy));
                // Steps under the cutoff are skipped rather than added, so slow jitter never
                // builds toward a toggle.
                if (Math.abs(cappedDy) < host.dp(3)) {
                    return;
                }

                chromeAccumulatedDy += cappedDy;
                // Hiding needs more distance than showing. At a scale of 1, downward steps of 20
                // px hide at the third step (60 ≥ 52), while a single 100 px step is capped to 72
                // and hides at once.
                if (chromeAccumulatedDy >= host.dp(52) && !host.isChromeHidden()) {
                    host.setChromeHidden(true, true);
                    chromeAccumulatedDy = 0;
                } else if (chromeAccumulatedDy <= -host.dp(34) && host.isChromeHidden()) {
                    host.setChromeHidden(false, true);
                    chromeAccumulatedDy = 0;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                // A stop discards partial load-more distance, and chrome still hidden while the
                // list rests at the top is shown again.
                loadMoreAccumulatedDy = 0;
                if (host.shouldHideChromeOnScroll()
                        && !recyclerView.canScrollVertically(-1)
                        && host.isChromeHidden()) {
                    host.setChromeHidden(false, true);
                }
            }
        });
    }
}
