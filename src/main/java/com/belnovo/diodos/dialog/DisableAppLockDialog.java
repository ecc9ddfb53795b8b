/*
 * One Dialog class draws three different dialogs chosen by kind: a prompt to disable the app lock,
 * a startup error report that turns a raw log into a hint plus cleaned text, and an
 * unsaved-changes prompt with a theme-colored confirm button. Each branch of onCreate inflates its
 * own layout, makes the window background transparent, sizes the window to a share of screen width
 * and wires its buttons to DisableAppLockClick or ConfigEditorUnsavedClick, which read onConfirm
 * back. onConfirm is typed Object because its meaning depends on kind: a callback for kind 0, the
 * error log String for kind 1, and a Function0 for any other kind.
 */
package com.belnovo.diodos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.util.ThemeColorManager;
import com.belnovo.diodos.util.ThemeManager;

import kotlin.ExceptionsMergedKt;
import kotlin.text.StringsKt;

public final class DisableAppLockDialog extends Dialog {

    /**
     * Set once in a constructor and read back by the click listeners and by kind 1; its runtime
     * type must match what each reader casts it to, or a ClassCastException is thrown.
     */
    public final Object onConfirm;

    // 对话框类型：0 禁用应用锁，1 服务启动失败，其余为配置未保存
    private final /* synthetic */ int kind;

    /**
     * Builds the kind 0 dialog with the DiodosDialogTheme style; cb runs when the confirm button
     * is pressed.
     */
    public DisableAppLockDialog(Context ctx, Function0 cb) {
        super(ctx, R.style.DiodosDialogTheme);
        this.kind = 0;
        this.onConfirm = cb;
    }

