/*
 * Feeds a RecyclerView with one of four kinds of config rows: rule strings, group items, provider
 * items or proxy items. The classId given to the constructor fixes the kind for the life of the
 * instance, and the constructor stores two callbacks. onCreateViewHolder hands them, with a
 * sort-mode query built around this adapter, to the matching view holder. onBindViewHolder
 * switches on the same id to cast both the holder and the element of items, so the list contents
 * must match the kind. Nothing here adds to items; the counting and binding code only reads it.
 */
package com.belnovo.diodos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.SharedEditorCallback;
import com.belnovo.diodos.dialog.DiodosErrorDialogClickListener;
import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.SharedTouchListener;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * List adapter shared by the config editors; {@code classId} selects the kind of list:
 * 0 = rules, 1 = groups, 2 = providers, 3 = proxies.
 */
public final class ConfigRuleAdapter extends RecyclerView.Adapter {
    public boolean sortMode;
    /**
     * Read by both onCreateViewHolder and onBindViewHolder, and final, so created and bound
     * holders always agree. Any value other than 0, 1 or 2 falls to the proxy branch in both
     * switches.
     */
    public final int classId;
    /**
     * Receives the adapter position of a tapped row; every kind of row hands it the same way.
     */
    public final Function1<Integer, Unit> onItemClick;
    /**
     * Receives the row holder whose drag handle was pressed in sort mode.
     */
    public final Function1<RecyclerView.ViewHolder, Unit> onStartDrag;
    /**
     * Element type depends on classId: String for rules, or ConfigGroupAdapter.GroupItem,
     * ConfigProviderAdapter.ProviderItem or ConfigProxyAdapter.ProxyItem. A mismatched element
     * throws ClassCastException when its row is bound.
     */
    public final ArrayList items;

    /**
     * classId fixes the kind of list for the life of the instance: 0 = rules (the rules preview),
     * 1 = groups (the groups editor), 2 = providers (the providers editor), 3 = proxies (the proxies
     * editor), which is also the default branch in both switches.
     */
    public ConfigRuleAdapter(int classId, Function1<Integer, Unit> onItemClick,
            Function1<RecyclerView.ViewHolder, Unit> onStartDrag) {
        this.classId = classId;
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
        switch (classId) {
            case 0: {
                RuleViewHolder ruleHolder = (RuleViewHolder) holder;
                String rule = (String) items.get(position);
                // The sort-mode query is invoked on every bind rather than cached, so a rebind
                // after the mode changes shows or hides the handle.
                int visibility = ruleHolder.isSortMode.invoke() ? View.VISIBLE : View.GONE;
                ruleHolder.dragHandle.setVisibility(visibility);
                ruleHolder.textView.setText(rule);
                return;
            }
            case 1: {
                ConfigGroupAdapter.GroupViewHolder groupHolder = (ConfigGroupAdapter.GroupViewHolder) holder;
                ConfigGroupAdapter.GroupItem item = (ConfigGroupAdapter.GroupItem) items.get(position);
                int visibility = groupHolder.isSortMode.invoke() ? View.VISIBLE : View.GONE;
                groupHolder.dragHandle.setVisibility(visibility);
                String name = item.name;
                // An empty name shows the unknown_error string instead of a blank title. Name must
                // not be null, or length() throws.
                String title = name.length() == 0
                        ? groupHolder.itemView.getContext().getString(R.string.unknown_error)
                        : name;
                groupHolder.nameText.setText(title);
                String type = item.type;
                // The builder receives the type, or "select" when the type is empty, plus the
                // separator, then the count text formatted with proxiesCount + useCount. For
                // example, 3 proxies and 2 uses pass 5 to config_visual_groups_count.
                String summary = new StringBuilder(type.length() <= 0 ? "select" : type)
                        .append(" \u00b7 ")
                        .append(groupHolder.itemView.getContext()
                                .getString(R.string.config_visual_groups_count,
                                        Integer.valueOf(item.proxiesCount + item.useCount)))
                        .toString();
                groupHolder.summaryText.setText(summary);
                return;
            }
            case 2: {
                ConfigProviderAdapter.ProviderViewHolder providerHolder = (ConfigProviderAdapter.ProviderViewHolder) holder;
                ConfigProviderAdapter.ProviderItem item = (ConfigProviderAdapter.ProviderItem) items.get(position);
                int visibility = providerHolder.isSortMode.invoke() ? View.VISIBLE : View.GONE;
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
                ConfigProxyAdapter.ProxyViewHolder proxyHolder = (ConfigProxyAdapter.ProxyViewHolder) holder;
                ConfigProxyAdapter.ProxyItem item = (ConfigProxyAdapter.ProxyItem) items.get(position);
                int visibility = proxyHolder.isSortMode.invoke() ? View.VISIBLE : View.GONE;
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
                StringBuilder builder = new StringBuilder(type);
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
        // viewType is ignored because classId is final, so one instance only ever produces one
        // kind of row. Each branch uses its own row layout and builds a sort-mode query around this
        // adapter with a distinct first argument (16, 13, 14, 15).
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (classId) {
            case 0: {
                View view = inflater.inflate(R.layout.item_config_rule_line, parent, false);
                Function0 isSortMode = new SharedEditorCallback(16, this);
                return new RuleViewHolder(view, this.onItemClick, this.onStartDrag, isSortMode);
            }
            case 1: {
                View view = inflater.inflate(R.layout.item_config_group_line, parent, false);
                Function0 isSortMode = new SharedEditorCallback(13, this);
                return new ConfigGroupAdapter.GroupViewHolder(view, this.onItemClick, this.onStartDrag, isSortMode);
            }
            case 2: {
                View view = inflater.inflate(R.layout.item_config_provider_line, parent, false);
                Function0 isSortMode = new SharedEditorCallback(14, this);
                return new ConfigProviderAdapter.ProviderViewHolder(view, this.onItemClick, this.onStartDrag, isSortMode);
            }
            default: {
                View view = inflater.inflate(R.layout.item_config_proxy_line, parent, false);
                Function0 isSortMode = new SharedEditorCallback(15, this);
                return new ConfigProxyAdapter.ProxyViewHolder(view, this.onItemClick, this.onStartDrag, isSortMode);
            }
        }
    }

    /**
     * One rule row: the rule text and its drag handle. A tap reports the position outside sort
     * mode, and pressing the handle in sort mode starts a drag.
     */
    public static final class RuleViewHolder extends RecyclerView.ViewHolder {
        public final Function1<Integer, Unit> onItemClick;
        public final Function1<RecyclerView.ViewHolder, Unit> onStartDrag;
        public final Function0<Boolean> isSortMode;
        public final TextView textView;
        public final ImageView dragHandle;

        public RuleViewHolder(View itemView, Function1<Integer, Unit> onItemClick, Function1<RecyclerView.ViewHolder, Unit> onStartDrag, Function0 isSortMode) {
            super(itemView);
            this.onItemClick = onItemClick;
            this.onStartDrag = onStartDrag;
            this.isSortMode = isSortMode;
            // Both ids must exist in item_config_rule_line, because onBindViewHolder calls setText and
            // setVisibility on these fields without null checks.
            this.textView = itemView.findViewById(R.id.text_rule_line);
            this.dragHandle = itemView.findViewById(R.id.drag_handle);
            itemView.setOnClickListener(new DiodosErrorDialogClickListener(10, this));
            dragHandle.setOnTouchListener(new SharedTouchListener(4, this));
        }
    }
}
