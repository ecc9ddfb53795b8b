/*
 * One page of the media test card's pager: the service logo and name. MediaTestAdapter (kind 2)
 * creates and binds it, colouring it from the card holder's theme fields.
 */
package com.belnovo.diodos.view.cards;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;

public final class MediaTestCard$MediaTestCardViewHolder$MediaServicePageViewHolder extends RecyclerView.ViewHolder {
    public final MediaTestCard$MediaTestCardViewHolder cardHolder;
    public final TextView serviceName;
    public final ImageView serviceLogo;

    public MediaTestCard$MediaTestCardViewHolder$MediaServicePageViewHolder(
            MediaTestCard$MediaTestCardViewHolder cardHolder, View view) {
        super(view);
        this.cardHolder = cardHolder;
        this.serviceName = view.findViewById(R.id.service_name);
        this.serviceLogo = view.findViewById(R.id.service_logo);
    }
}
