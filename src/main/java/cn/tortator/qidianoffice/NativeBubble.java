/*
 * A vertical LinearLayout drawn as a rounded bubble whose width shrinks to fit its widest child.
 * The constructor sets padding, a two-tone gradient background with one tight corner, and a
 * stroke, all chosen by the mine flag. onMeasure estimates each visible child's natural width,
 * clamps it to the usable width, and then has the normal layout pass run at that exact width.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeBubble extends LinearLayout {
    final int maximum;
    NativeBubble(Context ctx, boolean mine, int maxW) {
        super(ctx);
        setOrientation(VERTICAL);
        // The width cap is the smaller of the caller's limit and the dp(360) value.
        maximum = Math.min(maxW, NativeDesign.dp(ctx, 360));
        setPadding(NativeDesign.dp(ctx, 15), NativeDesign.dp(ctx,11), NativeDesign.dp(ctx,15), NativeDesign.dp(ctx,11));
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{mine ? 0xfff0f2ff : 0xffffffff, mine ? 0xffe9edff : 0xfffdfdff});
        float large = NativeDesign.dp(ctx, 12);
        float small = NativeDesign.dp(ctx, 4);
        // Radii come in x,y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners; mine puts the small corner at top-right, otherwise it goes at top-left.
        g.setCornerRadii(mine ? new float[]{large, large, small, small, large, large, large,
                large} : new float[]{small, small, large, large, large, large, large, large});
        g.setStroke(Math.max(1, NativeDesign.dp(ctx, .6f)), mine ? 0xffdfe3f5 : 0xffe9ebf0);
        setBackground(g);
        setElevation(0);
        if (Build.VERSION.SDK_INT >= 28) {
            setOutlineAmbientShadowColor(0xffdfd2df);
            setOutlineSpotShadowColor(0xffdfd2df);
        }
    }
    @Override protected void onMeasure(int ws, int hs) {
        // An unspecified spec sets no parent limit, so the cap is used.
        int width = MeasureSpec.getMode(ws) == MeasureSpec.UNSPECIFIED ? maximum :
                MeasureSpec.getSize(ws);
        int limited = Math.max(1, Math.min(maximum, width));
        int inner = Math.max(1, limited - getPaddingLeft() - getPaddingRight());
        int desired = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int childWidth;
            if (child instanceof TextView) {
                // TextView 按文本的期望宽度计算, 不对其调用 measure.
                TextView text = (TextView) child;
                // Uses the width of the text on one unwrapped line plus its compound padding; long
                // text overshoots here and is clamped to inner below.
                childWidth = (int)Math.ceil(Layout.getDesiredWidth(text.getText(),
                        text.getPaint())) + text.getCompoundPaddingLeft() +
                        text.getCompoundPaddingRight();
                childWidth = Math.max(childWidth, text.getMinWidth());
            } else {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                // A positive fixed width is used as it is; match_parent and wrap_content are
                // negative and so get measured.
                if (params.width > 0) childWidth = params.width;
                else {
                    child.measure(MeasureSpec.makeMeasureSpec(inner, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    childWidth = child.getMeasuredWidth();
                }
            }
            desired = Math.max(desired, Math.min(inner, childWidth));
        }
        // e.g. limited 900, padding 45 per side, widest child 300: inner is 810 and the result is
        // 390, as long as dp(44) is below that.
        int finalWidth = Math.min(limited, Math.max(NativeDesign.dp(getContext(), 44),
                desired + getPaddingLeft() + getPaddingRight()));
        // The height spec passes through unchanged, so text wraps in the normal pass at this final
        // width.
        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), hs);
    }
}
