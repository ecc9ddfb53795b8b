/*
 * Runs a one-shot NAT type check against a chosen STUN server and shows the outcome in a result
 * card. The start button launches a coroutine in lifecycleScope that races STUNClient.detectNAT
 * against a ten-second timer. Whichever finishes first sets the shared isCompleted flag, so only
 * one of them writes to the card and re-enables the button. The server in use lives in
 * selectedStunServer, which the selection dialog replaces either from the preset list or from a
 * typed host:port entry. displayResult maps a NATDetectionResult onto the text fields and picks
 * the success or error styling.
 */
package com.belnovo.diodos.activity

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.adapter.STUNServerAdapter
import com.belnovo.diodos.data.NATDetectionResult
import com.belnovo.diodos.data.NATType
import com.belnovo.diodos.data.STUNServer
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One detection runs at a time. Starting a new one cancels the previous job before any view is
 * touched.
 */
class NATDetectionActivity : AppCompatActivity() {
    
    companion object {
        @Suppress("TopLevelPropertyNaming")
        private const val TAG = "NATDetectionActivity"
    }
    
    /**
     * A single client serves every run started from this screen.
     */
    private val stunClient = STUNClient
    /**
     * Held only in memory, so a new instance, for example after recreate() in onStart, starts
     * again from the first preset.
     */
    internal var selectedStunServer: STUNServer = STUNServer.DEFAULT_SERVERS[0]
    /**
     * Parent of the timeout and detection coroutines. Cancelling it, on a new click or in
     * onDestroy, cancels both children with it.
     */
    private var detectionJob: Job? = null
    
    // UI components
    private lateinit var stunServerSelector: LinearLayout
    private lateinit var selectedStunServerText: TextView
    private lateinit var startDetectionButton: MaterialButton
    private lateinit var resultCard: LinearLayout
    private lateinit var natTypeResult: TextView
    private lateinit var externalIpResult: TextView
    private lateinit var externalPortResult: TextView
    private lateinit var localIpResult: TextView
    private lateinit var externalIpLocation: LinearLayout
    private lateinit var localIpLocation: LinearLayout
    private lateinit var statusGlow: View
    private lateinit var statusIconBackground: FrameLayout
    private lateinit var statusIcon: ImageView
    
