/*
 * Shows a dialog that reports the device's current exit IP and, when traffic is relayed, the entry
 * server's IP, each with location and network details. onCreate binds every row view and sets up
 * long-press copying. It then launches one coroutine that fetches the exit info, resolves the
 * current entry node only when isClashServiceRunning finds an active profile, looks up that
 * entry's IP, and fills the rows on the main thread. A second job, held in qualityJob, rates the
 * exit IP's purity and type, and it is cancelled before being replaced or when the dialog is
 * dismissed. A row becomes visible only when its value is non-empty, and the window height depends
 * on whether the connection is direct or relayed.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.remote.StatusClient
import com.belnovo.diodos.util.IpAddressUtil
import com.belnovo.diodos.util.IpQualityLookup
import com.belnovo.diodos.util.IpType
import com.belnovo.diodos.util.ProxyNodeUtil
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlin.applyToDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All content is built in onCreate, so every lateinit field below is valid only after onCreate has
 * run, and nothing that touches them may be called before the dialog is shown.
 */
class ProxyInfoDialog(
    context: Context
) : Dialog(context) {

    /**
     * Exit-IP rows come in triples of layout, value TextView and divider. The layout and divider
     * are toggled together so that a missing field leaves no stray divider line.
     */
    lateinit var ipAddressValue: TextView
    lateinit var countryLayout: View
    lateinit var countryValue: TextView
    lateinit var countryDivider: View
    lateinit var regionLayout: View
    lateinit var regionValue: TextView
    lateinit var regionDivider: View
    lateinit var cityLayout: View
    lateinit var cityValue: TextView
    lateinit var cityDivider: View
    lateinit var ispLayout: View
    lateinit var ispValue: TextView
    lateinit var ispDivider: View
    lateinit var orgLayout: View
    lateinit var orgValue: TextView
    lateinit var orgDivider: View
    lateinit var asnLayout: View
    lateinit var asnValue: TextView
    lateinit var asnDivider: View
    lateinit var timezoneLayout: View
    lateinit var timezoneValue: TextView
    lateinit var timezoneDivider: View
    lateinit var proxyTypeLayout: View
    lateinit var proxyTypeValue: TextView
    lateinit var proxyTypeDivider: View

    /**
     * Entry-node rows follow the same triple pattern. The DNS row has only a layout and a divider
     * because it shows a fixed indicator rather than a value.
     */
    lateinit var entryIpLayout: View
    lateinit var entryIpAddressValue: TextView
    lateinit var entryIpDivider: View
    lateinit var entryDnsLayout: View
    lateinit var entryDnsDivider: View
    lateinit var entryCountryLayout: View
    lateinit var entryCountryValue: TextView
    lateinit var entryCountryDivider: View
    lateinit var entryRegionLayout: View
    lateinit var entryRegionValue: TextView
    lateinit var entryRegionDivider: View
    lateinit var entryCityLayout: View
    lateinit var entryCityValue: TextView
    lateinit var entryCityDivider: View
    lateinit var entryIspLayout: View
    lateinit var entryIspValue: TextView
    lateinit var entryIspDivider: View
    lateinit var entryOrgLayout: View
    lateinit var entryOrgValue: TextView
    lateinit var entryOrgDivider: View
    lateinit var entryAsnLayout: View
    lateinit var entryAsnValue: TextView
    lateinit var entryAsnDivider: View
    lateinit var entryTimezoneLayout: View
    lateinit var entryTimezoneValue: TextView
    lateinit var entryTimezoneDivider: View

    lateinit var closeButton: MaterialButton
    /**
     * Kept so that a newer lookup, or dismiss, can cancel an earlier quality lookup before it
     * writes into the views.
     */
    var qualityJob: Job? = null
    private var infoJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view is inflated without a parent, so its size comes from the setLayout call below.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_proxy_info, null)
        setContentView(view)
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The width is 85 percent of the screen, so a 1080 pixel wide screen gives 918 pixels. The
        // height wraps the content until the data arrives.
        val width = (context.resources.displayMetrics.widthPixels * 0.85).toInt()
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        ipAddressValue = view.findViewById(R.id.ip_address_value)
        countryLayout = view.findViewById(R.id.country_layout)
        countryValue = view.findViewById(R.id.country_value)
        countryDivider = view.findViewById(R.id.country_divider)
        regionLayout = view.findViewById(R.id.region_layout)
        regionValue = view.findViewById(R.id.region_value)
        regionDivider = view.findViewById(R.id.region_divider)
        cityLayout = view.findViewById(R.id.city_layout)
        cityValue = view.findViewById(R.id.city_value)
        cityDivider = view.findViewById(R.id.city_divider)
        ispLayout = view.findViewById(R.id.isp_layout)
        ispValue = view.findViewById(R.id.isp_value)
        ispDivider = view.findViewById(R.id.isp_divider)
        orgLayout = view.findViewById(R.id.org_layout)
        orgValue = view.findViewById(R.id.org_value)
        orgDivider = view.findViewById(R.id.org_divider)
        asnLayout = view.findViewById(R.id.asn_layout)
        asnValue = view.findViewById(R.id.asn_value)
        asnDivider = view.findViewById(R.id.asn_divider)
        timezoneLayout = view.findViewById(R.id.timezone_layout)
        timezoneValue = view.findViewById(R.id.timezone_value)
        timezoneDivider = view.findViewById(R.id.timezone_divider)

        proxyTypeLayout = view.findViewById(R.id.proxy_type_layout)
        proxyTypeValue = view.findViewById(R.id.proxy_type_value)
        proxyTypeDivider = view.findViewById(R.id.proxy_type_divider)

        entryIpLayout = view.findViewById(R.id.entry_ip_layout)
        entryIpAddressValue = view.findViewById(R.id.entry_ip_address_value)
        entryIpDivider = view.findViewById(R.id.entry_ip_divider)
        entryDnsLayout = view.findViewById(R.id.entry_dns_layout)
        entryDnsDivider = view.findViewById(R.id.entry_dns_divider)
        entryCountryLayout = view.findViewById(R.id.entry_country_layout)
        entryCountryValue = view.findViewById(R.id.entry_country_value)
        entryCountryDivider = view.findViewById(R.id.entry_country_divider)
        entryRegionLayout = view.findViewById(R.id.entry_region_layout)
        entryRegionValue = view.findViewById(R.id.entry_region_value)
        entryRegionDivider = view.findViewById(R.id.entry_region_divider)
        entryCityLayout = view.findViewById(R.id.entry_city_layout)
        entryCityValue = view.findViewById(R.id.entry_city_value)
        entryCityDivider = view.findViewById(R.id.entry_city_divider)
        entryIspLayout = view.findViewById(R.id.entry_isp_layout)
        entryIspValue = view.findViewById(R.id.entry_isp_value)
        entryIspDivider = view.findViewById(R.id.entry_isp_divider)
        entryOrgLayout = view.findViewById(R.id.entry_org_layout)
        entryOrgValue = view.findViewById(R.id.entry_org_value)
        entryOrgDivider = view.findViewById(R.id.entry_org_divider)
        entryAsnLayout = view.findViewById(R.id.entry_asn_layout)
        entryAsnValue = view.findViewById(R.id.entry_asn_value)
        entryAsnDivider = view.findViewById(R.id.entry_asn_divider)
        entryTimezoneLayout = view.findViewById(R.id.entry_timezone_layout)
        entryTimezoneValue = view.findViewById(R.id.entry_timezone_value)
        entryTimezoneDivider = view.findViewById(R.id.entry_timezone_divider)

        closeButton = view.findViewById(R.id.close_button)

        val scrollView = view.findViewById<ScrollView>(R.id.scroll_view)

        closeButton.setOnClickListener { dismiss() }
        setCanceledOnTouchOutside(true)

        // Every value view copies its text on long press, including the purity and type views that
        // are looked up by id and have no field. The label becomes the ClipData description.
        setupLongClickCopy(ipAddressValue, "落地IP地址")
        setupLongClickCopy(countryValue, "国家/地区")
        setupLongClickCopy(regionValue, "省份/州")
        setupLongClickCopy(cityValue, "城市")
        setupLongClickCopy(ispValue, "ISP")
        setupLongClickCopy(orgValue, "组织")
        setupLongClickCopy(asnValue, "ASN")
        setupLongClickCopy(timezoneValue, "时区")
        setupLongClickCopy(findViewById(R.id.ip_purity_value), "纯净度")
        setupLongClickCopy(findViewById(R.id.ip_type_value), "IP 类型")
        setupLongClickCopy(proxyTypeValue, "代理类型")
        setupLongClickCopy(entryIpAddressValue, "入口IP地址")
        setupLongClickCopy(entryCountryValue, "入口国家/地区")
        setupLongClickCopy(entryRegionValue, "入口省份/州")
        setupLongClickCopy(entryCityValue, "入口城市")
        setupLongClickCopy(entryIspValue, "入口ISP")
        setupLongClickCopy(entryOrgValue, "入口组织")
        setupLongClickCopy(entryAsnValue, "入口ASN")
        setupLongClickCopy(entryTimezoneValue, "入口时区")

        // This placeholder stays until the coroutine below replaces it with the IP or with an
        // error text.
        ipAddressValue.text = context.getString(R.string.proxy_info_loading)

        // When the context is a LifecycleOwner, the work is tied to its lifecycleScope. Otherwise
        // it runs in GlobalScope, which is not bound to any lifecycle.
        val lifecycleOwner = context as? LifecycleOwner
        val coroutineScope = lifecycleOwner?.lifecycleScope ?: GlobalScope

        infoJob = coroutineScope.launch {
            try {
                // The lookups run on the IO dispatcher one after another: exit info, then the
                // entry node, then the entry IP's details. Each later step depends on an earlier
                // one.
                val exitIpInfo = withContext(Dispatchers.IO) {
                    IpAddressUtil.getCurrentIpInfo()
                }

                val currentEntry = withContext(Dispatchers.IO) {
                    // When no profile is active, entry resolution is skipped entirely,
                    // currentEntry stays null and the connection is later treated as direct.
                    if (!isClashServiceRunning()) null
                    else ProxyNodeUtil.resolveCurrentEntry(context)
                }

                // Only an entry with a non-null ip triggers a lookup; otherwise entryIpInfo stays
                // null.
                val entryIpInfo = currentEntry?.ip?.let { entryIp ->
                    withContext(Dispatchers.IO) {
                        IpAddressUtil.getServerIpInfo(entryIp)
                    }
                }

                // All view updates happen in this single block on the main thread.
                withContext(Dispatchers.Main) {
                    // This is true only when an entry exists and its privateDns is true, because
                    // null does not equal true.
                    val privateDnsActive = currentEntry?.privateDns == true

                    if (exitIpInfo != null) {
                        val exitIp = exitIpInfo.ip
                        ipAddressValue.text = exitIp
                        // Any earlier quality lookup is cancelled before a new one may start, so
                        // two jobs never race to write the same rows.
                        qualityJob?.cancel()
                        // Local addresses get no purity or type check, and their rows are left
                        // untouched.
                        if (!exitIpInfo.isLocal) {
                            val purityValue = findViewById<TextView>(R.id.ip_purity_value)
                            val typeValue   = findViewById<TextView>(R.id.ip_type_value)
                            purityValue.text = context.getString(R.string.proxy_info_ip_checking)
                            typeValue.text   = context.getString(R.string.proxy_info_ip_checking)
                            showRow(R.id.ip_purity_layout, R.id.ip_purity_divider, true)
                            showRow(R.id.ip_type_layout, R.id.ip_type_divider, true)

                            val lo = context as? LifecycleOwner
                            val scope = lo?.lifecycleScope ?: GlobalScope
                            // The job runs on the main dispatcher because it writes views. It is
                            // stored in qualityJob so that dismiss can cancel it.
                            qualityJob = scope.launch(Dispatchers.Main) {
                                val quality = try {
                                    IpQualityLookup.lookup(exitIpInfo.ip)
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    Log.w("ProxyInfoDialog", "IP quality lookup failed", e)
                                    null
                                }
                                if (quality != null) {
                                    val purityView = findViewById<TextView>(R.id.ip_purity_value)
                                    val ipType = quality.type
                                    // Risk overrides type: an abuser or Tor address is rated risky
                                    // even if it is residential. Otherwise a hosting address is rated normal
                                    // and every other type good. For example, a VPN address of
                                    // business type is rated good, and the VPN flag still appears below.
                                    val isHighRisk = quality.isAbuser || quality.isTor
                                    when {
                                        isHighRisk -> purityView.setText(R.string.ip_purity_risky)
                                        ipType == IpType.HOSTING -> purityView.setText(R.string.ip_purity_normal)
                                        else -> purityView.setText(R.string.ip_purity_good)
                                    }

                                    val typeView = findViewById<TextView>(R.id.ip_type_value)
                                    typeView.setText(
                                        when (ipType) {
                                            IpType.RESIDENTIAL -> R.string.ip_type_residential
                                            IpType.MOBILE -> R.string.ip_type_mobile
                                            IpType.BUSINESS -> R.string.ip_type_business
                                            IpType.HOSTING -> R.string.ip_type_hosting
                                            null -> R.string.proxy_info_ip_check_failed
                                        }
                                    )

                                    // 安全标签
                                    val flagStrings = listOfNotNull(
                                        if (quality.isTor)    R.string.ip_flag_tor    else null,
                                        if (quality.isAbuser) R.string.ip_flag_abuser else null,
                                        if (quality.isVpn)    R.string.ip_flag_vpn    else null,
                                        if (quality.isProxy)  R.string.ip_flag_proxy  else null
                                    ).map { context.getString(it) }
                                    // Flags are listed in the fixed order Tor, abuser, VPN, proxy
                                    // and joined with " · ". For example, a VPN that is also a
                                    // proxy shows those two flag strings in that order. The row is
                                    // hidden when no flag is set.
                                    findViewById<TextView>(R.id.ip_flags_value).text =
                                        flagStrings.joinToString(" · ")
                                    showRow(R.id.ip_flags_layout, R.id.ip_flags_divider, flagStrings.isNotEmpty())
                                } else {
                                    // On failure the purity view shows the failed text and the
                                    // type row is hidden. The flags row is not touched.
                                    purityValue.text = context.getString(R.string.proxy_info_ip_check_failed)
                                    showRow(R.id.ip_type_layout, R.id.ip_type_divider, false)
                                }
                            }
                        }

                        val isDirect = entryIpInfo == null || exitIp == entryIpInfo.ip

                        // The service check runs again here, on the main thread, with a new
                        // StatusClient, so its answer may differ from the check made before entry
                        // resolution.
                        if (isClashServiceRunning()) {
                            proxyTypeValue.text = if (isDirect)
                                context.getString(R.string.proxy_info_type_direct)
                            else
                                context.getString(R.string.proxy_info_type_relay)
                            proxyTypeLayout.visibility = View.VISIBLE
                            proxyTypeDivider.visibility = View.VISIBLE
                        } else {
                            proxyTypeLayout.visibility = View.GONE
                            proxyTypeDivider.visibility = View.GONE
                        }

                        // Entry rows are filled only for a relay; for a direct connection they are
                        // not touched.
                        if (!isDirect && entryIpInfo != null) {
                            entryIpAddressValue.text = entryIpInfo.ip
                            entryIpLayout.visibility = View.VISIBLE
                            entryIpDivider.visibility = View.VISIBLE

                            // The DNS row is only ever made visible here and never hidden, so when
                            // privateDns is false it keeps its starting state.
                            if (privateDnsActive) {
                                entryDnsLayout.visibility = View.VISIBLE
                                entryDnsDivider.visibility = View.VISIBLE
                            }

                            // Each entry field shows its row only for a non-null, non-empty value,
                            // and no row is hidden again in this method.
                            entryIpInfo.country?.takeIf { it.isNotEmpty() }?.let {
                                entryCountryValue.text = it
                                entryCountryLayout.visibility = View.VISIBLE
                                entryCountryDivider.visibility = View.VISIBLE
                            }
                            entryIpInfo.region?.takeIf { it.isNotEmpty() }?.let {
                                entryRegionValue.text = it
                                entryRegionLayout.visibility = View.VISIBLE
                                entryRegionDivider.visibility = View.VISIBLE
                            }
                            entryIpInfo.city?.takeIf { it.isNotEmpty() }?.let {
                                entryCityValue.text = it
                                entryCityLayout.visibility = View.VISIBLE
                                entryCityDivider.visibility = View.VISIBLE
                            }
                            entryIpInfo.isp?.takeIf { it.isNotEmpty() }?.let {
                                entryIspValue.text = it
                                entryIspLayout.visibility = View.VISIBLE
                                entryIspDivider.visibility = View.VISIBLE
                            }
                            // The organisation row is skipped when its text merely repeats the
                            // ISP.
                            entryIpInfo.org?.takeIf { it.isNotEmpty() && it != entryIpInfo.isp }?.let {
                                entryOrgValue.text = it
                                entryOrgLayout.visibility = View.VISIBLE
                                entryOrgDivider.visibility = View.VISIBLE
                            }
                            entryIpInfo.asn?.takeIf { it.isNotEmpty() }?.let {
                                entryAsnValue.text = it
                                entryAsnLayout.visibility = View.VISIBLE
                                entryAsnDivider.visibility = View.VISIBLE
                            }
                            entryIpInfo.timezone?.takeIf { it.isNotEmpty() }?.let {
                                entryTimezoneValue.text = it
                                entryTimezoneLayout.visibility = View.VISIBLE
                                entryTimezoneDivider.visibility = View.VISIBLE
                            }
                        }

                        // Exit fields follow the same rule: a null or empty value leaves its row
                        // untouched.
                        exitIpInfo.country?.takeIf { it.isNotEmpty() }?.let {
                            countryValue.text = it
                            countryLayout.visibility = View.VISIBLE
                            countryDivider.visibility = View.VISIBLE
                        }
                        exitIpInfo.region?.takeIf { it.isNotEmpty() }?.let {
                            regionValue.text = it
                            regionLayout.visibility = View.VISIBLE
                            regionDivider.visibility = View.VISIBLE
                        }
                        exitIpInfo.city?.takeIf { it.isNotEmpty() }?.let {
                            cityValue.text = it
                            cityLayout.visibility = View.VISIBLE
                            cityDivider.visibility = View.VISIBLE
                        }
                        exitIpInfo.isp?.takeIf { it.isNotEmpty() }?.let {
                            ispValue.text = it
                            ispLayout.visibility = View.VISIBLE
                            ispDivider.visibility = View.VISIBLE
                        }
                        // The same ISP-duplicate rule applies here as for the entry organisation.
                        exitIpInfo.org?.takeIf { it.isNotEmpty() && it != exitIpInfo.isp }?.let {
                            orgValue.text = it
                            orgLayout.visibility = View.VISIBLE
                            orgDivider.visibility = View.VISIBLE
                        }
                        exitIpInfo.asn?.takeIf { it.isNotEmpty() }?.let {
                            asnValue.text = it
                            asnLayout.visibility = View.VISIBLE
                            asnDivider.visibility = View.VISIBLE
                        }
                        exitIpInfo.timezone?.takeIf { it.isNotEmpty() }?.let {
                            timezoneValue.text = it
                            timezoneLayout.visibility = View.VISIBLE
                            timezoneDivider.visibility = View.VISIBLE
                        }
                        // This replaces the bare IP set earlier with the IP plus a local suffix.
                        // It must come after that earlier assignment, or the suffix would be
                        // overwritten.
                        if (exitIpInfo.isLocal) {
                            ipAddressValue.text = exitIp + context.getString(R.string.proxy_info_local_suffix)
                        }

                        // The window is resized once the connection kind is known. A direct
                        // connection wraps its content, while a relay gets a fixed height of half
                        // the screen to hold the extra entry rows. On a 1080 by 2400 screen a
                        // relay window is 918 by 1200 pixels.
                        val displayMetrics = context.resources.displayMetrics
                        val dialogWidth  = (displayMetrics.widthPixels * 0.85).toInt()
                        val dialogHeight = (displayMetrics.heightPixels * 0.5).toInt()
                        if (isDirect) {
                            window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                        } else {
                            window?.setLayout(dialogWidth, dialogHeight)
                        }
                    } else {
                        // A null exit info means the lookup returned no result, which is a
                        // different case from the exception path below.
                        ipAddressValue.text = context.getString(R.string.proxy_info_failed)
                    }
                }
            } catch (e: Exception) {
                // Any exception that escapes the lookups lands here and shows the network error
                // text in place of the loading placeholder.
                Log.e("ProxyInfoDialog", "Failed to get IP info", e)
                withContext(Dispatchers.Main) {
                    ipAddressValue.text = context.getString(R.string.proxy_info_network_error)
                }
            }
        }

        try {
            // Theme colouring runs after the coroutine is launched, and a failure is only logged,
            // so it never stops the dialog from showing.
            applyToDialog(this)
        } catch (e: Exception) {
            Log.w("ProxyInfoDialog", "Failed to apply theme color", e)
        }
    }

    override fun dismiss() {
        // The lookup jobs are cancelled first so they cannot update the views of a dialog that is
        // closing.
        infoJob?.cancel()
        qualityJob?.cancel()
        super.dismiss()
    }

    /**
     * The listener reads the view's text at press time, so it copies whatever value was last
     * written rather than the text present at setup.
     */
    fun setupLongClickCopy(view: TextView, label: String) {
        view.setOnLongClickListener {
            val valueText = view.text.toString()
            // Empty text and a fixed set of placeholder literals return false, so the long press
            // is not consumed and nothing is copied. Any other text is copied and confirmed with a
            // short toast.
            if (valueText.isEmpty() || valueText == "--" || valueText == "加载中..." || valueText == "获取失败" || valueText == "网络错误") {
                false
            } else {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(label, valueText))
                Toast.makeText(context, "已复制：$valueText", Toast.LENGTH_SHORT).show()
                true
            }
        }
    }

    /**
     * A row and its divider are toggled together by id. GONE is used rather than INVISIBLE so that
     * hidden rows take no space.
     */
    fun showRow(layoutId: Int, dividerId: Int, show: Boolean) {
        val vis = if (show) android.view.View.VISIBLE else android.view.View.GONE
        findViewById<android.view.View>(layoutId).visibility = vis
        findViewById<android.view.View>(dividerId).visibility = vis
    }

    /**
     * The service counts as running when a new StatusClient reports a non-null current profile;
     * any exception counts as not running. This check is called both on the IO dispatcher and on
     * the main thread.
     */
    fun isClashServiceRunning(): Boolean {
        return try {
            val statusClient = StatusClient(context)
            statusClient.currentProfile() != null
        } catch (e: Exception) {
            e.message
            false
        }
    }
}
