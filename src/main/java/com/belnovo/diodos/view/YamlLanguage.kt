/*
 * YAML language for the sora code editor: highlighting only. YamlAnalyzeManager runs
 * SyntaxColors.tokenize over the text and turns each token boundary into a span whose colour id
 * is the token kind, which the editor's colour scheme resolves.
 */
package com.belnovo.diodos.view

import io.github.rosemoe.sora.lang.EmptyLanguage
import io.github.rosemoe.sora.lang.analysis.AnalyzeManager
import io.github.rosemoe.sora.lang.analysis.SimpleAnalyzeManager
import io.github.rosemoe.sora.lang.styling.MappedSpans
import io.github.rosemoe.sora.lang.styling.Styles
import io.github.rosemoe.sora.lang.styling.TextStyle

class YamlLanguage : EmptyLanguage() {

    private val manager = YamlAnalyzeManager()

    override fun getAnalyzeManager(): AnalyzeManager = manager

    override fun destroy() {
        manager.destroy()
    }

    class YamlAnalyzeManager : SimpleAnalyzeManager<Unit>() {
        override fun analyze(text: StringBuilder, delegate: Delegate<Unit>): Styles {
            val builder = MappedSpans.Builder()
            var lastLine = -1
            SyntaxColors.tokenize(text, StyleSink { line, column, _, kind ->
                // Lines without any span in between still need their first span at column 0.
                while (lastLine < line - 1) {
                    lastLine++
                    builder.addIfNeeded(lastLine, 0, TextStyle.makeStyle(5))
                }
                lastLine = line
                builder.addIfNeeded(line, column, TextStyle.makeStyle(kind))
            }) { delegate.isCancelled }
            builder.determine(lastLine)
            return Styles(builder.build())
        }
    }
}
