/*
 * Feeds a RecyclerView with one of four kinds of config rows: rule strings, group items, provider
 * items or proxy items. The constructor that is called fixes the kind for the life of the
 * instance. Each constructor sets $r8$classId and stores two callbacks. onCreateViewHolder later
 * casts those callbacks back to that constructor's type and hands them, with a sort-mode query
 * built around this adapter, to the matching view holder. onBindViewHolder switches on the same id
 * to cast both the holder and the element of items, so the list contents must match the
 * constructor used. Nothing here adds to items; the counting and binding code only reads it.
 */
package com.belnovo.diodos.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.solver.SolverVariable$Type$EnumUnboxingSharedUtility;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.BaseActivity$$ExternalSyntheticLambda0;
import com.belnovo.diodos.activity.ConfigGroupsEditorActivity$$ExternalSyntheticLambda5;
import com.belnovo.diodos.activity.ConfigProvidersEditorActivity$$ExternalSyntheticLambda5;
import com.belnovo.diodos.activity.ConfigProxiesEditorActivity$$ExternalSyntheticLambda0;
import com.belnovo.diodos.activity.ConfigRulesPreviewActivity$$ExternalSyntheticLambda4;
import com.belnovo.diodos.data.NATType$EnumUnboxingLocalUtility;
import com.belnovo.diodos.meta.R;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

/**
 * List adapter shared by the config editors; {@code $r8$classId} selects the kind of list:
 * 0 = rules, 1 = groups, 2 = providers, 3 = proxies.
 */
public final class ConfigRuleAdapter extends RecyclerView.Adapter {
    public boolean sortMode;
    /**
     * Read by both onCreateViewHolder and onBindViewHolder, and final, so created and bound
     * holders always agree. Any value other than 0, 1 or 2 falls to the proxy branch in both
     * switches.
     */
    public final int $r8$classId;
    /**
     * Held as Function1, but each branch of onCreateViewHolder casts it back to the
     * activity-specific type its constructor accepted. The cast only succeeds because the same
     * constructor also set $r8$classId.
     */
    public final Function1 onItemClick;
    /**
     * Cast back the same way as onItemClick; every constructor receives both callbacks with the
     * same declared type.
     */
    public final Function1 onStartDrag;
    /**
     * Element type depends on $r8$classId: String for rules, or ConfigGroupAdapter$GroupItem,
     * ConfigProviderAdapter$ProviderItem or ConfigProxyAdapter$ProxyItem. A mismatched element
     * throws ClassCastException when its row is bound.
     */
    public final ArrayList items;

    /**
     * Group-list variant, id 1.
     */
    public ConfigRuleAdapter(ConfigGroupsEditorActivity$$ExternalSyntheticLambda5 onItemClick,
            ConfigGroupsEditorActivity$$ExternalSyntheticLambda5 onStartDrag) {
        this.$r8$classId = 1;
        this.onItemClick = onItemClick;
        this.onStartDrag = onStartDrag;
        this.items = new ArrayList<>();
    }

    /**
     * Provider-list variant, id 2.
     */
    public ConfigRuleAdapter(ConfigProvidersEditorActivity$$ExternalSyntheticLambda5 onItemClick,
            ConfigProvidersEditorActivity$$ExternalSyntheticLambda5 onStartDrag) {
        this.$r8$classId = 2;
        this.onItemClick = onItemClick;
        this.onStartDrag = onStartDrag;
        this.items = new ArrayList<>();
    }

    /**
     * Proxy-list variant, id 3, which is also the default branch in both switches.
     */
    public ConfigRuleAdapter(ConfigProxiesEditorActivity$$ExternalSyntheticLambda0 onItemClick,
            ConfigProxiesEditorActivity$$ExternalSyntheticLambda0 onStartDrag) {
        this.$r8$classId = 3;
        this.onItemClick = onItemClick;
        this.onStartDrag = onStartDrag;
        this.items = new ArrayList<>();
    }

