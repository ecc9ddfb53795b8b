/*
 * Holds one rule row: a text line and a drag handle, plus the click and drag-start callbacks and
 * sort-mode query supplied by ConfigRuleAdapter.onCreateViewHolder. The constructor looks up both
 * child views once and registers the row click listener and the handle touch listener, each given
 * this holder. Listeners are therefore attached once per holder, not on every bind.
 */
package com.belnovo.diodos.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.BaseActivity$$ExternalSyntheticLambda0;
import com.belnovo.diodos.activity.ConfigRulesPreviewActivity$$ExternalSyntheticLambda4;
import com.belnovo.diodos.dialog.DiodosErrorDialog$$ExternalSyntheticLambda0;
import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.PosterPreviewTouchHandler$$ExternalSyntheticLambda0;

public final class ConfigRuleAdapter$RuleViewHolder extends RecyclerView.ViewHolder {
    public final ConfigRulesPreviewActivity$$ExternalSyntheticLambda4 onItemClick;
    public final ConfigRulesPreviewActivity$$ExternalSyntheticLambda4 onStartDrag;
    public final BaseActivity$$ExternalSyntheticLambda0 isSortMode;
    public final TextView textView;
    public final ImageView dragHandle;

    public ConfigRuleAdapter$RuleViewHolder(View itemView, ConfigRulesPreviewActivity$$ExternalSyntheticLambda4 onItemClick, ConfigRulesPreviewActivity$$ExternalSyntheticLambda4 onStartDrag, BaseActivity$$ExternalSyntheticLambda0 isSortMode) {
        super(itemView);
        this.onItemClick = onItemClick;
        this.onStartDrag = onStartDrag;
        this.isSortMode = isSortMode;
        // Both ids must exist in item_config_rule_line, because onBindViewHolder calls setText and
        // setVisibility on these fields without null checks.
        this.textView = (TextView) itemView.findViewById(R.id.text_rule_line);
        this.dragHandle = (ImageView) itemView.findViewById(R.id.drag_handle);
        itemView.setOnClickListener(new DiodosErrorDialog$$ExternalSyntheticLambda0(10, this));
        dragHandle.setOnTouchListener(new PosterPreviewTouchHandler$$ExternalSyntheticLambda0(4, this));
    }
}