    /**
     * Builds kind 1 or any other kind with the default dialog theme; for kind 1, log must be a
     * non-null String, because onCreate casts it and runs regex matchers on it.
     */
    public DisableAppLockDialog(Context ctx, Object log, int kind) {
        super(ctx);
        this.kind = kind;
        this.onConfirm = log;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Each case calls super.onCreate before setContentView and returns at its end, so only one
        // layout is installed per dialog.
        switch (this.kind) {
            case 0:
                super.onCreate(bundle);

// 使用自定义布局
                View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_disable_app_lock, null);
                setContentView(view);

// 设置窗口属性
                Window window = getWindow();
                if (window != null) {
                    // 设置窗口背景为透明
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                }

// 设置固定宽度
// 获取屏幕宽度，设置为屏幕宽度的85%
                android.util.DisplayMetrics displayMetrics =
                        getContext().getResources().getDisplayMetrics();
                // On a screen 1080 pixels wide this gives 918; the int cast drops any fraction.
                int width = (int) (displayMetrics.widthPixels * 0.85); // 85% 屏幕宽度
                if (window != null) {
                    window.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                }

// 设置标题和消息
                TextView titleText = view.findViewById(R.id.dialog_title);
                titleText.setText("禁用应用锁");

                TextView messageText = view.findViewById(R.id.dialog_message);
                messageText.setText("确定要禁用应用锁吗？这将删除已设置的密码。");

// 设置按键点击事件
                View btnCancel = view.findViewById(R.id.btn_cancel);
                // Cancel only dismisses; confirm runs the BaseActivity callback first and then
                // dismisses.
                btnCancel.setOnClickListener(new DisableAppLockClick(this, 0));
                View btnConfirm = view.findViewById(R.id.btn_confirm);
                btnConfirm.setOnClickListener(new DisableAppLockClick(this, 1));

// 应用主题颜色
                try {
                    // A theme failure is caught and only logged, so the dialog still shows.
                    ExceptionsMergedKt.applyToDialog(this);
                } catch (Exception e) {
                    android.util.Log.w("DisableAppLockDialog", "Failed to apply theme color", e);
                }
                return;
            case 1:
                super.onCreate(bundle);

// 使用自定义布局
                View view3 = LayoutInflater.from(getContext()).inflate(R.layout.dialog_clash_startup_error, null);
                setContentView(view3);

// 设置窗口属性
                Window window3 = getWindow();
                if (window3 != null) {
                    // 设置窗口背景为透明
                    window3.setBackgroundDrawableResource(android.R.color.transparent);
                }

// 设置固定宽度
                int width3 = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9); // 90% 屏幕宽度
                // width3 is 90% of screen width, so a 1080-pixel screen gives 972.
                if (window3 != null) {
                    window3.setLayout(width3, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                }

// 获取视图组件
                TextView titleText2 = view3.findViewById(R.id.titleText);
                TextView messageText2 = view3.findViewById(R.id.messageText);
                TextView confirmButton = view3.findViewById(R.id.confirmButton);

// 设置标题
                titleText2.setText("服务启动失败");

// 提取具体的错误信息，通过分类显示帮助用户快速理解问题
                String errorLog = (String) this.onConfirm;
                // errorLog keeps the raw text that the pattern checks below read, and
                // cleanErrorLog is only the displayed copy. For example, "Load
                // /data/user/0/app/files/a.yaml: [ERRO][42] bad" becomes "bad" after the two
                // replacements and the trim. The second pattern strips only a bracketed tag
                // followed directly by a bracketed all-digit group and one space.
                String cleanErrorLog = errorLog;

// 移除最常见的日志前缀和技术信息，使错误信息更简洁
// 移除 Load /data/user/0/xxx/xxx: 前缀
                cleanErrorLog = java.util.regex.Pattern.compile("Load /data/user/\\d+/[^:]+: ")
                        .matcher(cleanErrorLog).replaceAll("");
// 移除 [ERRO][时间戳] 等前缀
                cleanErrorLog = java.util.regex.Pattern.compile("\\[[^\\]]+\\]\\[\\d+\\] ")
                        .matcher(cleanErrorLog).replaceAll("");
// 清理多余的空格
                cleanErrorLog = StringsKt.trim((CharSequence) cleanErrorLog).toString();

// 根据常见错误模式分类并添加提示
                String suggestion = null;

// 首先检查具体的代理错误
                if (errorLog.contains("proxy") && errorLog.contains("not found")) {
                    // The checks run on the raw errorLog in order, and only the first match sets a
                    // hint. Matching is case-sensitive, and a log holding both "proxy ... not
                    // found" and "RULE-SET" gets this proxy hint because this branch comes first.
                    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("proxy \\[([^\\]]+)\\] not found")
                            .matcher(errorLog);
                    // For "proxy [HK] not found" the group is "HK". If the two words only appear
                    // apart and not in that exact phrase, a fixed placeholder name is used.
                    String proxyName = matcher.find() ? matcher.group(1) : "未知代理";
                    suggestion = "💡 配置文件中引用的代理组「" + proxyName + "」不存在，请检查代理组设置";
                } else if (errorLog.contains("RULE-SET") && errorLog.contains("not found")) {
                    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("RULE-SET,([^,]+)")
                            .matcher(errorLog);
                    // Captures up to the next comma or the end, so "RULE-SET,geo,DIRECT" yields
                    // "geo".
                    String proxyName = matcher.find() ? matcher.group(1) : "未知规则集";
                    suggestion = "💡 规则集「" + proxyName + "」引用的代理组不存在，请检查规则配置";
                } else if (errorLog.contains("does not contain") &&
                        (errorLog.contains("proxies") || errorLog.contains("proxy-providers"))) {
                    suggestion = "💡 配置文件缺少代理节点，请添加 proxies 或 proxy-providers 字段";
                } else if (errorLog.contains("bind") && errorLog.contains("address already in use")) {
                    suggestion = "💡 端口被占用，请检查是否有其他应用使用相同端口";
                } else if (errorLog.contains("yaml") || errorLog.contains("unmarshal")) {
                    // Reached only when no earlier branch matched, so a bind error with "address
                    // already in use" keeps the port hint even if the log also says "yaml".
                    suggestion = "💡 配置文件格式错误，请检查YAML语法和缩进";
                } else if (errorLog.contains("connection") &&
                        errorLog.contains("refused")) {
                    suggestion = "💡 网络连接失败，请检查网络连接和服务器地址";
                } else if (errorLog.contains("permission denied")) {
                    suggestion = "💡 权限不足，请确保应用具有必要的网络权限";
                } else if (errorLog.contains("no such host") ||
                        errorLog.contains("dns")) {
                    // These are plain substring checks, so "dns", "tls" or "ssl" also match inside
                    // longer words or paths.
                    suggestion = "💡 DNS解析失败，请检查网络连接或服务器地址";
                } else if (errorLog.contains("tls") || errorLog.contains("ssl") ||
                        errorLog.contains("certificate")) {
                    suggestion = "💡 TLS/SSL连接错误，请检查证书配置或网络环境";
                }

// 构建最终的消息
                StringBuilder messageBuilder = new StringBuilder();
                // With no hint, the message starts directly with the details header.
                if (suggestion != null) {
                    messageBuilder.append(suggestion).append("\n\n");
                }
                messageBuilder.append("📋 详细错误信息：\n").append(cleanErrorLog);

// 错误信息较短时提示查看应用日志
                if (cleanErrorLog.length() < 20) {
                    // Length is measured on the cleaned text, so an empty log (0) or "timeout" (7)
                    // gets this extra line, while a 25-character message does not.
                    messageBuilder.append("\n\n💭 如需更多信息，请查看应用日志");
                }

                messageText2.setText(messageBuilder.toString());

// 设置确认按钮点击事件
                confirmButton.setOnClickListener(new DiodosErrorDialogClickListener(19, this));

// 设为可取消，用户可以点击外部区域关闭
                setCanceledOnTouchOutside(true);

// 应用主题颜色
                try {
                    // As in kind 0, a theme failure is only logged, here under its own tag.
                    ExceptionsMergedKt.applyToDialog(this);
                } catch (Exception e) {
                    android.util.Log.w("ClashStartupErrorDialog", "Failed to apply theme color", e);
                }
                return;
            default:
                // Any kind other than 0 or 1 lands here, including negative values.
                super.onCreate(bundle);

// 使用自定义布局
                LayoutInflater inflater2 = LayoutInflater.from(getContext());
                View contentView2 = inflater2.inflate(R.layout.dialog_config_editor_unsaved, null);
                setContentView(contentView2);

// 设置窗口属性
                Window window2 = getWindow();
                if (window2 != null) {
                    // 设置窗口背景为透明
                    window2.setBackgroundDrawableResource(android.R.color.transparent);
                }

// 设置固定宽度
                int width2 = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9f);
                // Uses the float factor 0.9f, which gives the same 972 pixels on a 1080-pixel
                // screen as kind 1.
                if (window2 != null) {
                    window2.setLayout(width2, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                }

// 获取视图组件
                TextView cancelButton = contentView2.findViewById(R.id.btn_cancel);
                TextView confirmButton2 = contentView2.findViewById(R.id.btn_confirm);

// 应用主题颜色到确认按钮
                try {
                    // Everything from reading preferences to applyToDialog sits in one try, so a
                    // failure anywhere skips both the button color and applyToDialog. The click
                    // listeners are still attached because they are set after the try.
                    Context context = getContext();

// 查询当前暗色模式状态，结果不使用
                    try {
                        ThemeManager.getCurrentIsDarkMode(context);
                    } catch (Exception e) {
                    }

                    // Reads the saved theme color id from the "ui_theme_preferences" file; a
                    // missing key gives null.
                    android.content.SharedPreferences prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE);
                    String lastColorId = prefs.getString("theme_color_id", null);

// 确定当前主题颜色
                    final ThemeColorManager.ThemeColor currentColor;
                    // Searches all ThemeColor values for the id; an id that matches none falls
                    // back to BLUE, just as a missing id does.
                    if (lastColorId != null) {
                        ThemeColorManager.ThemeColor found = null;
                        for (ThemeColorManager.ThemeColor color : ThemeColorManager.ThemeColor.values()) {
                            if (color.id.equals(lastColorId)) {
                                found = color;
                                break;
                            }
                        }
                        currentColor = found != null ? found : ThemeColorManager.ThemeColor.BLUE;
                    } else {
                        currentColor = ThemeColorManager.ThemeColor.BLUE;
                    }

// 应用主题颜色到确认按钮
                    final int defaultColor = currentColor.lightColor;

                    final int selectedColor;
                    // Only CUSTOM reads a user-chosen light color; if that key is absent, the
                    // CUSTOM entry's own lightColor is used.
                    if (currentColor == ThemeColorManager.ThemeColor.CUSTOM) {
                        selectedColor = prefs.getInt("theme_color_custom_light", defaultColor);
                    } else {
                        selectedColor = defaultColor;
                    }

                    // The confirm text always gets the light variant of the chosen color.
                    confirmButton2.setTextColor(selectedColor);
                    ExceptionsMergedKt.applyToDialog(this);
                } catch (Exception e) {
                    android.util.Log.w("ConfigEditorUnsavedDialog", "Failed to apply theme color", e);
                }

// 设置取消按钮点击事件
                cancelButton.setOnClickListener(new ConfigEditorUnsavedClick(this, 0));

// 设置确认按钮点击事件
                confirmButton2.setOnClickListener(new ConfigEditorUnsavedClick(this, 1));

// 点击外部区域不关闭
                setCanceledOnTouchOutside(false);
                return;
        }
    }
}
