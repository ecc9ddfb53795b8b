/*
 * Serves three different lists through one RecyclerView adapter; the kind is chosen by which
 * constructor ran and is stored in kind. The list-and-callback constructor gives kind 0: MediaService rows
 * with a status icon, a progress bar and a retest action. The SwipeableOutboundCard constructor
 * gives kind 1: outbound-mode rows coloured from the card's theme flags. The card-holder
 * constructor gives kind 2: service pages built from the holder's services. onCreateViewHolder,
 * onBindViewHolder and getItemCount each switch on kind and cast mediaServices elements and owner
 * to the types that constructor stored, so all three must stay in step.
 */
package com.belnovo.diodos.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.solver.UnboxedEnums;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;
import kotlin.NoWhenBranchMatchedException;

import com.belnovo.diodos.activity.SharedClickListener;
import com.belnovo.diodos.design.SwipeableOutboundCard;
import com.belnovo.diodos.design.ModeViewHolder;
import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.model.MediaService;
import com.belnovo.diodos.util.ThemeColorManager;
import com.belnovo.diodos.util.ThemeManager;
import com.belnovo.diodos.view.cards.MediaTestCard$MediaServiceInfo;
import com.belnovo.diodos.view.cards.MediaTestCard$MediaTestCardViewHolder;
import com.belnovo.diodos.view.cards.MediaTestCard$MediaTestCardViewHolder$MediaServicePageViewHolder;
import com.belnovo.diodos.view.cards.MediaTestCard$ServiceState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class MediaTestAdapter extends RecyclerView.Adapter {

    // 0: media service list, 1: outbound modes, 2: media service pages
    public final int kind;
    /**
     * The element type depends on kind: MediaService for 0, SwipeableOutboundCard.ModeData for 1
     * and MediaTestCard$ServiceState for 2.
     */
    public final List mediaServices;
    /**
     * The test callback of kind 0, which the row's test action hands its MediaService; null for
     * the other kinds.
     */
    public final Function1 onTestClick;
    /**
     * The constructor's owner argument: the SwipeableOutboundCard for kind 1 and the
     * MediaTestCard$MediaTestCardViewHolder for kind 2. Holder creation and binding cast it back
     * to these types.
     */
    public final Object owner;

    @Override
    public int getItemCount() {
        // Every branch returns the list size; only kind 1 skips the ArrayList cast, since its list
        // came in as a plain List.
        switch (this.kind) {
            case 1:
                return this.mediaServices.size();
            case 2:
                return ((ArrayList) this.mediaServices).size();
            default:
                return ((ArrayList) this.mediaServices).size();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (this.kind) {
            case 1:
                ModeViewHolder modeHolder = (ModeViewHolder) holder;
                SwipeableOutboundCard.ModeData mode = (SwipeableOutboundCard.ModeData) this.mediaServices.get(position);
                modeHolder.getModeIcon().setImageResource(mode.getIconRes());
                modeHolder.getModeTitle().setText(mode.getName());
                modeHolder.getModeDescription().setText(mode.getDescription());
                // The card's simpleThemeEnabled and isDarkMode flags decide every colour below.
                SwipeableOutboundCard card = (SwipeableOutboundCard) this.owner;
                boolean simpleThemeEnabled = card.getSimpleThemeEnabled();
                // White on the regular theme or in dark mode, black on the light simple theme
                int foreground = (!simpleThemeEnabled || card.isDarkMode()) ? Color.WHITE : Color.BLACK;
                // The regular theme uses fixed translucent white #CCFFFFFF. The simple theme uses
                // the foreground with alpha 200 in dark mode, giving 0xC8FFFFFF, or alpha 170 in
                // light mode, giving 0xAA000000.
                int descriptionColor = !simpleThemeEnabled ? Color.parseColor("#CCFFFFFF")
                        : card.isDarkMode() ? ColorUtils.setAlphaComponent(foreground, 200)
                        : ColorUtils.setAlphaComponent(foreground, 170);
                modeHolder.getModeIcon().setColorFilter(foreground);
                modeHolder.getModeTitle().setTextColor(foreground);
                modeHolder.getModeDescription().setTextColor(descriptionColor);
                // check_icon and mode_icon_background are looked up on every bind and skipped when
                // the layout has no such view.
                ImageView checkIcon = modeHolder.itemView.findViewById(R.id.check_icon);
                if (checkIcon != null) {
                    checkIcon.setColorFilter(foreground);
                }
                View iconBackground = modeHolder.itemView.findViewById(R.id.mode_icon_background);
                if (simpleThemeEnabled) {
                    if (iconBackground != null) {
                        // The simple theme tints the icon background with the foreground at alpha
                        // 32. The regular theme clears the tint, so a recycled row does not keep
                        // an old one.
                        iconBackground.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(foreground, 32)));
                    }
                } else if (iconBackground != null) {
                    iconBackground.setBackgroundTintList(null);
                }
                // Tags the row with its position, for example "page_2" for position 2. The tag is
                // rewritten on each bind, so it always holds the position last bound.
                modeHolder.itemView.setTag("page_" + position);
                return;
            case 2:
                MediaTestCard$MediaTestCardViewHolder$MediaServicePageViewHolder pageHolder = (MediaTestCard$MediaTestCardViewHolder$MediaServicePageViewHolder) holder;
                String serviceName = ((MediaTestCard$ServiceState) ((ArrayList) this.mediaServices).get(position)).serviceName;
                pageHolder.serviceName.setText(serviceName);
                int iconRes = R.drawable.ic_baseline_play_circle_outline;
                // The hash cases only pick a candidate, and equals then confirms the name. A
                // different name with a matching hash keeps the default play icon, as does any
                // name other than these three.
                switch (serviceName.hashCode()) {
                    case -787338382:
                        if (serviceName.equals("Netflix")) {
                            iconRes = R.drawable.ic_netflix_logo;
                            break;
                        }
                        break;
                    case -958615497:
                        if (serviceName.equals("Disney+")) {
                            iconRes = R.drawable.ic_disney_logo;
                            break;
                        }
                        break;
                    case -1891223021:
                        if (serviceName.equals("ChatGPT")) {
                            iconRes = R.drawable.ic_chatgpt_logo;
                            break;
                        }
                        break;
                }
                pageHolder.serviceLogo.setImageResource(iconRes);
                Context context = pageHolder.itemView.getContext();
                MediaTestCard$MediaTestCardViewHolder cardHolder = pageHolder.cardHolder;
                // The simple theme uses simpleThemePrimaryColor, or black when that is null; the
                // regular theme uses the white colour resource. The same colour tints both the
                // name and the logo.
                int textColor = Color.BLACK;
                if (cardHolder.simpleThemeEnabled) {
                    Integer primaryColor = cardHolder.simpleThemePrimaryColor;
                    if (primaryColor != null) {
                        textColor = primaryColor;
                    }
                } else {
                    textColor = ContextCompat.getColor(context, R.color.white);
                }
                pageHolder.serviceName.setTextColor(textColor);
                pageHolder.serviceLogo.setImageTintList(ColorStateList.valueOf(textColor));
                return;
            default:
                MediaTestAdapter$ViewHolder viewHolder = (MediaTestAdapter$ViewHolder) holder;
                MediaService mediaService = (MediaService) ((ArrayList) this.mediaServices).get(position);
                viewHolder.serviceName.setText(mediaService.getName());
                viewHolder.serviceDescription.setText(mediaService.getDescription());
                String serviceHelp = mediaService.getName();
                // Branches on the index that ordinal returns for status. Indexes 0 to 3 each set
                // the action, icon, progress bar and result views in full; any other index throws
                // NoWhenBranchMatchedException.
                switch (UnboxedEnums.ordinal(mediaService.getStatus())) {
                    case 0:
                        viewHolder.statusAction.setEnabled(true);
                        viewHolder.statusAction.setClickable(true);
                        viewHolder.statusAction.setContentDescription(viewHolder.itemView.getContext().getString(R.string.media_test_single_service, serviceHelp));
                        viewHolder.statusIcon.setImageResource(R.drawable.ic_baseline_help_outline);
                        viewHolder.statusIcon.setColorFilter(viewHolder.itemView.getContext().getColor(R.color.text_secondary));
                        viewHolder.statusIcon.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setVisibility(View.GONE);
                        viewHolder.resultText.setVisibility(View.GONE);
                        viewHolder.regionText.setVisibility(View.GONE);
                        break;
                    case 1:
                        // While a test runs, the action is disabled and not clickable, so the same
                        // service cannot be started again from this row until its status changes.
                        viewHolder.statusAction.setEnabled(false);
                        viewHolder.statusAction.setClickable(false);
                        viewHolder.statusAction.setContentDescription(viewHolder.itemView.getContext().getString(R.string.media_test_service_testing, serviceHelp));
                        viewHolder.statusIcon.setVisibility(View.GONE);
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.resultText.setVisibility(View.GONE);
                        viewHolder.regionText.setVisibility(View.GONE);
                        try {
                            Context themeContext = viewHolder.itemView.getContext();
                            try {
                                ThemeManager.getCurrentIsDarkMode(themeContext);
                            } catch (Exception e) {
                            }
                            // Picks the progress tint. The theme_color_id entry is matched against
                            // each ThemeColor id, and BLUE is kept when the entry is absent or
                            // matches nothing. CUSTOM takes theme_color_custom_light, falling back
                            // to CUSTOM's own lightColor. Any exception leaves the bar's tint
                            // unchanged.
                            SharedPreferences prefs = themeContext.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE);
                            String themeId = prefs.getString("theme_color_id", null);
                            ThemeColorManager.ThemeColor themeColor = ThemeColorManager.ThemeColor.BLUE;
                            if (themeId != null) {
                                for (ThemeColorManager.ThemeColor c : ThemeColorManager.ThemeColor.values()) {
                                    if (c.id.equals(themeId)) {
                                        themeColor = c;
                                        break;
                                    }
                                }
                            }
                            int activeColor = themeColor.lightColor;
                            if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                                activeColor = prefs.getInt("theme_color_custom_light", activeColor);
                            }
                            viewHolder.progressBar.setIndeterminateTintList(ColorStateList.valueOf(activeColor));
                        } catch (Exception e) {
                            // ignore theme errors
                        }
                        break;
                    case 2:
                        viewHolder.statusAction.setEnabled(true);
                        viewHolder.statusAction.setClickable(true);
                        viewHolder.statusAction.setContentDescription(viewHolder.itemView.getContext().getString(R.string.media_test_retest_service, serviceHelp));
                        viewHolder.statusIcon.setImageResource(R.drawable.ic_baseline_check_circle);
                        viewHolder.statusIcon.setColorFilter(viewHolder.itemView.getContext().getColor(R.color.fly_success));
                        viewHolder.statusIcon.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setVisibility(View.GONE);
                        viewHolder.resultText.setVisibility(View.VISIBLE);
                        viewHolder.resultText.setText(mediaService.getResult());
                        viewHolder.resultText.setTextColor(viewHolder.itemView.getContext().getColor(R.color.fly_success));
                        // A null or empty region hides the region row; otherwise the row is shown
                        // with region_label formatted around the region.
                        if (mediaService.getRegion() == null || mediaService.getRegion().length() == 0) {
                            viewHolder.regionText.setVisibility(View.GONE);
                            break;
                        } else {
                            viewHolder.regionText.setVisibility(View.VISIBLE);
                            viewHolder.regionText.setText(viewHolder.itemView.getContext().getString(R.string.region_label, mediaService.getRegion()));
                            break;
                        }
                    case 3:
                        viewHolder.statusAction.setEnabled(true);
                        viewHolder.statusAction.setClickable(true);
                        viewHolder.statusAction.setContentDescription(viewHolder.itemView.getContext().getString(R.string.media_test_retest_service, serviceHelp));
                        viewHolder.statusIcon.setImageResource(R.drawable.ic_baseline_cancel);
                        viewHolder.statusIcon.setColorFilter(viewHolder.itemView.getContext().getColor(R.color.fly_error));
                        viewHolder.statusIcon.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setVisibility(View.GONE);
                        viewHolder.resultText.setVisibility(View.VISIBLE);
                        viewHolder.resultText.setText(mediaService.getResult());
                        viewHolder.resultText.setTextColor(viewHolder.itemView.getContext().getColor(R.color.fly_error));
                        // A failed result never shows a region, even when mediaService.region is
                        // set.
                        viewHolder.regionText.setVisibility(View.GONE);
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                // The listener is replaced on every bind, so a recycled row always carries its
                // current MediaService and this adapter rather than stale ones.
                viewHolder.statusAction.setOnClickListener(new SharedClickListener(mediaService, 13, this));
                return;
        }
    }

    /**
     * Builds a new list of ServiceState from the card's services, copying each name and
     * description; later changes to cardHolder.mediaServices do not reach this adapter.
     */
    public MediaTestAdapter(MediaTestCard$MediaTestCardViewHolder cardHolder) {
        this.kind = 2;
        this.onTestClick = null;
        this.owner = cardHolder;
        ArrayList list = new ArrayList();
        Iterator it = cardHolder.mediaServices.iterator();
        while (it.hasNext()) {
            MediaTestCard$MediaServiceInfo info = (MediaTestCard$MediaServiceInfo) it.next();
            list.add(new MediaTestCard$ServiceState(info.name, info.description));
        }
        this.mediaServices = list;
    }

    /**
     * Keeps the caller's list itself, so the caller's later edits appear once RecyclerView is told
     * to rebind.
     */
    public MediaTestAdapter(List list, Function1 onTestClick) {
        this.kind = 0;
        this.mediaServices = list;
        this.onTestClick = onTestClick;
        this.owner = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout and holder type follow kind; the default branch serves kind 0 and any other
        // value.
        switch (this.kind) {
            case 1:
                View modeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_outbound_mode, parent, false);
                return new ModeViewHolder(this, modeView);
            case 2:
                View pageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_service_page, parent, false);
                // The card holder stored in owner is passed to every page holder this adapter
                // creates.
                return new MediaTestCard$MediaTestCardViewHolder$MediaServicePageViewHolder((MediaTestCard$MediaTestCardViewHolder) this.owner, pageView);
            default:
                View serviceView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_service, parent, false);
                return new MediaTestAdapter$ViewHolder(serviceView);
        }
    }

    /**
     * The modes list is kept by reference, as the list is for kind 0.
     */
    public MediaTestAdapter(SwipeableOutboundCard card, List modes) {
        this.kind = 1;
        this.onTestClick = null;
        this.owner = card;
        this.mediaServices = modes;
    }
}
