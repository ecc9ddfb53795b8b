/*
 * Dashboard card that shows upload and download speed, traffic totals, connection count and the
 * current proxy node with its delay. createView inflates the layout and gives it RecyclerView
 * layout params, createViewHolder wraps that view, and bind refills every field from the card's
 * data map on each call. The size hooks are fixed: there is one variant, and the given size is
 * returned unchanged. The static proxyClickListener is shared by all holders; delete clicks in edit
 * mode go to the holder's deleteListener.
 */
package com.belnovo.diodos.view.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.DashboardCard;
import com.belnovo.diodos.view.DashboardThemeHelper;
import com.belnovo.diodos.view.cards.base.BaseCard;
import com.belnovo.diodos.view.cards.base.CardViewHolder;

import kotlin.ExceptionsMergedKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NetworkStatsCard implements BaseCard {

    /**
     * Static and shared by every holder: the dashboard sets it to open the proxy page.
     */
    public static Function0<Unit> proxyClickListener;

    @Override
    public View createView(Context context) {
        // The view is inflated without a parent, so the layout params set below are the only ones
        // it has.
        final var view = LayoutInflater.from(context)
                .inflate(R.layout.card_network_stats, null, false);
        final var params = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        // 20 dp is converted to pixels, so a density of 2.75 gives a 55 px bottom margin.
        params.bottomMargin = (int) (20 * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(params);
        return view;
    }

    @Override
    public CardViewHolder createViewHolder(View view) {
        return new NetworkStatsViewHolder(view);
    }

    @Override
    public void presetSize(int variant, Context context, String key) {
    }

    @Override
    public DashboardCard.CardSize cardSizeFor(int variant, DashboardCard.CardSize size) {
        return size;
    }

    @Override
    public DashboardCard.CardSize savedCardSize(Context context, String key, DashboardCard.CardSize size) {
        return size;
    }

    @Override
    public int sizeVariantCount() {
        // A single size variant means only variant 0 exists.
        return 1;
    }

    @Override
    public String sizeVariantName(Context context, int variant) {
        // Returns null for every variant.
        return null;
    }

    public static final class NetworkStatsViewHolder extends CardViewHolder {

        public NetworkStatsViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(DashboardCard card, boolean isEditMode) {
            // Each findViewById result is checked for null, so a layout without one of these views
            // still binds.
            final var titleText = (TextView) itemView.findViewById(R.id.card_title);
            if (titleText != null) titleText.setText(card.getTitle());

            final var statsData = card.getData();
            // When the data map is null, none of the stat views are touched and they keep their
            // current text.
            if (statsData != null) {
                final var uploadSpeedText = (TextView) itemView.findViewById(R.id.upload_speed_text);
                if (uploadSpeedText != null) {
                    final var uploadValue = statsData.get("uploadSpeed");
                    // Any value that is not a String, including null or a number, shows the
                    // placeholder text instead.
                    uploadSpeedText.setText(uploadValue instanceof String ? (String) uploadValue : "0.00 KB/s");
                }
                final var downloadSpeedText = (TextView) itemView.findViewById(R.id.download_speed_text);
                if (downloadSpeedText != null) {
                    final var downloadValue = statsData.get("downloadSpeed");
                    downloadSpeedText.setText(downloadValue instanceof String ? (String) downloadValue : "0.00 KB/s");
                }
                final var totalUploadText = (TextView) itemView.findViewById(R.id.total_upload_text);
                if (totalUploadText != null) {
                    final var totalUploadValue = statsData.get("totalUpload");
                    totalUploadText.setText(totalUploadValue instanceof String ? (String) totalUploadValue : "0 Bytes");
                }
                final var totalDownloadText = (TextView) itemView.findViewById(R.id.total_download_text);
                if (totalDownloadText != null) {
                    final var totalDownloadValue = statsData.get("totalDownload");
                    totalDownloadText.setText(totalDownloadValue instanceof String ? (String) totalDownloadValue : "0 Bytes");
                }
                final var connectionCountText = (TextView) itemView.findViewById(R.id.connection_count_text);
                if (connectionCountText != null) {
                    final var connectionCountValue = statsData.get("connectionCount");
                    connectionCountText.setText(connectionCountValue instanceof String ? (String) connectionCountValue : "0");
                }

                final var proxyNodeText = (TextView) itemView.findViewById(R.id.proxy_node_text);
                final var proxyDelayText = (TextView) itemView.findViewById(R.id.proxy_delay_text);
                final var proxyValue = statsData.get("proxyNode");
                // A missing or non-String node becomes "", and that empty name hides the delay
                // view below.
                final var proxyName = proxyValue instanceof String ? (String) proxyValue : "";

                if (proxyNodeText != null) {
                    proxyNodeText.setText(proxyName);
                }

                final var delayValue = statsData.get("proxyDelay");
                // Only an Integer is accepted. Any other type or a missing key gives -1, which
                // hides the delay.
                final var delay = delayValue instanceof Integer ? (Integer) delayValue : -1;

                // Delay 0 shows "测试中..." and delay 120 shows "120ms". An empty name or a delay of
                // -1 sets the delay view to GONE.
                if (!proxyName.isEmpty() && delay >= 0) {
                    if (proxyDelayText != null) {
                        proxyDelayText.setVisibility(View.VISIBLE);
                        proxyDelayText.setText(delay == 0 ? "测试中..." : (delay > 0 ? delay + "ms" : ""));
                    }
                    DashboardThemeHelper.applyNetworkStatsDelayTextColor(proxyDelayText);
                } else if (proxyDelayText != null) {
                    proxyDelayText.setVisibility(View.GONE);
                }

                if (proxyNodeText != null) {
                    // The shared proxy listener runs when set; otherwise a toast shows the proxy
                    // name. Each bind sets a new listener that captures that bind's name.
                    final var finalName = proxyName;
                    proxyNodeText.setOnClickListener(v -> {
                        final var listener = proxyClickListener;
                        if (listener != null) {
                            listener.invoke();
                        } else {
                            Toast.makeText(v.getContext(), finalName, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            final var deleteButton = (ImageView) itemView.findViewById(R.id.delete_button);
            if (deleteButton != null) {
                if (isEditMode) {
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(v -> {
                        // The position is read when the tap happens, not when binding; the
                        // adapter finds the card itself, since this delegate holder is not the
                        // one the RecyclerView positions.
                        final var position = getPosition();
                        if (deleteListener != null) {
                            deleteListener.invoke(card, position);
                        }
                    });
                    ExceptionsMergedKt.animateIn(deleteButton);
                } else {
                    // A visible button shrinks and fades over 150 ms before it is hidden. A button
                    // that is not visible is set to GONE at once.
                    if (deleteButton.getVisibility() == View.VISIBLE) {
                        final var scaleX = android.animation.ObjectAnimator.ofFloat(deleteButton, "scaleX", 1f, 0f);
                        final var scaleY = android.animation.ObjectAnimator.ofFloat(deleteButton, "scaleY", 1f, 0f);
                        final var alpha = android.animation.ObjectAnimator.ofFloat(deleteButton, "alpha", 1f, 0f);
                        final var set = new android.animation.AnimatorSet();
                        set.playTogether(scaleX, scaleY, alpha);
                        set.setDuration(150);
                        set.setInterpolator(new android.view.animation.DecelerateInterpolator());
                        set.addListener(new android.animation.AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(android.animation.Animator animation) {
                                // GONE is set only when the animation ends, so the fade stays on
                                // screen.
                                deleteButton.setVisibility(View.GONE);
                            }
                        });
                        set.start();
                    } else {
                        deleteButton.setVisibility(View.GONE);
                    }
                }
            }

            final var onClick = card.getOnClick();
            // When getOnClick returns null, no click listener is set.
            if (onClick != null) {
                setOnClickListener(onClick);
            }
        }
    }
}
