/*
 * Reads navigation settings from the "navigation_config" preferences: a string set of enabled ids
 * and a JSON list giving their order, each falling back to built-in defaults of four ids when
 * absent. getAllAvailableItems builds one NavigationItem per type from
 * UnboxedEnums.values(9), each carrying its stored enabled flag.
 * getEnabledNavigationItems instead walks the stored order and keeps only enabled ids that match a
 * type. Both rely on getItemOrder, which parses the stored JSON with Gson through
 * NavigationItemOrderToken.
 */
package com.belnovo.diodos.navigation;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.solver.UnboxedEnums;

import com.google.gson.Gson;

import io.github.rosemoe.sora.lang.styling.SpanMerged;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/**
 * Manages navigation item configuration including enabled/disabled state and ordering.
 * This class is NOT a View - it's purely a data manager for navigation items.
 */
public final class NavigationItemManager {

    public final AppCompatActivity context;
    public final SharedPreferences prefs;
    public final Gson gson = new Gson();

    public static final Set REQUIRED_NAVIGATION_IDS = ArraysKt.toSet(new String[]{
            "dashboard",
            "config",
            "proxy",
            "settings"
    });

    public static final Set DEFAULT_ENABLED_ITEMS = ArraysKt.toSet(new String[]{
            "dashboard",
            "config",
            "proxy",
            "settings"
    });

    public static final List DEFAULT_ITEM_ORDER = CollectionsKt.listOf(
            "dashboard",
            "config",
            "proxy",
            "settings"
    );

    public NavigationItemManager(AppCompatActivity context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("navigation_config", Context.MODE_PRIVATE);
    }

    /**
     * Returns ALL navigation items with their current enabled state and order.
     */
    public final ArrayList<NavigationItem> getAllAvailableItems() {
        // Only a missing key falls back to DEFAULT_ENABLED_ITEMS; a stored empty set is kept, so
        // every item then reports disabled.
        Set enabled = prefs.getStringSet("enabled_navigation_items_v2", null);
        enabled = enabled != null ? CollectionsKt.toSet(enabled) : DEFAULT_ENABLED_ITEMS;

        List order = getItemOrder();

        // Each type yields one item in type order; its position is its index in the stored order,
        // or its index among the types when its id is absent. Example: types A, B, C with stored
        // order [C, A] give C=0, A=1 and B=1, so positions can repeat.
        int[] types = UnboxedEnums.values(9);
        int idx = 0;
        ArrayList<NavigationItem> destination = new ArrayList<>(types.length);
        for (int typeId : types) {
            int position = idx++;
            int posInOrder = order.indexOf(SpanMerged.getId(typeId));
            String id = SpanMerged.getId(typeId);
            boolean isEnabled = enabled.contains(id);
            int adjustedPosition = posInOrder >= 0 ? posInOrder : position;
            int titleRes = SpanMerged.getTitleRes(typeId);
            int iconRes = SpanMerged.getIconRes(typeId);
            String fragmentClass = SpanMerged.getFragmentClass(typeId);
            NavigationItem item = new NavigationItem(id, titleRes, iconRes, fragmentClass, isEnabled, adjustedPosition);
            destination.add(item);
        }
        return destination;
    }

    /**
     * Returns ONLY enabled navigation items in order.
     */
    public final ArrayList<NavigationItem> getEnabledNavigationItems() {
        Set enabled = prefs.getStringSet("enabled_navigation_items_v2", null);
        enabled = enabled != null ? CollectionsKt.toSet(enabled) : DEFAULT_ENABLED_ITEMS;

        Iterable order = getItemOrder();
        ArrayList<NavigationItem> destination = new ArrayList<>();

        // Output follows the stored order, not type order; disabled ids are skipped, and an id
        // listed twice in the order yields two items.
        for (Object idObj : order) {
            String id = (String) idObj;
            NavigationItem item = null;

            if (enabled.contains(id)) {
                // Find the typeId for this id
                int foundType = 0;
                for (int typeId : UnboxedEnums.values(9)) {
                    if (SpanMerged.getId(typeId).equals(id)) {
                        foundType = typeId;
                        break;
                    }
                }

                if (foundType != 0) {
                    // The order is read from preferences again for each item; indexOf gives the
                    // first occurrence, so a repeated id gets the same position both times.
                    int position = getItemOrder().indexOf(id);
                    if (position < 0) position = 0;
                    String fragmentClass = SpanMerged.getFragmentClass(foundType);
                    String itemId = SpanMerged.getId(foundType);
                    int titleRes = SpanMerged.getTitleRes(foundType);
                    int iconRes = SpanMerged.getIconRes(foundType);
                    item = new NavigationItem(itemId, titleRes, iconRes, fragmentClass, true, position);
                }
            }

            if (item != null) {
                destination.add(item);
            }
        }
        return destination;
    }

    /**
     * Adds id to or removes it from the stored enabled set; required ids stay enabled. An id not
     * yet in the stored order joins it at the end, as getEnabledNavigationItems walks that order.
     */
    public final void setNavigationItemEnabled(String id, boolean enabled) {
        Set stored = prefs.getStringSet("enabled_navigation_items_v2", null);
        java.util.HashSet<String> ids = new java.util.HashSet<>(stored != null ? stored : DEFAULT_ENABLED_ITEMS);
        if (enabled || REQUIRED_NAVIGATION_IDS.contains(id)) ids.add(id); else ids.remove(id);
        ArrayList order = new ArrayList(getItemOrder());
        if (!order.contains(id)) order.add(id);
        prefs.edit().putStringSet("enabled_navigation_items_v2", ids).putString("navigation_item_order_v2", gson.toJson(order)).apply();
    }

    /**
     * Gets the order of navigation items.
     */
    public final List getItemOrder() {
        // A missing key or JSON that throws while parsing leaves DEFAULT_ITEM_ORDER; otherwise the
        // list is returned as Gson built it, with no check that it holds every id.
        String orderJson = prefs.getString("navigation_item_order_v2", null);
        List defaultOrder = DEFAULT_ITEM_ORDER;

        if (orderJson != null) {
            try {
                // The token supplies the generic List type that Gson needs to parse a JSON array
                // of strings.
                defaultOrder = (List) gson.fromJson(orderJson, new NavigationItemOrderToken().getType());
            } catch (Exception ignored) {
                // Use default
            }
        }
        return defaultOrder;
    }
}
