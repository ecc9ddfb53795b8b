/*
 * Resizes a bottom panel by dragging a handle area, then eases it to one of three heights:
 * collapsed, default or expanded. A press inside the handle's on-screen bounds is intercepted and
 * starts a drag. Moves then set the layout height directly, kept between minHeight and maxHeight.
 * On release, the height snaps to the nearest level through a 250 ms animation that writes the
 * layout height on every frame. The default and expanded heights come from the screen height, in a
 * block posted from the constructor.
 */
package com.belnovo.diodos.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belnovo.diodos.meta.R;

public final class DraggableBottomSheet extends FrameLayout {
    /**
     * Taken at the press. Every move is measured from these values, not from the previous move.
     */
    public int initialHeight;
    public float initialY;
    /**
     * Set only by a press on the handle, and cleared on release or cancel. Moves and releases
     * without it are left to the superclass.
     */
    public boolean isDragging;
    
    // 高度状态：收起、默认、展开
    public int currentHeight;
    /**
     * Both stay 0 until the posted block in the constructor runs; the clamp and the snap
     * thresholds depend on them.
     */
    public int defaultHeight; // 默认高度（布局完成后初始化）
    public int maxHeight; // 展开高度（布局完成后初始化）
    public final int minHeight;
    
    public ValueAnimator heightAnimator;
    public View dragHandleView;
    
    public DraggableBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2 this is 240 px.
        this.minHeight = (int) (120 * density); // 收起高度
        // setHeightInternal does not change currentHeight; drag moves, animation frames and the
        // posted block below update it.
        this.currentHeight = minHeight;
        
        // 延迟初始化，等待布局完成
        post(() -> {
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            this.maxHeight = (int) (screenHeight * 0.75f); // 最大 75%
            this.defaultHeight = (int) (screenHeight * 0.45f); // 默认 45%
            
            // 设置初始高度
            this.currentHeight = defaultHeight;
            setHeightInternal(defaultHeight);
        });
    }
    
    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // 获取拖动手柄区域（顶部手柄区域）
        dragHandleView = findViewById(R.id.drag_handle_area);
    }
    
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 只响应拖动手柄区域的触摸
                if (dragHandleView != null) {
                    int[] location = new int[2];
                    dragHandleView.getLocationOnScreen(location);
                    int handleY = location[1];
                    int handleHeight = dragHandleView.getHeight();
                    int touchY = (int) ev.getRawY();
                    
                    // Raw screen Y is compared with the handle's on-screen top, with both edges
                    // included. This keeps the test right even as the sheet itself moves while it
                    // resizes.
                    if (touchY >= handleY && touchY <= handleY + handleHeight) {
                        if (heightAnimator != null) {
                            heightAnimator.cancel();
                        }
                        initialY = ev.getRawY();
                        initialHeight = getHeight();
                        isDragging = true;
                        // Intercepting takes the gesture from child views, so the later moves and
                        // the release reach onTouchEvent. Presses outside the handle go through,
                        // so children stay usable.
                        return true; // 拦截事件
                    }
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 只响应拖动手柄区域的触摸
                if (dragHandleView != null) {
                    int[] location = new int[2];
                    dragHandleView.getLocationOnScreen(location);
                    int handleY = location[1];
                    int handleHeight = dragHandleView.getHeight();
                    int touchY = (int) ev.getRawY();
                    
                    // The handle press is claimed here as well, and returning true keeps the rest
                    // of the gesture coming to this view.
                    if (touchY >= handleY && touchY <= handleY + handleHeight) {
                        initialY = ev.getRawY();
                        initialHeight = getHeight();
                        isDragging = true;
                        return true;
                    }
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    // Example: a press at raw Y 1200 with height 900, followed by a move to Y
                    // 1100, gives deltaY 100 and a new height of 1000 before the clamp.
                    float deltaY = initialY - ev.getRawY(); // 向上为正
                    int newHeight = (int) (initialHeight + deltaY);
                    
                    // 限制高度范围
                    newHeight = Math.max(minHeight, Math.min(maxHeight, newHeight));
                    
                    // 实时更新高度
                    currentHeight = newHeight;
                    ViewGroup.LayoutParams params = getLayoutParams();
                    if (params != null) {
                        params.height = currentHeight;
                    }
                    setLayoutParams(params);
                    requestLayout();
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    
                    // 根据位置决定吸附到哪个高度
                    int targetHeight = currentHeight;
                    
                    // With min 240, default 900 and max 1500, the thresholds are 1200 and 570. A
                    // release at 1100 goes to 900, and a release at 500 goes to 240.
                    if (currentHeight > (maxHeight + defaultHeight) / 2) {
                        // 靠近展开位置，吸附到展开
                        targetHeight = maxHeight;
                    } else if (currentHeight > (defaultHeight + minHeight) / 2) {
                        // 靠近默认位置，吸附到默认
                        targetHeight = defaultHeight;
                    } else {
                        // 靠近收起位置，吸附到收起
                        targetHeight = minHeight;
                    }
                    
                    animateToHeight(targetHeight);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
    
    private void setHeightInternal(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
        }
        setLayoutParams(params);
        requestLayout();
    }
    
    public final void animateToHeight(int targetHeight) {
        // Cancelling stops an earlier animation from writing old heights over the new one.
        if (heightAnimator != null) {
            heightAnimator.cancel();
        }
        
        // 使用 ValueAnimator 实现平滑高度动画
        heightAnimator = ValueAnimator.ofInt(currentHeight, targetHeight);
        heightAnimator.setDuration(250);
        heightAnimator.addUpdateListener(animation -> {
            int height = (Integer) animation.getAnimatedValue();
            currentHeight = height;
            setHeightInternal(height);
        });
        heightAnimator.start();
    }
}
