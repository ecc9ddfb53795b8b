/*
 * Collects up to six digits and draws six circles: entered positions are filled, and the rest are
 * drawn as outlines. Each position has its own scale and alpha, which animations write and onDraw
 * reads. Only one animator runs at a time, held in currentAnimator and cancelled before any new
 * change. Every added or removed digit passes the current string to the listener. clearPassword
 * and setPassword reset the drawing state without notifying it.
 */
package com.belnovo.diodos.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belnovo.diodos.meta.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * 支持动态动画的密码输入视图。
 * 使用原生 Canvas 渲染空心圆环，并带有 OvershootInterpolator 弹性填充动画效果。
 */
public final class PasswordInputView extends View {
    private static final int DEFAULT_PASSWORD_LENGTH = 6;
    
    public final StringBuilder password = new StringBuilder();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes are raw pixels with no density scaling, so the view's physical size varies between
     * screens.
     */
    public final float circleRadius = 20f;
    public final float circleSpacing = 28f;
    public final float strokeWidth = 3f;
    public final int filledColor;
    public final int strokeColor;
    public Function1<? super String, Unit> onPasswordCompleteListener;
    
    /**
     * Both arrays are indexed by circle position and sized to the fixed six-digit length; 1 means
     * full size or fully opaque.
     */
    public final float[] circleScales = new float[DEFAULT_PASSWORD_LENGTH];
    public final float[] circleAlphas = new float[DEFAULT_PASSWORD_LENGTH];
    public ValueAnimator currentAnimator;

    public PasswordInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The returned color is not used.
        ContextCompat.getColor(context, R.color.password_circle_empty);
        filledColor = ContextCompat.getColor(context, R.color.password_circle_filled);
        strokeColor = ContextCompat.getColor(context, R.color.password_circle_stroke);
        
        for (int i = 0; i < DEFAULT_PASSWORD_LENGTH; i++) {
            circleScales[i] = 1f;
            circleAlphas[i] = 1f;
        }

