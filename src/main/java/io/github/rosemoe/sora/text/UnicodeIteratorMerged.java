/*
 * Holds per-line iteration state (the line, code point, end and limit) and hands finished
 * iterators back to a shared static pool for reuse.
 */
package io.github.rosemoe.sora.text;

import okhttp3.ConnectionPoolMerged;

/**
 * Iterator for characters in a {@link ContentLine}.
 * <p>
 * Instances are kept in a shared pool, so callers must not keep an iterator and use it after it has been recycled.
 */
public final class UnicodeIteratorMerged {

    public static final ConnectionPoolMerged sPool = new ConnectionPoolMerged(22);
    public ContentLine text;
    public int codePoint;
    public int end;

    @SuppressWarnings("FieldCanBeLocal")
    public int limit;

    public final void recycle() {
        // Dropping the line reference stops a pooled iterator from keeping its text reachable.
        text = null;
        synchronized (sPool) {
            // Put this iterator into the first free slot of the pool, if any
            Object[] slots = (Object[]) sPool.delegate;
            // The scan runs under the pool's lock; when no slot is null, the iterator is not
            // pooled at all.
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null) {
                    slots[i] = this;
                    return;
                }
            }
        }
    }
}
