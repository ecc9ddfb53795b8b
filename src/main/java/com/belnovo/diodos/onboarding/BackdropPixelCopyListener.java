/*
 * Handles a PixelCopy result. Any result other than success (0) recycles the bitmap and passes
 * null to the callback. On success the bitmap is passed through ByteStreamsKt.blur twice in place
 * and then handed to the callback.
 */
package com.belnovo.diodos.onboarding;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import kotlin.io.ByteStreamsMergedKt;
import kotlin.jvm.functions.Function1;

public final class BackdropPixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {

    public final Bitmap bitmap;
    public final Function1 callback;

    public BackdropPixelCopyListener(Bitmap bitmap, Function1 callback) {
        this.bitmap = bitmap;
        this.callback = callback;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        if (copyResult != PixelCopy.SUCCESS) {
            bitmap.recycle();
            callback.invoke(null);
            return;
        }
        ByteStreamsMergedKt.blur(bitmap);
        ByteStreamsMergedKt.blur(bitmap);
        callback.invoke(bitmap);
    }
}
