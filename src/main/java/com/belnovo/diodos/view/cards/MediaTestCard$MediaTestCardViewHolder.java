/*
 * Holder of the media test card. It pages through mediaServices (MediaTestAdapter kind 2), keeps
 * the page dots and the status line in step with the page shown, and runs MediaTestManager for
 * that page's service when the test button is tapped. The theme fields are read by the page
 * holders when they bind.
 */
package com.belnovo.diodos.view.cards;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.belnovo.diodos.adapter.MediaTestAdapter;
import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.model.MediaTestResult;
import com.belnovo.diodos.store.UiStore;
import com.belnovo.diodos.util.MediaTestManager;
import com.belnovo.diodos.view.DashboardCard;
import com.belnovo.diodos.view.SharedTouchListener;
import com.belnovo.diodos.view.cards.base.CardViewHolder;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class MediaTestCard$MediaTestCardViewHolder extends CardViewHolder {
    public final List<MediaTestCard$MediaServiceInfo> mediaServices = new ArrayList<>();
    public boolean simpleThemeEnabled;
    public Integer simpleThemePrimaryColor;
    public final ViewPager2 viewPager;

    private final TextView statusText;
    private final TextView collapsedStatusText;
    private final ImageView collapsedStatusIcon;
    private final ProgressBar loadingIndicator;
    private final View testButton;
    private final View[] indicators;
    private final MediaTestAdapter adapter;
    private final MediaTestManager manager = new MediaTestManager();
    private final CoroutineScope scope = CoroutineScopeKt.MainScope();
    private Job testJob;

    public MediaTestCard$MediaTestCardViewHolder(View view) {
        super(view);
        mediaServices.add(new MediaTestCard$MediaServiceInfo("Netflix", "Netflix"));
        mediaServices.add(new MediaTestCard$MediaServiceInfo("Disney+", "Disney+"));
        mediaServices.add(new MediaTestCard$MediaServiceInfo("ChatGPT", "ChatGPT"));
        viewPager = view.findViewById(R.id.view_pager);
        statusText = view.findViewById(R.id.status_text);
        collapsedStatusText = view.findViewById(R.id.collapsed_status_text);
        collapsedStatusIcon = view.findViewById(R.id.collapsed_status_icon);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        testButton = view.findViewById(R.id.test_button);
        indicators = new View[] {
                view.findViewById(R.id.indicator_0),
                view.findViewById(R.id.indicator_1),
                view.findViewById(R.id.indicator_2)
        };
        adapter = new MediaTestAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // Swipes that start on the status line page the pager as well.
        if (statusText != null) {
            statusText.setOnTouchListener(new SharedTouchListener(6, this));
        }
    }

    @Override
    public void bind(DashboardCard card, boolean isEditMode) {
        boolean dark = (itemView.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        simpleThemeEnabled = new UiStore(itemView.getContext()).getDashboardSimpleThemeEnabled();
        simpleThemePrimaryColor = dark ? Color.WHITE : Color.BLACK;
        adapter.notifyDataSetChanged();
        showPage(viewPager.getCurrentItem());

        if (testButton != null) {
            testButton.setEnabled(!isEditMode);
            testButton.setOnClickListener(v -> runTest(viewPager.getCurrentItem()));
        }
        View deleteButton = itemView.findViewById(R.id.delete_button);
        if (deleteButton != null) {
            if (isEditMode) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(v -> {
                    if (deleteListener != null) deleteListener.invoke(card, getBindingAdapterPosition());
                });
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    private MediaTestCard$ServiceState state(int position) {
        return (MediaTestCard$ServiceState) ((ArrayList) adapter.mediaServices).get(position);
    }

    /** Starts a test of the service on [position] unless one is already running. */
    private void runTest(int position) {
        if (position < 0 || position >= adapter.getItemCount()) return;
        MediaTestCard$ServiceState state = state(position);
        if (state.testing) return;
        state.testing = true;
        showPage(viewPager.getCurrentItem());
        testJob = BuildersKt.launch(scope, scope.getCoroutineContext(), CoroutineStart.DEFAULT,
                (coroutineScope, continuation) -> manager.testService(state.serviceName, result -> {
                    onResult(state, result);
                    return Unit.INSTANCE;
                }, continuation));
        testJob.invokeOnCompletion(cause -> {
            if (cause != null && state.testing) {
                // A failed or cancelled test leaves no result; the page is ready to test again.
                itemView.post(() -> {
                    state.testing = false;
                    showPage(viewPager.getCurrentItem());
                });
            }
            return Unit.INSTANCE;
        });
    }

    private void onResult(MediaTestCard$ServiceState state, MediaTestResult result) {
        state.testing = false;
        state.available = result.getAvailable();
        String region = result.getRegion();
        state.result = region == null || region.isEmpty()
                ? result.getMessage()
                : result.getMessage() + " · " + region;
        showPage(viewPager.getCurrentItem());
    }

    /** Shows the dots and the status of the service on [position]. */
    private void showPage(int position) {
        for (int i = 0; i < indicators.length; i++) {
            if (indicators[i] != null) {
                indicators[i].setBackgroundResource(i == position
                        ? R.drawable.bg_page_indicator_active
                        : R.drawable.bg_page_indicator_inactive);
            }
        }
        if (position < 0 || position >= adapter.getItemCount()) return;
        MediaTestCard$ServiceState state = state(position);
        String text;
        if (state.testing) {
            text = itemView.getContext().getString(R.string.media_test_service_testing, state.serviceName);
        } else if (state.result != null) {
            text = state.result;
        } else {
            text = itemView.getContext().getString(R.string.media_test_single_service, state.serviceName);
        }
        if (statusText != null) statusText.setText(text);
        if (collapsedStatusText != null) collapsedStatusText.setText(text);
        if (loadingIndicator != null) loadingIndicator.setVisibility(state.testing ? View.VISIBLE : View.GONE);
        if (collapsedStatusIcon != null) {
            if (state.result == null || state.testing) {
                collapsedStatusIcon.setImageResource(R.drawable.ic_baseline_help_outline);
            } else {
                collapsedStatusIcon.setImageResource(state.available
                        ? R.drawable.ic_baseline_check_circle
                        : R.drawable.ic_baseline_cancel);
            }
        }
    }
}
