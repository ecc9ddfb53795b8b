/*
 * One list adapter for two screens, chosen by classId. Mode 0 lists JavaScript and YAML override
 * scripts for JsScriptManagerFragment: a row tap edits the script, the radio toggles it and a long
 * press opens the script menu. Mode 1 lists proxy icon rules for ProxyIconsActivity: a row tap
 * edits the rule, the delete button removes it and the icon preview is loaded in the background.
 * The slots hold different things per mode, as the callers read them: scripts is the script list
 * in mode 0 and the coroutine scope for icon loads in mode 1; onScriptDelete is the delete
 * callback in mode 0 and the ProxyIconManager in mode 1; onScriptMenu is the menu callback in
 * mode 0 and the rule list in mode 1; onScriptToggle carries the rule delete in mode 1.
 */
package com.belnovo.diodos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.activity.SharedClickListener
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.model.ProxyIconRule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Suppress("UNCHECKED_CAST")
class JsScriptAdapter private constructor(
    var scripts: Any?,
    @JvmField val onScriptClick: (Any?) -> Unit,
    val onScriptToggle: (Any?, Boolean) -> Unit,
    @JvmField val onScriptUpdate: Any?,
    @JvmField val onScriptDelete: Any?,
    var onScriptMenu: Any?,
    private val classId: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Script mode (classId 0). It starts with no scripts; the fragment assigns scripts and
     * notifies after every load.
     */
    constructor(
        onScriptClick: (JsScript) -> Unit,
        onScriptToggle: (JsScript, Boolean) -> Unit,
        onScriptUpdate: (JsScript) -> Unit,
        onScriptDelete: (JsScript) -> Unit,
        onScriptMenu: (JsScript) -> Unit
    ) : this(
        emptyList<JsScript>(),
        onScriptClick as (Any?) -> Unit,
        onScriptToggle as (Any?, Boolean) -> Unit,
        onScriptUpdate,
        onScriptDelete,
        onScriptMenu,
        0
    )

    /**
     * Icon-rule mode (classId 1). It starts with an empty rule list that the activity refills in
     * place, and a main-thread scope for the icon previews.
     */
    constructor(
        onScriptClick: (ProxyIconRule) -> Unit,
        onScriptDelete: (ProxyIconRule) -> Unit,
        onPreviewClick: (ProxyIconRule) -> Unit,
        iconManager: ProxyIconManager
    ) : this(
        CoroutineScope(SupervisorJob() + Dispatchers.Main),
        onScriptClick as (Any?) -> Unit,
        { rule, _ -> onScriptDelete(rule as ProxyIconRule) },
        onPreviewClick,
        iconManager,
        ArrayList<ProxyIconRule>(),
        1
    )

    override fun getItemCount(): Int = when (classId) {
        0 -> (scripts as List<*>).size
        else -> (onScriptMenu as List<*>).size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (classId) {
            0 -> `JsScriptAdapter$ScriptViewHolder`(this, inflater.inflate(R.layout.item_js_script, parent, false))
            else -> ProxyIconRuleAdapter.ViewHolder(inflater.inflate(R.layout.item_proxy_icon_rule, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (classId) {
            0 -> bindScript(holder as `JsScriptAdapter$ScriptViewHolder`, (scripts as List<*>)[position] as JsScript)
            else -> bindRule(holder as ProxyIconRuleAdapter.ViewHolder, (onScriptMenu as List<*>)[position] as ProxyIconRule)
        }
    }

    private fun bindScript(holder: `JsScriptAdapter$ScriptViewHolder`, script: JsScript) {
        val context = holder.itemView.context
        holder.nameTextView.text = script.name
        // A linked override names the profile it was built from; other scripts show their type.
        holder.typeTextView.text = if (script.isLinkedOverride) {
            context.getString(R.string.linked_override_for_profile, script.linkedProfileName ?: script.linkedProfileUuid?.toString().orEmpty())
        } else {
            when (script.type) {
                JsScript.ScriptType.JAVASCRIPT -> context.getString(R.string.javascript)
                JsScript.ScriptType.YAML_OVERRIDE -> context.getString(R.string.yaml_override)
            }
        }
        holder.iconImageView.setImageResource(
            when (script.type) {
                JsScript.ScriptType.JAVASCRIPT -> R.drawable.ic_baseline_code
                JsScript.ScriptType.YAML_OVERRIDE -> R.drawable.ic_baseline_assignment
            }
        )
        holder.statusIndicator.visibility = if (script.enabled) View.VISIBLE else View.INVISIBLE
        holder.statusText.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(script.updatedAt))
        holder.enableRadio.isChecked = script.enabled
        // The radio reports the inverse of the current flag; the fragment saves it and reloads.
        holder.enableRadio.setOnClickListener(SharedClickListener(script, 12, this))
        val click = JsScriptActionCallback(this, script, 0)
        holder.itemView.setOnClickListener { click.invoke() }
        holder.itemView.setOnLongClickListener {
            (onScriptMenu as (JsScript) -> Unit).invoke(script)
            true
        }
    }

    private fun bindRule(holder: ProxyIconRuleAdapter.ViewHolder, rule: ProxyIconRule) {
        holder.nameTextView.text = rule.name
        holder.regexTextView.text = rule.regex
        holder.typeTextView.text = rule.iconType.name
        holder.priorityTextView.text = rule.priority.toString()
        holder.enableSwitch.isChecked = rule.enabled
        holder.enableSwitch.isClickable = false
        holder.itemView.setOnClickListener(RuleClickListener(this, rule, 0))
        holder.deleteButton.setOnClickListener(RuleClickListener(this, rule, 1))
        holder.iconPreview.setOnClickListener { (onScriptUpdate as (ProxyIconRule) -> Unit).invoke(rule) }
        // The preview keeps the placeholder until the icon is read from the cache or decoded.
        holder.iconPreview.setImageResource(R.drawable.ic_baseline_image)
        (scripts as CoroutineScope).launch { loadIconPreview(holder, rule) }
    }
}
