/*
 * Caches the icon, name, count and selection-indicator views of one category row. Each is looked
 * up once by id in the constructor, so binding code can reuse these fields without searching the
 * row's views again.
 */
package com.belnovo.diodos.adapter;

import com.belnovo.diodos.meta.R;

/** View holder for one item of the category selector. */
public final class CategoryViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    /**
     * Adapter passed in at creation, typed as STUNServerAdapter.
     */
    public final STUNServerAdapter adapter;
    public final android.widget.ImageView categoryIcon;
    public final android.widget.TextView categoryName;
    public final android.widget.TextView categoryCount;
    public final android.widget.ImageView selectedIndicator;

    public CategoryViewHolder(STUNServerAdapter adapter, android.view.View itemView) {
        super(itemView);
        this.adapter = adapter;
        categoryIcon = itemView.findViewById(R.id.category_icon);
        categoryName = itemView.findViewById(R.id.category_name);
        categoryCount = itemView.findViewById(R.id.category_count);
        selectedIndicator = itemView.findViewById(R.id.selected_indicator);
    }
}
