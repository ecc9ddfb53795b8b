/*
 * Values that the actions of a grouped sheet read back when they run. For the edit-profile sheet
 * rootElement is the Context, cssRules the Profile being edited and idToElementMap the save
 * callback; DismissAndInvokeListener reads its two callbacks from cssRules and idToElementMap.
 */
package com.belnovo.diodos.dialog

class SheetPayload(
    @JvmField val rootElement: Any?,
    @JvmField val cssRules: Any?,
    @JvmField val idToElementMap: Any?,
)
