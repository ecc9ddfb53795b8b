/*
 * Runs background analysis for a YamlAnalyzeManager: on each wake it copies the owner's current
 * text line by line into a reused buffer, runs owner.analyze on it, and passes the Styles to
 * owner.receiver. If newestRequestId changes during the copy or the analysis, the pass restarts
 * with the newer text. Between passes it waits on owner.lock.
 */
package io.github.rosemoe.sora.lang.analysis;

import android.util.Log;

import com.belnovo.diodos.view.YamlLanguage.YamlAnalyzeManager;

import io.github.rosemoe.sora.lang.styling.Styles;


/**
 * Analyzing thread, schedules and do analyzing work
 *
 */
@SuppressWarnings("BusyWait")
public final class AnalyzeThread extends Thread {
    public final YamlAnalyzeManager owner;
    public final StringBuilder textContainer = new StringBuilder();

    public AnalyzeThread(YamlAnalyzeManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            while (!isInterrupted()) {
                long seen = owner.newestRequestId;
                var ref = owner.ref;
                if (ref != null) {
                    long rid;
                    Styles result = null;
                    do {
                        ref = owner.ref;
                        // A cleared reference ends the retries with the last finished result, or
                        // with null on the first pass, which skips delivery.
                        if (ref == null) {
                            break;
                        }
                        rid = owner.newestRequestId;
                        seen = rid;
                        var helper = new YamlAnalyzeManager.Delegate(owner, rid);
                        // setLength(0) keeps the existing capacity, and ensureCapacity presizes
                        // the buffer for the whole text.
                        textContainer.setLength(0);
                        textContainer.ensureCapacity(ref.length());
                        int i = 0;
                        while (true) {
                            // Each reference call validates access first.
                            // Stop early when a newer request has arrived
                            if (i >= ref.getLineCount() || rid != owner.newestRequestId) {
                                break;
                            }
                            // The separator of line i-1 goes before line i, so lines a and b
                            // joined by a newline give a\nb with no trailing separator.
                            if (i != 0) {
                                textContainer.append(ref.getLineSeparator(i - 1));
                            }
                            ref.appendLineTo(textContainer, i);
                            i++;
                        }
                        result = owner.analyze(textContainer, helper);
                    } while (rid != owner.newestRequestId);
                    var r = owner.receiver;
                    if (r != null && result != null) {
                        r.setStyles(owner, result);
                    }
                }
                // Unless a newer request has arrived, sleeps until owner.lock is notified or the
                // thread is interrupted, and an interrupt ends the thread quietly.
                synchronized (owner.lock) {
                    if (seen == owner.newestRequestId) {
                        owner.lock.wait();
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interrupted
        } catch (Exception e) {
            // Other exceptions are logged and end the thread, because the catch lies outside the
            // loop.
            Log.e("SimpleAnalyzeManager", "Unexpected exception is thrown in the thread.", e);
        }
    }
}
