/*
 * Values that the actions of a grouped sheet read back when they run. For the edit-profile sheet
 * context is the Context, value the Profile being edited and callback the save
 * callback; DismissAndInvokeListener reads its two callbacks from value and callback.
 */
package com.belnovo.diodos.dialog

class SheetPayload(
    @JvmField val context: Any?,
    @JvmField val value: Any?,
    @JvmField val callback: Any?,
)
