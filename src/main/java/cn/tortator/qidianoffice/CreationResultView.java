/*
 * Builds a vertical view tree showing a creation result in up to three sections: analysis, script
 * and storyboard. Each section is drawn only when its JSON object is present, in that fixed order,
 * inside a single column returned to the caller. The script appears either as one plain-text
 * document or, failing that, as character notes and timed acts. The private helpers share the text
 * styling, and label skips blank values so that empty fields leave neither a caption nor a gap.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CreationResultView {
    static LinearLayout build(Activity activity, JSONObject result) {
        LinearLayout content = CreativeUI.column(activity);
        // A null result gives an empty column instead of null, so callers can always add the
        // returned view.
        if (result == null) return content;
        JSONObject analysis = result.optJSONObject("analysis");
        if (analysis != null) {
            section(activity, content, "素材分析");
            LinearLayout box = CreativeUI.paper(activity);
            // The topic is added even when empty, unlike the fields that go through label.
            box.addView(CreativeUI.text(activity, analysis.optString("topic"), 18, Color.rgb(25, 28, 31), true));
            label(activity, box, "开场", analysis.optString("hook"));
            JSONArray beats = analysis.optJSONArray("beats");
            if (beats != null) {
                // Beats are numbered from 01 with two-digit padding; the number keeps its own
                // width while the text takes the rest through weight 1.
                for (int index = 0; index < beats.length(); index++) {
                    CreativeUI.gap(box, 13);
                    LinearLayout row = new LinearLayout(activity);
                    TextView number = CreativeUI.text(activity, String.format(Locale.ROOT, "%02d", index + 1),
                            11, Color.rgb(73, 79, 223), true);
                    number.setPadding(0, CreativeUI.dp(activity, 3), CreativeUI.dp(activity, 12), 0);
                    row.addView(number);
                    row.addView(prose(activity, beats.optString(index), 14, Color.rgb(25, 28, 31)),
                            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                    box.addView(row);
                }
            }
            label(activity, box, "原作表达", analysis.optString("intent"));
            JSONArray evidence = analysis.optJSONArray("evidence");
            // The sources block, with its divider and caption, appears only when evidence has at
            // least one entry.
            if (evidence != null && evidence.length() > 0) {
                CreativeUI.gap(box, 18);
                CreativeUI.rule(box);
                CreativeUI.gap(box, 14);
                box.addView(CreativeUI.text(activity, "来源依据", 11, Color.rgb(104, 113, 127), true));
                for (int index = 0; index < evidence.length(); index++) {
                    CreativeUI.gap(box, 9);
                    box.addView(prose(activity, evidence.optString(index), 12,
                            Color.rgb(104, 113, 127)));
                }
            }
            if (!analysis.optString("limitations").isEmpty()) {
                CreativeUI.gap(box, 14);
                box.addView(prose(activity, analysis.optString("limitations"), 12, Color.rgb(104, 113, 127)));
            }
            content.addView(box);
        }

        JSONObject script = result.optJSONObject("script");
        if (script != null) {
            // The script heading is used only after an analysis section; on its own, the script
            // gets a small top gap instead.
            if (analysis != null) section(activity, content, "原创剧本");
            else CreativeUI.gap(content, 8);
            if (!script.optString("adaptationNotes").isEmpty()) {
                LinearLayout notice = CreativeUI.paper(activity);
                notice.addView(CreativeUI.badge(activity, "本次借鉴与改写"));
                CreativeUI.gap(notice, 12);
                notice.addView(prose(activity, script.optString("adaptationNotes"), 14, Color.rgb(80, 90, 99)));
                content.addView(notice);
                CreativeUI.gap(content, 14);
            }
            LinearLayout box = CreativeUI.paper(activity);
            if (!script.optString("title").isEmpty()) {
                box.addView(CreativeUI.text(activity, script.optString("title"), 25, Color.rgb(25, 28, 31), true));
                CreativeUI.gap(box, 16);
                CreativeUI.rule(box);
                CreativeUI.gap(box, 12);
            }
            // plainScript is preferred, with screenplayMarkdown as the fallback. When either is
            // non-empty, it replaces the character and act rendering entirely.
            String plainScript = script.optString("plainScript", script.optString("screenplayMarkdown"));
            if (!plainScript.isEmpty()) {
                CreativeDocument document = new CreativeDocument(activity, false);
                document.bind(plainScript, false);
                box.addView(document, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
            // Structured fallback: characters are listed first, then a divider is drawn, but only
            // when at least one character entry exists.
            JSONArray characters = script.optJSONArray("characters");
            if (characters != null && characters.length() > 0) {
                box.addView(CreativeUI.badge(activity, "人物设定"));
                for (int i = 0; i < characters.length(); i++) {
                JSONObject item = characters.optJSONObject(i);
                if (item != null) {
                    CreativeUI.gap(box, 10);
                    box.addView(prose(activity, item.optString("name") + "："
                            + item.optString("appearance"), 13, Color.rgb(80, 90, 99)));
                }
                }
                CreativeUI.gap(box, 15);
                CreativeUI.rule(box);
            }
            JSONArray segments = script.optJSONArray("segments");
            if (segments != null) {
                // start accumulates running time, so acts of 5 and 8 seconds show "0—5秒" and
                // "5—13秒". A null segment adds no time, but it still uses up an act number,
                // because the heading uses i + 1.
                for (int i = 0, start = 0; i < segments.length(); i++) {
                    JSONObject item = segments.optJSONObject(i);
                    if (item == null) continue;
                    CreativeUI.gap(box, 20);
                    LinearLayout heading = new LinearLayout(activity);
                    heading.setGravity(Gravity.CENTER_VERTICAL);
                    heading.addView(CreativeUI.text(activity, "第" + (i + 1) + "幕", 17, Color.rgb(25, 28, 31), true),
                            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                    // A missing durationSeconds reads as 0, which gives a zero-length span such as
                    // "5—5秒".
                    int duration = item.optInt("durationSeconds");
                    heading.addView(CreativeUI.badge(activity, start + "—" + (start + duration) + "秒"));
                    box.addView(heading);
                    label(activity, box, "画面", item.optString("scene"));
                    label(activity, box, "动作", item.optString("action"));
                    // Dialogue is rendered as its own document only when present, so silent acts
                    // show just the scene and action.
                    if (!item.optString("dialogue").isEmpty()) {
                        CreativeUI.gap(box, 14);
                        CreativeDocument document = new CreativeDocument(activity, false);
                        document.bind(item.optString("dialogue"), false);
                        box.addView(document);
                    }
                    start += duration;
                }
            }
            }
            // The change summary is shown in both the plain and the structured mode, at the end of
            // the script box.
            if (!script.optString("changeSummary").isEmpty()) {
                CreativeUI.gap(box, 18);
                CreativeUI.rule(box);
                label(activity, box, "本轮修改", script.optString("changeSummary"));
            }
            content.addView(box);
        }

        JSONObject storyboard = result.optJSONObject("storyboard");
        if (storyboard != null) {
            section(activity, content, "分镜描绘词");
            JSONArray shots = storyboard.optJSONArray("shots");
            if (shots != null) {
                // Each shot gets its own card numbered by array position, so a null shot leaves a
                // gap in the numbering.
                for (int index = 0; index < shots.length(); index++) {
                    JSONObject shot = shots.optJSONObject(index);
                    if (shot == null) continue;
                    LinearLayout box = CreativeUI.paper(activity);
                    box.addView(CreativeUI.text(activity, "分镜 " + (index + 1), 17, Color.rgb(25, 28, 31), true));
                    label(activity, box, "参考图", shot.optString("referenceImagePrompt"));
                    label(activity, box, "视频", shot.optString("videoPrompt"));
                    content.addView(box);
                    CreativeUI.gap(content, 14);
                }
            }
        }
        return content;
    }

    private static TextView prose(Activity activity, String value, int size, int color) {
        TextView text = CreativeUI.text(activity, value, size, color, false);
        // Adds 6dp of extra spacing and a 1.08 multiplier per line, and makes the text selectable
        // so it can be copied.
        text.setLineSpacing(CreativeUI.dp(activity, 6), 1.08f);
        text.setTextIsSelectable(true);
        return text;
    }

    private static void section(Activity activity, LinearLayout content, String title) {
        // Gives each section heading 22dp of space above and 12dp below.
        CreativeUI.gap(content, 22);
        content.addView(CreativeUI.text(activity, title, 15, Color.rgb(25, 28, 31), true));
        CreativeUI.gap(content, 12);
    }

    private static void label(Activity activity, LinearLayout box, String name, String value) {
        // Values that are empty or only whitespace add nothing, not even the caption.
        if (value.trim().isEmpty()) return;
        CreativeUI.gap(box, 17);
        box.addView(CreativeUI.text(activity, name, 11, Color.rgb(104, 113, 127), true));
        CreativeUI.gap(box, 7);
        box.addView(prose(activity, value, 15, Color.rgb(25, 28, 31)));
    }
}
