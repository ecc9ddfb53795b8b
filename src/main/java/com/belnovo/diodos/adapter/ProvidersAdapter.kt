/*
 * One list adapter for five screens, chosen by classId. Mode 0 lists the proxy or rule providers
 * of ProvidersActivity with update, upload and traffic-source actions. Mode 1 lists the rules of
 * RuleOverrideActivity, editable, deletable and reordered through ItemTouchHelperCallback. Mode 2
 * lists the profiles of OverrideScopeDialog with a checkbox each. Mode 3 lists the poster display
 * items of PosterThemeSettingsActivity with a switch and a drag handle. Mode 4 lists the converter
 * subscriptions of ConverterSubscriptionsManageActivity with copy and delete buttons. The slots
 * hold different things per mode, as the callers read and write them:
 * - providers: the provider, rule, display-item or subscription list (mode 2 leaves it empty);
 * - profileUuid: the profile UUID string, the rule edit callback, the profile list, the supplier
 *   of the display items' ItemTouchHelper, or the subscription open callback;
 * - onAction: the (provider, action) callback, the rule delete callback, the active profile UUID,
 *   the display-item toggle, or the subscription copy callback;
 * - trafficManager: the ProviderTrafficManager, the rule reorder callback, the map of profiles
 *   already used by other scripts, the display-item order-changed hook, or the subscription
 *   delete callback.
 */
package com.belnovo.diodos.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.activity.ConfigProxyEditCheckedListener
import com.belnovo.diodos.activity.ConverterSubscriptionsManageAdapterViewHolderClickListener
import com.belnovo.diodos.activity.SubscriptionItem
import com.belnovo.diodos.activity.ViewHolder as SubscriptionViewHolder
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.dialog.ConnectionDetailDialog
import com.belnovo.diodos.dialog.DiodosErrorDialogClickListener
import com.belnovo.diodos.dialog.ProfileSelectionAdapterViewHolder
import com.belnovo.diodos.manager.ProviderTrafficManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.Rule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref

