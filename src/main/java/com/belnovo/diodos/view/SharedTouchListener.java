/*
 * Holds one touch listener that routes each event to one of seven behaviours, chosen by
 * $r8$classId, with f$0 as the object that behaviour acts on. f$0 must be of the type the chosen
 * case casts to, or onTouch throws ClassCastException. The return value decides whether the event
 * is consumed. Cases 1 to 4 return false so the row's own handling goes on, case 5 consumes only
 * outside touches, and the others always consume.
 */
package com.belnovo.diodos.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.belnovo.diodos.adapter.ConfigGroupAdapter;
import com.belnovo.diodos.adapter.ConfigProviderAdapter;
import com.belnovo.diodos.adapter.ConfigProxyAdapter;
import com.belnovo.diodos.adapter.ConfigRuleAdapter;
import com.belnovo.diodos.design.view.LiquidButtonRim;
import com.belnovo.diodos.service.SystemProxySwitchService;
import com.belnovo.diodos.view.cards.MediaTestCard$MediaTestCardViewHolder;

import kotlin.jvm.functions.Function1;

public final class SharedTouchListener implements View.OnTouchListener {
    /**
     * Selects the branch in onTouch; any value other than 0 to 5 falls to the default branch.
     */
    public final int $r8$classId;
    /**
     * Target of the chosen branch; its type depends on $r8$classId.
     */
    public final Object f$0;

    public SharedTouchListener(int classId, Object obj) {
        this.$r8$classId = classId;
        this.f$0 = obj;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = false;
        switch (this.$r8$classId) {
            case 0:
                LiquidButtonRim rim = (LiquidButtonRim) this.f$0;
                // Down and extra pointer down skip both nested branches and reach the block below.
                // Every path feeds the event to both detectors and returns true.
                int actionMasked = motionEvent.getActionMasked();
                if (actionMasked != MotionEvent.ACTION_DOWN) {
                    if (actionMasked != MotionEvent.ACTION_UP && actionMasked != MotionEvent.ACTION_CANCEL) {
                        // Moves and other actions only go to the detectors, with no change to
                        // parent interception.
                        if (actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
                            ((ScaleGestureDetector) rim.path).onTouchEvent(motionEvent);
                            ((GestureDetector) rim.rect).onTouchEvent(motionEvent);
                            return true;
                        }
                    } else {
                        // On up or cancel the parent may intercept again; performClick runs on
                        // up only.
                        ViewParent parent = ((ImageView) rim.shader).getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(false);
                        }
                        if (actionMasked == MotionEvent.ACTION_UP) {
                            ((ImageView) rim.shader).performClick();
                        }
                        ((ScaleGestureDetector) rim.path).onTouchEvent(motionEvent);
                        ((GestureDetector) rim.rect).onTouchEvent(motionEvent);
                        return true;
                    }
                }
                // On touch down or a second pointer, keep the parent from stealing the gesture
                ViewParent parent2 = ((ImageView) rim.shader).getParent();
                if (parent2 != null) {
                    parent2.requestDisallowInterceptTouchEvent(true);
                }
                ((ScaleGestureDetector) rim.path).onTouchEvent(motionEvent);
                ((GestureDetector) rim.rect).onTouchEvent(motionEvent);
                return true;
            case 1:
                ConfigGroupAdapter.GroupViewHolder groupHolder = (ConfigGroupAdapter.GroupViewHolder) this.f$0;
                // A drag begins on touch down only in sort mode; isSortMode is asked on every
                // event, and a null onStartDrag is skipped.
                if (((Boolean) groupHolder.isSortMode.invoke()).booleanValue() && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    Function1 groupStartDrag = groupHolder.onStartDrag;
                    if (groupStartDrag != null) {
                        groupStartDrag.invoke(groupHolder);
                    }
                }
                // Returning false lets the row's other touch handling still see the event.
                return false;
            case 2:
                ConfigProviderAdapter.ProviderViewHolder providerHolder = (ConfigProviderAdapter.ProviderViewHolder) this.f$0;
                // Same rule as case 1, applied to provider rows.
                if (((Boolean) providerHolder.isSortMode.invoke()).booleanValue() && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    Function1 providerStartDrag = providerHolder.onStartDrag;
                    if (providerStartDrag != null) {
                        providerStartDrag.invoke(providerHolder);
                    }
                }
                return false;
            case 3:
                ConfigProxyAdapter.ProxyViewHolder proxyHolder = (ConfigProxyAdapter.ProxyViewHolder) this.f$0;
                // Same rule as case 1, applied to proxy rows.
                if (((Boolean) proxyHolder.isSortMode.invoke()).booleanValue() && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    Function1 proxyStartDrag = proxyHolder.onStartDrag;
                    if (proxyStartDrag != null) {
                        proxyStartDrag.invoke(proxyHolder);
                    }
                }
                return false;
            case 4:
                ConfigRuleAdapter.RuleViewHolder ruleHolder = (ConfigRuleAdapter.RuleViewHolder) this.f$0;
                // Same rule as case 1, applied to rule rows.
                if (((Boolean) ruleHolder.isSortMode.invoke()).booleanValue() && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    Function1 ruleStartDrag = ruleHolder.onStartDrag;
                    if (ruleStartDrag != null) {
                        ruleStartDrag.invoke(ruleHolder);
                    }
                }
                return false;
            case 5:
                // A touch outside the floating window closes it
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    SystemProxySwitchService service = (SystemProxySwitchService) this.f$0;
                    service.hideFloatingWindow();
                    service.stopSelf();
                    handled = true;
                }
                return handled;
            default:
                MediaTestCard$MediaTestCardViewHolder cardHolder = (MediaTestCard$MediaTestCardViewHolder) this.f$0;
                // Every event is forwarded to viewPager and reported as consumed, so the touched
                // view's own onTouchEvent is not called.
                cardHolder.viewPager.dispatchTouchEvent(motionEvent);
                return true;
        }
    }
}
