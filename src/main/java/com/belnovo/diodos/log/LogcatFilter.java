/*
 * Buffered writer over a given stream that also keeps a reference to a LogcatActivity. It adds no
 * writing behaviour of its own.
 */
package com.belnovo.diodos.log;

import com.belnovo.diodos.LogcatActivity;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;

public final class LogcatFilter extends BufferedWriter {
    public final LogcatActivity context;

    public LogcatFilter(OutputStreamWriter outputStreamWriter, LogcatActivity logcatActivity) {
        super(outputStreamWriter);
        this.context = logcatActivity;
    }
}
