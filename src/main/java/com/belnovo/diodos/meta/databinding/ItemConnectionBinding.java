/*
 * View binding of item_connection, one row of the connection-info list: the address, the proxy
 * chain container, the traffic, rule and time texts and the close button. It only stores the views
 * it finds; bind fails with the missing id's name when the row lacks one of them.
 */
package com.belnovo.diodos.meta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belnovo.diodos.meta.R;

/**
 * Each row binding comes from bind, which inflate calls after it inflates the row. bind checks the
 * six child ids in a fixed order and builds the object only when all of them are found. The
 * constructor is private, so bind is the only way to get an instance, and every field it sets is
 * non-null from then on.
 */
public final class ItemConnectionBinding implements ViewBinding {

    public final TextView addressText;
    public final LinearLayout chainContainer;
    public final ImageView closeButton;
    /**
     * bind casts the given view to LinearLayout, so the row layout's root must be a LinearLayout
     * or a ClassCastException is thrown before any field is set.
     */
    public final LinearLayout rootView;
    public final TextView ruleText;
    public final TextView timeText;
    public final TextView trafficText;

    private ItemConnectionBinding(LinearLayout rootView, TextView addressText, LinearLayout chainContainer,
            ImageView closeButton, TextView ruleText, TextView timeText, TextView trafficText) {
        this.rootView = rootView;
        this.addressText = addressText;
        this.chainContainer = chainContainer;
        this.closeButton = closeButton;
        this.ruleText = ruleText;
        this.timeText = timeText;
        this.trafficText = trafficText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemConnectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The row is inflated with attach set to false, so the parent still supplies its layout
        // params but does not take the view yet. When attachToParent is true, parent must be
        // non-null, because addView is called on it directly.
        View root = inflater.inflate(R.layout.item_connection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemConnectionBinding bind(@NonNull View rootView) {
        // id is updated before each lookup, so when one fails it still holds the id that failed.
        // For example, if rule_text is absent, time_text and traffic_text are never looked up, and
        // the exception names rule_text.
        int id = R.id.address_text;
        TextView addressText = ViewBindings.findChildViewById(rootView, id);
        if (addressText != null) {
            id = R.id.chain_container;
            LinearLayout chainContainer = ViewBindings.findChildViewById(rootView, id);
            if (chainContainer != null) {
                id = R.id.close_button;
                ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
                if (closeButton != null) {
                    id = R.id.rule_text;
                    TextView ruleText = ViewBindings.findChildViewById(rootView, id);
                    if (ruleText != null) {
                        id = R.id.time_text;
                        TextView timeText = ViewBindings.findChildViewById(rootView, id);
                        if (timeText != null) {
                            id = R.id.traffic_text;
                            TextView trafficText = ViewBindings.findChildViewById(rootView, id);
                            if (trafficText != null) {
                                return new ItemConnectionBinding((LinearLayout) rootView, addressText,
                                        chainContainer, closeButton, ruleText, timeText, trafficText);
                            }
                        }
                    }
                }
            }
        }
        // getResourceName gives the full resource name, so the exception message reads the
        // package, type and entry of the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
