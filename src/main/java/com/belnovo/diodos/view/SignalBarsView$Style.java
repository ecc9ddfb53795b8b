/*
 * Picks the shape SignalBarsView draws: BARS for rising bars and WIFI for stacked arc bands.
 */
package com.belnovo.diodos.view;

public enum SignalBarsView$Style {
    BARS,
    WIFI
}
