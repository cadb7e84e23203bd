/*
 * Validates and normalizes media download links and builds names for saved files. checkedUrl
 * resolves input against a fixed HTTPS origin and accepts only that host on the default port, with
 * no user info or fragment and a path matching the media pattern. It also rewrites video play
 * paths to media paths. Any failure surfaces as one IllegalArgumentException with a fixed message.
 * fileName and batchFileName build names from the title, role and sequence number, with an
 * extension chosen by media type.
 */
package cn.tortator.qidianoffice;

import java.net.URI;
import java.util.Locale;

/** Restricts download URLs to the service's media endpoints before download. */
final class MediaDownloadPolicy {
    static String checkedUrl(String url, boolean video) {
        try {
            // A relative link such as "/api/image/media/x" resolves onto the fixed origin, while
            // an absolute link keeps its own scheme and host and is rejected below unless they
            // match.
            URI requested = new URI("https://app.example").resolve(new URI(url));
            String path = requested.getRawPath();
            // The whole raw path must match, so percent-encoded characters in the id fail; video
            // requests allow media or play paths, while other requests allow only media paths
            // under video or image.
            String allowed = video ? "/api/video/(?:media|play)/[A-Za-z0-9_-]+"
                    : "/api/(?:video|image)/media/[A-Za-z0-9_-]+";
            boolean https = "https".equals(requested.getScheme());
            boolean host = "app.example".equals(requested.getHost());
            boolean port = requested.getPort() == -1 || requested.getPort() == 443;
            boolean safe = path != null && path.matches(allowed);
            if (!https || !host || requested.getUserInfo() != null || !port
                    || requested.getFragment() != null || !safe) throw new IllegalArgumentException();
            String original = requested.toASCIIString();
            // Play links are rewritten to the matching media endpoint.
            if (path.startsWith("/api/video/play/")) {
                // E.g. "/api/video/play/ab1?x=1" resolves to the origin plus
                // "/api/video/media/ab1?x=1", keeping the query.
                int start = original.indexOf(path);
                original = original.substring(0, start) + path.replace("/api/video/play/", "/api/video/media/")
                        + original.substring(start + path.length());
            }
            return original;
        } catch (Exception e) {
            throw new IllegalArgumentException("无效的作品下载地址");
        }
    }

    /** Inserts a sanitized batch tag just before the file extension. */
    static String batchFileName(String title, String role, int order, boolean video,
                                String mime, String textAttempt) {
        String name = fileName(title, role, order, video, mime);
        // fileName always ends with a dotted suffix, so the last dot is the extension dot even
        // when the title contains dots.
        int dot = name.lastIndexOf('.');
        // E.g. an attempt of "a b#1" becomes "ab1", giving "…-lead-ab1.webp".
        String attempt = textAttempt.replaceAll("[^A-Za-z0-9_-]", "");
        return name.substring(0, dot) + "-" + attempt + name.substring(dot);
    }

    /** Builds a file-system-safe, readable asset name from the title, sequence, role and media type. */
    static String fileName(String title, String role, int order, boolean video, String mime) {
        // Path separators, reserved characters and control characters become underscores, and
        // trimming happens after replacement.
        String cleanTitle = (title == null ? "" : title)
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (cleanTitle.isEmpty()) cleanTitle = "创作作品";
        if (cleanTitle.length() > 48) cleanTitle = cleanTitle.substring(0, 48);
        String cleanRole = (role == null ? "" : role).replaceAll("[^A-Za-z0-9_-]", "");
        if (cleanRole.length() > 16) cleanRole = cleanRole.substring(0, 16);
        if (cleanRole.isEmpty()) cleanRole = "asset";
        String suffix = video ? ".mp4" : "image/jpeg".equals(mime) ? ".jpg"
                : "image/webp".equals(mime) ? ".webp" : ".png";
        // E.g. title "My/Story", role "lead!", order 3 and "image/webp" give
        // "My_Story-人物03-lead.webp"; an order of 0 or below is shown as 01.
        return cleanTitle + "-" + (video ? "片段" : "人物") + String.format(Locale.ROOT, "%02d", Math.max(1, order))
                + "-" + cleanRole + suffix;
    }
}
