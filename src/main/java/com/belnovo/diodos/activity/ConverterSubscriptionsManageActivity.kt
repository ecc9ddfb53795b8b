/*
 * Lists the converter's subscriptions and collections, read from the SubscriptionServer instance
 * for the port saved in preferences, with collections first and each group newest first. Tapping a
 * collection opens a ProxySettingsSheet, and tapping any other entry opens
 * ConverterSubscriptionEditActivity with the entry's fields as extras. When the sheet asks to edit
 * an operator chain, its callback is parked in pendingChainCallback and OperatorChainEditActivity
 * is launched; the result launcher then hands back the chain, or null. Deletion removes the entry
 * and its JSON file on the IO dispatcher, then reloads. The list reloads in onCreate and on every
 * resume.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.adapter.ProvidersAdapter
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.SubscriptionServer
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.dialog.ProxySettingsSheet
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 订阅链接管理 Activity
 * 管理所有已创建的订阅链接
 */
class ConverterSubscriptionsManageActivity : AppCompatActivity() {

    private lateinit var rootContainer: View
    private lateinit var backButton: FrameLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyText: TextView
    private lateinit var adapter: ProvidersAdapter
    /**
     * Stays null until the first loadSubscriptions coroutine assigns it, so until then the click
     * handlers that need it return without doing anything.
     */
    private var subscriptionServer: SubscriptionServer? = null
    /**
     * Holds only one callback, so a second chain request made before a result arrives replaces the
     * first, and only the latest requester is answered.
     */
    private var pendingChainCallback: ((OperatorChain?) -> Unit)? = null

