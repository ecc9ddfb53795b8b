/*
 * Holds the state for a glass-style backdrop: a RenderNode, a RuntimeShader built from a raw
 * shader resource, a ClearGlassHighlight, two coordinate buffers, a clip Path, and a RenderEffect
 * cached together with its key string. The constructor creates all of it. effect starts null and
 * effectKey starts empty. Every other field is final, so only those two can be replaced later.
 */
package com.belnovo.diodos.design.dialog;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;

import com.belnovo.diodos.design.view.ClearGlassHighlight;
import com.belnovo.diodos.meta.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.io.CloseableKt;

public final class GlassBackdrop {
    public RenderEffect effect;
    public final boolean dark;
    /**
     * Pixels per density-independent pixel, taken from the display metrics. For example, a density
     * of 3.0 turns 10dp into 30px.
     */
    public final float density;
    public final RenderNode node;
    public final RuntimeShader lens;
    public final ClearGlassHighlight highlight;
    public final int[] hostLocation;
    public final int[] sourceLocation;
    public final Path clip;
    public String effectKey;

    public GlassBackdrop(Context context, boolean z) {
        this.dark = z;
        this.density = context.getResources().getDisplayMetrics().density;
        this.node = new RenderNode("glassBackdrop");
        // Load the lens shader source from the raw resource.
        InputStream stream = context.getResources().openRawResource(R.raw.design_liquid_glass_lens);
        Charset charset = Charsets.UTF_8;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset), 8192);
        String shaderSource;
        // If reading throws, closeFinally receives the reader and that throwable before the
        // throwable is rethrown. On success closeFinally is called with null. Either way the
        // reader is handed to closeFinally.
        try {
            shaderSource = TextStreamsKt.readText(reader);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(reader, e);
            }
        }
        CloseableKt.closeFinally(reader, null);
        // The shader is built only after the whole source has been read. A read failure therefore
        // ends the constructor before lens is assigned.
        this.lens = new RuntimeShader(shaderSource);
        this.highlight = new ClearGlassHighlight(context);
        // Each location array holds two ints, and both start at zero.
        this.hostLocation = new int[2];
        this.sourceLocation = new int[2];
        this.clip = new Path();
        this.effectKey = "";
    }
}
