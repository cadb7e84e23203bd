/*
 * Builds a multi-step sign-in screen entirely in code: phone or email code login, username setup
 * for new accounts, account-and-password login, and a password reset through an emailed or texted
 * code. Each state change updates `step` and related fields, then calls draw. draw cancels pending
 * callbacks and the caret animation, builds a new view tree for the current step and installs it
 * with setContentView. Network calls run one at a time on a single background thread, and their
 * results return through ui(), which drops them once close() has run or the activity is going
 * away. A successful login fetches identity and status and passes both to the Listener.
 */
package cn.tortator.qidianoffice;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One flow bound to one activity; close() is final, since it sets closed (which every action guard
 * checks) and shuts the executor down.
 */
final class NativeSignIn {

    /**
     * Values for step. CONTACT and RESET_CONTACT share contactForm, and CODE and RESET_CODE share
     * the six-digit row; resetMode, not the step alone, decides which API sendCode calls.
     */
    static final int CONTACT = 0;
    static final int CODE = 1;
    static final int NAME = 2;
    static final int PASSWORD = 3;
    static final int RESET_CONTACT = 4;
    static final int RESET_CODE = 5;

    /**
     * authenticated is called on the UI thread by finishLogin. browse is called when the back
     * button is pressed on a step where back() declines, which is CONTACT when not busy.
     */
    interface Listener {
        void authenticated(JSONObject identity, JSONObject status);

        void browse();
    }

    final Activity activity;
    final NativeApi api;
    final Listener listener;
    /**
     * Main-looper handler for the resend countdown ticks and the delayed keyboard focus; draw and
     * close clear everything posted to it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so sign-in requests run strictly one after another.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * These views belong to the latest draw only, because every draw replaces them. nameInput is
     * shared by nameForm and passwordForm.
     */
    LinearLayout content;
    EditText contactInput;
    EditText codeInput;
    EditText nameInput;
    EditText passwordInput;
    EditText resetPasswordInput;
    EditText resetConfirmInput;
    TextView error;
    TextView primary;
    TextView resend;
    /**
     * Caret blink animator; codeForm creates it, and draw and close cancel it before the views it
     * touches are dropped.
     */
    ValueAnimator blink;
    CodeProgress progress;

    /**
     * emailMode selects the contact type, the API, the JSON keys and the code masking. resetMode
     * marks the reset branch and turns off auto-submit. resendAt is an elapsedRealtime instant in
     * milliseconds. contact is the validated target of the last code sent, and digits mirrors
     * codeInput.
     */
    int step = CONTACT;
    boolean emailMode;
    boolean busy;
    boolean closed;
    boolean resetMode;
    long resendAt;
    String contact = "";
    String digits = "";
    /**
     * The drafts keep typed text across redraws, since draw builds new EditTexts. reason is the
     * banner text, shown only on CONTACT and PASSWORD.
     */
    String phoneDraft = "";
    String emailDraft = "";
    String nameDraft = "";
    String reason = "";

    /**
     * Indexed by digit position 0 to 5; codeForm fills them and the code watcher restyles them on
     * every change.
     */
    final TextView[] cells = new TextView[6];
    final FrameLayout[] slots = new FrameLayout[6];
    final View[] carets = new View[6];

    NativeSignIn(Activity activity, NativeApi api, Listener listener) {
        this.activity = activity;
        this.api = api;
        this.listener = listener;
    }

    /**
     * Setting closed first makes ui() and every guard ignore later events. shutdownNow also
     * interrupts a request that is in flight.
     */
    void close() {
        closed = true;
        if (blink != null) {
            blink.cancel();
            blink = null;
        }
        handler.removeCallbacksAndMessages(null);
        io.shutdownNow();
    }

    /**
     * A null failure becomes an empty reason, so no banner is drawn.
     */
    void show(String failure) {
        reason = failure == null ? "" : failure.trim();
        draw(null);
    }

    /**
     * Returns true when it consumed the press. While busy it swallows the press without changing
     * anything. RESET_CODE steps back to RESET_CONTACT and stays in reset mode. Any other step
     * except CONTACT returns to CONTACT and leaves reset mode; NAME first saves the typed name.
     * For example, RESET_CONTACT goes to CONTACT with resetMode false. On CONTACT it returns
     * false.
     */
    boolean back() {
        if (busy) {
            return true;
        }
        if (step == RESET_CODE) {
            hideKeyboard();
            step = RESET_CONTACT;
        } else if (step != CONTACT) {
            hideKeyboard();
            if (step == NAME) {
                nameDraft = nameInput == null ? nameDraft : nameInput.getText().toString();
            }
            step = CONTACT;
            resetMode = false;
        } else {
            return false;
        }
        draw(null);
        return true;
    }

