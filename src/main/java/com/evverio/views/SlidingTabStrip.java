/*
 * A LinearLayout whose children are the tab views, with onDraw painting an indicator, a bottom
 * border and dividers over them. The owning layout calls setScrollPosition while paging scrolls.
 * The indicator's bounds and color are then interpolated between the tab at selectedPosition and
 * the next one by positionOffset. Colors come from a custom TabColorizer when one is set, or
 * otherwise from DefaultTabColors. Setting indicator or divider color arrays discards any custom
 * colorizer, and every setter invalidates the view to force a redraw.
 */
package com.evverio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Tab strip that draws the selected-tab indicator, a bottom border and dividers between tabs.
 */
class SlidingTabStrip extends LinearLayout 
{
    /**
     * Alpha applied to the theme foreground color for the full-width bottom border.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final byte DEFAULT_DIVIDER_COLOR_ALPHA = 0x20;
    /**
     * Share of the strip height used by each divider; onDraw clamps it to 0..1, so 0.5 draws
     * dividers half as tall as the strip.
     */
    private float dividerHeightFraction = .5f;
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int borderColor;
    private final int indicatorThickness;
    private final Paint dividerPaint;
    private int selectedPosition;
    private float positionOffset;
    private final Paint indicatorPaint;
    private final DefaultTabColors defaultTabColors;
    private SlidingTabLayout.TabColorizer customTabColors;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout without a background skips onDraw by default; this makes the indicator
        // and dividers draw.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // Resolves references so that outValue.data holds the final foreground color, which is
        // then used for both the border and the divider defaults.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        borderColor = SlidingTabStrip.withAlpha(themeForegroundColor, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

        defaultTabColors = new DefaultTabColors();
        defaultTabColors.setIndicatorColors(0xFF33b5e5);
        defaultTabColors.setDividerColors(SlidingTabStrip.withAlpha(themeForegroundColor, DEFAULT_DIVIDER_COLOR_ALPHA));

        // Sizes are given in dp and converted to pixels: at density 2.0 the border is 4 px, the
        // indicator 16 px and the divider stroke 2 px.
        bottomBorderThickness = (int) (2 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(borderColor);
        indicatorThickness = (int) (8 * density);
        indicatorPaint = new Paint();
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1 * density));

    }

    /**
     * Ratio weights color1 and the result is always opaque. For red channels 200 and 100 at ratio
     * 0.25, the result is 200*0.25 + 100*0.75 = 125.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        final float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        final float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        final float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Keeps the RGB channels of color and replaces only its alpha.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * position is the tab on the left, and offset is how far (0..1) the strip has moved toward
     * position + 1.
     */
    void setScrollPosition(int position, float offset) {
        // Once tabs exist, position must index an existing child, because onDraw reads that
        // child's bounds.
        selectedPosition = position;
        positionOffset = offset;
        invalidate();
    }

    void setCustomTabColors(SlidingTabLayout.TabColorizer customTabColors) {
        this.customTabColors = customTabColors;
        invalidate();
    }

    void setIndicatorColors(int... colors) {
        customTabColors = null;
        defaultTabColors.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        customTabColors = null;
        defaultTabColors.setDividerColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // Clamps the fraction so that a value outside 0..1 cannot make dividers longer than the
        // strip or negative.
        final float dividerFraction = Math.min(Math.max(0f, dividerHeightFraction), 1f);
        int dividerLength = (int) (dividerFraction * height);

        final SlidingTabLayout.TabColorizer tabColorizer = customTabColors != null ? customTabColors : defaultTabColors;

        if (childCount > 0) {
            View selectedTab = getChildAt(selectedPosition);
            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation only happens while moving toward a tab that exists; on the last tab
            // the indicator stays put.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // nextColor comes first so the offset weights the incoming tab: offset 0 keeps
                    // the current color and offset 1 reaches the next.
                    color = SlidingTabStrip.blendColors(nextColor, color, positionOffset);
                }

                View nextTab = getChildAt(selectedPosition + 1);
                // With offset 0.25, a tab spanning 0..100 and a next tab spanning 100..220, left =
                // 25 and right = 0.25*220 + 0.75*100 = 130.
                left = (int) (positionOffset * nextTab.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTab.getRight() + (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);
            
            // The indicator sits flush with the bottom edge and is indicatorThickness pixels tall.
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }
        
        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
     // Vertical separators between the titles
        int separatorTop = (height - dividerLength) / 2;
        // Stops before the last child so no divider follows the final tab. Each divider is drawn
        // at a tab's right edge and centred vertically: height 48 with length 24 gives top 12.
        for (int i = 0; i < (childCount - 1); i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerLength, dividerPaint);
        }
    }

    /**
     * Each array needs at least one color, since position % length divides by the length; with 3
     * colors, position 4 uses index 1.
     */
    private static class DefaultTabColors implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setDividerColors(int... colors) {
            // Stores the given array itself, so the palette repeats by position modulo its length.
            dividerColors = colors;
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }
    }
}
