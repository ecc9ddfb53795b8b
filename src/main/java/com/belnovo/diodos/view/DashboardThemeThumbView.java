/*
 * Draws a small preview of a dashboard theme: a rounded background with card outlines laid out on
 * it. Setting a theme or getting a new size calls rebuild. rebuild makes fresh drawables for the
 * current theme and size, stores them in background and cards, and asks for a redraw. onDraw then
 * only paints whatever rebuild last stored. Its height is fixed by desiredHeight, and its width is
 * taken from the parent.
 */
package com.belnovo.diodos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import kotlin.NoWhenBranchMatchedException;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.store.model.DashboardTheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 仪表盘主题缩略图：在画布上按主题绘制背景与卡片轮廓。
 */
public final class DashboardThemeThumbView extends View {

    /**
     * Defaults to Gradient. Only setDashboardTheme rebuilds the drawables; writing this public
     * field directly changes nothing until the next rebuild.
     */
    public DashboardTheme dashboardTheme = DashboardTheme.Gradient;

    /**
     * These pixel sizes are worked out once, at construction, and truncated to whole pixels. At
     * density 2.75, inset becomes 16 (from 16.5), gap becomes 11 and desiredHeight becomes 181.
     */
    public final float density = getResources().getDisplayMetrics().density;
    public final int inset = (int) (6 * density);
    public final int gap = (int) (4 * density);
    public final int desiredHeight = (int) (66 * density);

    /**
     * Holds the drawables from the last rebuild that went through. Before the view has a size,
     * background is null and cards is empty, so onDraw paints nothing.
     */
    public GradientDrawable background;
    public List<GradientDrawable> cards = Collections.emptyList();

    public DashboardThemeThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final DashboardTheme getDashboardTheme() {
        return dashboardTheme;
    }

    /**
     * If this is called before layout, rebuild returns early, and onSizeChanged builds the
     * drawables once the size is known.
     */
    public final void setDashboardTheme(DashboardTheme theme) {
        this.dashboardTheme = theme;
        rebuild();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        rebuild();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the width size whatever the spec mode and ignores the height spec, so the view is
        // always desiredHeight tall.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w, desiredHeight);
    }

    public final void rebuild() {
        // A zero width or height skips the whole build, so no bounds or cell sizes are ever worked
        // out from an empty area.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float radius = 9f * density;

        GradientDrawable bg;
        List<GradientDrawable> cardList;

        // 按主题序号：0 渐变卡片，1 纯色卡片，2 渐变背景加单张半透明卡片
        switch (dashboardTheme.ordinal()) {
            case 0: {
                int surface = ContextCompat.getColor(getContext(), R.color.theme_thumb_surface);
                bg = new GradientDrawable();
                bg.setColor(surface);

                // mutate() gives each drawable its own state, so the corner radius and bounds set
                // below do not carry over to other users of the same resources.
                Drawable[] gradCards = new Drawable[]{
                        ContextCompat.getDrawable(getContext(), R.drawable.bg_gradient_blue).mutate(),
                        ContextCompat.getDrawable(getContext(), R.drawable.bg_gradient_green).mutate(),
                        ContextCompat.getDrawable(getContext(), R.drawable.bg_gradient_blue_purple).mutate(),
                };
                List<GradientDrawable> gd = new ArrayList<>();
                for (Drawable d : gradCards) {
                    gd.add((GradientDrawable) d);
                }
                cardList = gd;
                break;
            }
            case 1: {
                int surface = ContextCompat.getColor(getContext(), R.color.theme_thumb_surface);
                int cardFill = ContextCompat.getColor(getContext(), R.color.theme_thumb_card);
                bg = new GradientDrawable();
                bg.setColor(surface);

                List<GradientDrawable> flatCards = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    GradientDrawable g = new GradientDrawable();
                    g.setColor(cardFill);
                    flatCards.add(g);
                }
                cardList = flatCards;
                break;
            }
            case 2: {
                // Three fixed colors blend from bottom-left to top-right, behind a single white
                // card at alpha 82 out of 255.
                int c1 = 0xFF7A5BFF;
                int c2 = 0xFFFF7A88;
                int c3 = 0xFFFFCC66;
                bg = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{c1, c2, c3});
                int cardWhite = Color.argb(82, 255, 255, 255);
                GradientDrawable overlay = new GradientDrawable();
                overlay.setColor(cardWhite);
                cardList = Collections.singletonList(overlay);
                break;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }

        // Adding inset to the card radius makes the outer corner curve around the cards' corners,
        // which sit inset pixels further in.
        bg.setCornerRadius(inset + radius);
        bg.setBounds(0, 0, getWidth(), getHeight());
        this.background = bg;

        int w = getWidth();
        int h = getHeight();
        // Example with w=300, h=180, inset=16, gap=11: gridW=268, gridH=148, cellW=128, cellH=68.
        // That gives rects (16,16,284,84), (16,95,144,164) and (156,95,284,164).
        int gridW = w - 2 * inset;
        int gridH = h - 2 * inset;
        int cellW = (gridW - gap) / 2;
        int cellH = (gridH - gap) / 2;

        // The first card spans the whole top row, and the other two share the bottom row with gap
        // between them.
        List<Rect> rects = Arrays.asList(
                new Rect(inset, inset, w - inset, inset + cellH),
                new Rect(inset, inset + cellH + gap, inset + cellW, h - inset),
                new Rect(w - inset - cellW, inset + cellH + gap, w - inset, h - inset)
        );

        int idx = 0;
        for (GradientDrawable card : cardList) {
            card.setCornerRadius(radius);
            Rect rect;
            // A single card, from theme case 2, fills the whole inset area. Otherwise the three
            // cards take the three rects by index.
            if (cardList.size() == 1) {
                rect = new Rect(inset, inset, w - inset, h - inset);
            } else {
                rect = rects.get(idx);
            }
            card.setBounds(rect);
            idx++;
        }
        this.cards = cardList;
        // Without this, the new drawables would only show up on some later redraw.
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The background is drawn first, so the cards paint over it.
        if (background != null) {
            background.draw(canvas);
        }
        for (GradientDrawable d : cards) {
            d.draw(canvas);
        }
    }
}