        paint.setStrokeWidth(strokeWidth);
    }

    public final void addDigit(char digit) {
        // Input is ignored once six digits are held; Character.isDigit also accepts non-ASCII
        // Unicode digits.
        if (password.length() >= DEFAULT_PASSWORD_LENGTH) return;
        if (!Character.isDigit(digit)) return;
        
        final int index = password.length();
        password.append(digit);

        // Stops the previous animator so it no longer writes into the arrays alongside the new
        // one.
        if (currentAnimator != null) currentAnimator.cancel();

        // 弹性放大入场动画
        circleScales[index] = 0.3f;
        circleAlphas[index] = 1f;
        
        ValueAnimator animator = ValueAnimator.ofFloat(0.3f, 1f);
        animator.setDuration(300);
        // The overshoot drives the scale briefly above 1.0 before it settles, so the new circle
        // pops slightly past full size.
        animator.setInterpolator(new OvershootInterpolator(1.5f));
        
        animator.addUpdateListener(anim -> {
            float progress = (float) anim.getAnimatedValue();
            circleScales[index] = progress;
            invalidate();
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                circleScales[index] = 1f;
                invalidate();
            }
        });
        
        animator.start();
        currentAnimator = animator;

        if (onPasswordCompleteListener != null) {
            // Fires after every accepted digit, not only at six; after the third digit it receives
            // a three-character string.
            onPasswordCompleteListener.invoke(password.toString());
        }
    }

    /**
     * 移除最后一个输入的数字
     */
    public final void removeLastDigit() {
        if (password.length() > 0) {
            // The index is taken before deleting, so it names the circle that just became empty.
            final int lastIndex = password.length() - 1;
            password.deleteCharAt(password.length() - 1);

            if (currentAnimator != null) currentAnimator.cancel();

            // 快速缩小淡出动画
            circleScales[lastIndex] = 1f;
            circleAlphas[lastIndex] = 1f;
            
            ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator anim) {
                    float progress = (float) anim.getAnimatedValue();
                    // Scale shrinks from 1.0 to 0.7 while alpha goes from 1 to 0; at progress 0.5
                    // the scale is 0.85 and alpha 0.5.
                    circleScales[lastIndex] = 0.7f + (0.3f * progress);
                    circleAlphas[lastIndex] = progress;
                    invalidate();
                }
            });
            
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {}
                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    // Restores the emptied circle to full size, which leaves a normal outline; on
                    // Android a cancel also calls onAnimationEnd, so this reset runs then too.
                    circleScales[lastIndex] = 1f;
                    circleAlphas[lastIndex] = 1f;
                    invalidate();
                }
                @Override
                public void onAnimationCancel(@NonNull Animator animation) {}
                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {}
            });

            animator.start();
            currentAnimator = animator;

            if (onPasswordCompleteListener != null) {
                // Called after a removal as well, so listeners see the shorter string; nothing
                // happens at all when the password is already empty.
                onPasswordCompleteListener.invoke(password.toString());
            }
        }
    }

    /**
     * 清空密码（重置进度）
     */
    public final void clearPassword() {
        password.setLength(0);
        for (int i = 0; i < DEFAULT_PASSWORD_LENGTH; i++) {
            circleScales[i] = 1f;
            circleAlphas[i] = 1f;
        }
        if (currentAnimator != null) currentAnimator.cancel();
        invalidate();
    }

    /**
     * 获取当前填充结果
     */
    @NonNull
    public final String getPassword() {
        return password.toString();
    }

    /**
     * 直接设置密码
     */
    public final void setPassword(@NonNull String newPassword) {
        password.setLength(0);
        // Keeps only the first six characters, e.g. "12345678" becomes "123456", and the listener
        // is not called.
        password.append(StringsKt.take(newPassword, DEFAULT_PASSWORD_LENGTH));
        
        // 直接设为最终状态
        for (int i = 0; i < DEFAULT_PASSWORD_LENGTH; i++) {
            circleScales[i] = 1f;
            circleAlphas[i] = 1f;
        }
        if (currentAnimator != null) currentAnimator.cancel();
        invalidate();
    }

    public final void setOnPasswordCompleteListener(@Nullable Function1<? super String, Unit> listener) {
        this.onPasswordCompleteListener = listener;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs; with the fixed sizes the width is (3+8)*2 + 6*40 + 28*5 = 402
        // px and the height 40 + 6 + 8 = 54 px.
        float desiredWidth = (strokeWidth + 8) * 2 + (DEFAULT_PASSWORD_LENGTH * circleRadius * 2) + (circleSpacing * (DEFAULT_PASSWORD_LENGTH - 1));
        float desiredHeight = circleRadius * 2 + strokeWidth * 2 + 8;
        setMeasuredDimension((int) desiredWidth, (int) desiredHeight);
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        // Leaves an 11 px inset plus the radius, so the first center is at 31 px and each next one
        // is 68 px further, ending with an 11 px margin on the right.
        float startX = strokeWidth + 8 + circleRadius;

        for (int i = 0; i < DEFAULT_PASSWORD_LENGTH; i++) {
            float cx = startX + i * (circleRadius * 2 + circleSpacing);
            // Filled or outline depends only on the current length, so a removed circle is drawn
            // as an outline during its shrink animation.
            boolean isFilled = i < password.length();
            float scale = circleScales[i];
            float alpha = circleAlphas[i];
            float radius = circleRadius * scale;

            canvas.save();
            paint.setAlpha((int) (alpha * 255));
            
            if (isFilled) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(filledColor);
                paint.setAlpha((int) (alpha * 255));
                canvas.drawCircle(cx, cy, radius, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(strokeColor);
                paint.setAlpha((int) (alpha * 255));
                canvas.drawCircle(cx, cy, radius, paint);
            }
            canvas.restore();
        }
        paint.setAlpha(255);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running animator so it does not keep invalidating a view that is no longer
        // attached.
        if (currentAnimator != null) currentAnimator.cancel();
    }
}
