/*
 * Immutable bundle of a dark-mode flag and fourteen int colour values used to draw the proxy
 * screen's rows, node area and delay text. Every field is set once in the constructor and never
 * changes. Equality and hashing both cover all fifteen fields in the same order, so two palettes
 * built from the same inputs compare equal and hash alike, and a palette can be compared by value
 * or used as a map key.
 */
package com.belnovo.diodos.adapter;

/**
 * 代理页样式令牌: 是否暗色主题以及各行、节点区、延迟着色所用的颜色值.
 */
public final class ProxyThemePalette {
    public final boolean dark;

    public final int card;
    public final int groupName;
    public final int groupDetail;
    public final int expand;
    public final int divider;

    public final int nodeList;
    public final int nodeCard;
    public final int nodeName;
    public final int nodeProtocol;
    public final int nodeDelay;
    public final int nodeSelected;

    public final int themeColor;
    public final int delayGood;
    public final int delayFailed;

    /**
     * Arguments are assigned to fields strictly by position, and fourteen of them share the int
     * type, so swapping two colours in a call still compiles and only shows up on screen.
     */
    public ProxyThemePalette(boolean dark, int card, int groupName, int groupDetail, int expand,
                             int divider, int nodeList, int nodeCard, int nodeName, int nodeProtocol,
                             int nodeDelay, int nodeSelected, int themeColor, int delayGood,
                             int delayFailed) {
        this.dark = dark;
        this.card = card;
        this.groupName = groupName;
        this.groupDetail = groupDetail;
        this.expand = expand;
        this.divider = divider;
        this.nodeList = nodeList;
        this.nodeCard = nodeCard;
        this.nodeName = nodeName;
        this.nodeProtocol = nodeProtocol;
        this.nodeDelay = nodeDelay;
        this.nodeSelected = nodeSelected;
        this.themeColor = themeColor;
        this.delayGood = delayGood;
        this.delayFailed = delayFailed;
    }

    @Override
    public int hashCode() {
        // Seeds with 1231 for dark and 1237 for light, the same constants Boolean.hashCode uses.
        // Each int is then folded in with the usual multiply-by-31 step in declaration order, and
        // int overflow simply wraps.
        int result = (dark ? 1231 : 1237);
        result = result * 31 + card;
        result = result * 31 + groupName;
        result = result * 31 + groupDetail;
        result = result * 31 + expand;
        result = result * 31 + divider;
        result = result * 31 + nodeList;
        result = result * 31 + nodeCard;
        result = result * 31 + nodeName;
        result = result * 31 + nodeProtocol;
        result = result * 31 + nodeDelay;
        result = result * 31 + nodeSelected;
        result = result * 31 + themeColor;
        result = result * 31 + delayGood;
        result = result * 31 + delayFailed;
        return result;
    }

    @Override
    public String toString() {
        // Colours print as signed decimal ints, so an opaque colour such as 0xFF000000 appears as
        // -16777216.
        return "ProxyThemePalette(dark=" + dark
                + ", card=" + card
                + ", groupName=" + groupName
                + ", groupDetail=" + groupDetail
                + ", expand=" + expand
                + ", divider=" + divider
                + ", nodeList=" + nodeList
                + ", nodeCard=" + nodeCard
                + ", nodeName=" + nodeName
                + ", nodeProtocol=" + nodeProtocol
                + ", nodeDelay=" + nodeDelay
                + ", nodeSelected=" + nodeSelected
                + ", themeColor=" + themeColor
                + ", delayGood=" + delayGood
                + ", delayFailed=" + delayFailed + ")";
    }

    @Override
    public boolean equals(Object other) {
        // The identity check short-circuits the common case. The instanceof test also returns
        // false for null. The fields are then compared in the same order as hashCode, and the
        // first mismatch returns false.
        if (this == other) return true;
        if (!(other instanceof ProxyThemePalette)) return false;
        ProxyThemePalette o = (ProxyThemePalette) other;
        if (dark != o.dark) return false;
        if (card != o.card) return false;
        if (groupName != o.groupName) return false;
        if (groupDetail != o.groupDetail) return false;
        if (expand != o.expand) return false;
        if (divider != o.divider) return false;
        if (nodeList != o.nodeList) return false;
        if (nodeCard != o.nodeCard) return false;
        if (nodeName != o.nodeName) return false;
        if (nodeProtocol != o.nodeProtocol) return false;
        if (nodeDelay != o.nodeDelay) return false;
        if (nodeSelected != o.nodeSelected) return false;
        if (themeColor != o.themeColor) return false;
        if (delayGood != o.delayGood) return false;
        if (delayFailed != o.delayFailed) return false;
        return true;
    }
}
