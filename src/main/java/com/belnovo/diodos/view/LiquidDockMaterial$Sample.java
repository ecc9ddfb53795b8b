/*
 * Immutable value holder for one set of dock material parameters: blur, saturation, lens and panel
 * sizes named in dp, and separate surface alpha values for light and dark appearance. Equality and
 * hashing cover all seven fields, so two samples built from the same numbers are interchangeable
 * as map keys or when checking whether anything changed.
 */
package com.belnovo.diodos.view;

public final class LiquidDockMaterial$Sample {
    public final float blurDp;
    public final float saturation;

    public final float lensHeightDp;

    public final float lensAmountDp;

    public final float panelHeightDp;

    public final int lightSurfaceAlpha;

    public final int darkSurfaceAlpha;

    public LiquidDockMaterial$Sample(float blurDp, float saturation, float lensHeightDp, float lensAmountDp, float panelHeightDp, int lightSurfaceAlpha, int darkSurfaceAlpha) {
        this.blurDp = blurDp;
        this.saturation = saturation;
        this.lensHeightDp = lensHeightDp;
        this.lensAmountDp = lensAmountDp;
        this.panelHeightDp = panelHeightDp;
        this.lightSurfaceAlpha = lightSurfaceAlpha;
        this.darkSurfaceAlpha = darkSurfaceAlpha;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with the usual multiplier 31; float fields enter through their bit
        // patterns, which matches the Float.compare test in equals.
        return (((((((((((Float.floatToIntBits(this.blurDp) * 31) + Float.floatToIntBits(this.saturation)) * 31) + Float.floatToIntBits(this.lensHeightDp)) * 31) + Float.floatToIntBits(this.lensAmountDp)) * 31) + Float.floatToIntBits(this.panelHeightDp)) * 31) + this.lightSurfaceAlpha) * 31) + this.darkSurfaceAlpha;
    }

    @Override
    public final String toString() {
        return "Sample(blurDp=" + this.blurDp + ", saturation=" + this.saturation + ", lensHeightDp=" + this.lensHeightDp + ", lensAmountDp=" + this.lensAmountDp + ", panelHeightDp=" + this.panelHeightDp + ", lightSurfaceAlpha=" + this.lightSurfaceAlpha + ", darkSurfaceAlpha=" + this.darkSurfaceAlpha + ")";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LiquidDockMaterial$Sample)) {
            return false;
        }
        LiquidDockMaterial$Sample sample = (LiquidDockMaterial$Sample) obj;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==, so
        // equal samples always produce equal hash codes.
        return Float.compare(this.blurDp, sample.blurDp) == 0 && Float.compare(this.saturation, sample.saturation) == 0 && Float.compare(this.lensHeightDp, sample.lensHeightDp) == 0 && Float.compare(this.lensAmountDp, sample.lensAmountDp) == 0 && Float.compare(this.panelHeightDp, sample.panelHeightDp) == 0 && this.lightSurfaceAlpha == sample.lightSurfaceAlpha && this.darkSurfaceAlpha == sample.darkSurfaceAlpha;
    }
}
