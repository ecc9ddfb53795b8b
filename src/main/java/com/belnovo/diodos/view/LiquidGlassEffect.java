/*
 * Pairs a render node with a runtime shader compiled from a raw text resource. The constructor
 * reads the whole resource as UTF-8, closes the reader and compiles the source. The public float
 * fields for position, size, corner radii, resolution and effect strength are not set here, so
 * they start at zero until callers assign them.
 */
package com.belnovo.diodos.view;

import android.content.Context;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;

import com.belnovo.diodos.meta.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

public final class LiquidGlassEffect {

    public final RenderNode node;

    public final RuntimeShader shader;
    public float centerX;
    public float centerY;
    public float sizeX;
    public float sizeY;
    public float radiusLeftTop;
    public float radiusRightTop;
    public float radiusRightBottom;
    public float radiusLeftBottom;
    public float resolutionX;
    public float resolutionY;
    public float thickness;
    public float index;
    public float intensity;
    public float blurRadiusPx;

    public LiquidGlassEffect(Context context, RenderNode node) {
        this.node = node;

        InputStream stream = context.getResources().openRawResource(R.raw.liquid_glass_shader);
        Charset charset = Charsets.UTF_8;
        InputStreamReader inputStreamReader = new InputStreamReader(stream, charset);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
        String source;
        // On failure the original throwable is rethrown after the reader and that throwable are
        // passed to closeFinally; on success the call below gets null instead.
        try {
            source = TextStreamsKt.readText(bufferedReader);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(bufferedReader, th);
            }
        }
        CloseableKt.closeFinally(bufferedReader, null);
        // RuntimeShader needs API 33, and source that fails to compile raises an
        // IllegalArgumentException that escapes this constructor.
        this.shader = new RuntimeShader(source);
    }
}
