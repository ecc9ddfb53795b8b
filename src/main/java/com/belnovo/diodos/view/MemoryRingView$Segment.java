/*
 * Value pair for one ring segment: an amount whose share of the segments' sum sets its sweep, and
 * the colour its arc is painted with. Equality and hashing cover both fields.
 */
package com.belnovo.diodos.view;

public final class MemoryRingView$Segment {
    /**
     * Only compared with the sum over one list, so units need only match within that list; e.g. 3
     * out of 4 gives a 270-degree sweep.
     */
    public final long value;
    public final int color;

    public MemoryRingView$Segment(long value, int color) {
        this.value = value;
        this.color = color;
    }

    @Override
    public final int hashCode() {
        return (Long.hashCode(this.value) * 31) + Integer.hashCode(this.color);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MemoryRingView$Segment)) {
            return false;
        }
        MemoryRingView$Segment segment = (MemoryRingView$Segment) obj;
        return this.value == segment.value && this.color == segment.color;
    }

    @Override
    public final String toString() {
        return "Segment(value=" + this.value + ", color=" + this.color + ')';
    }
}
