/*
 * Callback receiving a slot, a start and length span, and a pct value.
 */
package com.belnovo.diodos.view;

public interface StyleSink {
    void style(int slot, int start, int length, int pct);
}