    private val operatorChainLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = pendingChainCallback
        // Cleared before the callback is invoked, so a later result can never reach a callback
        // that was already answered.
        pendingChainCallback = null
        if (result.resultCode == RESULT_OK) {
            // Any result code other than RESULT_OK, such as a back press, answers the sheet with
            // null instead of a chain.
            callback?.invoke(com.belnovo.diodos.activity.OperatorChainEditActivity.extractChain(result.data))
        } else {
            callback?.invoke(null)
        }
    }

    /**
     * A null base context is passed straight to the superclass; otherwise the language is applied
     * first and the UI scale is applied to that result.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        super.attachBaseContext(newBase.applyLanguage().applyUiScaleCompatible())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化主题
        ThemeManager.initializeTheme(this)

        // 设置状态栏
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.setStatusBarColor(Color.TRANSPARENT)

        window.setNavigationBarColor(this.resolveThemedColor(android.R.attr.navigationBarColor))
        val isDark = ThemeManager.resourcesAreDark(this)
        ThemeManager.updateSystemBars(this, isDark)

        setContentView(R.layout.activity_converter_subscriptions_manage)

        rootContainer = findViewById(R.id.converter_subscriptions_root)
        backButton = findViewById(R.id.back_button)
        recyclerView = findViewById(R.id.subscriptions_recycler_view)
        emptyText = findViewById(R.id.subscriptions_empty_text)

        // 适配系统栏
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only top and bottom insets are applied, and the left and right padding are set to
            // zero.
            v.setPadding(0, bars.top, 0, bars.bottom)
            insets
        }
        // Asks for insets again so the listener also runs for the first layout pass.
        rootContainer.requestApplyInsets()

        // 初始化适配器
        adapter = ProvidersAdapter(
            onItemClick = { item ->
                if (item.isCollection) {
                    // 合集订阅：打开代理设置
                    val server = subscriptionServer ?: return@ProvidersAdapter
                    // The id comes from the list built at load time, so an entry that has since
                    // left the map makes the tap do nothing.
                    val config = server.subscriptions[item.id] ?: return@ProvidersAdapter
                    if (config.entityType == SubscriptionServer.EntityType.COLLECTION) {
                        ProxySettingsSheet(
                            context = this,
                            server = server,
                            subscriptionConfig = config,
                            onSaved = { loadSubscriptions() },
                            onChangeOperatorChain = { chain, callback ->
                                pendingChainCallback = callback
                                operatorChainLauncher.launch(
                                    com.belnovo.diodos.activity.OperatorChainEditActivity.newIntent(this, chain)
                                )
                            }
                        ).show()
                    } else {
                        // Reached when the item was a collection at load time but the live map
                        // entry no longer is, so the extras are taken from the current config and
                        // not from the list item.
                        val configFormat = config.targetFormat.name
                        val configUrl = server.getSubscriptionUrl(config.id)
                        val intent = Intent(this, com.belnovo.diodos.activity.ConverterSubscriptionEditActivity::class.java).apply {
                            putExtra("subscription_id", config.id)
                            putExtra("subscription_name", config.name)
                            putExtra("subscription_format", configFormat)
                            putExtra("subscription_last_update", config.lastUpdate)
                            putExtra("subscription_url", configUrl)
                        }
                        startActivity(intent)
                    }
                } else {
                    // 普通订阅：直接打开编辑页
                    val intent = Intent(this, com.belnovo.diodos.activity.ConverterSubscriptionEditActivity::class.java).apply {
                        // These extras use the same keys as the other branch but come from the
                        // snapshot built in loadSubscriptions.
                        putExtra("subscription_id", item.id)
                        putExtra("subscription_name", item.name)
                        putExtra("subscription_format", item.format)
                        putExtra("subscription_last_update", item.lastUpdate)
                        putExtra("subscription_url", item.url)
                    }
                    startActivity(intent)
                }
            },
            onCopyClick = { url ->
                if (url.isNotBlank()) {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    val clip = android.content.ClipData.newPlainText("Subscription URL", url)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, R.string.converter_copied_to_clipboard, Toast.LENGTH_SHORT).show()
                }
            },
            onDeleteClick = { id, name ->
                LanBackupDialogStyler.show(
                    context = this,
                    title = getString(R.string.converter_subscription_delete_title),
                    message = getString(R.string.converter_subscription_delete_message, name),
                    onCancel = null,
                    onConfirm = {
                        lifecycleScope.launch {
                            // The result is true when the JSON file is gone afterwards, and it is
                            // false when no server exists. The map entry is removed only when the
                            // file is gone, so the map and the files stay in step.
                            val ok = withContext(Dispatchers.IO) {
                                subscriptionServer?.let { server ->
                                    val file = File(server.configDir, "$id.json")
                                    val gone = !file.exists() || file.delete()
                                    if (gone) server.subscriptions.remove(id)
                                    gone
                                } ?: false
                            }

                            if (ok) {
                                Toast.makeText(this@ConverterSubscriptionsManageActivity, R.string.converter_subscription_deleted, Toast.LENGTH_SHORT).show()
                                // Rebuilds the list from the server map, which no longer holds the
                                // removed id.
                                loadSubscriptions()
                            } else {
                                Toast.makeText(this@ConverterSubscriptionsManageActivity, R.string.config_editor_save_failed, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                )
            }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // 返回按钮
        backButton.setOnClickListener {
            finish()
        }

        // Opens the same sheet with no config, which makes it create a new collection, and it uses
        // the same operator chain launch path as the item click.
        findViewById<View>(R.id.btn_new_collection).setOnClickListener {
            val server = subscriptionServer ?: return@setOnClickListener
            ProxySettingsSheet(
                context = this,
                server = server,
                subscriptionConfig = null,
                onSaved = { loadSubscriptions() },
                onChangeOperatorChain = { chain, callback ->
                    pendingChainCallback = callback
                    operatorChainLauncher.launch(
                        com.belnovo.diodos.activity.OperatorChainEditActivity.newIntent(this, chain)
                    )
                }
            ).show()
        }

        // 加载订阅列表
        loadSubscriptions()
    }

    /**
     * onCreate and onResume both load, so the first display loads the list twice.
     */
    override fun onResume() {
        super.onResume()
        // 每次返回页面时重新加载
        loadSubscriptions()
    }

    override fun onStart() {
        super.onStart()
        // Recreates the activity so that attachBaseContext runs again with the new UI scale.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    /**
     * Each call starts its own coroutine. If calls overlap, each one replaces the adapter
     * contents, and the call that finishes last decides what is shown.
     */
    fun loadSubscriptions() {
        val prefs = getSharedPreferences("converter_settings", MODE_PRIVATE)
        // Falls back to 59999 when no port has been saved.
        val port = prefs.getInt("server_port", ConverterSettingsActivity.DEFAULT_PORT)

        lifecycleScope.launch {
            val configs = withContext(Dispatchers.IO) {
                // getInstance runs on the IO dispatcher, and the activity is passed as its
                // context.
                val server = SubscriptionServer.getInstance(this@ConverterSubscriptionsManageActivity, port)
                subscriptionServer = server
                // 使用 values 并排序
                server.subscriptions.values.sortedWith(
                    compareByDescending<SubscriptionServer.SubscriptionConfig> { it.entityType == SubscriptionServer.EntityType.COLLECTION }
                        .thenByDescending { it.lastUpdate }
                )
            }

            // 转换为 SubscriptionItem
            val subscriptions = configs.map { config ->
                SubscriptionItem(
                    id = config.id,
                    name = config.name,
                    format = config.targetFormat.name,
                    lastUpdate = config.lastUpdate,
                    url = subscriptionServer?.getSubscriptionUrl(config.id).orEmpty(),
                    isCollection = config.entityType == SubscriptionServer.EntityType.COLLECTION,
                    sourceCount = config.subscriptionRefs.size
                )
            }

            // The whole list is replaced and fully redrawn, with no diffing against the previous
            // contents.
            adapter.providers.clear()
            adapter.providers.addAll(subscriptions)
            adapter.notifyDataSetChanged()

            // 显示/隐藏空状态
            emptyText.visibility = if (subscriptions.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
