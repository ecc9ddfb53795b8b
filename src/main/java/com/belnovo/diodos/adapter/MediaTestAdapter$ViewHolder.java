/*
 * Holds the views of one item_media_service row for kind 0 of MediaTestAdapter, looking them up
 * once when the holder is created.
 */
package com.belnovo.diodos.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;

public final class MediaTestAdapter$ViewHolder extends RecyclerView.ViewHolder {
    public final TextView serviceName;
    public final TextView serviceDescription;
    public final ImageView statusIcon;
    public final ProgressBar progressBar;
    public final TextView resultText;
    public final TextView regionText;
    /**
     * statusAction is a plain View: the adapter toggles its enabled and clickable state, sets its
     * content description and attaches its click listener on each bind.
     */
    public final View statusAction;

    /**
     * A missing id leaves its field null, and the next bind that touches the field would throw.
     */
    public MediaTestAdapter$ViewHolder(View itemView) {
        super(itemView);
        this.serviceName = itemView.findViewById(R.id.service_name);
        this.serviceDescription = itemView.findViewById(R.id.service_description);
        this.statusAction = itemView.findViewById(R.id.status_action);
        this.statusIcon = itemView.findViewById(R.id.status_icon);
        this.progressBar = itemView.findViewById(R.id.progress_bar);
        this.resultText = itemView.findViewById(R.id.result_text);
        this.regionText = itemView.findViewById(R.id.region_text);
    }
}
