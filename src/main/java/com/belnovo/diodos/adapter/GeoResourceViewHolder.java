/*
 * Caches the child views of one geo resource row so binding code can set the title, subtitle, URL,
 * icon and the update and edit buttons without repeated lookups. The constructor only resolves
 * views by id; it sets no listeners, text or visibility. The layout must use the fields'
 * widget types, for example a LinearLayout for update_button, or construction fails with
 * ClassCastException.
 */
package com.belnovo.diodos.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;

public final class GeoResourceViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout editButton;
    public final ImageView editIcon;
    public final TextView editText;
    public final FrameLayout iconFrame;
    public final ImageView iconImage;
    public final ProgressBar progressBar;
    public final TextView subtitleText;
    public final TextView titleText;
    public final ImageView updateIcon;
    public final LinearLayout updateButton;
    public final TextView updateText;
    public final TextView urlText;

    /**
     * view must be the row's root. An id missing from it leaves that field null rather than
     * failing here, and the failure surfaces later when binding code uses the field.
     */
    public GeoResourceViewHolder(View view) {
        super(view);
        this.titleText = view.findViewById(R.id.title_text);
        this.subtitleText = view.findViewById(R.id.subtitle_text);
        this.urlText = view.findViewById(R.id.url_text);
        this.updateButton = view.findViewById(R.id.update_button);
        this.editButton = view.findViewById(R.id.edit_button);
        this.progressBar = view.findViewById(R.id.progress_bar);
        this.iconFrame = view.findViewById(R.id.icon_frame);
        this.iconImage = view.findViewById(R.id.icon_image);
        this.editIcon = view.findViewById(R.id.edit_icon);
        this.editText = view.findViewById(R.id.edit_text);
        this.updateIcon = view.findViewById(R.id.update_icon);
        this.updateText = view.findViewById(R.id.update_text);
    }
}