    /**
     * Needs a focused view for its window token; with nothing focused the keyboard is left alone.
     */
    void hideKeyboard() {
        View current = activity.getCurrentFocus();
        if (current != null) {
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(current.getWindowToken(), 0);
        }
    }

    /**
     * Rebuilds the whole screen for the current step. A non-empty notice is shown as a transient
     * message once the new tree is laid out.
     */
    void draw(String notice) {
        // Drops callbacks from the previous screen. Otherwise an old countdown chain would keep
        // rescheduling itself next to the new one started by codeForm.
        handler.removeCallbacksAndMessages(null);
        if (blink != null) {
            blink.cancel();
            blink = null;
        }
        // Light bar colours with dark icons, to match the pale backdrop.
        activity.getWindow().setStatusBarColor(0xFFF6F7FF);
        activity.getWindow().setNavigationBarColor(0xFFFAFAFF);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Backdrop rebuilds its gradients at draw time, so it fits whatever size the scroll view
        // gets.
        scroll.setBackground(new Backdrop());
        content = col();
        content.setPadding(dp(24), dp(14), dp(24), dp(30));
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // back() handles steps inside the flow. Only when it declines (CONTACT, not busy) does the
        // button leave through listener.browse.
        FrameLayout back = NativeDesign.back(activity, () -> {
            if (!back()) {
                listener.browse();
            }
        });
        back.setContentDescription(step == CONTACT ? "返回浏览" : "返回上一步");
        top.addView(back);
        content.addView(top);
        gap(content, 32);

        LinearLayout mark = new LinearLayout(activity);
        mark.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity);
        // The logo is looked up by resource name at runtime rather than through a generated id.
        logo.setImageResource(activity.getResources().getIdentifier("ic_office", "drawable", activity.getPackageName()));
        logo.setContentDescription("Nimbus品牌Logo");
        mark.addView(logo, new LinearLayout.LayoutParams(dp(54), dp(54)));
        TextView wordmark = text("Nimbus", 21, 0xFF191C1F, true);
        wordmark.setPadding(dp(10), 0, 0, 0);
        mark.addView(wordmark);
        content.addView(mark);
        gap(content, 18);

        // The last branch of this chain covers PASSWORD. The subtitle and action chains below
        // follow the same order.
        String heading = step == CONTACT ? "让灵感，即刻发生"
                : step == CODE ? "输入验证码"
                : step == NAME ? "设置你的用户名"
                : step == RESET_CONTACT ? "找回密码"
                : step == RESET_CODE ? "设置新密码" : "账号密码登录";
        TextView title = text(heading, 28, 0xFF191C1F, true);
        title.setLetterSpacing(-0.02f);
        content.addView(title);
        gap(content, 7);
        // On the code steps the subtitle shows the masked form of contact, so the code was sent to
        // the address or number the user sees.
        String subtitle = step == CONTACT ? "登录Nimbus，开始你的创作"
                : step == CODE ? "请查收发送至 " + masked(contact) + " 的验证码"
                : step == NAME ? "为你的创作，留下一个名字"
                : step == RESET_CONTACT ? "用注册时的邮箱或手机号接收验证码，重设登录密码"
                : step == RESET_CODE ? "验证码已发送至 " + masked(contact) + "，请设置新密码"
                : "使用已有账号，继续精彩创作";
        TextView description = text(subtitle, 13, 0xFF505A63, false);
        description.setLineSpacing(dp(3), 1f);
        content.addView(description);

        // The reason stays until show is called again, so the banner returns whenever the user
        // goes back to CONTACT or PASSWORD.
        boolean hasReason = !reason.isEmpty() && (step == CONTACT || step == PASSWORD);
        gap(content, hasReason ? 14 : 20);
        if (hasReason) {
            LinearLayout banner = new LinearLayout(activity);
            banner.setGravity(Gravity.CENTER_VERTICAL);
            banner.setPadding(dp(13), dp(11), dp(13), dp(11));
            banner.setBackground(NativeDesign.surface(activity, 0xFFEEF0FF, 0xFFF8F9FF, 16, 0xFFD9DCFB));
            TextView icon = text("!", 12, 0xFFFFFFFF, true);
            icon.setGravity(Gravity.CENTER);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFF494FDF);
            icon.setBackground(circle);
            banner.addView(icon, new LinearLayout.LayoutParams(dp(18), dp(18)));
            TextView message = text(reason, 12, 0xFF3F45A6, false);
            message.setLineSpacing(dp(3), 1f);
            message.setPadding(dp(9), 0, 0, 0);
            banner.addView(message, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            content.addView(banner);
            gap(content, 18);
        }

        // Both contact steps share one form; sendCode reads resetMode to send a login or a reset
        // code.
        if (step == CONTACT) {
            contactForm();
        } else if (step == CODE) {
            codeForm();
        } else if (step == NAME) {
            nameForm();
        } else if (step == RESET_CONTACT) {
            contactForm();
        } else if (step == RESET_CODE) {
            resetCodeForm();
        } else {
            passwordForm();
        }

