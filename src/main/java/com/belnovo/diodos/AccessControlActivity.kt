/*
 * Lists the installed apps for access control and keeps a set of selected packages in
 * ServiceStore, hiding some apps from the list. An app is hidden when its package name matches
 * none of skipChinaCheckPrefixes and either one of its manifest components, or a class in one of
 * its APK's dex files, has a name starting with one of chinaAppPrefixes. The selection is loaded
 * once, edited in place by the design, and written back through the design callback and the defer
 * block. The main loop answers ReloadApps requests by rescanning packages on IO, building the
 * sorted entries with loadApps, and passing those not hidden to patchApps; the menu's select all,
 * none and invert requests change the selection of the listed apps.
 */
package com.belnovo.diodos

import android.content.Intent
import android.content.pm.ComponentInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.belnovo.diodos.design.AccessControlDesign
import com.belnovo.diodos.dialog.ImportIconRulesDialog
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.store.model.AppInfo
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

class AccessControlActivity : BaseActivity() {

    override suspend fun main() {
        // From Android 11 the package list depends on QUERY_ALL_PACKAGES, so without it a dialog
        // offers the app's settings page or closes the activity, and main returns before any
        // loading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.QUERY_ALL_PACKAGES) != PackageManager.PERMISSION_GRANTED
        ) {
            ImportIconRulesDialog(
                this,
                {
                    startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                    )
                },
                { finish() },
                4
            ).show()
            return
        }

        val store = ServiceStore(this)

        // This single mutable set is shared by the design, its callback and defer, so whatever the
        // design changes is what gets saved.
        val selected = withContext(Dispatchers.IO) {
            store.accessControlPackages.toMutableSet()
        }

        // defer holds a block that writes the current selection back to the store on the IO
        // dispatcher.
        defer = {
            withContext(Dispatchers.IO) {
                store.accessControlPackages = selected
            }
        }

        val design = AccessControlDesign(
            this,
            uiStore,
            selected,
            { launch(Dispatchers.IO) { store.accessControlPackages = selected } }
        )
        setContentDesign(design)
        applyToActivity(this)

        // Queues the first load so the list is filled without waiting for user input.
        design.requests.send(AccessControlDesign.Request.ReloadApps)

        // The apps the list shows; the menu's selection requests act on these.
        var apps = emptyList<AppInfo>()

        while (isActive) {
            // Each pass waits for whichever channel delivers first; activity events are received
            // and discarded.
            select<Unit> {
                events.onReceive { }

                design.requests.onReceive { request ->
                    if (request == AccessControlDesign.Request.ReloadApps) {
                        apps = withContext(Dispatchers.IO) {
                            // These flags fill the four component arrays that findChinaComponent
                            // reads; without them those arrays would be empty.
                            val shown = packageManager.getInstalledPackages(
                                PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or
                                        PackageManager.GET_RECEIVERS or PackageManager.GET_PROVIDERS
                            ).filterNot { info ->
                                val sourceDir = info.applicationInfo?.sourceDir
                                // Skip-listed packages are never checked, so they always stay in
                                // the list. For other packages the cheap manifest check runs
                                // first, and the APK is opened only when it finds nothing.
                                skipChinaCheckPrefixes.none { info.packageName.startsWith(it) } &&
                                        (findChinaComponent(info) || (sourceDir != null && apkLooksLikeChinaApp(sourceDir)))
                            }.map { it.packageName }.toSet()
                            // loadApps keeps the apps that use the network, builds their entries
                            // and sorts them with the selected ones first.
                            loadApps(this@AccessControlActivity, selected).filter { it.packageName in shown }
                        }
                        design.patchApps(apps)
                    } else {
                        // Selection requests from the menu change the shared set in place, which
                        // defer saves, and redraw the rows.
                        val shown = apps.map { it.packageName }
                        when (request) {
                            AccessControlDesign.Request.SelectAll -> selected.addAll(shown)
                            AccessControlDesign.Request.SelectNone -> selected.removeAll(shown.toSet())
                            AccessControlDesign.Request.SelectInvert -> shown.forEach { if (!selected.remove(it)) selected.add(it) }
                            else -> Unit
                        }
                        design.rebindAll()
                    }
                }
            }
        }
    }

    companion object {
        private val DEX_MAGIC = byteArrayOf(0x64, 0x65, 0x78, 0x0A)

        /**
         * The largest dex entry, in bytes (15,000,000), that is read fully into memory.
         */
        private const val MAX_DEX_READ_BYTES = 15_000_000

        /**
         * The furthest, in bytes, that a string is scanned for its terminating zero.
         */
        private const val UTF8_TEST_BYTES = 4096

        private val skipChinaCheckPrefixes = listOf(
            "com.google",
            "com.android.chrome",
            "com.android.vending",
            "com.microsoft",
            "com.apple",
            "com.zhiliaoapp.musically"
        )

        private val chinaAppPrefixes = listOf(
            "com.tencent",
            "com.alibaba",
            "com.umeng",
            "com.qihoo",
            "com.ali",
            "com.alipay",
            "com.amap",
            "com.sina",
            "com.weibo",
            "com.vivo",
            "com.xiaomi",
            "com.huawei",
            "com.taobao",
            "com.secneo",
            "s.h.e.l.l",
            "com.stub",
            "com.kiwisec",
            "com.secshell",
            "com.wrapper",
            "cn.securitystack",
            "com.mogosec",
            "com.secoen",
            "com.netease",
            "com.mx",
            "com.qq.e",
            "com.baidu",
            "com.bytedance",
            "com.bugly",
            "com.miui",
            "com.oppo",
            "com.coloros",
            "com.iqoo",
            "com.meizu",
            "com.gionee",
            "cn.nubia",
            "com.oplus",
            "andes.oplus",
            "com.unionpay",
            "cn.wps"
        )

        /**
         * Each prefix gets a dot appended and the prefixes are joined as alternatives anchored at
         * the start of the name; the pattern is built on first use.
         */
        private val chinaAppRegex by lazy {
            "^(${chinaAppPrefixes.joinToString("|") { Regex.escape("$it.") }}).*$".toRegex()
        }

        /**
         * Any failure to open or read the APK yields false, so the app stays in the list.
         */
        private fun apkLooksLikeChinaApp(apkPath: String): Boolean {
            return try {
                ZipFile(File(apkPath)).use { zip ->
                    val entries = zip.entries()
                    var firebaseFound = false
                    // First pass: any entry whose name starts with "firebase-" ends the check with
                    // false before any dex is read.
                    while (entries.hasMoreElements()) {
                        if (entries.nextElement().name.startsWith("firebase-")) {
                            firebaseFound = true
                            break
                        }
                    }
                    if (firebaseFound) return@use false

                    var found = false
                    // Second pass: after the first match, the remaining entries return at once
                    // without being read.
                    zip.entries().asSequence().forEach { entry ->
                        if (found) return@forEach
                        // Only entries named classes*.dex are considered, which covers classes.dex
                        // and its numbered siblings.
                        if (!entry.name.startsWith("classes") || !entry.name.endsWith(".dex")) return@forEach
                        // oversized dex files are treated as a match without being read
                        if (entry.size > MAX_DEX_READ_BYTES.toLong()) {
                            found = true
                            return@forEach
                        }

                        val bytes = zip.getInputStream(entry).use { it.readBytes() }
                        found = dexContainsChinaClass(bytes)
                    }

                    found
                }
            } catch (e: Exception) {
                false
            }
        }

        private fun dexContainsChinaClass(bytes: ByteArray): Boolean {
            // Requires at least 0x70 bytes, so every header field read below lies inside the
            // array, and requires the first four bytes to equal DEX_MAGIC.
            if (bytes.size < 0x70 || bytes.size < 4 || !(0..3).all { bytes[it] == DEX_MAGIC[it] }) return false

            // dex header: sizes and offsets of the string_ids, type_ids and class_defs tables
            val stringIdsSize = bytes.readIntLe(56)
            val stringIdsOff = bytes.readIntLe(60)
            val typeIdsSize = bytes.readIntLe(64)
            val typeIdsOff = bytes.readIntLe(68)
            val classDefsSize = bytes.readIntLe(96)
            val classDefsOff = bytes.readIntLe(100)

            // Every table must fit inside the array. An offset that readIntLe could not read comes
            // back as -1 and fails the offset >= 0 test.
            if (!bytes.hasTable(stringIdsOff, 4, stringIdsSize)
                || !bytes.hasTable(typeIdsOff, 4, typeIdsSize)
                || !bytes.hasTable(classDefsOff, 32, classDefsSize)
            ) return false

            // Each 32-byte class_def starts with a type_ids index; that entry holds a string_ids
            // index, and that entry holds the offset of the descriptor's string data.
            repeat(classDefsSize) { classIndex ->
                val classDefOff = classDefsOff + classIndex * 32
                val classIdx = bytes.readIntLe(classDefOff)
                if (classIdx < 0 || classIdx >= typeIdsSize) return@repeat

                val descriptorStringIdx = bytes.readIntLe(typeIdsOff + classIdx * 4)
                if (descriptorStringIdx < 0 || descriptorStringIdx >= stringIdsSize) return@repeat

                var offset = bytes.readIntLe(stringIdsOff + descriptorStringIdx * 4)
                var rawDescriptor: String? = null
                if (offset >= 0 && offset < bytes.size) {
                    // skip the ULEB128 utf16 length that precedes the string data
                    var utf16Len = 0
                    var lengthRead = false
                    // A ULEB128 value takes at most five bytes, and a byte with its high bit clear
                    // is the last one. If that byte never appears, lengthRead stays false and the
                    // class is skipped.
                    while (offset < bytes.size && utf16Len < 5) {
                        val byte = bytes[offset].toInt() and 0xFF
                        offset++
                        utf16Len++
                        if ((byte and 0x80) == 0) {
                            lengthRead = true
                            break
                        }
                    }
                    if (offset < bytes.size && lengthRead) {
                        // The string must end in a zero byte within the scan window. For example,
                        // a zero found 20 bytes after offset gives a 20-byte string, while no
                        // zero, or an empty string, leaves the descriptor null.
                        val end = minOf(bytes.size, offset + UTF8_TEST_BYTES)
                        val stringEnd = (offset until end).firstOrNull { bytes[it] == 0.toByte() } ?: end
                        if (stringEnd > offset && stringEnd != end) {
                            rawDescriptor = runCatching {
                                String(bytes, offset, stringEnd - offset, Charsets.UTF_8)
                            }.getOrNull()
                        }
                    }
                }

                // Only class descriptors start with L; anything else skips this class.
                val descriptor = rawDescriptor
                    ?.takeIf { it.startsWith("L") }
                    ?: return@repeat
                // For example, "Lcom/x/y/Outer$Inner;" becomes "com.x.y.Outer.Inner", so nested
                // classes match like top-level ones.
                val className = descriptor.removePrefix("L")
                    .removeSuffix(";")
                    .replace("/", ".")
                    .replace("$", ".")
                if (chinaAppRegex.matches(className)) return true
            }

            return false
        }

        private fun ByteArray.hasTable(offset: Int, itemSize: Int, itemCount: Int): Boolean {
            // The end position is computed as a Long, so a huge item count cannot overflow into a
            // small or negative value that would wrongly pass.
            return offset >= 0 && itemSize > 0 && itemCount >= 0 && offset.toLong() + itemSize.toLong() * itemCount.toLong() <= size
        }

        private fun ByteArray.readIntLe(offset: Int): Int {
            // Returns -1 when fewer than four bytes remain; callers reject it through their range
            // checks.
            if (offset < 0 || offset + 4 > size) return -1
            // Little-endian: for example, bytes 0x10, 0x00, 0x00, 0x00 give 16.
            return (this[offset].toInt() and 0xFF) or
                    ((this[offset + 1].toInt() and 0xFF) shl 8) or
                    ((this[offset + 2].toInt() and 0xFF) shl 16) or
                    ((this[offset + 3].toInt() and 0xFF) shl 24)
        }

        private fun findChinaComponent(packageInfo: PackageInfo): Boolean {
            // orEmpty treats a missing array as empty, so a package with no services, for example,
            // still gets its other components checked.
            val components = buildList<ComponentInfo> {
                addAll(packageInfo.activities.orEmpty())
                addAll(packageInfo.services.orEmpty())
                addAll(packageInfo.receivers.orEmpty())
                addAll(packageInfo.providers.orEmpty())
            }
            return components.any { chinaAppRegex.matches(it.name) }
        }
    }
}
