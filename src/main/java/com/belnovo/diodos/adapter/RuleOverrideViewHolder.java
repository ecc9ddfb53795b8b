package com.belnovo.diodos.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;

/**
 * Caches one rule row's child views by id when the holder is created. Binding code can then set
 * the type, target, text and description labels, the delete button and the divider without
 * repeating findViewById on every bind.
 */
public final class RuleOverrideViewHolder extends RecyclerView.ViewHolder {
    public final ImageView deleteButton;
    public final TextView ruleDescription;
    public final View divider;
    public final TextView ruleTarget;
    public final TextView ruleText;
    public final TextView ruleType;

    public RuleOverrideViewHolder(View itemView) {
        super(itemView);
        ImageView dragHandle = itemView.findViewById(R.id.drag_handle);
        TextView ruleTypeView = itemView.findViewById(R.id.rule_type);
        TextView ruleTargetView = itemView.findViewById(R.id.rule_target);
        TextView ruleTextView = itemView.findViewById(R.id.rule_text);
        TextView ruleDescriptionView = itemView.findViewById(R.id.rule_description);
        // findViewById returns null for an id that is missing from the inflated row layout. These
        // fields are therefore non-null only if the layout contains every id looked up here.
        this.deleteButton = itemView.findViewById(R.id.delete_button);
        this.divider = itemView.findViewById(R.id.divider);
        this.ruleType = ruleTypeView;
        this.ruleTarget = ruleTargetView;
        this.ruleText = ruleTextView;
        this.ruleDescription = ruleDescriptionView;
    }
}
