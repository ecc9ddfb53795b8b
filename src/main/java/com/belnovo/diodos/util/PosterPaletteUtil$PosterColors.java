/*
 * Immutable pair of color ints with value equality; instances holding the same theme and accent
 * compare equal and hash alike.
 */
package com.belnovo.diodos.util;

/** Generated colors for one poster. */
public final class PosterPaletteUtil$PosterColors {
    public final int theme;
    public final int accent;

    public PosterPaletteUtil$PosterColors(int theme, int accent) {
        this.theme = theme;
        this.accent = accent;
    }

    @Override public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PosterPaletteUtil$PosterColors)) return false;
        PosterPaletteUtil$PosterColors that = (PosterPaletteUtil$PosterColors) o;
        return theme == that.theme && accent == that.accent;
    }

    /**
     * Combines both fields, so theme 1 with accent 2 gives 33; int overflow simply wraps.
     */
    @Override public final int hashCode() { return 31 * theme + accent; }

    @Override public final String toString() {
        return "PosterColors(theme=" + theme + ", accent=" + accent + ')';
    }
}
