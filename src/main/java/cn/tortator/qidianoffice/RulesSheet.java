/*
 * Builds and shows a bottom-anchored dialog that lists rule sections, with the whole view tree
 * assembled in code. The two static entry points pass a title, a subtitle and a table of [heading,
 * body] pairs to open. open stacks a drag handle, a header, a scrollable body, a divider and a
 * confirm button. After layout it shrinks the scroll area to fit its content. The close icon and
 * the confirm button both run the single Runnable from SheetDrag.collapseOf, and the same Runnable
 * is passed to SheetDrag.attach.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 规则弹层：从底部弹出，列出剧本或分镜的完整规则。 */
final class RulesSheet extends Dialog {

    // 两个规则弹层的完整规则文案。矩阵按 [标题, 正文] 成对，标题行加粗。
    static final String[][] SCRIPT = {
            {"一、时长", "单条只能 10 秒或 15 秒，不接受其他时长。每条开头单独写「【时长：10秒】」或「【时长：15秒】」。整套默认 2 分钟，可拆成 8 条×15 秒、12 条×10 秒，或 6 条×15 秒+3 条×10 秒。"},
            {"二、单条闭环", "每条是一个完整小事件：冲突抛出→人物回应→情绪收尾。同一轮对话、同一件事必须放在同一条内，不能拆到两条；结尾落在可视动作、表情、沉默或场景定格，不能用问句或“未完待续”收尾。"},
            {"三、跳切转场", "下一条直接换场景、换人物状态，不接上一条没说完的对话，不写过渡动作或过渡台词；每条开启新的冲突角度。"},
            {"四、台词与动作", "15 秒条台词 40 至 60 字，10 秒条 25 至 40 字，每句不超过 15 字；每条至少 2 轮有来有回的对白，不写只有动作、没有台词的空镜条。动作必须可视化，写“捂胸口、摔门、转身、捏紧红包”，不写“很生气、很不满”。"},
            {"五、画面质感", "写实家庭短剧，表演夸张戏剧化；室内用暖黄、暖白或冷白医用光；画幅 4:3，8K 超清，无字幕无配乐，手持微晃，浅景深。"},
            {"六、禁止内容", "不得出现政治、军事、宗教、色情、暴力；不得出现可辨识印刷文字、水印、字幕、AI 生成标识；每条冲突点必须不同，禁止模板化重复。"},
            {"七、多事件结构", "全片至少由 3 个不同事件组成完整故事：起因不同、诉求不同、代价不同。不能整片只围绕借钱或同一件事反复吵，也不能把同一场争论换个地点重写。"},
    };

    /**
     * Same pair shape as SCRIPT. open reads item[0] and item[1] of every row, so each row needs at
     * least two elements, and any extra elements are ignored.
     */
    static final String[][] STORYBOARD = {
            {"一、分镜时长", "每个分镜严格对应剧本的一条，时长只能是 10 秒或 15 秒；不得合并、拆分或改成其他时长，分镜合计要与剧本总时长一致。"},
            {"二、画面规格", "画幅固定 4:3，8K 超清，浅景深，手持微晃；写实家庭短剧质感，表演夸张戏剧化，人物外形与服装全片一致。"},
            {"三、光线", "室内统一用暖黄、暖白或冷白医用光，不出现杂乱光源、彩色光或忽明忽暗。"},
            {"四、文字与声音", "无字幕、无配乐、无水印、无可辨识印刷文字、无 AI 生成标识。"},
            {"五、描绘词", "参考图描绘词写清人物固定外形、服装、场景、构图、光线；视频描绘词写清起始状态、动作进程、运镜、结束状态，结尾必须是可视动作或定格。"},
            {"六、禁止内容", "不得出现政治、军事、宗教、色情、暴力；不得重复模板化桥段，每个分镜的冲突点要不同。"},
    };

    /**
     * Opens the sheet with the script rules table.
     */
    static void show(Activity activity) {
        open(activity, "短视频剧本规则", "生成时会自动遵守，不需要每次重复写", SCRIPT);
    }

    /**
     * Opens the sheet with the storyboard rules table.
     */
    static void showStoryboard(Activity activity) {
        open(activity, "分镜与画面规则", "生成分镜和视频描绘词时自动遵守", STORYBOARD);
    }

