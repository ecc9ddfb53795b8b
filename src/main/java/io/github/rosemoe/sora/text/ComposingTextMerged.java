/*
 * Holds a composing text range; isComposing reports true when the preset flag is set or both
 * bounds are non-negative, and clears that flag on every call.
 */
package io.github.rosemoe.sora.text;

public final class ComposingTextMerged {
    public int startIndex;
    public int endIndex;
    public boolean preSetComposing;

    public ComposingTextMerged(int startIndex, int endIndex, boolean preSetComposing) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.preSetComposing = preSetComposing;
    }

    public boolean isComposing() {
        boolean ret = preSetComposing || (startIndex >= 0 && endIndex >= 0);
        preSetComposing = false;
        return ret;
    }

    public ComposingTextMerged() {}
}
