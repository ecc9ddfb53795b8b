/*
 * Handles two list callbacks, chosen by classId. With id 0 the value is a list position: the proxy
 * summary there is turned back into a YAML block from the raw "proxies" entry at summary.index,
 * and ConfigProxyEditActivity is opened with that block, every group name, the groups that already
 * list this proxy, and the names the editor must reject. Any other id treats the value as a
 * RecyclerView.ViewHolder and starts a drag through the activity's itemTouchHelper.
 */
package com.belnovo.diodos.activity

import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.util.ConfigAst.Companion.asStringList

internal class ConfigProxiesRowCallback(
    private val activity: ConfigProxiesEditorActivity,
    private val classId: Int
) : Function1<Any, Unit> {
    override fun invoke(value: Any) {
        when (this.classId) {
            0 -> {
                val position = value as Int
                // An out-of-range position does nothing at all, with no toast.
                if (position >= 0 && position < this.activity.proxies.size) {
                    val summary = this.activity.proxies[position]
                    val ast = this.activity.currentAst
                    // summary.index points into the raw YAML list, not at the row position; a
                    // stale index or a non-map entry yields null through getOrNull and the safe
                    // cast.
                    val map = ast?.rawList("proxies", false)?.getOrNull(summary.index) as? MutableMap<String, Any?>
                    val block = map?.let { ast?.dumpListItem(it) }

                    // A missing AST, a bad index or a failed dump all end here with a toast, and
                    // no editor is opened.
                    if (block == null) {
                        android.widget.Toast.makeText(
                            this.activity,
                            this.activity.getString(com.belnovo.diodos.meta.R.string.config_editor_invalid_profile),
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    val intent = android.content.Intent(
                        this.activity,
                        ConfigProxyEditActivity::class.java
                    )
                    intent.putExtra("extra_proxy_index", summary.index)
                    intent.putExtra("extra_proxy_name", summary.name)
                    intent.putExtra("extra_proxy_block", block)
                    val currentAst = this.activity.currentAst
                    val allGroups = currentAst?.namesOf("proxy-groups")?.distinct().orEmpty()
                    // A proxy with an empty name can't be listed by any group, so the group scan
                    // is skipped.
                    val selectedGroups = if (summary.name.isEmpty()) {
                        emptyList<String>()
                    } else {
                        (currentAst?.groupMaps()
                            ?.mapNotNull { group ->
                                val groupName = group["name"]?.toString()
                                // A group is selected only if its proxies list names this proxy;
                                // for example, groups A [p1, p2] and B [p3] with summary name p2
                                // give [A].
                                val proxiesList = group["proxies"].asStringList()
                                if (groupName != null && proxiesList.isNotEmpty() && proxiesList.contains(
                                        summary.name
                                    )
                                ) groupName else null
                            }
                            ?.distinct().orEmpty<String>() as? List<String>) ?: emptyList<String>()
                    }
                    intent.putStringArrayListExtra(
                        "extra_all_groups",
                        ArrayList(allGroups)
                    )
                    intent.putStringArrayListExtra(
                        "extra_selected_groups",
                        ArrayList(selectedGroups)
                    )
                    // The taken-names list is built with this proxy's own name as the exception
                    // passed to takenNamesExcept.
                    intent.putStringArrayListExtra(
                        "extra_taken_names",
                        ArrayList(this.activity.takenNamesExcept(summary.name))
                    )
                    // The same request code 2001 is used by the add-proxy flow, so one result
                    // handler in the activity receives both.
                    this.activity.startActivityForResult(
                        intent,
                        ConfigProxiesEditorActivity.REQUEST_CODE_PROXY_EDITOR
                    )
                    return
                }
            }
            else -> {
                this.activity.itemTouchHelper.startDrag(value as RecyclerView.ViewHolder)
            }
        }
    }
}
