/*
 * State of the chat screen's model switch popup: the models offered, the one in use
 * (currentModel), what to do with a picked model (onModelPicked, handed the model name) and the
 * popup once shown (popup), which a row click dismisses.
 */
package com.belnovo.diodos.agent

import android.content.Context
import android.widget.PopupWindow

class ModelSwitchMenu(
    val context: Context,
    val models: List<String>,
    val currentModel: String,
    val onModelPicked: (Any?) -> Any?,
) {
    var popup: PopupWindow? = null
}
