/*
 * Turns each MTRHop in a list into one RecyclerView row inflated from item_mtr_hop. The adapter
 * keeps the caller's list by reference, so getItemCount and onBindViewHolder read whatever the
 * list holds at that moment, and RecyclerView must be notified after it changes. Each bind fills
 * the holder's text fields, using the mtr_unknown string for missing values. It formats the
 * statistics one way for status 2 and another way otherwise, then toggles the status icon and the
 * progress view.
 */
package com.belnovo.diodos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import kotlin.NoWhenBranchMatchedException;

import com.belnovo.diodos.data.HopStatus;
import com.belnovo.diodos.data.MTRHop;
import com.belnovo.diodos.meta.R;

import java.util.ArrayList;

public final class MTRHopAdapter extends RecyclerView.Adapter<MTRHopAdapter$ViewHolder> {
    /**
     * The list is not copied: row i always shows hops.get(i), and the row count is its size.
     */
    public final ArrayList<MTRHop> hops;

    public MTRHopAdapter(ArrayList<MTRHop> hops) {
        this.hops = hops;
    }

    @Override
    public MTRHopAdapter$ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // gives the row its layout params.
        var v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mtr_hop, parent, false);
        return new MTRHopAdapter$ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MTRHopAdapter$ViewHolder holder, int position) {
        var hop = hops.get(position);
        var context = holder.itemView.getContext();

        // Set hop number
        holder.hopNumber.setText(String.valueOf(hop.getHopNumber()));

        // IP Address
        var ip = hop.getIpAddress() != null ? hop.getIpAddress() : context.getString(R.string.mtr_unknown);
        holder.ipAddress.setText(ip);

        // Hostname (only show if different from IP)
        if (hop.getHostname() != null && !hop.getHostname().equals(hop.getIpAddress())) {
            holder.hostname.setVisibility(View.VISIBLE);
            holder.hostname.setText(hop.getHostname());
        } else {
            // The GONE branch is needed because holders are recycled; without it, a row could keep
            // showing the hostname of a hop it displayed earlier.
            holder.hostname.setVisibility(View.GONE);
        }

        // ISP Info
        var ispText = hop.getIspInfo() != null ? hop.getIspInfo() : context.getString(R.string.mtr_unknown);
        holder.ispInfo.setText(ispText);

        // Location Info
        String locationText;
        // A null geoInfo and a geoInfo whose getLocationText returns null both end up as
        // mtr_unknown.
        if (hop.getGeoInfo() != null) {
            var location = hop.getGeoInfo().getLocationText();
            locationText = location != null ? location : context.getString(R.string.mtr_unknown);
        } else {
            locationText = context.getString(R.string.mtr_unknown);
        }
        holder.locationInfo.setText(locationText);

        // Stats (latency and range only for completed hops, loss always shown)
        String latencyText, lossText, rangeText;
        
        // ACTIVE is the completed state
        if (hop.getStatus() == HopStatus.ACTIVE) {
            // String.format uses the default locale, so an rttAvg of 12.345 gives "12.3 ms" here,
            // but some locales show a comma separator. The range reads like "8.2 - 20.7".
            latencyText = String.format("%.1f ms", hop.getRttAvg());
            lossText = String.format("%.1f%%", hop.getPacketLoss());
            rangeText = String.format("%.1f - %.1f", hop.getRttMin(), hop.getRttMax());
        } else {
            // Not completed - show placeholders
            latencyText = "* * *";
            // Loss is formatted the same way in both branches. For example, a packetLoss of 0
            // gives "0.0%", where %% produces the literal percent sign.
            lossText = String.format("%.1f%%", hop.getPacketLoss());
            rangeText = "* - *";
        }
        
        holder.latency.setText(latencyText);
        holder.packetLoss.setText(lossText);
        holder.latencyRange.setText(rangeText);

        // Handle status icon and progress based on hop status
        switch (hop.getStatus().ordinal()) {
            case 0:
                // Show progress wheel, hide status icon
                holder.statusIcon.setVisibility(View.GONE);
                holder.statusProgress.setVisibility(View.VISIBLE);
                break;
                
            case 1:
                // Show success icon, hide progress
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusProgress.setVisibility(View.GONE);
                holder.statusIcon.setImageResource(R.drawable.ic_baseline_check_circle);
                holder.statusIcon.setColorFilter(context.getColor(R.color.fly_success));
                break;
                
            case 2:
            case 3:
                // Show error icon, hide progress
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusProgress.setVisibility(View.GONE);
                holder.statusIcon.setImageResource(R.drawable.ic_baseline_error);
                holder.statusIcon.setColorFilter(context.getColor(R.color.fly_error));
                break;

            default:
                // If ordinal returns any index outside 0 to 3, binding throws NoWhenBranchMatchedException.
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public int getItemCount() {
        return hops.size();
    }
}
