/*
 * Lays children left to right and wraps to a new row when the next child would pass the width
 * inside the padding, with gapX between items and gapY between rows. onMeasure and onLayout apply
 * the same wrap test, so the measured height matches the rows that are placed. GONE children take
 * no space.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ChipFlow extends ViewGroup {
  /**
   * Pixel gaps, 6 dp each by default.
   */
  private int gapX, gapY;

  public ChipFlow(Context context) { super(context); init(context); }

  public ChipFlow(Context context, AttributeSet attrs) { super(context, attrs); init(context); }

  private void init(Context context) {
    gapX = NativeDesign.dp(context, 6);
    gapY = NativeDesign.dp(context, 6);
  }

  /**
   * Values are in pixels; requestLayout makes the new gaps take effect in both measure and layout.
   */
  public void setGap(int x, int y) {
    gapX = x;
    gapY = y;
    requestLayout();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int outerWidth = MeasureSpec.getSize(widthMeasureSpec);
    // An unspecified width falls back to the screen width, so wrapping still has a limit.
    if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
      outerWidth = getResources().getDisplayMetrics().widthPixels;
    }
    int availableWidth = Math.max(0, outerWidth - getPaddingLeft() - getPaddingRight());
    int rowWidth = 0, rowHeight = 0, totalHeight = 0;
    for (int index = 0; index < getChildCount(); index++) {
      View child = getChildAt(index);
      if (child.getVisibility() == GONE) continue;
      measureChild(child, MeasureSpec.makeMeasureSpec(outerWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
      int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
      // Example with availableWidth 100, gap 6 and children 40, 40, 30: the row grows 40, then 86,
      // then 86+6+30 is 122, which is past 100, so 30 starts row two. rowWidth > 0 means a child
      // wider than the row still gets placed, alone on its row.
      if (rowWidth > 0 && rowWidth + gapX + childWidth > availableWidth) {
        totalHeight += rowHeight + gapY;
        rowWidth = childWidth;
        rowHeight = childHeight;
      } else {
        rowWidth += rowWidth == 0 ? childWidth : gapX + childWidth;
        rowHeight = Math.max(rowHeight, childHeight);
      }
    }
    // Only finished rows were added in the loop, so the last row's height is added here; with no
    // visible children the height is just the padding.
    setMeasuredDimension(outerWidth, resolveSize(totalHeight + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int availableWidth = Math.max(0, right - left - getPaddingLeft() - getPaddingRight());
    int x = 0, y = getPaddingTop(), rowHeight = 0;
    for (int index = 0; index < getChildCount(); index++) {
      View child = getChildAt(index);
      if (child.getVisibility() == GONE) continue;
      int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
      // This is the same wrap test as in onMeasure, so rows break at the same children.
      if (x > 0 && x + gapX + childWidth > availableWidth) {
        x = 0;
        y += rowHeight + gapY;
        rowHeight = 0;
      }
      if (x > 0) x += gapX;
      int childLeft = getPaddingLeft() + x;
      // Children sit at the top of their row; a shorter child is not centred within the row's
      // height.
      child.layout(childLeft, y, childLeft + childWidth, y + childHeight);
      x += childWidth;
      rowHeight = Math.max(rowHeight, childHeight);
    }
  }
}