    private static void open(Activity activity, String title, String subtitle, String[][] sections) {
        RulesSheet sheet = new RulesSheet(activity);
        // Android requires requestWindowFeature before content is set, so this must stay ahead of
        // setContentView further down.
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        float r = dp(activity, 22);
        // The radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left. Only
        // the top corners are rounded, so the sheet sits flat against the bottom edge.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        root.setBackground(bg);

        // 下滑关闭：拖动把手或标题区可收起弹层
        Runnable dismiss = SheetDrag.collapseOf(sheet, root, new boolean[]{false});
        View handle = SheetDrag.handle(activity);
        // -1 is MATCH_PARENT, so the handle spans the full width in a 26dp strip.
        root.addView(handle, new LinearLayout.LayoutParams(-1, dp(activity, 26)));

        // 标题行
        LinearLayout head = new LinearLayout(activity);
        // 16 is Gravity.CENTER_VERTICAL, which lines up the title column and the close button
        // vertically.
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(activity, 18), dp(activity, 14), dp(activity, 12), dp(activity, 8));
        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        NativeDesign.type(titleView, 17, 0xFF191C1F, true);
        titles.addView(titleView);
        TextView subtitleView = new TextView(activity);
        subtitleView.setText(subtitle);
        NativeDesign.type(subtitleView, 11, 0xFF505A63, false);
        LinearLayout.LayoutParams subP = new LinearLayout.LayoutParams(-2, -2);
        subP.topMargin = dp(activity, 4);
        titles.addView(subtitleView, subP);
        // Zero width with weight 1 lets the title column take all the space left beside the fixed
        // 34dp close button.
        head.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout close = new FrameLayout(activity);
        close.setContentDescription("关闭规则");
        close.setBackground(NativeDesign.surface(activity, 0xFFF4F5FA, 0xFFF4F5FA, 10, 0));
        close.addView(new NativeIcon(activity, "close", 0xFF6B7285),
                new FrameLayout.LayoutParams(dp(activity, 15), dp(activity, 15), Gravity.CENTER));
        // Runs the shared dismiss Runnable instead of calling sheet.dismiss directly, so every
        // close path behaves the same way.
        close.setOnClickListener(v -> dismiss.run());
        head.addView(close, new LinearLayout.LayoutParams(dp(activity, 34), dp(activity, 34)));
        root.addView(head);

        // 规则内容区
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(activity, 18), dp(activity, 4), dp(activity, 18), dp(activity, 10));
        // Rows appear in array order. Every heading, the first included, gets a 14dp top margin.
        for (String[] item : sections) {
            TextView heading = new TextView(activity);
            heading.setText(item[0]);
            NativeDesign.type(heading, 13, 0xFF494FDF, true);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-2, -2);
            rowParams.topMargin = dp(activity, 14);
            body.addView(heading, rowParams);

            TextView bodyText = new TextView(activity);
            bodyText.setText(item[1]);
            NativeDesign.type(bodyText, 12, 0xFF505A63, false);
            // Adds 4dp of extra line spacing and a 1.06 line-height multiplier.
            bodyText.setLineSpacing(dp(activity, 4), 1.06f);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
            bp.topMargin = dp(activity, 6);
            body.addView(bodyText, bp);
        }
        scroll.addView(body);
        // 正文高度取「自然高度 + 10dp」，最多占屏 62%。
        int maxBodyH = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.62f);
        // The scroll view starts at the full cap, and the layout listener below shrinks it
        // afterwards.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, maxBodyH));
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int contentH = body.getHeight();
                        // The body has zero height before its first layout, so the listener waits
                        // for a real measurement.
                        if (contentH <= 0) return;
                        // For example, an 800px body at 3x density gives 800 + 30 = 830px,
                        // provided that is below the cap.
                        int target = Math.min(contentH + dp(activity, 10), maxBodyH);
                        ViewGroup.LayoutParams lp = scroll.getLayoutParams();
                        // The height is set only when it differs, because setLayoutParams triggers
                        // another layout pass that fires this listener again. Without the check it
                        // would loop forever. The listener is never removed, so it re-checks on
                        // every layout.
                        if (lp != null && lp.height != target) {
                            lp.height = target;
                            scroll.setLayoutParams(lp);
                        }
                    }
                });

        // 底部关闭按钮
        View rule = new View(activity);
        rule.setBackgroundColor(0xFFF0F1F6);
        // Math.max keeps the divider at least one pixel tall even if the 0.6dp conversion comes
        // out as 0.
        root.addView(rule, new LinearLayout.LayoutParams(-1, Math.max(1, dp(activity, .6f))));
        TextView got = new TextView(activity);
        got.setText("知道了");
        // 17 is Gravity.CENTER.
        got.setGravity(Gravity.CENTER);
        NativeDesign.type(got, 14, 0xFF494FDF, true);
        got.setOnClickListener(v -> dismiss.run());
        root.addView(got, new LinearLayout.LayoutParams(-1, dp(activity, 52)));

        SheetDrag.attach(root, dismiss, handle, titles, head);
        sheet.setContentView(root);
        sheet.setCanceledOnTouchOutside(true);
        // Window styling is applied when the dialog shows. It gives a transparent background so
        // the rounded corners show, a 42% dim behind, bottom gravity and full width.
        sheet.setOnShowListener(dialog -> {
            Window window = sheet.getWindow();
            if (window == null) return;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(.42f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
            // 横向铺满屏幕，高度随内容
            window.setLayout(-1, WindowManager.LayoutParams.WRAP_CONTENT);
            // The entrance animation runs only when NativeMotion allows it. The sheet starts 26dp
            // lower at 60% opacity and eases into place over 190ms.
            if (NativeMotion.enabled(activity)) {
                root.setTranslationY(dp(activity, 26));
                root.setAlpha(.6f);
                root.animate().translationY(0).alpha(1)
                        .setDuration(190)
                        .setInterpolator(NativeMotion.EASE)
                        .start();
            }
        });
        sheet.show();
    }

    private static int dp(Context context, float value) {
        return NativeDesign.dp(context, value);
    }

    /**
     * The constructor is private, so sheets are created only through open.
     */
    private RulesSheet(Activity activity) {
        super(activity, android.R.style.Theme_Material_Light_Dialog);
    }
}