        gap(content, 6);
        // showError clears this view and routes messages to NativeDesign.notice instead; the
        // minimum height still reserves a fixed gap above the button.
        error = text("", 12, 0xFFBC476E, false);
        error.setMinHeight(dp(19));
        error.setLineSpacing(dp(3), 1f);
        content.addView(error);
        gap(content, 8);
        String action = step == CONTACT ? "获取验证码"
                : step == CODE ? "登录"
                : step == NAME ? "完成并登录"
                : step == RESET_CONTACT ? "发送验证码"
                : step == RESET_CODE ? "重置密码" : "登录";
        // Dispatch happens at click time, not when the button is built. The contact steps send a
        // code, PASSWORD logs in with a password, RESET_CODE resets, and CODE and NAME both go
        // through submit.
        primary = NativeDesign.button(activity, action, true,
                () -> {
                    if (step == CONTACT || step == RESET_CONTACT) {
                        sendCode(false);
                    } else if (step == PASSWORD) {
                        passwordLogin();
                    } else if (step == RESET_CODE) {
                        submitReset();
                    } else {
                        submit();
                    }
                });
        primary.setTextSize(15);
        primary.setMinHeight(dp(50));
        primary.setMaxLines(1);
        content.addView(primary, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
        // Secondary links depend on the step: password login from CONTACT, a validity tip on the
        // code steps, code login and recovery from PASSWORD, and a way back from RESET_CONTACT.
        if (step == CONTACT) {
            gap(content, 12);
            TextView password = text("账号密码登录", 13, 0xFF494FDF, true);
            password.setGravity(Gravity.CENTER);
            password.setMinHeight(dp(42));
            password.setOnClickListener(v -> {
                hideKeyboard();
                step = PASSWORD;
                draw(null);
            });
            content.addView(password, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));
            gap(content, 22);
            TextView small = text("未注册的账号，验证后自动创建", 11, 0xFF858FA1, false);
            small.setGravity(Gravity.CENTER);
            content.addView(small);
        } else if (step == CODE || step == RESET_CODE) {
            gap(content, 14);
            TextView tip = text("验证码 10 分钟内有效，请勿转给他人", 11, 0xFF9AA1B4, false);
            tip.setGravity(Gravity.CENTER);
            content.addView(tip);
        } else if (step == PASSWORD) {
            gap(content, 12);
            TextView phone = text("验证码登录", 13, 0xFF494FDF, true);
            phone.setGravity(Gravity.CENTER);
            phone.setMinHeight(dp(42));
            phone.setOnClickListener(v -> {
                hideKeyboard();
                step = CONTACT;
                draw(null);
            });
            content.addView(phone);
            TextView recover = text("忘记密码", 13, 0xFF69778D, false);
            recover.setGravity(Gravity.CENTER);
            recover.setMinHeight(dp(42));
            // Entering recovery clears digits, so a code typed for login cannot carry over into
            // the reset.
            recover.setOnClickListener(v -> {
                hideKeyboard();
                resetMode = true;
                digits = "";
                step = RESET_CONTACT;
                draw(null);
            });
            content.addView(recover, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));
        } else if (step == RESET_CONTACT) {
            gap(content, 12);
            TextView password = text("返回账号密码登录", 13, 0xFF69778D, false);
            password.setGravity(Gravity.CENTER);
            password.setMinHeight(dp(42));
            // Leaving the reset branch clears resetMode, so the next code sent from CONTACT is a
            // login code again.
            password.setOnClickListener(v -> {
                hideKeyboard();
                resetMode = false;
                step = PASSWORD;
                draw(null);
            });
            content.addView(password, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));
        }
        // Replaces the previous screen; views from older draws detach, which the delayed focus
        // callback checks for.
        activity.setContentView(scroll);
        // Posted to the scroll view so the notice appears after the new tree is attached.
        if (notice != null && !notice.isEmpty()) {
            scroll.post(() -> NativeDesign.notice(activity, notice));
        }
        NativeMotion.bind(scroll);
        // A fade and 7dp slide-in, applied only when NativeMotion allows animation.
        if (NativeMotion.enabled(activity)) {
            content.setAlpha(0f);
            content.setTranslationY(dp(7));
            content.animate().alpha(1f).translationY(0f).setDuration(220)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        // Focuses the hidden code field 240 ms after the redraw so the keyboard opens over an
        // attached view. The field is captured in a local, and the callback checks closed and
        // attachment because the screen may have changed in the meantime.
        if (step == CODE || step == RESET_CODE) {
            EditText focus = codeInput;
            handler.postDelayed(() -> {
                if (!closed && focus.isAttachedToWindow()) {
                    focus.requestFocus();
                    ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                            .showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 240);
        }
    }

    /**
     * Draws two tabs and the contact field. A tab click saves the current text into the draft for
     * the old mode, then flips emailMode and redraws. Clicks are ignored while busy or when the
     * tab is already selected.
     */
    void contactForm() {
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < 2; i++) {
            final boolean email = i == 1;
            final boolean selected = emailMode == email;
            TextView tab = text(email ? "邮箱" : "手机号",
                    14, selected ? 0xFF494FDF : 0xFF7B879A, selected);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(15), 0, dp(15), 0);
            tab.setSelected(selected);
            tab.setBackground(selected ? NativeDesign.surface(activity, 0xFFEEEFFF, 0xFFEEEFFF, 20, 0xFFD6DAFB)
                    : NativeDesign.surface(activity, 0, 0, 20, 0));
            tab.setOnClickListener(v -> {
                if (busy || emailMode == email) {
                    return;
                }
                if (emailMode) {
                    emailDraft = contactInput.getText().toString();
                } else {
                    phoneDraft = contactInput.getText().toString();
                }
                emailMode = email;
                draw(null);
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dp(32));
            if (i > 0) {
                layout.leftMargin = dp(6);
            }
            tabs.addView(tab, layout);
        }
        content.addView(tabs);
        gap(content, 13);

        LinearLayout field = inputShell();
        // Phone mode adds a fixed country prefix and an 11-character limit, which matches the
        // 11-digit pattern sendCode checks.
        if (!emailMode) {
            TextView prefix = text("+86", 15, 0xFF191C1F, true);
            prefix.setGravity(Gravity.CENTER);
            field.addView(prefix, new LinearLayout.LayoutParams(dp(56), dp(50)));
            View divide = new View(activity);
            divide.setBackgroundColor(0xFFE3E7F0);
            field.addView(divide, new LinearLayout.LayoutParams(dp(1), dp(17)));
        }
        contactInput = edit(emailMode ? "请输入邮箱" : "请输入手机号", false);
        contactInput.setTag("signin-contact");
        contactInput.setInputType(emailMode
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : InputType.TYPE_CLASS_PHONE);
        contactInput.setAutofillHints(emailMode ? "emailAddress" : "phone");
        if (!emailMode) {
            contactInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        }
        // Restores the draft for the selected mode, so switching tabs back and forth keeps each
        // value.
        contactInput.setText(emailMode ? emailDraft : phoneDraft);
        contactInput.setContentDescription(emailMode ? "邮箱" : "手机号");
        // The keyboard's Done action sends the code, like the primary button.
        contactInput.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                sendCode(false);
                return true;
            }
            return false;
        });
        field.addView(contactInput, new LinearLayout.LayoutParams(0, dp(50), 1f));
        content.addView(field, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
    }

    /**
     * The six boxes are plain views. A transparent EditText lies over them in the same
     * FrameLayout, takes the taps and keyboard input, and the watcher copies its text into the
     * boxes.
     */
    void codeForm() {
        if (blink != null) {
            blink.cancel();
            blink = null;
        }
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView code = text("验证码", 12, 0xFF191C1F, true);
        head.addView(code);
        TextView hint = text("  6 位数字", 11, 0xFF505A63, false);
        head.addView(hint, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        resend = new TextView(activity);
        NativeDesign.type(resend, 11, 0xFF494FDF, true);
        resend.setGravity(Gravity.CENTER);
        resend.setPadding(dp(11), 0, dp(11), 0);
        resend.setMinWidth(dp(84));
        resend.setBackground(NativeDesign.surface(activity, 0xFFEEEFFF, 0xFFEEEFFF, 20, 0xFFD8DBFB));
        resend.setOnClickListener(v -> sendCode(true));
        head.addView(resend, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(28)));
        content.addView(head);
        gap(content, 10);

        FrameLayout digitsBox = new FrameLayout(activity);
        LinearLayout row = new LinearLayout(activity);
        // The box row is hidden from accessibility, so screen readers only see the EditText and
        // its description.
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        for (int i = 0; i < 6; i++) {
            // Starting state: box 0 is active, raised, and shows the caret.
            final boolean active = i == 0;
            FrameLayout cell = new FrameLayout(activity);
            cell.setBackground(cellSurface(false, active));
            cell.setElevation(i == 0 ? px(3) : 0);
            TextView value = text("", 23, 0xFF191C1F, true);
            value.setGravity(Gravity.CENTER);
            cell.addView(value, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            View cursor = new View(activity);
            cursor.setBackground(NativeDesign.surface(activity, 0xFF494FDF, 0xFF494FDF, 1, 0));
            FrameLayout.LayoutParams cursorLayout = new FrameLayout.LayoutParams(px(2), dp(21), Gravity.CENTER);
            cell.addView(cursor, cursorLayout);
            cursor.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
            cells[i] = value;
            slots[i] = cell;
            carets[i] = cursor;
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(56), 1f);
            if (i > 0) {
                layout.leftMargin = dp(7);
            }
            row.addView(cell, layout);
        }
        digitsBox.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        codeInput = edit("", false);
        codeInput.setContentDescription("6位验证码");
        codeInput.setTag("signin-code");
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // Clear text and no cursor keep the real field invisible while it still receives input and
        // autofill.
        codeInput.setTextColor(0x00000000);
        codeInput.setBackground(null);
        codeInput.setCursorVisible(false);
        codeInput.setSelectAllOnFocus(false);
        // The one-time-code hint follows the contact type, so autofill can offer an SMS or email
        // code.
        codeInput.setAutofillHints(emailMode ? "emailOTPCode" : "smsOTPCode");
        codeInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        digitsBox.addView(codeInput, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        content.addView(digitsBox, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        gap(content, 10);
        progress = new CodeProgress(activity);
        content.addView(progress,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6)));
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For each box i, hasValue means i < length and active means i == length. Example:
                // with "123", boxes 0 to 2 show digits, box 3 is active with the caret, and 4 and
                // 5 are blank. At six digits no box is active, so no caret shows.
                digits = s.toString();
                for (int i = 0; i < 6; i++) {
                    boolean hasValue = i < digits.length();
                    boolean active = i == digits.length();
                    cells[i].setText(hasValue ? digits.substring(i, i + 1) : "");
                    cells[i].setTextColor(hasValue ? 0xFF494FDF : 0xFF191C1F);
                    slots[i].setBackground(cellSurface(hasValue, active));
                    slots[i].setElevation(active ? px(3) : 0);
                    carets[i].setVisibility(active ? View.VISIBLE : View.INVISIBLE);
                }
                if (progress != null) {
                    // Fraction filled, e.g. 3 digits gives 0.5.
                    progress.to(digits.length() / 6f);
                }
                // Only insertions (count > 0) animate, and only the last filled box, clamped to
                // index 5; deleting does not pop anything.
                if (count > 0 && digits.length() > 0 && digits.length() <= 6) {
                    pop(cells[Math.min(digits.length() - 1, 5)]);
                }
                // Login flow submits by itself at six digits. The reset flow waits for the
                // passwords and the primary button.
                if (digits.length() == 6 && !busy && !resetMode) {
                    submit();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Caret alpha runs 1 to 0.12 and back, 620 ms each way, forever. Only visible carets are
        // touched. When motion is off it never starts, so the caret stays fully opaque.
        blink = ValueAnimator.ofFloat(1f, 0.12f);
        blink.setDuration(620);
        blink.setRepeatCount(ValueAnimator.INFINITE);
        blink.setRepeatMode(ValueAnimator.REVERSE);
        blink.addUpdateListener(animation -> {
            float value = (Float) animation.getAnimatedValue();
            for (int i = 0; i < 6; i++) {
                if (carets[i] != null && carets[i].getVisibility() == View.VISIBLE) {
                    carets[i].setAlpha(value);
                }
            }
        });
        if (NativeMotion.enabled(activity)) {
            blink.start();
        }
        // Starts the resend countdown from resendAt, which sendCode set.
        countdown();
    }

    /**
     * Three looks: filled gets a tinted gradient with a 1.4dp stroke, active gets white with a 2dp
     * accent stroke, idle gets near-white with 0.8dp. Math.max keeps at least 1px, e.g. 0.8dp at
     * density 1 rounds to 1.
     */
    GradientDrawable cellSurface(boolean filled, boolean active) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                filled ? new int[]{0xFFEEEFFF, 0xFFE5E8FF}
                        : new int[]{0xFFFFFFFF, active ? 0xFFFFFFFF : 0xFFFBFCFF});
        drawable.setCornerRadius(px(14));
        drawable.setStroke(Math.max(1, px(filled ? 1.4f : active ? 2f : .8f)),
                filled ? 0xFFC7CCFA : active ? 0xFF494FDF : 0xFFDFE3F2);
        return drawable;
    }

    /**
     * Scales from 1.1 back to 1 over 170 ms when motion is allowed; the haptic tick runs either
     * way.
     */
    void pop(View view) {
        if (NativeMotion.enabled(activity)) {
            view.animate().cancel();
            view.setScaleX(1.1f);
            view.setScaleY(1.1f);
            view.animate().scaleX(1f).scaleY(1f).setDuration(170).setInterpolator(NativeMotion.EASE).start();
        }
        NativeMotion.haptic(view, 0);
    }

    /**
     * Reuses the code row, then adds new and confirmation password fields. resetMode is true here,
     * so the watcher does not auto-submit.
     */
    void resetCodeForm() {
        codeForm();
        gap(content, 12);
        LinearLayout first = inputShell();
        resetPasswordInput = edit("新密码（10—128位）", true);
        resetPasswordInput.setContentDescription("新密码");
        LinearLayout.LayoutParams firstLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        first.addView(resetPasswordInput, firstLayout);
        content.addView(first, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        gap(content, 8);
        LinearLayout second = inputShell();
        resetConfirmInput = edit("再次输入新密码", true);
        resetConfirmInput.setContentDescription("确认新密码");
        LinearLayout.LayoutParams secondLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        second.addView(resetConfirmInput, secondLayout);
        content.addView(second, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
    }

    /**
     * The 32-character filter matches the upper bound of the username pattern in submit; nameDraft
     * restores text typed before leaving this step.
     */
    void nameForm() {
        LinearLayout field = inputShell();
        nameInput = edit("设置用户名", false);
        nameInput.setTag("signin-username");
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        nameInput.setText(nameDraft);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.addView(nameInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        content.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        gap(content, 9);
        content.addView(text("3—32位文字、数字或下划线", 11, 0xFF505A63, false));
    }

    /**
     * Prefilled from nameDraft, which submitReset sets to the reset contact so the user can log in
     * right after a reset.
     */
    void passwordForm() {
        LinearLayout account = inputShell();
        nameInput = edit("账号或已验证邮箱", false);
        nameInput.setContentDescription("账号或邮箱");
        if (!nameDraft.isEmpty()) {
            nameInput.setText(nameDraft);
        }
        account.addView(nameInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        content.addView(account, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        gap(content, 10);
        LinearLayout pass = inputShell();
        passwordInput = edit("请输入密码", true);
        passwordInput.setContentDescription("密码");
        pass.addView(passwordInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        content.addView(pass, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
    }

    /**
     * Stops once closed or off the code steps. Remaining seconds round up, e.g. 1500 ms left gives
     * (1500 + 999) / 1000 = 2. Resend is enabled only when nothing is busy and no time is left,
     * and while time remains it reposts itself every second.
     */
    void countdown() {
        if (closed || (step != CODE && step != RESET_CODE) || resend == null) {
            return;
        }
        long left = Math.max(0, (resendAt - SystemClock.elapsedRealtime() + 999) / 1000);
        resend.setEnabled(!busy && left == 0);
        resend.setText(left > 0 ? left + "s 后重发" : "重新获取");
        resend.setTextColor(left > 0 ? 0xFF9AA1B4 : 0xFF494FDF);
        resend.setBackground(NativeDesign.surface(activity, left > 0 ? 0xFFF4F5FA : 0xFFEEEFFF,
                left > 0 ? 0xFFF4F5FA : 0xFFEEEFFF, 20, left > 0 ? 0xFFE9EBF3 : 0xFFDFE2FB));
        if (left > 0) {
            handler.postDelayed(this::countdown, 1000);
        }
    }

    /**
     * Sets busy and the primary button together. When value is false it restores the step's normal
     * label, using the same mapping as draw. It also refreshes the resend control so that control
     * follows busy.
     */
    void working(boolean value, String text) {
        busy = value;
        primary.setEnabled(!value);
        primary.setText(value ? text : (step == CONTACT ? "获取验证码"
                : step == RESET_CONTACT ? "发送验证码"
                : step == NAME ? "完成并登录"
                : step == RESET_CODE ? "重置密码" : "登录"));
        if (resend != null) {
            countdown();
        }
    }

    /**
     * A resend reuses the last contact and is refused before resendAt. A fresh request reads and
     * validates the field: email by the platform pattern, phone as 1, then 3 to 9, then nine
     * digits. mail, reset and target are captured before the background call, so later UI changes
     * cannot alter the request.
     */
    void sendCode(boolean resendRequest) {
        if (busy || closed || (resendRequest && SystemClock.elapsedRealtime() < resendAt)) {
            return;
        }
        boolean mail = emailMode;
        String target = resendRequest ? contact : contactInput.getText().toString().trim();
        boolean valid = mail ? Patterns.EMAIL_ADDRESS.matcher(target).matches()
                : target.matches("1[3-9][0-9]{9}");
        if (!valid) {
            showError(mail ? "请输入有效邮箱" : "请输入11位手机号");
            return;
        }
        if (mail) {
            emailDraft = target;
        } else {
            phoneDraft = target;
        }
        // The same captured flag picks the reset or login API and, after success, the step to move
        // to.
        boolean reset = resetMode;
        working(true, "发送中…");
        error.setText("");
        hideKeyboard();
        io.execute(() -> {
            try {
                JSONObject result = mail
                        ? reset ? api.requestEmailResetCode(target) : api.requestEmailLoginCode(target)
                        : api.requestSmsCode(target, reset ? "reset" : "login");
                // On success busy is cleared directly because draw rebuilds the button. resendAt
                // is now plus max(1, cooldown) seconds, 60 if the result has no cooldown; a
                // cooldown of 0 gives 1 s.
                ui(() -> {
                    busy = false;
                    contact = target;
                    digits = "";
                    resendAt = SystemClock.elapsedRealtime()
                            + Math.max(1, result.optInt("cooldown", 60)) * 1000L;
                    step = reset ? RESET_CODE : CODE;
                    draw(null);
                });
            } catch (Exception failure) {
                // On failure the button returns to normal and the message is shown as a notice;
                // the step does not change.
                ui(() -> {
                    working(false, "");
                    showError(UserMessages.error(failure));
                });
            }
        });
    }

    /**
     * Checks everything before any request: six digits, a password of 10 to 128 characters, and an
     * equal confirmation. The first failing check shows its message and stops.
     */
    void submitReset() {
        if (busy || closed) {
            return;
        }
        if (!digits.matches("[0-9]{6}")) {
            showError("请输入6位验证码");
            return;
        }
        String password = resetPasswordInput.getText().toString();
        String confirmation = resetConfirmInput.getText().toString();
        if (password.length() < 10 || password.length() > 128) {
            showError("密码需要10—128位");
            return;
        }
        if (!password.equals(confirmation)) {
            showError("两次输入的密码不一致");
            return;
        }
        working(true, "正在重置…");
        error.setText("");
        hideKeyboard();
        JSONObject body = new JSONObject();
        // JSONObject.put declares a checked exception, so the calls must be wrapped.
        try {
            // The JSON keys depend on the contact type: email with emailCode, or phone with
            // phoneCode.
            if (emailMode) {
                body.put("email", contact).put("emailCode", digits);
            } else {
                body.put("phone", contact).put("phoneCode", digits);
            }
            body.put("password", password).put("confirmPassword", confirmation);
        } catch (Exception ignored) {
        }
        io.execute(() -> {
            try {
                if (emailMode) {
                    api.emailReset(body);
                } else {
                    api.smsReset(body);
                }
                // After a reset the flow leaves reset mode, prefills the account field with the
                // contact and lands on password login with a confirmation notice.
                ui(() -> {
                    busy = false;
                    resetMode = false;
                    digits = "";
                    nameDraft = contact;
                    step = PASSWORD;
                    draw("密码已重置，请用新密码登录");
                });
            } catch (Exception failure) {
                ui(() -> {
                    working(false, "");
                    showError(UserMessages.error(failure));
                });
            }
        });
    }

    /**
     * Handles both CODE and NAME. On NAME the trimmed username must be 3 to 32 letters, digits,
     * underscores or hyphens. The same contact and code are sent each time, with an empty username
     * from the CODE step.
     */
    void submit() {
        if (busy || closed) {
            return;
        }
        if (!digits.matches("[0-9]{6}")) {
            showError("请输入6位验证码");
            return;
        }
        String name = step == NAME ? nameInput.getText().toString().trim() : "";
        if (step == NAME && !name.matches("[\\p{L}\\p{N}_-]{3,32}")) {
            showError("用户名需3—32位文字、数字或下划线");
            return;
        }
        nameDraft = name;
        working(true, "正在登录…");
        error.setText("");
        JSONObject body = new JSONObject();
        try {
            body.put(emailMode ? "email" : "phone", contact).put("code", digits).put("username", name);
        } catch (Exception ignored) {
        }
        io.execute(() -> {
            try {
                JSONObject login = api.quickLogin(body);
                // If the server asks for a username, the flow moves to NAME and keeps digits, so
                // the next submit resends the same code along with the chosen name.
                if (login.optBoolean("needsUsername")) {
                    ui(() -> {
                        busy = false;
                        hideKeyboard();
                        step = NAME;
                        draw(null);
                    });
                    return;
                }
                // Runs on the worker thread; its exceptions fall into the catch below.
                finishLogin();
            } catch (Exception failure) {
                ui(() -> {
                    working(false, "");
                    showError(UserMessages.error(failure));
                });
            }
        });
    }

    /**
     * Requires a non-empty account and a password of at least 10 characters before sending
     * anything.
     */
    void passwordLogin() {
        if (busy || closed) {
            return;
        }
        String account = nameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (account.isEmpty() || password.length() < 10) {
            showError("请输入账号和密码");
            return;
        }
        working(true, "正在登录…");
        JSONObject body = new JSONObject();
        try {
            body.put("username", account).put("password", password);
        } catch (Exception ignored) {
        }
        io.execute(() -> {
            try {
                api.accountAuth(false, body);
                finishLogin();
            } catch (Exception failure) {
                ui(() -> {
                    working(false, "");
                    showError(UserMessages.error(failure));
                });
            }
        });
    }

    /**
     * Messages go to a transient notice; the inline error view is only cleared.
     */
    void showError(String message) {
        error.setText("");
        NativeDesign.notice(activity, message);
    }

    /**
     * Runs on the worker thread. The identity's realm decides whether status comes from
     * productionGet or get. Exceptions reach the caller's catch, which restores the button.
     */
    void finishLogin() throws Exception {
        JSONObject me = api.accountIdentity();
        JSONObject status = me != null && "public".equals(me.optString("realm"))
                ? api.productionGet("status") : api.get("status");
        // Listener and toast run only if ui() still accepts actions; the toast sits 80dp above the
        // bottom.
        ui(() -> {
            hideKeyboard();
            listener.authenticated(me, status);
            Toast toast = Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, dp(80));
            toast.show();
        });
    }

    /**
     * Drops the action once closed or when the activity is destroyed or finishing, so late network
     * results never touch dead views.
     */
    void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            if (!closed && !activity.isDestroyed() && !activity.isFinishing()) {
                action.run();
            }
        });
    }

    String masked(String value) {
        if (emailMode) {
            int split = value.indexOf('@');
            return split > 0 ? value.substring(0, Math.min(split, 2)) + "***"
                    + value.substring(split) : value;
        }
        return value.length() == 11
                ? value.substring(0, 3) + " **** " + value.substring(7)
                : value;
    }

    /**
     * Single-line, borderless field with Done as the keyboard action; the password flag masks the
     * input.
     */
    EditText edit(String hint, boolean password) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setTextSize(15);
        NativeDesign.type(field, 15, 0xFF191C1F, false);
        field.setHintTextColor(0xFF949EB0);
        field.setBackground(null);
        field.setPadding(dp(15), dp(10), dp(14), dp(10));
        field.setMinHeight(dp(50));
        field.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        return field;
    }

    LinearLayout inputShell() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackground(NativeDesign.surface(activity, 0xFFFFFFFF, 0xFFFBFCFF, 16, 0xFFE4E7F1));
        return layout;
    }

    TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        NativeDesign.type(view, sp, color, bold);
        return view;
    }

    LinearLayout col() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Spacer 1px wide and height dp tall.
     */
    void gap(LinearLayout parent, int height) {
        parent.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(height)));
    }

    int dp(int value) {
        return NativeDesign.dp(activity, value);
    }

    /**
     * Converts fractional dp to rounded pixels, e.g. 1.4 at density 2.75 gives 3.85, which rounds
     * to 4.
     */
    int px(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Paints a diagonal pale gradient, then a translucent radial glow centred at 98% of the width
     * and 12% of the height. The radius is 72% of the width, at least 1 because RadialGradient
     * needs a positive radius. Shaders are rebuilt on each draw so they track the bounds. Alpha
     * and colour filters are ignored and the result is reported opaque.
     */
    static final class Backdrop extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect area = getBounds();
            paint.setShader(new LinearGradient(0, 0, area.width(), area.height(),
                    new int[]{0xFFF0F1FF, 0xFFF7F8FF, 0xFFFFFFFF}, null,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(area, paint);
            paint.setShader(new RadialGradient(area.width() * .98f, area.height() * .12f,
                    Math.max(1, area.width() * .72f), new int[]{0x23494FDF, 0x00494FDF},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(area, paint);
            paint.setShader(null);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    /**
     * Thin progress bar for the code entry; shown eases toward target and onDraw paints the eased
     * value.
     */
    static final class CodeProgress extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float density;
        float target;
        float shown;

        CodeProgress(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            paint.setAntiAlias(true);
        }

        /**
         * Clamps to 0..1 and animates from the current shown value. The duration is 0 when motion
         * is off, which jumps straight to the target.
         */
        void to(float percent) {
            target = Math.max(0, Math.min(1, percent));
            ValueAnimator animator = ValueAnimator.ofFloat(shown, target);
            animator.setDuration(NativeMotion.enabled(getContext()) ? 240 : 0);
            animator.addUpdateListener(change -> {
                shown = (Float) change.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A 3dp track centred vertically. The fill is at least one track height wide, so a
            // small fraction still draws a rounded dot. The gradient spans the target width, at
            // least twice the height, so its colours do not stretch during the animation.
            float height = 3 * density;
            float top = (getHeight() - height) / 2;
            paint.setShader(null);
            paint.setColor(0xFFE6E9F5);
            canvas.drawRoundRect(0, top, getWidth(), top + height, height / 2, height / 2, paint);
            if (shown > 0) {
                paint.setShader(new LinearGradient(0, 0, Math.max(target * getWidth(), 2 * height), 0,
                        0xFF494FDF, 0xFF7C5CF2, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(0, top, Math.max(height, getWidth() * shown), top + height,
                        height / 2, height / 2, paint);
                paint.setShader(null);
            }
        }
    }
}
