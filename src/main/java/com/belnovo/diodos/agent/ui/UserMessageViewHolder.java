/*
 * Holds the views of one user chat row, looked up once by id when the holder is created, so each
 * of ChatAdapter's binds only sets the text, time and bubble color.
 */
package com.belnovo.diodos.agent.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;
import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class UserMessageViewHolder extends RecyclerView.ViewHolder {
    public final MaterialCardView messageBubble;
    public final TextView messageText;
    public final SimpleDateFormat timeFormat;
    public final TextView timeText;

    public UserMessageViewHolder(View itemView) {
        super(itemView);
        this.messageBubble = itemView.findViewById(R.id.message_bubble);
        this.messageText = itemView.findViewById(R.id.message_text);
        this.timeText = itemView.findViewById(R.id.time_text);
        // HH:mm is a 24-hour clock with minutes, for example 14:05; one formatter per holder is
        // reused on every bind.
        this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }
}
