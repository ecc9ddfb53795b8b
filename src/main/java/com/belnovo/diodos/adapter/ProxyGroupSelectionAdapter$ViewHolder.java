/*
 * Holds one row's name text, icon and selected indicator together with the ProxyGroupSelectionAdapter passed
 * in, and converts dp to pixels for that row.
 */
package com.belnovo.diodos.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;

public final class ProxyGroupSelectionAdapter$ViewHolder extends RecyclerView.ViewHolder {

        public final ProxyGroupSelectionAdapter adapter;
        
        public final TextView groupNameText;
        public final ImageView groupIconView;
        public final View selectedIndicator;

        public ProxyGroupSelectionAdapter$ViewHolder(ProxyGroupSelectionAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
            groupNameText = itemView.findViewById(R.id.group_name);
            groupIconView = itemView.findViewById(R.id.group_icon);
            selectedIndicator = itemView.findViewById(R.id.selected_indicator);
        }

        /**
         * Adds 0.5 before truncating so the result rounds to the nearest pixel. For example, 16 dp
         * at density 2.75 gives 44.0 + 0.5, so 44; 3 dp at density 1.5 gives 4.5 + 0.5, so 5.
         */
        public final int dpToPx(float dp) {
            return (int) (dp * itemView.getContext().getResources().getDisplayMetrics().density + 0.5f);
        }
    }
