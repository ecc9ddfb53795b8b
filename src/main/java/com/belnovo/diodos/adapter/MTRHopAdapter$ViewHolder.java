/*
 * Holds the views of one item_mtr_hop row, looking them up once per holder so that each bind in
 * MTRHopAdapter only has to set values.
 */
package com.belnovo.diodos.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;

public final class MTRHopAdapter$ViewHolder extends RecyclerView.ViewHolder {
    public final TextView hopNumber;
    public final TextView ipAddress;
    public final TextView hostname;
    public final TextView ispInfo;
    public final TextView locationInfo;
    public final TextView latency;
    public final TextView packetLoss;
    public final TextView latencyRange;
    /**
     * statusIcon and statusProgress are both ImageViews; the adapter switches their visibility
     * between GONE and VISIBLE and sets the icon image and tint.
     */
    public final android.widget.ImageView statusIcon;
    public final android.widget.ImageView statusProgress;

    /**
     * Each findViewById result is null if the inflated layout lacks that id, and binding would
     * then fail with a NullPointerException.
     */
    public MTRHopAdapter$ViewHolder(View itemView) {
        super(itemView);
        this.hopNumber = itemView.findViewById(R.id.hop_number);
        this.ipAddress = itemView.findViewById(R.id.ip_address);
        this.hostname = itemView.findViewById(R.id.hostname);
        this.ispInfo = itemView.findViewById(R.id.isp_info);
        this.locationInfo = itemView.findViewById(R.id.location_info);
        this.latency = itemView.findViewById(R.id.latency);
        this.packetLoss = itemView.findViewById(R.id.packet_loss);
        this.latencyRange = itemView.findViewById(R.id.latency_range);
        this.statusIcon = itemView.findViewById(R.id.status_icon);
        this.statusProgress = itemView.findViewById(R.id.status_progress);
    }
}
