package com.belnovo.diodos.log;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import kotlin.io.FilesKt;

/**
 * Opens a new log file under the cache directory's logs folder, named clash-<current epoch
 * milliseconds>.log. close() releases it.
 */
public final class LogcatWriter implements AutoCloseable {
    public final BufferedWriter writer;

    public LogcatWriter(Context context) {
        // The file is truncated rather than appended to. The logs folder is not created here, so
        // it must already exist, or opening throws.
        try {
            File file = FilesKt.resolve(FilesKt.resolve(context.getCacheDir(), "logs"), String.format("clash-%d.log", Arrays.copyOf(new Object[]{Long.valueOf(new Date().getTime())}, 1)));
            this.writer = new BufferedWriter(new FileWriter(file, false));
        } catch (IOException e) {
            // The IOException reaches the caller unchanged, even though the constructor does not
            // declare it.
            throw sneakyThrow(e);
        }
    }

    @Override // java.lang.AutoCloseable
    public final void close() throws IOException {
        this.writer.close();
    }

    // Rethrows a checked exception unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
