package cn.tortator.qidianoffice;

/** Pulls a single link out of free text, adding https:// to bare domains. */
final class LinkText {
    private LinkText() {}
    static String extract(String value) {
        if (value == null) return "";
        // Zero-width spaces are removed so they cannot split a link.
        String trimmed = value.replace("\u200b", "").trim(), url = "";
        int start = trimmed.indexOf("https://");
        if (start < 0) start = trimmed.indexOf("http://");
        if (start >= 0) url = trimmed.substring(start);
        else for (int i = 0; i + 2 < trimmed.length(); i++) {
            // A bare domain is spotted by a dot followed by two ASCII letters, and the scan then
            // walks back over letters, digits, hyphens and dots to its start.
            if (trimmed.charAt(i) == '.' && isAsciiLetter(trimmed.charAt(i + 1))
                    && isAsciiLetter(trimmed.charAt(i + 2))) {
                int domainStart = i;
                while (domainStart > 0 && (isAsciiLetter(trimmed.charAt(domainStart - 1))
                        || Character.isDigit(trimmed.charAt(domainStart - 1))
                        || "-.".indexOf(trimmed.charAt(domainStart - 1)) >= 0)) domainStart--;
                return trimTail("https://" + cutAtStop(trimmed.substring(domainStart)));
            }
        }
        return url.isEmpty() ? "" : trimTail(cutAtStop(url));
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /** Cuts the link at whitespace, CJK ideographs or common CJK punctuation. */
    private static String cutAtStop(String value) {
        final String stops = "，。！？；：、“”‘’（）【】《》…—";
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Any character at or below space, including controls, also counts as a stop.
            if (c <= 0x20 || (c >= 0x4E00 && c <= 0x9FFF) || stops.indexOf(c) >= 0) {
                return value.substring(0, i);
            }
        }
        return value;
    }

    private static String trimTail(String value) {
        int end = value.length();
        while (end > 0 && ".,;:!?'\")]】》".indexOf(value.charAt(end - 1)) >= 0) end--;
        return value.substring(0, end);
    }
}
