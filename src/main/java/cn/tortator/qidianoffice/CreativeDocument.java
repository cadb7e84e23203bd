/*
 * Turns generated script or storyboard text into a vertical stack of styled views, and the stack
 * can be bound again as the text changes. bind() parses the full text with specs() into an ordered
 * list of Spec records. It then reconciles that list with the parallel pieces list: a Piece of the
 * same kind at the same index is reused, other pieces are rebuilt through create(), and text is
 * restyled through style() only when a spec's raw source has changed. bind() is the only place
 * children are added or removed, which keeps pieces and this layout's children index-aligned. The
 * storyboard flag is fixed at construction and selects segment-based or line-based parsing.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CreativeDocument extends LinearLayout {
    final Activity activity;
    final boolean storyboard;
    /**
     * One Piece per child view, kept in the same order, so pieces.get(i) always describes
     * getChildAt(i).
     */
    final ArrayList<Piece> pieces = new ArrayList<>();
    /**
     * Text and churning flag from the previous bind(), compared so that a rebind which would
     * change nothing returns at once.
     */
    String last = "";
    boolean live;
    /**
     * Matches a whole segment heading line: optional indentation and one to three '#', a fixed
     * marker, a number in group 1, then the rest of the line. Multiline mode lets ^ match at each
     * line start.
     */
    static final Pattern SHOT = Pattern.compile("(?m)^\\s*(?:#{1,3}\\s*)?\u7247\u6bb5\\s*(\\d+)[^\\n]*");
    /**
     * Group 1 is the speaker: an optional [OS] or [VO] tag plus 1 to 24 characters without a colon
     * or newline. A full-width or ASCII colon follows, and group 2 is the line. For example, "[VO]
     * Li: hi" gives group 1 "[VO] Li".
     */
    static final Pattern SPEAKER = Pattern.compile("^((?:\\[(?:OS|VO)\\]\\s*)?[^\uff1a:\\n]{1,24})[\uff1a:]\\s*(.*)$");
    /**
     * A label counts only at a line start or after a full-width or ASCII semicolon, and group 1
     * holds the label alone. Alternatives that share a prefix list the longer one first so that it
     * wins.
     */
    static final Pattern FIELD = Pattern.compile("(?m)(?:^|[\uff1b;]\\s*)(\u65f6\u957f\\d+\u79d2|\u73af\u5883|\u955c\u5934|\u52a8\u4f5c\u4e0e\u8868\u60c5|\u884c\u4e3a\u52a8\u4f5c|\u52a8\u4f5c|\u8868\u60c5|\u60c5\u7eea\u4e0e\u8bed\u6c14|\u60c5\u7eea|\u5bf9\u767d|\u58f0\u97f3|\u7ed3\u675f\u72b6\u6001|\u4eba\u7269\\d+)[\uff1a:]?");

    CreativeDocument(Activity host, boolean isStoryboard) {
        super(host);
        activity = host;
        storyboard = isStoryboard;
        setOrientation(LinearLayout.VERTICAL);
        setContentDescription(storyboard ? "分段描绘词阅读区" : "剧本文字阅读区");
    }

    int dp(int value) {
        return NativeDesign.dp(activity, value);
    }

    /**
     * Null is treated like empty text. During reconciliation, a kind mismatch at index i discards
     * that piece and every later piece. For example, pieces [title, prose, prose] against specs
     * [title, scene, prose] keep the title, drop both prose pieces at i=1, and then build new
     * scene and prose pieces.
     */
    void bind(String text, boolean churning) {
        String value = text == null ? "" : text;
        if (value.equals(last) && churning == live) {
            return;
        }
        last = value;
        live = churning;
        ArrayList<Spec> specs = specs(value);
        for (int i = 0; i < specs.size(); ++i) {
            Spec spec = specs.get(i);
            Piece piece = i < pieces.size() ? pieces.get(i) : null;
            // Removing from i onward, not only piece i, keeps pieces and children aligned, because
            // the replacement is appended at the end.
            if (piece == null || !piece.kind.equals(spec.kind)) {
                while (pieces.size() > i) {
                    removeViewAt(i);
                    pieces.remove(i);
                }
                piece = create(spec);
                pieces.add(piece);
                android.widget.LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.bottomMargin = dp(storyboard ? 14 : 0);
                addView(piece.view, layout);
            }
            // Spec.raw is never empty, and Piece.source starts empty, so a new piece is always
            // filled on its first pass.
            if (!piece.source.equals(spec.raw)) {
                piece.source = spec.raw;
                // A shot title keeps only the text before the first full-width or ASCII bar. For
                // example, "A ｜ B" becomes "A".
                piece.heading.setText(spec.kind.equals("shot")
                        ? spec.title.split("[｜|]", 2)[0].trim() : spec.title);
                if (piece.timing != null) {
                    // The badge shows only when the title ends with 10 or 15 followed by a fixed
                    // character, optionally preceded by a fixed prefix. The badge text is the
                    // captured number plus that same character.
                    Matcher timing = Pattern.compile(
                            "(?:\u672c\u6bb5\u65f6\u957f[\uff1a:]?\\s*)?(10|15)\\s*\u79d2(?=\\s*$)")
                            .matcher(spec.title);
                    piece.timing.setVisibility(timing.find()
                            ? LinearLayout.VISIBLE : LinearLayout.GONE);
                    // Visibility was just set from find(), so group(1) is read only after a
                    // successful match.
                    if (piece.timing.getVisibility() == LinearLayout.VISIBLE) {
                        piece.timing.setText(timing.group(1) + "\u79d2");
                    }
                }
                piece.heading.setVisibility(spec.title.isEmpty()
                        ? LinearLayout.GONE : LinearLayout.VISIBLE);
                piece.body.setText(style(spec.body, spec.kind));
            }
            piece.body.setVisibility(spec.body.isEmpty()
                    ? LinearLayout.GONE : LinearLayout.VISIBLE);
            // While churning is true, body text can't be selected and the copy button is disabled.
            // Both states are reapplied on every bind, even when the text is unchanged.
            piece.body.setTextIsSelectable(!churning);
            if (piece.copy != null) {
                piece.copy.setEnabled(!churning);
            }
        }
        // Drops trailing pieces once the new text yields fewer specs.
        while (pieces.size() > specs.size()) {
            int index = pieces.size() - 1;
            removeViewAt(index);
            pieces.remove(index);
        }
    }

    /**
     * In storyboard mode, if any segment heading is found, the text before the first heading
     * becomes one cast spec and each heading starts a shot spec. If no heading is found but the
     * text opens with a cast prefix, the whole text becomes one cast spec. Otherwise parsing falls
     * through to classifying one spec per non-empty line.
     */
    ArrayList<Spec> specs(String text) {
        ArrayList<Spec> result = new ArrayList<>();
        if (storyboard) {
            Matcher shot = SHOT.matcher(text);
            ArrayList<int[]> ranges = new ArrayList<>();
            ArrayList<String> headings = new ArrayList<>();
            while (shot.find()) {
                ranges.add(new int[]{shot.start(), shot.end()});
                headings.add(shot.group().trim().replaceFirst("^#{1,3}\\s*", ""));
            }
            if (!ranges.isEmpty()) {
                // The cast body strips an optional '#' prefix and label. Its raw value keeps the
                // unstripped text, which serves as the change key.
                String cast = text.substring(0, ranges.get(0)[0]).trim();
                if (!cast.isEmpty()) {
                    result.add(new Spec("cast", "\u4eba\u7269\u8bbe\u5b9a",
                            cast.replaceFirst(
                                    "^(?:#{1,3}\\s*)?\u4eba\u7269(?:\u8868|\u8bbe\u5b9a)[\uff1a:]?\\s*",
                                    ""), cast));
                }
                // Each shot body runs from the end of its heading line to the start of the next
                // heading, or to the end of the text. For example, headings at [10,20) and [40,50)
                // in 70 characters give bodies text[20,40) and text[50,70). Each raw value starts
                // at its heading.
                for (int i = 0; i < ranges.size(); ++i) {
                    int end = i + 1 < ranges.size()
                            ? ranges.get(i + 1)[0] : text.length();
                    String body = text.substring(ranges.get(i)[1], end).trim();
                    result.add(new Spec("shot", headings.get(i), body,
                            text.substring(ranges.get(i)[0], end).trim()));
                }
                return result;
            }
            if (text.trim().startsWith("\u4eba\u7269\u8868")
                    || text.trim().startsWith("\u4eba\u7269\u8bbe\u5b9a")) {
                String cast = text.trim();
                result.add(new Spec("cast", "\u4eba\u7269\u8bbe\u5b9a",
                        cast.replaceFirst(
                                "^(?:#{1,3}\\s*)?\u4eba\u7269(?:\u8868|\u8bbe\u5b9a)[\uff1a:]?\\s*",
                                ""), cast));
                return result;
            }
        }
        // CRLF is normalised first. Splitting on runs of newlines merges blank lines, and lines
        // that are only whitespace are then skipped.
        for (String part : text.replace("\r\n", "\n").split("\\n+")) {
            String line = part.trim();
            if (line.isEmpty()) {
                continue;
            }
            String kind;
            String title;
            String body;
            if (line.startsWith("## ")) {
                kind = "scene";
                title = line.substring(3).trim();
                body = "";
            } else if (line.startsWith("# ")) {
                kind = "title";
                title = line.substring(2).trim();
                body = "";
            } else if (line.startsWith("[连续性]")) {
                kind = "note";
                title = "连续性";
                // The marker "[连续性]" is five characters long, so substring(5) leaves only the note
                // text.
                body = line.substring(5).trim();
            } else if (line.matches("^【时长：(?:10|15)秒】$")) {
                kind = "scene";
                title = line;
                body = "";
            } else if (line.startsWith("场景：") || line.startsWith("场景:")) {
                kind = "prose";
                title = "";
                body = line;
            } else if (line.startsWith("收尾：") || line.startsWith("收尾:")) {
                kind = "action";
                title = "";
                body = line;
            } else if (SPEAKER.matcher(line).matches()) {
                kind = "dialogue";
                title = "";
                body = line;
            } else if (line.startsWith("[") || line.startsWith("（") || line.startsWith("(")) {
                kind = "action";
                title = "";
                body = line;
            } else {
                kind = "prose";
                title = "";
                body = line;
            }
            result.add(new Spec(kind, title, body, line));
        }
        return result;
    }

    /**
     * Shot and cast pieces become padded cards with a heading row, a divider and a body. All other
     * kinds become plain columns with the heading above the body. Only shot pieces get the timing
     * badge and the copy button, so these stay null for every other kind.
     */
    Piece create(Spec spec) {
        Piece piece = new Piece(spec.kind);
        boolean shot = spec.kind.equals("shot") || spec.kind.equals("cast");
        piece.view = shot ? CreativeUI.paper(activity) : CreativeUI.column(activity);
        if (!shot) {
            // Scene pieces get 20dp top and 12dp bottom padding to separate them. Every other
            // plain kind gets 8dp.
            piece.view.setPadding(dp(2), dp(spec.kind.equals("scene") ? 20 : 8), dp(2),
                    dp(spec.kind.equals("scene") ? 12 : 8));
        }
        int pixels = spec.kind.equals("title") ? 25 : spec.kind.equals("scene") ? 15 : 16;
        piece.heading = CreativeUI.text(activity, "", pixels, 0xff191c1f, true);
        if (shot) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(piece.heading, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (spec.kind.equals("shot")) {
                piece.timing = CreativeUI.badge(activity, "");
                row.addView(piece.timing);
                // The lambda reads piece.source when clicked, so it copies the latest raw text set
                // by bind(), heading included.
                piece.copy = CreativeUI.icon(activity, "copy",
                        "复制" + spec.title,
                        () -> CreativeUI.copy(activity, "片段描绘词", piece.source));
                LinearLayout.LayoutParams copyLayout = new LinearLayout.LayoutParams(dp(44), dp(44));
                copyLayout.leftMargin = dp(10);
                row.addView(piece.copy, copyLayout);
            }
            piece.view.addView(row);
            CreativeUI.gap(piece.view, 13);
            CreativeUI.rule(piece.view);
            CreativeUI.gap(piece.view, 13);
        } else {
            piece.view.addView(piece.heading);
        }
        // Body size is 13 for action and note, 14 for cast, 15 for shot, and 16 for everything
        // else. Action and note also use a muted grey colour.
        int size = spec.kind.equals("action") || spec.kind.equals("note") ? 13 : spec.kind.equals("cast")
                ? 14 : spec.kind.equals("shot") ? 15 : 16;
        int color = spec.kind.equals("action") || spec.kind.equals("note")
                ? 0xff505a63 : 0xff191c1f;
        piece.body = CreativeUI.text(activity, "", size, color, false);
        piece.body.setLineSpacing(dp(spec.kind.equals("shot") ? 7 : 6), 1.08f);
        piece.body.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);
        piece.body.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
        piece.view.addView(piece.body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return piece;
    }

    /**
     * Builds spans over the body text for the given kind. Every span uses flag 0. Dialogue, cast
     * and shot get their own highlighting, and other kinds come back unstyled.
     */
    CharSequence style(String text, String kind) {
        // For shots, a semicolon before a field label becomes a blank line, so each field starts
        // its own paragraph. The label then sits at a line start, where FIELD's ^ branch matches
        // it.
        String value = kind.equals("shot") ? text.replaceAll(
                "[\uff1b;]\\s*(?=(?:\u73af\u5883|\u955c\u5934|\u52a8\u4f5c\u4e0e\u8868\u60c5|\u884c\u4e3a\u52a8\u4f5c|\u52a8\u4f5c|\u8868\u60c5|\u60c5\u7eea\u4e0e\u8bed\u6c14|\u60c5\u7eea|\u5bf9\u767d|\u58f0\u97f3|\u7ed3\u675f\u72b6\u6001)[\uff1a:])",
                "\n\n") : text;
        SpannableString result = new SpannableString(value);
        if (kind.equals("dialogue")) {
            Matcher speaker = SPEAKER.matcher(value);
            if (speaker.find()) {
                // The +1 extends the span over the colon. For example, group 1 "[VO] Li" has
                // length 7, so characters 0 to 8 are styled. Math.min keeps the end inside the
                // text.
                int end = speaker.group(1).length() + 1;
                result.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        Math.min(end, result.length()), 0);
                result.setSpan(new ForegroundColorSpan(0xff3e437c), 0,
                        Math.min(end, result.length()), 0);
            }
            // Full-width or ASCII parentheticals that don't cross a line are greyed.
            Matcher emotion = Pattern.compile("[（(][^）)\\n]*[）)]").matcher(value);
            while (emotion.find()) {
                result.setSpan(new ForegroundColorSpan(0xff68717f), emotion.start(),
                        emotion.end(), 0);
            }
        }
        if (kind.equals("cast")) {
            Matcher labels = Pattern.compile(
                    "\u4eba\u7269\\d+(?:[\uff08(][^\uff09)]*[\uff09)])?[\uff1a:]?").matcher(value);
            while (labels.find()) {
                result.setSpan(new StyleSpan(Typeface.BOLD), labels.start(), labels.end(), 0);
                result.setSpan(new ForegroundColorSpan(0xff494fdf), labels.start(),
                        labels.end(), 0);
            }
        }
        if (kind.equals("shot")) {
            int first = value.indexOf('\n');
            // The first line is emphasised only if it begins with the fixed prefix and a newline
            // follows it. first > 0 also excludes text that has no newline.
            if (value.startsWith("画面流畅") && first > 0) {
                result.setSpan(new ForegroundColorSpan(0xff41488f), 0, first, 0);
                result.setSpan(new StyleSpan(Typeface.BOLD), 0, first, 0);
            }
            // Only group 1 is styled, so the semicolon and spaces matched before a label stay
            // plain.
            Matcher field = FIELD.matcher(value);
            while (field.find()) {
                int start = field.start(1);
                int end = field.end(1);
                result.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                result.setSpan(new ForegroundColorSpan(0xff51577c), start, end, 0);
            }
            Matcher character = Pattern.compile(
                    "\u4eba\u7269\\d+").matcher(value);
            while (character.find()) {
                result.setSpan(new StyleSpan(Typeface.BOLD), character.start(),
                        character.end(), 0);
            }
        }
        return result;
    }

    /**
     * One parsed unit of text. kind drives view reuse and styling, title fills the heading, body
     * fills the body view, and raw is both the change key and the copied text.
     */
    static final class Spec {
        String kind;
        String title;
        String body;
        String raw;

        Spec(String type, String heading, String content, String source) {
            kind = type;
            title = heading;
            body = content;
            raw = source;
        }
    }

    /**
     * Views built for one spec. kind must match the spec for the piece to be reused, and source
     * holds the raw text last shown.
     */
    static final class Piece {
        String kind;
        String source = "";
        LinearLayout view;
        TextView heading;
        TextView body;
        TextView timing;
        View copy;

        Piece(String type) {
            kind = type;
        }
    }
}
