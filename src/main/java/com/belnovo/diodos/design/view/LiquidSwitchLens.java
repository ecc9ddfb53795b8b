/*
 * Builds the GPU resources for a lens effect over its owner view: three RuntimeShaders compiled
 * from raw resource source text, two RenderNodes, a blur RenderEffect and an anti-aliased,
 * bitmap-filtering Paint. Everything is created eagerly in the constructor and sized from 0.8
 * times the display density. Constructing it therefore requires an Android version that provides
 * RuntimeShader (API 33). The remaining fields are reusable scratch objects and capture state held
 * alongside these resources.
 */
package com.belnovo.diodos.design.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.view.View;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.SharedAction;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.io.CloseableKt;

public final class LiquidSwitchLens {
    public final int captureMargin;
    public final Path path = new Path();
    public final RectF localThumb = new RectF();
    public final int[] location = new int[2];
    public final int[] sourceLocation = new int[2];
    public final ArrayList<View> ancestors = new ArrayList();
    public final View owner;
    public final float density;
    public final RuntimeShader refraction;
    public final RuntimeShader innerShadow;
    public final Paint paint;
    public final RuntimeShader highlight;
    public final RenderNode node;
    public final RenderNode highlightNode;
    public final RenderEffect highlightBlurEffect;
    public Bitmap bitmap;
    public Canvas bitmapCanvas;
    public boolean captureFailed;

    public LiquidSwitchLens(View view) {
        owner = view;
        // Example: a display density of 2.5 gives 2.0 here, which yields a captureMargin of 40 px
        // and a blur radius of about 0.33 px on both axes.
        density = owner.getResources().getDisplayMetrics().density * 0.8f;
        captureMargin = (int) (20.0f * this.density);
        refraction = shader(R.raw.design_liquid_switch_lens);
        highlight = shader(R.raw.design_liquid_switch_highlight);
        innerShadow = shader(R.raw.design_liquid_switch_inner_shadow);
        node = new RenderNode("liquidSwitchLens");
        highlightNode = new RenderNode("liquidSwitchHighlight");
        highlightBlurEffect = RenderEffect.createBlurEffect(this.density / 6.0f, this.density / 6.0f, Shader.TileMode.CLAMP);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; bitmap filtering smooths scaled bitmap draws.
        paint = new Paint(1);
        paint.setFilterBitmap(true);
    }

    /**
     * Reads the whole raw resource as UTF-8 text and compiles it. If the shader source is invalid,
     * the RuntimeShader constructor throws, and the exception propagates out of the lens
     * constructor.
     */
    public final RuntimeShader shader(int resId) {
        InputStream inputStream = owner.getResources().openRawResource(resId);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
        String string;
        try {
            string = TextStreamsKt.readText(bufferedReader);
        } catch (Throwable error) {
            // The read error is rethrown only after closeFinally receives it, so the reader is
            // closed on the failure path as well as the success path.
            try {
                throw error;
            } finally {
                CloseableKt.closeFinally(bufferedReader, error);
            }
        }
        CloseableKt.closeFinally(bufferedReader, null);
        return new RuntimeShader(string);
    }

    /**
     * Draws the row around the owner into canvas, in coordinates relative to location: the
     * ancestors' backgrounds from the outermost inward, then the row itself.
     */
    public final void captureRow(View row, Canvas canvas) {
        new SharedAction(this, row, canvas, 8).invoke();
    }
}
