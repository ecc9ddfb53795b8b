/*
 * Shows an outbound mode selector in one of two stacked forms: a swipeable standard card, or a
 * compact layout holding a mode wheel. A delete button sits in the top-end corner above both
 * forms. Both forms report a choice through the single listener as a mode string. setCurrentMode
 * pushes a mode into both forms at once. setVariant chooses which form is visible and, for the
 * compact form, recolors it from the simple-theme setting and the stored theme color preferences.
 */
package com.belnovo.diodos.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.belnovo.diodos.design.SwipeableOutboundCard;
import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.store.UiStore;
import com.belnovo.diodos.util.ThemeColorManager;
import com.belnovo.diodos.util.ThemeManager;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class OutboundModeCardView extends FrameLayout {
  public final SwipeableOutboundCard standard;
  public final View compact;
  public final ModeSwitchView wheel;
  public final ImageView deleteButton;
  /**
   * Keys are indexed by wheel position, so their order must match the wheel items added in the
   * constructor: index 0 global, 1 rule, 2 direct.
   */
  public final List<String> modeKeys = CollectionsKt.listOf("全局", "规则", "直连");
  /**
   * Shared by both forms; stays null until setOnModeChangeListener is called, and callbacks are
   * skipped while it is null.
   */
  public Function1<? super String, Unit> listener;
  /**
   * Only records the last value passed to setVariant; nothing in this class reads it back.
   */
  public boolean isCompact;

  public OutboundModeCardView(Context context) {
    super(context);
    // Both children are added before the delete button, so the button is drawn above whichever
    // form is showing.
    standard = new SwipeableOutboundCard(context, null, 6);
    // Inflated with attachToRoot false so it can be added with explicit layout params on the next
    // lines.
    compact = LayoutInflater.from(context).inflate(R.layout.card_outbound_compact, this, false);
    wheel = compact.findViewById(R.id.mode_wheel);
    
    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; both forms share the same frame,
    // and visibility decides which one shows.
    addView(standard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    addView(compact, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    compact.setVisibility(View.GONE);

    // 初始化波轮
    wheel.setItems(CollectionsKt.listOf(
        new ModeSwitchView.Item(context.getString(R.string.outbound_short_global), R.drawable.ic_global_modern, 2, context.getString(R.string.outbound_hint_global)),
        new ModeSwitchView.Item(context.getString(R.string.outbound_short_rule), R.drawable.ic_stars_rule, 1, context.getString(R.string.outbound_hint_rule)),
        new ModeSwitchView.Item(context.getString(R.string.outbound_short_direct), R.drawable.ic_direct_bolt, 3, context.getString(R.string.outbound_hint_direct))
    ));
    // Starts on index 1, the rule item, without animation, which is also the fallback index used
    // by setCurrentMode.
    wheel.setSelected(1, false);
    
    wheel.setOnItemSelected(position -> {
        // Translates the wheel position into a key string, so listeners get the same kind of value
        // as from the standard card.
        if (listener != null) listener.invoke(modeKeys.get(position));
        return Unit.INSTANCE;
    });

    standard.setOnModeChangeListener(position -> {
        // The standard card reports its page index (rule, global, direct), translated into the
        // same key strings the wheel reports.
        if (listener != null) listener.invoke(CollectionsKt.listOf("规则", "全局", "直连").get(position));
        return Unit.INSTANCE;
    });

    // 初始化删除按钮
    float density = getResources().getDisplayMetrics().density;
    deleteButton = new ImageView(context);
    deleteButton.setId(R.id.delete_button);
    deleteButton.setImageResource(R.drawable.ic_widget_delete);
    deleteButton.setBackgroundResource(R.drawable.bg_delete_button);
    // Sizes are dp converted to pixels; at density 2.0 this gives 12 px padding, a 64 px button
    // and a 3 px margin.
    int padding = (int) (6 * density);
    deleteButton.setPadding(padding, padding, padding, padding);
    deleteButton.setElevation(2 * density);
    deleteButton.setClickable(true);
    deleteButton.setFocusable(true);
    // Hidden until a caller shows it through getDeleteButton.
    deleteButton.setVisibility(View.GONE);
    
    int size = (int) (32 * density);
    LayoutParams deleteParams = new LayoutParams(size, size, Gravity.END | Gravity.TOP);
    int margin = (int) (1.5f * density);
    deleteParams.topMargin = margin;
    deleteParams.setMarginEnd(margin);
    addView(deleteButton, deleteParams);
  }

  /**
   * Updates both forms so they agree even while only one is visible.
   */
  public final void setCurrentMode(String mode) {
    standard.setCurrentMode(mode);
    // Normalizes before matching, e.g. " Global " becomes "global" and maps to index 0; any
    // unrecognized string falls through to index 1.
    String m = StringsKt.trim(mode).toString().toLowerCase(Locale.ROOT);
    int index = 1;
    if (m.equals("全局") || m.equals("global") || m.equals(getContext().getString(R.string.global_mode).toLowerCase(Locale.ROOT))) index = 0;
    else if (m.equals("直连") || m.equals("direct") || m.equals(getContext().getString(R.string.direct_mode).toLowerCase(Locale.ROOT))) index = 2;
    
    // Animates only when attached, so a mode set during setup snaps into place instead of playing
    // an animation off screen.
    boolean shouldAnim = isAttachedToWindow();
    wheel.setSelected(index, shouldAnim);
  }

  public final void setInteractive(boolean enabled) {
    wheel.setInteractive(enabled);
  }

  /**
   * Also reached for the standard variant, but then only visibility and the surface tag change;
   * compact colors are left as they were.
   */
  public final void setVariant(boolean compactMode) {
    this.isCompact = compactMode;
    standard.setVisibility(compactMode ? View.GONE : View.VISIBLE);
    compact.setVisibility(compactMode ? View.VISIBLE : View.GONE);

    UiStore uiStore = new UiStore(getContext());
    boolean isSimpleTheme = uiStore.getDashboardSimpleThemeEnabled();

    // [标记] 此时表面是否由本组件接管
    setTag(R.id.dashboard_owns_surface, compactMode && isSimpleTheme);

    if (compactMode) {
        if (isSimpleTheme) {
            boolean isDark = ThemeManager.getCurrentIsDarkMode(getContext());
            
            // --- 1. 基础色定义 ---
            int primaryTextColor = isDark ? Color.WHITE : Color.rgb(28, 28, 30);  // #1C1C1E
            int secondaryTextColor = Color.rgb(142, 142, 147);                    // #8e8e93
            // Dark mode uses alpha 61 and light mode 31 on the same grey, so the track is more
            // opaque on dark backgrounds.
            int trackColor = Color.argb(isDark ? 61 : 31, 118, 118, 128);
            int thumbBackgroundColor = isDark ? Color.rgb(99, 99, 102) : Color.WHITE;
            
            // --- 2. 动态图标颜色 (跟随全局主题色) ---
            Context context = getContext();
            try {
                ThemeManager.getCurrentIsDarkMode(context);
            } catch (Exception e) {
                // 忽略
            }
            SharedPreferences prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE);
            String themeId = prefs.getString("theme_color_id", null);
            // Falls back to BLUE when no id is stored or when the stored id matches no enum entry.
            ThemeColorManager.ThemeColor theme = ThemeColorManager.ThemeColor.BLUE;
            if (themeId != null) {
                for (ThemeColorManager.ThemeColor candidate : ThemeColorManager.ThemeColor.values()) {
                    if (candidate.id.equals(themeId)) {
                        theme = candidate;
                        break;
                    }
                }
            }
            int lightColor = theme.lightColor;
            if (theme == ThemeColorManager.ThemeColor.CUSTOM) {
                // A custom theme reads its own stored light color and keeps the enum's light color
                // when that key is absent.
                lightColor = prefs.getInt("theme_color_custom_light", lightColor);
            }
            // The thumb icon follows the theme color only in light mode; in dark mode it is always
            // white.
            int iconColor = isDark ? Color.WHITE : lightColor;
            
            int defaultBlue = ContextCompat.getColor(getContext(), R.color.dashboard_accent_blue);
            compact.findViewById(R.id.compact_surface).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fly_card_background));
            
            View icon = compact.findViewById(R.id.compact_icon);
            Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_swap_horiz);
            Drawable wrapped = null;
            // mutate() gives this drawable its own state, so tinting it does not recolor other
            // uses of the same resource.
            if (d != null) { wrapped = d.mutate(); wrapped.setTint(defaultBlue); }
            icon.setBackground(wrapped);
            
            TextView t = (TextView) compact.findViewById(R.id.compact_title);
            t.setTextColor(defaultBlue);
            // The text color is stored in two tags alongside being applied, so other code that
            // reads these ids sees the same value.
            t.setTag(R.id.dashboard_original_text_color, defaultBlue);
            t.setTag(R.id.dashboard_simple_fixed_text_color, defaultBlue);

            // --- 3. 样式应用 ---
            wheel.primaryColor = primaryTextColor;
            wheel.secondaryColor = secondaryTextColor;
            wheel.trackColor = trackColor;
            wheel.thumbColor = thumbBackgroundColor;
            wheel.thumbIconColor = iconColor;
            // The wheel fields are plain assignments, so a redraw is requested for the new colors
            // to show.
            wheel.invalidate();
        } else {
            compact.findViewById(R.id.compact_surface).setBackgroundResource(R.drawable.bg_gradient_blue);

            View icon = compact.findViewById(R.id.compact_icon);
            Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_swap_horiz);
            Drawable wrapped = null;
            if (d != null) { wrapped = d.mutate(); wrapped.setTint(Color.WHITE); }
            icon.setBackground(wrapped);

            TextView t = (TextView) compact.findViewById(R.id.compact_title);
            t.setTextColor(Color.WHITE);
            t.setTag(R.id.dashboard_original_text_color, Color.WHITE);
            t.setTag(R.id.dashboard_simple_fixed_text_color, Color.WHITE);

            wheel.primaryColor = Color.WHITE;
            // Alpha values out of 255: 184 is about 72%, 51 about 20% and 242 about 95% white over
            // the blue gradient.
            wheel.secondaryColor = ColorUtils.setAlphaComponent(Color.WHITE, 184);
            wheel.trackColor = ColorUtils.setAlphaComponent(Color.WHITE, 51);
            wheel.thumbColor = ColorUtils.setAlphaComponent(Color.WHITE, 242);
            wheel.thumbIconColor = Color.rgb(47, 111, 232);
            wheel.invalidate();
        }
    }
  }

  public final void setOnModeChangeListener(@Nullable Function1<? super String, Unit> listener) {
    this.listener = listener;
  }

  public final ImageView getDeleteButton() { return deleteButton; }
  public final SwipeableOutboundCard getStandard() { return standard; }
  /**
   * Forwards a raw axis value to the wheel for preview without going through selection or the
   * listener.
   */
  public final void setSwitchPositionForPreview(float axis) { wheel.setPositionForPreview(axis); }
}
