/*
 * Second copies of two library lambdas that R8 merged into ProxyFragmentLambda26 (its classId 1
 * and its final branch): emoji2's background metadata load (EmojiCompatInitializer) and
 * sora-editor's word-wrap row rebuild (WordwrapLayout). They reach package-private members of
 * those libraries, whose own copies are the ones that run; nothing in the app builds these ids,
 * so this file stays out of the build (compile excludes).
 */
package com.belnovo.diodos.fragment

import androidx.core.app.NavUtilsMerged
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.`EmojiCompatInitializer$BackgroundDefaultLoader$1`
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.tracing.Trace
import com.belnovo.diodos.remote.StatusClient
import io.github.rosemoe.sora.widget.CodeEditor
import io.github.rosemoe.sora.widget.layout.WordwrapLayout
import java.util.concurrent.ThreadPoolExecutor

internal fun proxyFragmentLambda26LibraryCopy(first: Any?, second: Any?, third: Any?, classId: Int) {
    when (classId) {
            1 -> {
                val client = first as StatusClient
                val future = second as Trace
                val executor = third as ThreadPoolExecutor

                try {
                    // A null config throws, so control goes to the catch, which reports the
                    // failure through future and shuts the executor down.
                    val createConfig = NavUtilsMerged.create(client.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")

                    val loader = createConfig.mMetadataLoader as FontRequestEmojiCompatConfig.FontRequestMetadataLoader

                    // The executor is assigned while holding the loader's mLock.
                    synchronized(loader.mLock) {
                        loader.mExecutor = executor
                    }

                    (createConfig.mMetadataLoader as EmojiCompat.MetadataRepoLoader)
                        .load(`EmojiCompatInitializer$BackgroundDefaultLoader$1`(future, executor))
                } catch (t: Throwable) {
                    // Any Throwable ends here, including a failed cast of the metadata loader, and
                    // the executor then accepts no further tasks.
                    future.onFailed(t)
                    executor.shutdown()
                }
            }
            else -> {
                val layout = first as WordwrapLayout
                // Results made for an editor other than the layout's current one are discarded, so
                // they cannot overwrite its rows.
                if (layout.editor !== second as CodeEditor) return
                val rows = layout.rowTable
                // The row table is created on first use and otherwise cleared in place, then
                // refilled with the regions of every result in list order.
                if (rows == null) {
                    layout.rowTable = ArrayList()
                } else {
                    rows.clear()
                }

                @Suppress("UNCHECKED_CAST")
                for (result in (third as ArrayList<WordwrapLayout.WordwrapResult>)) {
                    layout.rowTable.addAll(result.regions)
                }
                // Busy is cleared only after the row table is complete, and a scroll by zero
                // follows it.
                layout.editor.setLayoutBusy(false)
                layout.editor.eventHandler.scrollBy(0.0f, 0.0f, false)
            }
        }
}
