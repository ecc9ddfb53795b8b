/*
 * Holds the reusable capture target for one client view. It pairs a bitmap with a canvas that
 * draws into it, and keeps the bounds, downscale and validity flag that the capturing code updates
 * in place.
 */
package com.belnovo.diodos.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/** Cached backdrop capture for one client view. */
public final class BackdropCaptureCacheEntry {
	public final View client;
	public final Bitmap bitmap;
	public final Canvas canvas;
	public final Rect bounds = new Rect();
	public float downscale;
	public boolean valid;

	public BackdropCaptureCacheEntry(View client, Bitmap bitmap) {
		this.client = client;
		this.bitmap = bitmap;
		// The canvas draws straight into the bitmap, so the bitmap must be mutable.
		this.canvas = new Canvas(bitmap);
	}
}
