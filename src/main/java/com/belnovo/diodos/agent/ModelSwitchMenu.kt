/*
 * State of the chat screen's model switch popup: the models offered, the one in use (rootElement),
 * what to do with a picked model (cssRules, handed the model name) and the popup once shown
 * (idToElementMap), which a row click dismisses.
 */
package com.belnovo.diodos.agent

import android.content.Context
import android.widget.PopupWindow

class ModelSwitchMenu(
    val context: Context,
    val models: List<String>,
    val rootElement: String,
    val cssRules: (Any?) -> Any?,
) {
    var idToElementMap: PopupWindow? = null
}
