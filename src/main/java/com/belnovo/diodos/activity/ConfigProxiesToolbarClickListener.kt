/*
 * Routes three toolbar clicks by classId: id 0 closes the screen, id 1 opens
 * ConfigProxyEditActivity for a new proxy with a generated unique name and a starter YAML block,
 * and any other id toggles sort mode. Sort mode keeps the activity flag, the adapter flag, the add
 * button and the sort icon in step.
 */
package com.belnovo.diodos.activity

import android.content.Intent
import android.view.View

internal class ConfigProxiesToolbarClickListener(
    private val activity: ConfigProxiesEditorActivity,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (this.classId) {
            0 -> {
                this.activity.finish()
            }
            1 -> {
                val taken = this.activity.takenNamesExcept(null)
                // Numbering starts one past the current count and climbs until the formatted name
                // is free; with 3 proxies and the name for 4 already taken, the next try uses 5.
                var nextIndex = this.activity.proxies.size + 1
                var name = this.activity.getString(com.belnovo.diodos.meta.R.string.config_proxy_new_default, nextIndex)
                while (taken.contains(name)) {
                    nextIndex++
                    name = this.activity.getString(
                        com.belnovo.diodos.meta.R.string.config_proxy_new_default,
                        nextIndex
                    )
                }
                // Flow style, unlimited width and no line splitting keep the dumped name on a
                // single line, so it fits after "name:".
                val dumperOptions = org.yaml.snakeyaml.DumperOptions().apply {
                    defaultFlowStyle = org.yaml.snakeyaml.DumperOptions.FlowStyle.FLOW
                    width = Int.MAX_VALUE
                    splitLines = false
                }
                val yaml = org.yaml.snakeyaml.Yaml(dumperOptions)
                // Drops the trailing newline and any document-end marker that the dumper appends
                // after a bare scalar.
                val dumped = yaml.dump(name).trimEnd('\n').removeSuffix("\n...").trimEnd()
                // Starter item of type ss with empty server and port, in the same list-item form
                // that the edit path sends.
                val block = "- name: $dumped\n  type: ss\n  server:\n  port:\n"
                val allGroups = this.activity.currentAst?.namesOf("proxy-groups")?.distinct().orEmpty()
                val intent = Intent(this.activity, ConfigProxyEditActivity::class.java)
                // Sends -1 where the edit path sends summary.index.
                intent.putExtra("extra_proxy_index", -1)
                intent.putExtra("extra_proxy_name", name)
                intent.putExtra("extra_proxy_block", block)
                intent.putStringArrayListExtra("extra_all_groups", ArrayList(allGroups))
                intent.putStringArrayListExtra("extra_selected_groups", ArrayList<String>())
                // Computed with a null exception, so every existing name counts as taken.
                intent.putStringArrayListExtra("extra_taken_names", ArrayList(taken))
                this.activity.startActivityForResult(intent, ConfigProxiesEditorActivity.REQUEST_CODE_PROXY_EDITOR)
            }
            else -> {
                this.activity.isSortMode = !this.activity.isSortMode
                // The full-list refresh runs only when the adapter's mode really changes.
                if (this.activity.adapter.sortMode != this.activity.isSortMode) {
                    this.activity.adapter.sortMode = this.activity.isSortMode
                    this.activity.adapter.notifyDataSetChanged()
                }
                // Adding is disabled and dimmed while sorting.
                this.activity.addButton.setEnabled(!this.activity.isSortMode)
                this.activity.addButton.setAlpha(if (this.activity.isSortMode) 0.5f else 1f)

                this.activity.sortIcon.setImageResource(
                    if (this.activity.isSortMode) {
                        com.belnovo.diodos.meta.R.drawable.ic_baseline_check
                    } else {
                        com.belnovo.diodos.meta.R.drawable.ic_baseline_sort
                    }
                )
                this.activity.sortIcon.setContentDescription(
                    this.activity.getString(
                        if (this.activity.isSortMode) {
                            com.belnovo.diodos.meta.R.string.finish_sorting
                        } else {
                            com.belnovo.diodos.meta.R.string.sort
                        }
                    )
                )
            }
        }
    }
}
