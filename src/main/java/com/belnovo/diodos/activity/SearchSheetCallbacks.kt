/*
 * Wraps the editor activity reference and declares no members of its own.
 */
package com.belnovo.diodos.activity

class SearchSheetCallbacks(private val activity: ConfigEditorActivity) {
}