    /**
     * Rule-list variant, id 0.
     */
    public ConfigRuleAdapter(ConfigRulesPreviewActivity$$ExternalSyntheticLambda4 onItemClick,
            ConfigRulesPreviewActivity$$ExternalSyntheticLambda4 onStartDrag) {
        this.$r8$classId = 0;
        this.onItemClick = onItemClick;
        this.onStartDrag = onStartDrag;
        this.items = new ArrayList<>();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        // An empty items list gives zero rows, so neither callback below runs.
        return items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // View.GONE: the drag handle is only shown in sort mode
        int hidden = 8;
        ArrayList items = this.items;
        switch ($r8$classId) {
            case 0: {
                ConfigRuleAdapter$RuleViewHolder ruleHolder = (ConfigRuleAdapter$RuleViewHolder) holder;
                String rule = (String) items.get(position);
                // The sort-mode query is invoked on every bind rather than cached, so a rebind
                // after the mode changes shows or hides the handle; 0 is View.VISIBLE.
                int visibility = ((Boolean) ruleHolder.isSortMode.invoke()).booleanValue() ? 0 : hidden;
                ruleHolder.dragHandle.setVisibility(visibility);
                ruleHolder.textView.setText(rule);
                return;
            }
            case 1: {
                ConfigGroupAdapter$GroupViewHolder groupHolder = (ConfigGroupAdapter$GroupViewHolder) holder;
                ConfigGroupAdapter$GroupItem item = (ConfigGroupAdapter$GroupItem) items.get(position);
                int visibility = ((Boolean) groupHolder.isSortMode.invoke()).booleanValue() ? 0 : hidden;
                groupHolder.dragHandle.setVisibility(visibility);
                String name = item.name;
                // An empty name shows the unknown_error string instead of a blank title. Name must
                // not be null, or length() throws.
                String title = name.length() == 0
                        ? groupHolder.itemView.getContext().getString(R.string.unknown_error)
                        : name;
                groupHolder.nameText.setText(title);
                String type = item.type;
                // m receives the type, or "select" when the type is empty, plus the separator. The
                // returned builder then gets the count text formatted with proxiesCount +
                // useCount. For example, 3 proxies and 2 uses pass 5 to
                // config_visual_groups_count.
                String summary = SolverVariable$Type$EnumUnboxingSharedUtility.m(type.length() <= 0 ? "select" : type,
                        " \u00b7 ")
                        .append(groupHolder.itemView.getContext()
                                .getString(R.string.config_visual_groups_count,
                                        Integer.valueOf(item.proxiesCount + item.useCount)))
                        .toString();
                groupHolder.summaryText.setText(summary);
                return;
            }
            case 2: {
                ConfigProviderAdapter$ProviderViewHolder providerHolder = (ConfigProviderAdapter$ProviderViewHolder) holder;
                ConfigProviderAdapter$ProviderItem item = (ConfigProviderAdapter$ProviderItem) items.get(position);
                int visibility = ((Boolean) providerHolder.isSortMode.invoke()).booleanValue() ? 0 : hidden;
                providerHolder.dragHandle.setVisibility(visibility);
                String name = item.name;
                String title = name.length() == 0
                        ? providerHolder.itemView.getContext().getString(R.string.unknown_error)
                        : name;
                providerHolder.nameText.setText(title);
                // categoryLabel always leads. Type and detail are each added after a " · "
                // separator only when non-empty: label "Proxy", empty type and detail "http" give
                // "Proxy · http".
                StringBuilder builder = new StringBuilder();
                builder.append(item.categoryLabel);
                String type = item.type;
                if (type.length() > 0) {
                    builder.append(" \u00b7 ");
                    builder.append(type);
                }
                String detail = item.detail;
                if (detail.length() > 0) {
                    builder.append(" \u00b7 ");
                    builder.append(detail);
                }
                String summary = builder.toString();
                providerHolder.summaryText.setText(summary);
                return;
            }
            default: {
                ConfigProxyAdapter$ProxyViewHolder proxyHolder = (ConfigProxyAdapter$ProxyViewHolder) holder;
                ConfigProxyAdapter$ProxyItem item = (ConfigProxyAdapter$ProxyItem) items.get(position);
                int visibility = ((Boolean) proxyHolder.isSortMode.invoke()).booleanValue() ? 0 : hidden;
                proxyHolder.dragHandle.setVisibility(visibility);
                String name = item.name;
                String title = name.length() == 0
                        ? proxyHolder.itemView.getContext().getString(R.string.unknown_error)
                        : name;
                proxyHolder.nameText.setText(title);
                String type = item.type;
                // Empty type shows as "unknown". Null server and port are turned into empty
                // strings so the length checks below cannot throw.
                if (type.length() == 0) {
                    type = "unknown";
                }
                String portText = "";
                String server = item.server;
                if (server == null) {
                    server = "";
                }
                String port = item.port;
                if (port != null) {
                    portText = port;
                }
                // "type · server:port", leaving out the parts that are empty
                StringBuilder builder = SolverVariable$Type$EnumUnboxingSharedUtility.m(type);
                if (server.length() > 0 || portText.length() > 0) {
                    builder.append(" \u00b7 ");
                    if (server.length() > 0) {
                        builder.append(server);
                    }
                    if (portText.length() > 0) {
                        if (server.length() > 0) {
                            builder.append(":");
                        }
                        builder.append(portText);
                    }
                }
                String summary = builder.toString();
                proxyHolder.summaryText.setText(summary);
                return;
            }
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because $r8$classId is final, so one instance only ever produces one
        // kind of row. Each branch uses its own row layout, builds a sort-mode query around this
        // adapter with a distinct first argument (16, 13, 14, 15) and casts the stored callbacks
        // back to its constructor's type.
        switch ($r8$classId) {
            case 0: {
                View view = NATType$EnumUnboxingLocalUtility.m(parent, R.layout.item_config_rule_line, parent, false);
                BaseActivity$$ExternalSyntheticLambda0 isSortMode = new BaseActivity$$ExternalSyntheticLambda0(16, this);
                ConfigRulesPreviewActivity$$ExternalSyntheticLambda4 onItemClick = (ConfigRulesPreviewActivity$$ExternalSyntheticLambda4) this.onItemClick;
                ConfigRulesPreviewActivity$$ExternalSyntheticLambda4 onStartDrag = (ConfigRulesPreviewActivity$$ExternalSyntheticLambda4) this.onStartDrag;
                return new ConfigRuleAdapter$RuleViewHolder(view, onItemClick, onStartDrag, isSortMode);
            }
            case 1: {
                View view = NATType$EnumUnboxingLocalUtility.m(parent, R.layout.item_config_group_line, parent, false);
                BaseActivity$$ExternalSyntheticLambda0 isSortMode = new BaseActivity$$ExternalSyntheticLambda0(13, this);
                ConfigGroupsEditorActivity$$ExternalSyntheticLambda5 onItemClick = (ConfigGroupsEditorActivity$$ExternalSyntheticLambda5) this.onItemClick;
                ConfigGroupsEditorActivity$$ExternalSyntheticLambda5 onStartDrag = (ConfigGroupsEditorActivity$$ExternalSyntheticLambda5) this.onStartDrag;
                return new ConfigGroupAdapter$GroupViewHolder(view, onItemClick, onStartDrag, isSortMode);
            }
            case 2: {
                View view = NATType$EnumUnboxingLocalUtility.m(parent, R.layout.item_config_provider_line, parent,
                        false);
                BaseActivity$$ExternalSyntheticLambda0 isSortMode = new BaseActivity$$ExternalSyntheticLambda0(14, this);
                ConfigProvidersEditorActivity$$ExternalSyntheticLambda5 onItemClick = (ConfigProvidersEditorActivity$$ExternalSyntheticLambda5) this.onItemClick;
                ConfigProvidersEditorActivity$$ExternalSyntheticLambda5 onStartDrag = (ConfigProvidersEditorActivity$$ExternalSyntheticLambda5) this.onStartDrag;
                return new ConfigProviderAdapter$ProviderViewHolder(view, onItemClick, onStartDrag, isSortMode);
            }
            default: {
                View view = NATType$EnumUnboxingLocalUtility.m(parent, R.layout.item_config_proxy_line, parent, false);
                BaseActivity$$ExternalSyntheticLambda0 isSortMode = new BaseActivity$$ExternalSyntheticLambda0(15, this);
                ConfigProxiesEditorActivity$$ExternalSyntheticLambda0 onItemClick = (ConfigProxiesEditorActivity$$ExternalSyntheticLambda0) this.onItemClick;
                ConfigProxiesEditorActivity$$ExternalSyntheticLambda0 onStartDrag = (ConfigProxiesEditorActivity$$ExternalSyntheticLambda0) this.onStartDrag;
                return new ConfigProxyAdapter$ProxyViewHolder(view, onItemClick, onStartDrag, isSortMode);
            }
        }
    }
}