    /**
     * A null context is passed straight to the superclass. Otherwise the language is applied first
     * and the UI scale is wrapped around that result, so the scale setting sits on top of the
     * localized context.
     */
    override fun attachBaseContext(newBase: Context?) {
        @Suppress("RedundantIf")
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        val context = newBase.applyLanguage()
        val seContext = context.applyUiScaleCompatible()
        super.attachBaseContext(seContext)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before every findViewById below, or the lookups find no views.
        setContentView(R.layout.activity_nat_detection)
        
        // Allow force dark and make system bars translucent
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        
        // Set system bars background colors
        window.statusBarColor = Color.TRANSPARENT
        // Navigation bar follows the theme's navigationBarColor
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        
        // Update system bars based on theme
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        
        // Initialize views
        stunServerSelector = findViewById(R.id.stun_server_selector)
        selectedStunServerText = findViewById(R.id.selected_stun_server)
        startDetectionButton = findViewById(R.id.start_detection_button)
        resultCard = findViewById(R.id.result_card)
        natTypeResult = findViewById(R.id.nat_type_result)
        externalIpResult = findViewById(R.id.external_ip_result)
        externalPortResult = findViewById(R.id.external_port_result)
        localIpResult = findViewById(R.id.local_ip_result)
        externalIpLocation = findViewById(R.id.external_ip_location)
        localIpLocation = findViewById(R.id.local_ip_location)
        val externalIpLocationText: TextView = findViewById(R.id.external_ip_location_text)
        val localIpLocationText: TextView = findViewById(R.id.local_ip_location_text)
        statusGlow = findViewById(R.id.status_glow)
        statusIconBackground = findViewById(R.id.status_icon_background)
        statusIcon = findViewById(R.id.status_icon)
        
        // Apply theme color to start detection button
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
            // Ignored
        }
        try {
            // An absent theme_color_id or one that matches no ThemeColor id falls back to BLUE.
            val prefs = getSharedPreferences("ui_theme_preferences", MODE_PRIVATE)
            val savedThemeColorId = prefs.getString("theme_color_id", null)
            val themeColor = if (savedThemeColorId != null) {
                ThemeColor.values().find { it.id == savedThemeColorId } 
                    ?: ThemeColor.BLUE
            } else {
                ThemeColor.BLUE
            }
            // Only CUSTOM reads a stored int, and it defaults to the enum's own lightColor. The
            // light variant is always used here, whatever the dark mode.
            val themeColorValue = if (themeColor == ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light", themeColor.lightColor)
            } else {
                themeColor.lightColor
            }
            
            // valueOf gives one colour for every state, including the disabled state shown while
            // detecting.
            startDetectionButton.backgroundTintList = ColorStateList.valueOf(themeColorValue)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to apply theme color", e)
        }
        
        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }
        
        // Setup STUN server selection
        stunServerSelector.setOnClickListener {
            showStunServerSelectionDialog()
        }
        
        // Setup start detection button
        startDetectionButton.setOnClickListener {
            // Cancel any existing detection
            detectionJob?.cancel()
            
            // The button stays disabled until one of the two branches below finishes, and the old
            // card is hidden until then.
            startDetectionButton.isEnabled = false
            startDetectionButton.text = getString(R.string.detecting)
            resultCard.visibility = View.GONE
            
            // Use lifecycleScope which automatically handles cancellation when activity is destroyed
            detectionJob = lifecycleScope.launch {
                var timeoutJob: Job? = null
                var isCompleted = false
                
                // Set timeout job (10 seconds) - cancel it when we get a result
                timeoutJob = launch {
                    // 10000 ms is ten seconds. If detectNAT has not returned by then, this branch
                    // claims the result.
                    delay(10000L)
                    if (!isCompleted) {
                        isCompleted = true
                        // Create a result object representing timeout
                        val timeoutResult = NATDetectionResult(
                            natType = NATType.UNKNOWN,
                            externalIP = null,
                            externalPort = null,
                            localIP = null,
                            localPort = null,
                            isSuccess = false,
                            errorMessage = "检测超时"
                        )
                        displayResult(timeoutResult)
                        startDetectionButton.isEnabled = true
                        startDetectionButton.text = getString(R.string.start_detection)
                    }
                }
                
                // STUN detection job (no timeout - will run until completion or cancellation)
                launch {
                    try {
                        // A returned result can still have isSuccess false. displayResult then
                        // shows it with the error styling.
                        val result = stunClient.detectNAT(selectedStunServer)
                        // Detection completed before timeout - cancel timeout job immediately
                        if (!isCompleted) {
                            isCompleted = true
                            // Stops the pending timer so it cannot later overwrite this result.
                            timeoutJob?.cancel()
                            displayResult(result)
                            startDetectionButton.isEnabled = true
                            startDetectionButton.text = getString(R.string.start_detection)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Detection failed before timeout
                        if (!isCompleted) {
                            isCompleted = true
                            timeoutJob?.cancel()
                            // Uses the exception message when present, otherwise the generic
                            // failure string.
                            Toast.makeText(
                                this@NATDetectionActivity,
                                e.message ?: getString(R.string.detection_failed),
                                Toast.LENGTH_LONG
                            ).show()
                            
                            // Display error result
                            natTypeResult.text = getString(R.string.nat_type_unknown)
                            externalIpResult.text = "--"
                            externalPortResult.text = "--"
                            localIpResult.text = "--"
                            statusGlow.setBackgroundResource(R.drawable.bg_error_glow)
                            statusIconBackground.setBackgroundResource(R.drawable.bg_error_icon_modern)
                            statusIcon.setImageResource(R.drawable.ic_close)
                            statusIcon.setColorFilter(resources.getColor(R.color.fly_error, theme))
                            resultCard.visibility = View.VISIBLE
                            
                            startDetectionButton.isEnabled = true
                            startDetectionButton.text = getString(R.string.start_detection)
                        }
                    }
                }
            }
        }
        
        // Initialize STUN server display
        updateSelectedServerDisplay()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancel detection job when activity is destroyed
        detectionJob?.cancel()
    }
    
    override fun onStart() {
        super.onStart()
        // Recreate if the UI scale changed
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }
    
    /**
     * Show STUN server selection dialog.
     */
    private fun showStunServerSelectionDialog() {
        // A new dialog and adapter are built on each open, so the list always starts from the
        // current selectedStunServer.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_stun_server_selection)
        
        // Apply app settings to the dialog
        @Suppress("TooGenericExceptionCaught")
        try {
            // Throwable is caught, so even Errors from applyToDialog leave the dialog usable with
            // its default look.
            applyToDialog(dialog)
        } catch (e: Throwable) {
            // Ignored
        }
        
        val window = dialog.window
        @Suppress("MagicNumber")
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
            val displayMetrics = resources.displayMetrics
            // Uses 90% of the screen width; on a 1080 px wide display that gives 972 px. The
            // height wraps the content.
            val width = (displayMetrics.widthPixels * 0.9).toInt()
            window.setLayout(
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        
        val serversList = dialog.findViewById<RecyclerView>(R.id.stun_servers_list)
        val customServerInput = dialog.findViewById<TextInputEditText>(R.id.custom_stun_server_input)
        val cancelButton = dialog.findViewById<TextView>(R.id.cancel_button)
        val confirmButton = dialog.findViewById<TextView>(R.id.confirm_button)
        
        // Apply theme color to buttons
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
            // Ignored
        }
        // The same preference lookup as in onCreate, except that failure yields null and the
        // confirm text keeps its layout colour.
        @Suppress("TooGenericExceptionCaught")
        val themeColorValue: Int? = try {
            // Get theme color from UI preferences
            val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val savedThemeColorId = prefs.getString("theme_color_id", null)
            val themeColor = if (savedThemeColorId != null) {
                ThemeColor.values().find { it.id == savedThemeColorId } 
                    ?: ThemeColor.BLUE
            } else {
                ThemeColor.BLUE
            }
            if (themeColor == ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light", themeColor.lightColor)
            } else {
                themeColor.lightColor
            }
        } catch (e: Exception) {
            null
        }
        
        // Apply theme color to confirm button text
        if (themeColorValue != null) {
            confirmButton.setTextColor(themeColorValue)
        }
        
        // The callback records the tapped preset and clears the custom field, so confirm takes
        // the preset branch. selectedStunServer only changes on confirm, so cancelling keeps the
        // previous server.
        var pendingServer = selectedStunServer
        val stunServerAdapter = STUNServerAdapter(
            serverList = STUNServer.DEFAULT_SERVERS,
            selectedServer = selectedStunServer,
            onServerSelected = { server ->
                pendingServer = server
                customServerInput.setText("")
            }
        )
        
        serversList.layoutManager = LinearLayoutManager(this)
        serversList.adapter = stunServerAdapter
        
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        
        confirmButton.setOnClickListener {
            // Any non-empty custom text takes precedence over the preset list.
            val customInput = customServerInput.text.toString().trim()
            if (customInput.isNotEmpty()) {
                // Parse custom STUN server
                val parts = customInput.split(":")
                if (parts.size == 2) {
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        // A non-numeric port makes toInt throw NumberFormatException. The toast is
                        // shown and the dialog stays open for correction.
                        selectedStunServer = STUNServer(
                            host = parts[0].trim(),
                            port = parts[1].trim().toInt(),
                            name = "自定义STUN服务器"
                        )
                        updateSelectedServerDisplay()
                        dialog.dismiss()
                    } catch (e: NumberFormatException) {
                        Toast.makeText(
                            this,
                            getString(R.string.invalid_stun_server),
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: Exception) {
                        // Any other exception from building the server gets the same toast, and
                        // the dialog stays open.
                        Toast.makeText(
                            this,
                            getString(R.string.invalid_stun_server),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.invalid_stun_server),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                // Update from selected server
                selectedStunServer = pendingServer
                updateSelectedServerDisplay()
                dialog.dismiss()
            }
        }
        
        dialog.show()
    }
    
    internal fun updateSelectedServerDisplay() {
        // The label always mirrors selectedStunServer through getFullAddress.
        selectedStunServerText.text = selectedStunServer.getFullAddress()
    }
    
    private fun displayResult(result: NATDetectionResult) {
        val localIP = result.localIP
        
        // The branch depends only on isSuccess, not on natType. A successful result with UNKNOWN
        // still gets the success styling.
        if (result.isSuccess) {
            // Display NAT type
            natTypeResult.text = when (result.natType) {
                NATType.NO_NAT -> getString(R.string.nat_type_no_nat)
                NATType.FULL_CONE -> getString(R.string.nat_type_full_cone)
                NATType.RESTRICTED_CONE -> getString(R.string.nat_type_restricted_cone)
                NATType.PORT_RESTRICTED_CONE -> getString(R.string.nat_type_port_restricted_cone)
                NATType.SYMMETRIC -> getString(R.string.nat_type_symmetric)
                NATType.UNKNOWN -> getString(R.string.nat_type_unknown)
            }
            
            // Display external IP and port
            externalIpResult.text = result.externalIP ?: "--"
            // A null IP or port is shown as "--" rather than left blank.
            externalPortResult.text = result.externalPort?.toString() ?: "--"
            
            // Display local IP
            localIpResult.text = localIP ?: "--"
            
            // Hide location rows
            externalIpLocation.visibility = View.GONE
            localIpLocation.visibility = View.GONE
            
            // Set success status styling
            statusGlow.setBackgroundResource(R.drawable.bg_success_glow)
            statusIconBackground.setBackgroundResource(R.drawable.bg_success_icon_modern)
            
            @Suppress("MagicNumber")
            statusIcon.apply {
                setImageResource(R.drawable.ic_check)
                // The success tint, paired with the check icon.
                setColorFilter(resources.getColor(R.color.fly_success, theme))
            }
        } else {
            // Display failure state
            natTypeResult.text = getString(R.string.nat_type_unknown)
            externalIpResult.text = "--"
            externalPortResult.text = "--"
            // Even on failure the local IP is shown when the result carries one.
            localIpResult.text = localIP ?: "--"
            
            // Set error status styling
            statusGlow.setBackgroundResource(R.drawable.bg_error_glow)
            statusIconBackground.setBackgroundResource(R.drawable.bg_error_icon_modern)
            
            @Suppress("MagicNumber")
            statusIcon.apply {
                setImageResource(R.drawable.ic_close)
                // The error variant pairs the close icon with the error tint.
                setColorFilter(resources.getColor(R.color.fly_error, theme))
            }
        }
        
        // Both branches end here, so the card is visible after any displayResult call.
        resultCard.visibility = View.VISIBLE
    }
    
}