@Suppress("UNCHECKED_CAST")
class ProvidersAdapter private constructor(
    @JvmField var providers: MutableList<Any?>,
    @JvmField var profileUuid: Any?,
    @JvmField var onAction: Any?,
    @JvmField var trafficManager: Any?,
    private val selectedProfiles: MutableSet<UUID>?,
    private val classId: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * What a provider row asks its owner to do.
     */
    enum class Action {
        UPDATE,
        DELETE,
        SELECT_FOR_TRAFFIC,
        UPLOAD
    }

    /**
     * Provider mode (classId 0). The list is the caller's own, so refilling it and notifying is
     * enough; trafficManager is set by the caller afterwards.
     */
    constructor(
        providers: MutableList<Provider>,
        profileUuid: String,
        onAction: (Provider, Action) -> Unit
    ) : this(providers as MutableList<Any?>, profileUuid, onAction, null, null, 0)

    /**
     * Rule mode (classId 1): edit, delete and the new order after a drag step.
     */
    constructor(
        onEdit: (Rule) -> Unit,
        onDelete: (Rule) -> Unit,
        onReorder: (List<Rule>) -> Unit
    ) : this(ArrayList<Any?>(), onEdit, onDelete, onReorder, null, 1)

    /**
     * Profile-selection mode (classId 2). The set is the adapter's own copy of the selection; the
     * profiles, the active profile and the occupied map are assigned once they are loaded.
     */
    constructor(
        selectedProfiles: MutableSet<UUID>
    ) : this(ArrayList<Any?>(), emptyList<Profile>(), null, emptyMap<UUID, String>(), selectedProfiles, 2)

    /**
     * Display-item mode (classId 3). The toggle handler gets the item key; the adapter flips the
     * entry itself and always accepts the change.
     */
    constructor(
        displayItems: ArrayList<PosterDisplayItemAdapter.Entry>,
        touchHelper: () -> ItemTouchHelper?,
        onToggle: (String, Boolean) -> Unit,
        onOrderChanged: () -> Unit
    ) : this(
        displayItems as MutableList<Any?>,
        touchHelper,
        { entry: PosterDisplayItemAdapter.Entry, checked: Boolean -> onToggle(entry.key, checked); true },
        onOrderChanged,
        null,
        3
    )

    /**
     * Converter-subscription mode (classId 4): open, copy the URL, and delete by id and name.
     */
    constructor(
        onItemClick: (SubscriptionItem) -> Unit,
        onCopyClick: (String) -> Unit,
        onDeleteClick: (String, String) -> Unit
    ) : this(ArrayList<Any?>(), onItemClick, onCopyClick, onDeleteClick, null, 4)

    /**
     * The checked profile ids, in the order the profiles are listed; ids that are not listed (yet)
     * follow at the end.
     */
    fun getSelectedProfileIds(): List<UUID> {
        val selected = selectedProfiles ?: return emptyList()
        val listed = (profileUuid as List<Profile>).map { it.uuid }.filter { it in selected }
        return listed + selected.filter { it !in listed }
    }

    override fun getItemCount(): Int = when (classId) {
        2 -> (profileUuid as List<*>).size
        else -> providers.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (classId) {
            0 -> ProviderRowHolder(inflater.inflate(R.layout.item_provider, parent, false))
            1 -> RuleOverrideViewHolder(inflater.inflate(R.layout.item_rule_override, parent, false))
            2 -> ProfileSelectionAdapterViewHolder(this, inflater.inflate(R.layout.item_profile_selection, parent, false))
            3 -> PosterDisplayItemAdapter.ViewHolder(inflater.inflate(R.layout.item_poster_display, parent, false))
            else -> SubscriptionViewHolder(
                inflater.inflate(R.layout.item_converter_subscription, parent, false),
                profileUuid as (SubscriptionItem) -> Unit,
                onAction as (String) -> Unit,
                trafficManager as (String, String) -> Unit
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (classId) {
            0 -> bindProvider(holder as ProviderRowHolder, providers[position] as Provider)
            1 -> bindRule(holder as RuleOverrideViewHolder, providers[position] as Rule, position)
            2 -> bindProfile(holder as ProfileSelectionAdapterViewHolder, (profileUuid as List<Profile>)[position])
            3 -> bindDisplayItem(holder as PosterDisplayItemAdapter.ViewHolder, providers[position] as PosterDisplayItemAdapter.Entry)
            else -> bindSubscription(holder as SubscriptionViewHolder, providers[position] as SubscriptionItem)
        }
    }

    private fun bindProvider(holder: ProviderRowHolder, provider: Provider) {
        val callback = onAction as (Provider, Action) -> Unit
        holder.name.text = provider.name
        holder.type.text = "${provider.type.name} · ${provider.vehicleType.name}"
        holder.updatedAt.text = if (provider.updatedAt > 0L) {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(provider.updatedAt))
        } else {
            "--"
        }
        val info = provider.subscriptionInfo
        holder.traffic.visibility = if (info != null) View.VISIBLE else View.GONE
        if (info != null) {
            holder.traffic.text = "${ConnectionDetailDialog.formatTraffic(info.upload + info.download)} / ${ConnectionDetailDialog.formatTraffic(info.total)}"
        }
        // The row counts as the traffic source when both the provider name and this profile match
        // what ProviderTrafficManager stored.
        val manager = trafficManager as ProviderTrafficManager?
        val selectedForTraffic = manager != null &&
            manager.getSelectedProviderName() == provider.name &&
            manager.prefs.getString("selected_profile_uuid", null) == profileUuid
        holder.trafficSelected.visibility = if (selectedForTraffic) View.VISIBLE else View.GONE
        // Only remote providers can be fetched again, and only file-backed ones take an upload.
        holder.updateButton.visibility = if (provider.vehicleType == Provider.VehicleType.HTTP) View.VISIBLE else View.GONE
        holder.uploadButton.visibility = if (provider.vehicleType == Provider.VehicleType.Inline) View.GONE else View.VISIBLE
        holder.updateButton.setOnClickListener { callback(provider, Action.UPDATE) }
        holder.uploadButton.setOnClickListener { callback(provider, Action.UPLOAD) }
        holder.deleteButton.setOnClickListener { callback(provider, Action.DELETE) }
        // A provider with subscription figures can be picked as the source of the traffic card.
        holder.itemView.setOnClickListener {
            if (provider.subscriptionInfo != null) callback(provider, Action.SELECT_FOR_TRAFFIC)
        }
        holder.itemView.isClickable = info != null
    }

    private fun bindRule(holder: RuleOverrideViewHolder, rule: Rule, position: Int) {
        // A rule value reads type,content,target[,no-resolve]; a bare type such as MATCH has no
        // content.
        val parts = rule.value.split(",").map { it.trim() }
        holder.ruleType.text = parts.getOrNull(0).orEmpty()
        holder.ruleText.text = if (parts.size > 2) parts[1] else ""
        holder.ruleTarget.text = if (parts.size > 2) parts[2] else parts.getOrNull(1).orEmpty()
        holder.ruleDescription.text = rule.value
        holder.divider.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener(RuleOverrideClickListener(this, rule, 0))
        holder.deleteButton.setOnClickListener(RuleOverrideClickListener(this, rule, 1))
    }

    private fun bindProfile(holder: ProfileSelectionAdapterViewHolder, profile: Profile) {
        val context = holder.itemView.context
        val selected = selectedProfiles ?: return
        val occupiedBy = (trafficManager as Map<UUID, String>)[profile.uuid]
        holder.nameText.text = profile.name
        holder.sourceText.text = if (profile.type == Profile.Type.URL) profile.source else profile.type.name
        holder.statusText.visibility = View.VISIBLE
        holder.statusText.text = when {
            occupiedBy != null -> context.getString(R.string.profile_selection_occupied, occupiedBy)
            profile.uuid == onAction -> context.getString(R.string.profile_selection_active)
            else -> {
                holder.statusText.visibility = View.GONE
                ""
            }
        }
        // A profile that another script already covers cannot be picked (one profile, one script).
        val enabled = occupiedBy == null
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = profile.uuid in selected
        holder.checkBox.isEnabled = enabled
        holder.itemView.isEnabled = enabled
        holder.itemView.alpha = if (enabled) 1.0f else 0.5f
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) selected.add(profile.uuid) else selected.remove(profile.uuid)
        }
        holder.itemView.setOnClickListener { if (enabled) holder.checkBox.toggle() }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindDisplayItem(holder: PosterDisplayItemAdapter.ViewHolder, entry: PosterDisplayItemAdapter.Entry) {
        holder.title.setText(entry.titleRes)
        holder.toggle.setOnCheckedChangeListener(null)
        holder.toggle.isChecked = entry.enabled
        holder.toggle.setOnCheckedChangeListener(ConfigProxyEditCheckedListener(Ref.BooleanRef(), entry, this, 1))
        holder.itemView.setOnClickListener(DiodosErrorDialogClickListener(11, holder))
        holder.dragHandle.setOnTouchListener(PosterDisplayItemAdapterTouchListener(this, holder))
    }

    private fun bindSubscription(holder: SubscriptionViewHolder, item: SubscriptionItem) {
        holder.nameText.text = item.name
        // Format and last update, plus the number of sources for a collection.
        val summary = StringBuilder(item.format)
        if (item.lastUpdate > 0L) summary.append(" · ").append(holder.formatter.format(Date(item.lastUpdate)))
        if (item.isCollection) summary.append(" · ").append(item.sourceCount)
        holder.summaryText.text = summary
        holder.urlText.text = item.url
        holder.itemView.setOnClickListener(ConverterSubscriptionsManageAdapterViewHolderClickListener(0, holder, item))
        holder.copyButton.setOnClickListener(ConverterSubscriptionsManageAdapterViewHolderClickListener(1, holder, item))
        holder.deleteButton.setOnClickListener(ConverterSubscriptionsManageAdapterViewHolderClickListener(2, holder, item))
    }

    /**
     * One provider row: name, type, last update, subscription traffic, the traffic-source mark and
     * the update, upload and delete buttons.
     */
    private class ProviderRowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.provider_name)
        val type: TextView = view.findViewById(R.id.provider_type)
        val updatedAt: TextView = view.findViewById(R.id.provider_updated_at)
        val traffic: TextView = view.findViewById(R.id.provider_traffic)
        val trafficSelected: ImageView = view.findViewById(R.id.provider_traffic_selected)
        val updateButton: ImageView = view.findViewById(R.id.provider_update_button)
        val uploadButton: ImageView = view.findViewById(R.id.provider_upload_button)
        val deleteButton: ImageView = view.findViewById(R.id.provider_delete_button)
    }
}
