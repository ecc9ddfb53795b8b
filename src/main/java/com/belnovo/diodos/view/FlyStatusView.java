/*
 * A status badge made of a dot and a text label, inflated from view_fly_status. Its text and type
 * can be set from XML attributes or by code. The type picks a color from the fly_status resources,
 * which tints the dot and fills the label's background.
 */
package com.belnovo.diodos.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belnovo.diodos.meta.R;

/** 状态指示器：点 + 标签，着色与 fly_status_* 资源一致 */
public final class FlyStatusView extends FrameLayout {

    public final TextView statusTextView;
    public final View statusDot;

    public FlyStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflated with this view as the parent and attached to it, so both children are found
        // through rootView.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_fly_status, this, true);
        statusTextView = rootView.findViewById(R.id.status_text);
        statusDot = rootView.findViewById(R.id.status_dot);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                com.belnovo.diodos.R$styleable.FlyStatusView);

        try {
            String statusText = typedArray.getString(0 /* statusText */);
            if (statusText != null) {
                statusTextView.setText(statusText);
            }

            // If the attribute is missing, the type defaults to 3, the info color.
            int statusType = typedArray.getInt(1 /* statusType */, 3);
            setStatusType(statusType);
        } finally {
            // Recycling in finally frees the attribute array even if reading or applying the
            // values throws.
            typedArray.recycle();
        }
    }

    public final void setStatusText(String text) {
        statusTextView.setText(text);
    }

    /** 0=运行 1=停止 2=警告 3=信息 */
    public final void setStatusType(int type) {
        int color;
        switch (type) {
            case 0:
                color = ContextCompat.getColor(getContext(), R.color.fly_status_running);
                break;
            case 1:
                color = ContextCompat.getColor(getContext(), R.color.fly_status_stopped);
                break;
            case 2:
                color = ContextCompat.getColor(getContext(), R.color.fly_status_warning);
                break;
            case 3:
                color = ContextCompat.getColor(getContext(), R.color.fly_status_info);
                break;
            // Any value outside 0 to 3 falls back to the same info color as 3.
            default:
                color = ContextCompat.getColor(getContext(), R.color.fly_status_info);
                break;
        }
        // The color tints the dot and fills the label's background, not the label's text.
        statusDot.setBackgroundTintList(ColorStateList.valueOf(color));
        statusTextView.setBackgroundColor(color);
    }
}
