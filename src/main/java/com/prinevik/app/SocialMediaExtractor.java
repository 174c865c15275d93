/*
 * Turns a social-media page URL into a direct video URL and hands it to the Host with a length,
 * optional dimensions and a filename-style title. extractSocialMediaVideo picks a branch by
 * substring match and queues it on the Host's executor. Each branch parses an ID from the URL,
 * fetches a page or API text through NetworkUtils, scans that text for a video URL, undoes JSON
 * escapes, gets a length from NetworkUtils.headContentLength, then calls recordBrowserMedia
 * followed by recordBrowserMediaTitle. Any failure ends in a log line or a silent return, and
 * nothing is recorded for that page. The Instagram path also reads and writes the shared WebView
 * cookie jar.
 */
package com.prinevik.app;

import android.util.Log;
import android.webkit.CookieManager;

import java.net.URLEncoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the actual media URL for Instagram reels, TikTok videos, Facebook
 * videos and X posts so a concrete video URL is recorded instead of the
 * webpage URL. Each path runs through {@link Host#safeHeavyExecute} and
 * reports the result through {@link Host#recordBrowserMedia} plus
 * {@link Host#recordBrowserMediaTitle}.
 */
final class SocialMediaExtractor {

    /** Outward calls the host injects. */
    interface Host {
        /** Run a heavy block on the host's executor. */
        void safeHeavyExecute(Runnable r);

        /** Register an already-downloadable video URL on a tab.
         *  Width and height are optional — pass 0 when the extractor
         *  doesn't surface dimensions. */
        void recordBrowserMedia(String url, int tabId, long contentLength, int width, int height);

        /** Set the title for a recorded media URL when the extractor
         *  knows a label (e.g. "PrineVik_instagram"). */
        void recordBrowserMediaTitle(String url, String title, int tabId);
    }

    private static final String TAG = "PrineVik";
    /**
     * These timeouts apply only to the GraphQL connection opened directly in this class; the other
     * fetches go through NetworkUtils.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    private final Host host;

    SocialMediaExtractor(Host host) {
        this.host = host;
    }

    /**
     * Dispatch to the right extractor based on hostname. Each branch posts
     * itself to {@link Host#safeHeavyExecute}.
     */
    void extractSocialMediaVideo(String pageUrl, int tabId) {
        String lowerUrl = pageUrl.toLowerCase(Locale.US);
        if (lowerUrl.contains("instagram.com/reel/") || lowerUrl.contains("instagram.com/p/")) {
            // Each branch only queues work, so this method returns before any network call is
            // made.
            host.safeHeavyExecute(() -> extractInstagramVideo(pageUrl, tabId));
        } else if (lowerUrl.contains("tiktok.com")) {
            host.safeHeavyExecute(() -> extractTiktokVideo(pageUrl, tabId));
        } else if (lowerUrl.contains("facebook.com") || lowerUrl.contains("fb.watch")) {
            host.safeHeavyExecute(() -> extractFacebookVideo(pageUrl, tabId));
        } else if ((lowerUrl.contains("x.com/") || lowerUrl.contains("twitter.com/"))
                && lowerUrl.contains("/status/")) {
            host.safeHeavyExecute(() -> extractXVideo(pageUrl, tabId));
        }
        // Unknown hosts are silently ignored.
    }

    private void extractInstagramVideo(String pageUrl, int tabId) {
        try {
            int qStart = pageUrl.indexOf('?');
            String cleanUrl = qStart > 0 ? pageUrl.substring(0, qStart) : pageUrl;
            String[] parts = cleanUrl.split("/");
            String shortcode = null;
            for (int i = 0; i < parts.length; i++) {
                if (("reel".equals(parts[i]) || "p".equals(parts[i])) && i + 1 < parts.length) {
                    shortcode = parts[i + 1];
                    break;
                }
            }
            if (shortcode == null || shortcode.isEmpty()) return;

            String[] gqlResult = fetchInstagramGraphql(shortcode);
            String mediaUrl = null;
            int igW = 0, igH = 0;
            String igTitle = null;
            // The GraphQL result is used only when its URL is non-empty; an empty or non-numeric
            // width or height fails to parse and stays 0.
            if (gqlResult != null && gqlResult[0] != null && !gqlResult[0].isEmpty()) {
                mediaUrl = gqlResult[0];
                try { igW = Integer.parseInt(gqlResult[1]); } catch (Exception ignored) {}
                try { igH = Integer.parseInt(gqlResult[2]); } catch (Exception ignored) {}
                if (gqlResult.length > 3 && gqlResult[3] != null && !gqlResult[3].isEmpty()) {
                    igTitle = gqlResult[3];
                }
            }

            // Fallback: read video_url from the embed page
            if (mediaUrl == null || mediaUrl.isEmpty()) {
                // The embed fallback yields only a URL, so the dimensions stay 0 and the title
                // stays null when passed on.
                String embedHtml = NetworkUtils.fetchText(
                        "https://www.instagram.com/p/" + shortcode + "/embed/",
                        "User-Agent: Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36",
                        "Accept: text/html",
                        "Referer: https://www.instagram.com/");
                if (embedHtml != null) {
                    mediaUrl = NetworkUtils.extractJsonValue(embedHtml, "video_url");
                }
            }

            if (mediaUrl != null && !mediaUrl.isEmpty()) {
                mediaUrl = mediaUrl.replace("\\u0026", "&");
                long cl = NetworkUtils.headContentLength(mediaUrl);
                // Both calls are keyed by the same final URL string, and media is recorded before
                // its title.
                host.recordBrowserMedia(mediaUrl, tabId, cl, igW, igH);
                host.recordBrowserMediaTitle(mediaUrl, igTitle, tabId);
            }
        } catch (Exception e) {
            Log.w(TAG, "Instagram extraction failed", e);
        }
    }

    /**
     * Returns [videoUrl, width, height, title] or null on failure.
     * Queries Instagram's GraphQL endpoint with the cookie jar's CSRF token,
     * then scans the response text for the media fields.
     */
    private String[] fetchInstagramGraphql(String shortcode) {
        try {
            // Try to get CSRF token from CookieManager first,
            // then fall back to a quick HTTP fetch if needed
            CookieManager cm = CookieManager.getInstance();
            // The cookie jar returns a header-style "name=value; name=value" string, or null when
            // it holds no cookies.
            String cookies = cm.getCookie("https://www.instagram.com/");
            // The page fetch is made only for its side effect, and its result is discarded;
            // re-reading the jar helps only if that fetch leaves cookies in CookieManager.
            if (cookies == null || !cookies.contains("csrftoken")) {
                // Only do HTTP if no CSRF token cached yet
                NetworkUtils.fetchText(
                        "https://www.instagram.com/p/" + shortcode + "/",
                        "User-Agent: Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36",
                        "Accept: text/html");
                cookies = cm.getCookie("https://www.instagram.com/");
            }
            // A null cookie string aborts this path, but a missing csrftoken does not: the request
            // still goes out without X-CSRFToken.
            if (cookies == null) return null;
            String csrf = null;
            // For example, "mid=a; csrftoken=XYZ; ds_user_id=1" yields the trimmed part
            // "csrftoken=XYZ" and then "XYZ".
            for (String part : cookies.split(";")) {
                part = part.trim();
                if (part.startsWith("csrftoken=")) {
                    csrf = part.substring("csrftoken=".length());
                    break;
                }
            }

            // Query GraphQL doc_id 8845758582119845 for the shortcode media
            String variables = "{\"shortcode\":\"" + shortcode + "\",\"child_comment_count\":3,\"fetch_comment_count\":40,\"parent_comment_count\":24,\"has_threaded_comments\":true}";
            // The variables JSON is URL-encoded so its quotes and braces travel as one query
            // parameter.
            String urlStr = "https://www.instagram.com/graphql/query/?doc_id=8845758582119845&variables=" + URLEncoder.encode(variables, "UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            try {
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Referer", "https://www.instagram.com/p/" + shortcode + "/");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                if (csrf != null) conn.setRequestProperty("X-CSRFToken", csrf);
                if (cookies != null) conn.setRequestProperty("Cookie", cookies);

                // getResponseCode sends the request. Set-Cookie is read before the status check,
                // so a non-200 reply still updates the jar, and getHeaderField yields only the
                // last value when the header repeats.
                int status = conn.getResponseCode();
                // Apply Set-Cookie to CookieManager so CSRF stays fresh for next request
                String setCookie = conn.getHeaderField("Set-Cookie");
                if (setCookie != null) {
                    try { cm.setCookie("https://www.instagram.com/", setCookie); } catch (Exception ignored) {}
                }
                if (status != 200) return null;

                InputStream is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // The loop ends when read returns 0 or -1; the stream is closed on the error path
                // before rethrowing, and again on the normal path.
                try {
                    while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
                } catch (Throwable t) {
                    try { is.close(); } catch (Exception ignored) {}
                    throw t;
                }
                try { is.close(); } catch (Exception ignored) {}
                // The body is decoded as UTF-8 whatever charset the response declares.
                String json = baos.toString("UTF-8");

                // Locate the media object by a plain string scan.
                String shortcodeKey = "\"xdt_shortcode_media\":{";
                // Each later search starts at start, just past this key, so fields of the same
                // name earlier in the response are skipped.
                int mediaIdx = json.indexOf(shortcodeKey);
                if (mediaIdx < 0) return null;
                int start = mediaIdx + shortcodeKey.length();

                // Look for the video URL:
                // 1) try top-level "video_url":"..."
                // 2) try video_versions[0].url
                String actualVideoUrl = NetworkUtils.extractJsonValueFromRegion(json, "video_url", start);
                if (actualVideoUrl == null || actualVideoUrl.isEmpty()) {
                    String videoVersions = NetworkUtils.extractJsonValueFromRegion(json, "video_versions", start);
                    if (videoVersions != null) {
                        int uIdx = videoVersions.indexOf("\"url\":\"");
                        if (uIdx >= 0) {
                            int ve = videoVersions.indexOf("\"", uIdx + 7);
                            if (ve > uIdx + 7) actualVideoUrl = videoVersions.substring(uIdx + 7, ve);
                        }
                    }
                }
                if (actualVideoUrl == null || actualVideoUrl.isEmpty()) return null;

                String width = "";
                String height = "";
                // Only accept dimensions within 2000 chars of the media object
                int dimIdx = json.indexOf("\"dimensions\":{", start);
                // When no dimensions object is in range, width and height stay "" and the caller
                // parses them to 0.
                if (dimIdx > 0 && dimIdx < start + 2000) {
                    width = NetworkUtils.extractJsonValueFromRegion(json, "width", dimIdx);
                    height = NetworkUtils.extractJsonValueFromRegion(json, "height", dimIdx);
                    if (width == null) width = "";
                    if (height == null) height = "";
                }
                // The first username after the media key names the title; for example, username
                // abc gives "PrineVik_instagram_@abc".
                String username = NetworkUtils.extractJsonValueFromRegion(json, "username", start);
                String title = "PrineVik_instagram";
                if (username != null && !username.isEmpty()) {
                    title = "PrineVik_instagram_@" + username;
                }
                return new String[]{actualVideoUrl, width, height, title};
            } finally {
                // Runs on the early null returns as well, so the connection is released on every
                // exit after it was opened.
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, "Instagram GraphQL failed", e);
            // Every failure here becomes null, so the caller falls back to the embed page.
            return null;
        }
    }

    private void extractTiktokVideo(String pageUrl, int tabId) {
        try {
            // Resolve short or redirecting URLs
            String resolved = NetworkUtils.resolveRedirect(pageUrl);
            // A null result from resolveRedirect leaves the original URL in use.
            if (resolved != null) pageUrl = resolved;

            int qStart = pageUrl.indexOf('?');
            String cleanUrl = qStart > 0 ? pageUrl.substring(0, qStart) : pageUrl;
            String[] parts = cleanUrl.split("/");
            // TikTok URL pattern: protocol://host/@user/video/ID
            //                  or protocol://host/video/ID
            //                  parts[0]="https:", [1]="", [2]=host, [3]=@user or video, [4]=ID or video
            String videoId = null;
            for (int i = 0; i < parts.length; i++) {
                if ("video".equals(parts[i]) && i + 1 < parts.length) {
                    videoId = parts[i + 1];
                    break;
                }
            }
            if (videoId == null || videoId.isEmpty()) return;

            // Extract @username from URL
            String tkUser = "";
            for (String part : parts) {
                if (part.startsWith("@")) {
                    tkUser = part;
                    break;
                }
            }

            // The embed page is fetched by ID alone, so the username in the original URL is not
            // needed for the request.
            String html = NetworkUtils.fetchText(
                    "https://www.tiktok.com/embed/v2/" + videoId,
                    "User-Agent: Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36",
                    "Accept: text/html",
                    "Referer: https://www.tiktok.com/");
            if (html == null) return;

            // Prefer the CDN URL helper, then fall back to the first entry of
            // play_addr.url_list in the embed page.
            String playUrl = NetworkUtils.extractTiktokCdnUrl(html);
            if (playUrl == null) {
                int playAddrIdx = html.indexOf("\"play_addr\":{");
                if (playAddrIdx < 0) return;
                int urlListIdx = html.indexOf("\"url_list\":[", playAddrIdx);
                if (urlListIdx < 0) return;
                // The key "url_list":[ is 12 characters long, so urlListIdx + 11 is the '['. q1 is
                // the first quote after it, opening the first URL string, and q2 is its closing
                // quote.
                int q1 = html.indexOf("\"", urlListIdx + 11);
                int q2 = (q1 >= 0) ? html.indexOf("\"", q1 + 1) : -1;
                if (q1 < 0 || q2 < 0) return;
                playUrl = html.substring(q1 + 1, q2);
            }

            playUrl = playUrl.replace("\\u0025", "%").replace("\\u0026", "&");
            long cl = NetworkUtils.headContentLength(playUrl);
            host.recordBrowserMedia(playUrl, tabId, cl, 0, 0);
            host.recordBrowserMediaTitle(playUrl,
                    tkUser.isEmpty() ? "PrineVik_tiktok"
                                     : "PrineVik_tiktok_" + tkUser,
                    tabId);
        } catch (Exception e) {
            Log.w(TAG, "TikTok extraction failed", e);
        }
    }

    private void extractFacebookVideo(String pageUrl, int tabId) {
        try {
            // Fetch Facebook mobile page to extract video CDN URL
            String mobileUrl = pageUrl.replace("://www.facebook.com", "://m.facebook.com")
                                    .replace("://facebook.com", "://m.facebook.com");
            String html = NetworkUtils.fetchText(mobileUrl,
                    "User-Agent: Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36",
                    "Accept: text/html",
                    "Referer: https://m.facebook.com/");
            if (html == null) return;
            // There is no fallback on this path: a null result from extractFacebookCdnUrl records
            // nothing.
            String videoUrl = NetworkUtils.extractFacebookCdnUrl(html);
            if (videoUrl != null) {
                videoUrl = videoUrl.replace("\\u0025", "%").replace("\\u0026", "&");
                long cl = NetworkUtils.headContentLength(videoUrl);
                host.recordBrowserMedia(videoUrl, tabId, cl, 0, 0);
                host.recordBrowserMediaTitle(videoUrl, "PrineVik_facebook", tabId);
            }
        } catch (Exception e) {
            Log.w(TAG, "Facebook extraction failed", e);
        }
    }

    private void extractXVideo(String pageUrl, int tabId) {
        try {
            // Resolve shortened URLs
            String resolved = NetworkUtils.resolveRedirect(pageUrl);
            // The resolved URL is adopted only if it is still on x.com or twitter.com; a redirect
            // to another host keeps the original status URL.
            if (resolved != null && (resolved.contains("x.com/") || resolved.contains("twitter.com/"))) {
                pageUrl = resolved;
            }
            // Extract tweet ID from URL like .../status/1234567890123456789
            int statusIdx = pageUrl.indexOf("/status/");
            String tweetId = null;
            if (statusIdx > 0) {
                String afterStatus = pageUrl.substring(statusIdx + 8);
                int qIdx = afterStatus.indexOf('?');
                if (qIdx > 0) afterStatus = afterStatus.substring(0, qIdx);
                int slashIdx = afterStatus.indexOf('/');
                if (slashIdx > 0) afterStatus = afterStatus.substring(0, slashIdx);
                tweetId = afterStatus;
            }
            if (tweetId == null || tweetId.isEmpty()) return;
            // Try the syndication/embed API to get media URLs
            String json = NetworkUtils.fetchText(
                    "https://cdn.syndication.twimg.com/tweet-result?id=" + tweetId,
                    "User-Agent: Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36",
                    "Accept: text/html");
            if (json != null) {
                String videoUrl = NetworkUtils.extractJsonValue(json, "video_url");
                if (videoUrl != null) {
                    videoUrl = videoUrl.replace("\\u0025", "%").replace("\\u0026", "&");
                    long cl = NetworkUtils.headContentLength(videoUrl);
                    host.recordBrowserMedia(videoUrl, tabId, cl, 0, 0);
                    host.recordBrowserMediaTitle(videoUrl, "PrineVik_x", tabId);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "X extraction failed", e);
        }
    }
}
