/*
 * Gathers unrelated static helpers in one companion object: text-view layout and direction,
 * reflection-based resource and drawable access, emoji font lookup, parent-activity navigation,
 * biometric checks, subscription DNS and operator parsing, legacy profile migration, a suspending
 * text-input dialog and traffic formatting. The helpers mostly stand alone. The exceptions are
 * extractAll, which relies on stringList and stringMap; fromJsonArray, which relies on
 * buildOperator and toStringList; the migrations, which run through migrationFromLegacy; and
 * learn, which reads and updates the same ParamStyle.learned map that `of` reads. The reflection
 * helpers cache their lookups in the companion's paired field and "Fetched" flag, so each lookup
 * is tried at most once per process.
 */
package androidx.core.app

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.text.method.TransformationMethod
import android.util.Log
import android.util.LongSparseArray
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.biometric.BiometricManager.Authenticators
import androidx.collection.internal.Lock
import androidx.core.content.ContextCompat
import androidx.core.provider.FontRequest
import androidx.core.text.PrecomputedTextCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.core.widget.CompoundButtonCompat
import androidx.core.widget.TextViewCompat
import androidx.databinding.DataBindingUtil
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.tracing.TraceMerged
import com.belnovo.diodos.BaseActivity
import com.belnovo.diodos.activity.ConfigEditorActivity.LineColumn
import com.belnovo.diodos.activity.TextSnapshot
import com.belnovo.diodos.adapter.ProxyThemePalette
import com.belnovo.diodos.agent.api.OpenAiConfig
import com.belnovo.diodos.agent.api.openai.ParamStyle
import com.belnovo.diodos.common.Global
import com.belnovo.diodos.converter.ClashProducer
import com.belnovo.diodos.converter.ConverterYaml
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.OperatorType
import com.belnovo.diodos.converter.Proxy
import com.belnovo.diodos.converter.ProxyOperator
import com.belnovo.diodos.converter.FilterMode
import com.belnovo.diodos.converter.FlagAction
import com.belnovo.diodos.converter.SortDirection
import com.belnovo.diodos.converter.SourceDns
import com.belnovo.diodos.converter.SubscriptionConverter
import com.belnovo.diodos.converter.SubscriptionServer
import com.belnovo.diodos.design.databinding.DialogDesignInputBinding
import com.belnovo.diodos.design.databinding.PreferenceCategoryBindingImpl
import com.belnovo.diodos.design.dialog.DialogSkin
import com.belnovo.diodos.design.preference.Preference
import com.belnovo.diodos.design.preference.PreferenceScreen
import kotlin.io.addElement
import com.belnovo.diodos.design.util.getPrimaryColor
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.data.Pending
import com.belnovo.diodos.service.model.Profile
import com.belnovo.diodos.service.util.sendProfileChanged
import kotlin.getPendingDir
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Field
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern
import kotlin.coroutines.resume
import kotlin.reflect.KClass
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.representer.Representer

/**
 * Abstract base whose subclasses must supply the transformation, filter, all-caps and enabled
 * behaviour. As a ViewPropertyAnimatorListener it gives empty start and cancel callbacks, so only
 * onAnimationEnd is left for subclasses to implement.
 */
public abstract class NavUtilsMerged : ViewPropertyAnimatorListener {
	public abstract fun wrapTransformationMethod(transformationMethod: TransformationMethod?): TransformationMethod

	public abstract fun getFilters(filters: Array<InputFilter?>?): Array<InputFilter?>

	public abstract fun setAllCaps(allCaps: Boolean)

	public abstract fun setEnabled(enabled: Boolean)

	public abstract fun isEnabled(): Boolean

	/**
	 * Start and cancel events are ignored on purpose, so subclasses override only the callbacks
	 * they need.
	 */
	public override fun onAnimationStart(view: View) {
	}

	public override fun onAnimationCancel(view: View) {
	}

	public companion object {
		/**
		 * Each reflected Field is paired with a "Fetched" flag. The flag turns true after the
		 * first attempt even when the lookup fails, so a missing field is not searched for again
		 * on every call.
		 */
		@JvmField
		public var sButtonDrawableField: Field? = null

		@JvmField
		public var sButtonDrawableFieldFetched: Boolean = false

		@JvmField
		public var sDrawableCacheField: Field? = null

		@JvmField
		public var sDrawableCacheFieldFetched: Boolean = false

		@JvmField
		public var sResourcesImplField: Field? = null

		@JvmField
		public var sResourcesImplFieldFetched: Boolean = false

		/**
		 * getClassOrNull-style cache: the class and its mUnthemedEntries field are resolved once
		 * by flushThemedResourcesCache and stay null if the platform lacks them.
		 */
		@JvmField
		public var sThemedResourceCacheClazz: Class<*>? = null

		@JvmField
		public var sThemedResourceCacheClazzFetched: Boolean = false

		@JvmField
		public var sThemedResourceCache_mUnthemedEntriesField: Field? = null

		@JvmField
		public var sThemedResourceCache_mUnthemedEntriesFieldFetched: Boolean = false

		/**
		 * Looks for an emoji font provider installed as a system app and wraps it in a
		 * FontRequestEmojiCompatConfig. It returns null when no such provider exists or its
		 * package can't be found.
		 */
		@JvmStatic
		public fun create(context: Context): FontRequestEmojiCompatConfig? {
			// The helper reads the provider's signing signatures through the package manager.
			val helper = Lock(12)

			val packageManager = context.packageManager
			checkNotNull(packageManager, "Package manager required to locate emoji font provider")
			val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")

			// Only a provider that belongs to a system app (flag 1) is accepted.
			var info: ProviderInfo? = null
			// Stops at the first provider whose application flags include the system bit.
			// Providers from non-system apps are skipped, so a user-installed app cannot supply
			// the font.
			for (resolveInfo in packageManager.queryIntentContentProviders(intent, 0)) {
				val providerInfo = resolveInfo.providerInfo ?: continue
				val applicationInfo = providerInfo.applicationInfo
				if (applicationInfo != null && (applicationInfo.flags and 1) == 1) {
					info = providerInfo
					break
				}
			}

			var fontRequest: FontRequest? = null
			if (info != null) {
				try {
					val authority = info.authority
					val packageName = info.packageName
					// Each signature becomes a byte array, and the whole list is passed as a
					// single certificate set in the request.
					val signingSignatures = helper.getSigningSignatures(packageManager, packageName)
					val certificates = ArrayList<ByteArray>()
					for (signature in signingSignatures.orEmpty()) {
						certificates.add(signature.toByteArray())
					}
					fontRequest = FontRequest(
						authority,
						packageName,
						"emojicompat-emoji-font",
						Collections.singletonList<List<ByteArray>>(certificates)
					)
				} catch (e: PackageManager.NameNotFoundException) {
					// A package that disappears between the query and the signature lookup leaves
					// fontRequest null, so the method returns null instead of throwing.
					Log.wtf("emoji2.text.DefaultEmojiConfig", e)
				}
			}

			return if (fontRequest != null) {
				FontRequestEmojiCompatConfig(context, fontRequest)
			} else {
				null
			}
		}

		@JvmStatic
		public fun convertProxyMap(proxy: Proxy): Map<*, *> {
			return when (proxy) {
				is Proxy.Shadowsocks -> ClashProducer.convertShadowsocks(proxy)
				is Proxy.VMess -> ClashProducer.convertVMess(proxy)
				is Proxy.Trojan -> ClashProducer.convertTrojan(proxy)
				is Proxy.VLESS -> ClashProducer.convertVLESS(proxy)
				is Proxy.Socks5 -> ClashProducer.convertSocks5(proxy)
				is Proxy.Http -> ClashProducer.convertHttp(proxy)
				is Proxy.WireGuard -> ClashProducer.convertWireGuard(proxy)
				else -> emptyMap<Any?, Any?>()
			}
		}

		@JvmStatic
		public fun extractAll(list: List<String>): SourceDns? {
			val found = ArrayList<SourceDns>()
			for (source in list) {
				// A leading byte-order mark is stripped so that the substring checks and the YAML
				// parser see the first key.
				val text = source.removePrefix("\ufeff")
				var dns: SourceDns? = null
				// A cheap substring test skips full YAML parsing for sources that cannot contain
				// either section.
				if (text.contains("dns:") || text.contains("hosts:")) {
					// Any parse error, including hitting the limits below, makes the result null,
					// and that source is silently skipped.
					val parsed = runCatching {
						val loaderOptions = LoaderOptions()
						// 64 MiB of code points
						loaderOptions.setCodePointLimit(67108864)
						// Alias expansion is capped so that a document made of nested aliases
						// cannot blow up into a huge collection.
						loaderOptions.setMaxAliasesForCollections(1000)
						val dumperOptions = DumperOptions()
						val constructor = SafeConstructor(loaderOptions)
						val representer = Representer(dumperOptions)
						val resolver = ConverterYaml.ClashResolver()
						Yaml(constructor, representer, dumperOptions, loaderOptions, resolver).load<Any?>(text)
					}.getOrNull()

					val config = parsed as? Map<*, *>
					// Only full configs that declare proxies contribute DNS settings.
					if (config != null && (config["proxies"] != null || config["proxy-providers"] != null)) {
						val dnsConfig = config["dns"] as? Map<*, *>
						// A dns block without an explicit enable key counts as enabled; only a
						// literal false turns it off.
						val enabled = dnsConfig != null && dnsConfig["enable"] != false
						var proxyServerNameserver = stringList(dnsConfig?.get("proxy-server-nameserver"))
						if (proxyServerNameserver.isEmpty()) {
							// Fall back to the plain nameservers, without system and DHCP resolvers.
							proxyServerNameserver = if (enabled) {
								stringList(dnsConfig?.get("nameserver")).filter {
									!it.startsWith("system", true) && !it.startsWith("dhcp://", true)
								}
							} else {
								emptyList()
							}
						}
						val defaultNameserver = if (enabled) {
							stringList(dnsConfig?.get("default-nameserver"))
						} else {
							emptyList()
						}
						val nameserverPolicy = if (enabled) {
							stringMap(dnsConfig?.get("nameserver-policy"))
						} else {
							emptyMap()
						}
						// Hosts are taken from the top level and are read even when the dns block
						// is disabled.
						val hosts = stringMap(config["hosts"])
						// A source with none of these entries, default nameservers included,
						// yields nothing.
						if (proxyServerNameserver.isNotEmpty() || defaultNameserver.isNotEmpty() || nameserverPolicy.isNotEmpty() || hosts.isNotEmpty()) {
							dns = SourceDns(proxyServerNameserver, defaultNameserver, nameserverPolicy, hosts)
						}
					}
				}
				if (dns != null) {
					found.add(dns)
				}
			}

			// Earlier sources win on conflicting policy and host keys.
			return found.reduceOrNull { merged, next ->
				val proxyServerNameserver = (merged.proxyServerNameserver + next.proxyServerNameserver).distinct()
				// Lists are concatenated in source order with duplicates removed, e.g. [a, b] then
				// [b, c] gives [a, b, c].
				val defaultNameserver = (merged.defaultNameserver + next.defaultNameserver).distinct()
				// Copying next first and then putting merged lets earlier values overwrite.
				// Example: earlier hosts {x: 1} and later {x: 2, y: 3} merge to {x: 1, y: 3}.
				val nameserverPolicy = LinkedHashMap(next.nameserverPolicy)
				nameserverPolicy.putAll(merged.nameserverPolicy)
				val hosts = LinkedHashMap(next.hosts)
				hosts.putAll(merged.hosts)
				SourceDns(proxyServerNameserver, defaultNameserver, nameserverPolicy, hosts)
			}
		}

		@JvmStatic
		public fun fromJsonString(json: String?): OperatorChain {
			if (json != null && !json.isBlank()) {
				return try {
					fromJsonArray(JSONArray(json))
				} catch (e: Exception) {
					OperatorChain.EMPTY
				}
			}
			return OperatorChain.EMPTY
		}

		@JvmStatic
		public fun fromJsonArray(array: JSONArray?): OperatorChain {
			if (array != null && array.length() != 0) {
				val list = ArrayList<ProxyOperator>()
				val length = array.length()
				for (i in 0 until length) {
					val json = array.optJSONObject(i) ?: continue
					val typeId = json.optString("type")
					if (typeId.isBlank()) {
						continue
					}

					// Types are matched on their id string, not on the enum name.
					val type = OperatorType.values().firstOrNull { it.id == typeId }
					if (type == null) {
						Log.w("ProxyOperator", "Unknown operator type: $typeId")
						continue
					}

					// A missing args object becomes an empty one, so every operator falls back to
					// its defaults.
					val args = json.optJSONObject("args") ?: JSONObject()
					val operator = try {
						buildOperator(type, args)
					} catch (e: Exception) {
						Log.w("ProxyOperator", "Failed to deserialize operator: $typeId", e)
						null
					}

					if (operator != null) {
						list.add(operator)
					}
				}
				return OperatorChain(list)
			}
			return OperatorChain.EMPTY
		}

		/**
		 * Chooses the operator by the declaration position of OperatorType, so reordering or
		 * inserting enum constants changes which operator each id builds. An ordinal without a
		 * branch throws, and fromJsonArray logs and drops that entry.
		 */
		private fun buildOperator(type: OperatorType, json: JSONObject): ProxyOperator {
			var list: List<String> = emptyList()
			var field = ProxyOperator.TargetField.NAME
			return when (type.ordinal) {
				0 -> {
					val pattern = json.optString("pattern")
					val fieldName = json.optString("field")
					// An unrecognised field name is ignored, and the target stays NAME.
					try {
						if (!fieldName.isBlank()) {
							field = ProxyOperator.TargetField.valueOf(fieldName)
						}
					} catch (e: Exception) {
					}
					val caseInsensitive = json.optBoolean("caseInsensitive", false)
					ProxyOperator.RegexFilterOp(pattern, field, caseInsensitive)
				}
				1 -> {
					val pattern = json.optString("pattern")
					val fieldName = json.optString("field")
					try {
						if (!fieldName.isBlank()) {
							field = ProxyOperator.TargetField.valueOf(fieldName)
						}
					} catch (e: Exception) {
					}
					val caseInsensitive = json.optBoolean("caseInsensitive", false)
					ProxyOperator.DiscardRegexFilterOp(pattern, field, caseInsensitive)
				}
				2 -> {
					// A missing regions array leaves the list empty.
					val regions = json.optJSONArray("regions")
					if (regions != null) {
						list = toStringList(regions)
					}
					val modeName = json.optString("mode")
					// A blank or unknown mode falls back to INCLUDE instead of failing the whole
					// operator.
					val mode = try {
						if (!modeName.isBlank()) {
							FilterMode.valueOf(modeName)
						} else {
							FilterMode.INCLUDE
						}
					} catch (e: Exception) {
						FilterMode.INCLUDE
					}
					ProxyOperator.RegionFilterOp(list, mode)
				}
				3 -> {
					val types = json.optJSONArray("types")
					if (types != null) {
						list = toStringList(types)
					}
					val modeName = json.optString("mode")
					val mode = try {
						if (!modeName.isBlank()) {
							FilterMode.valueOf(modeName)
						} else {
							FilterMode.INCLUDE
						}
					} catch (e: Exception) {
						FilterMode.INCLUDE
					}
					ProxyOperator.TypeFilterOp(list, mode)
				}
				4 -> {
					val extraKeywords = json.optJSONArray("extraKeywords")
					if (extraKeywords != null) {
						list = toStringList(extraKeywords)
					}
					ProxyOperator.UselessFilterOp(list)
				}
				5 -> {
					val pattern = json.optString("pattern")
					val replacement = json.optString("replacement")
					val caseInsensitive = json.optBoolean("caseInsensitive", false)
					ProxyOperator.RegexRenameOp(pattern, replacement, caseInsensitive)
				}
				6 -> {
					val pattern = json.optString("pattern")
					val caseInsensitive = json.optBoolean("caseInsensitive", false)
					ProxyOperator.RegexDeleteOp(pattern, caseInsensitive)
				}
				7 -> {
					val actionName = json.optString("action")
					val action = try {
						if (!actionName.isBlank()) {
							FlagAction.valueOf(actionName)
						} else {
							FlagAction.ADD
						}
					} catch (e: Exception) {
						FlagAction.ADD
					}
					ProxyOperator.FlagOp(action)
				}
				8 -> {
					val fieldName = json.optString("field")
					// Sort field defaults to NAME and direction to ASC when absent or invalid.
					var sortField = ProxyOperator.SortOp.SortField.NAME
					try {
						if (!fieldName.isBlank()) {
							sortField = ProxyOperator.SortOp.SortField.valueOf(fieldName)
						}
					} catch (e: Exception) {
					}
					val directionName = json.optString("direction")
					val direction = try {
						if (!directionName.isBlank()) {
							SortDirection.valueOf(directionName)
						} else {
							SortDirection.ASC
						}
					} catch (e: Exception) {
						SortDirection.ASC
					}
					ProxyOperator.SortOp(sortField, direction)
				}
				9 -> {
					val pattern = json.optString("pattern")
					val directionName = json.optString("direction")
					val direction = try {
						if (!directionName.isBlank()) {
							SortDirection.valueOf(directionName)
						} else {
							SortDirection.ASC
						}
					} catch (e: Exception) {
						SortDirection.ASC
					}
					ProxyOperator.RegexSortOp(pattern, direction)
				}
				10 -> {
					// Properties keep the JSON key order because a LinkedHashMap is used.
					val properties = LinkedHashMap<String, Any?>()
					val propertiesJson = json.optJSONObject("properties")
					if (propertiesJson != null) {
						val keys = propertiesJson.keys()
						while (keys.hasNext()) {
							val key = keys.next()
							var value = propertiesJson.opt(key)
							// JSONObject.NULL is turned into a Kotlin null, so a property
							// explicitly set to null is stored as null and not as the sentinel
							// object.
							if (value == JSONObject.NULL) {
								value = null
							}
							properties[key] = value
						}
					}
					ProxyOperator.SetPropertyOp(properties)
				}
				11 -> {
					val keyModeName = json.optString("keyMode")
					// Without a valid keyMode, duplicates are keyed by server, port and type.
					var keyMode = ProxyOperator.DedupOp.KeyMode.SERVER_PORT_TYPE
					try {
						if (!keyModeName.isBlank()) {
							keyMode = ProxyOperator.DedupOp.KeyMode.valueOf(keyModeName)
						}
					} catch (e: Exception) {
					}
					ProxyOperator.DedupOp(keyMode)
				}
				12 -> {
					val code = json.optString("code")
					// Scripts default to a 5000 ms timeout when timeoutMs is absent.
					val timeoutMs = json.optInt("timeoutMs", 5000)
					ProxyOperator.ScriptOp(code, timeoutMs)
				}
				else -> throw NoWhenBranchMatchedException()
			}
		}

		@JvmStatic
		public fun fromLegacyOptions(options: SubscriptionConverter.ConversionOptions, regexFilter: String?): OperatorChain {
			val list = ArrayList<ProxyOperator>()
			if (regexFilter != null && !regexFilter.isBlank()) {
				list.add(ProxyOperator.RegexFilterOp(regexFilter, ProxyOperator.TargetField.NAME))
			}

			val properties = LinkedHashMap<String, Any?>()
			if (options.enableUdp) {
				properties["udp"] = true
			}

			if (options.enableTcpFastOpen) {
				properties["tfo"] = true
			}

			if (options.skipCertificateVerify) {
				properties["skip-cert-verify"] = true
			}

			// No SetPropertyOp is added when none of the three options is on, so an all-false
			// option set yields at most the filter and the emoji step.
			if (!properties.isEmpty()) {
				list.add(ProxyOperator.SetPropertyOp(properties))
			}

			if (options.autoAddEmoji) {
				list.add(ProxyOperator.FlagOp(FlagAction.ADD))
			}

			return OperatorChain(list)
		}

		@JvmStatic
		public fun getTempFile(context: Context): File? {
			val cacheDir = context.cacheDir ?: return null
			val prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-"
			for (i in 0 until 100) {
				val file = File(cacheDir, prefix + i)
				try {
					// createNewFile returns false when the name is taken, so a file already in use
					// is never reused.
					if (file.createNewFile()) {
						return file
					}
				} catch (e: IOException) {
				}
			}
			return null
		}

		@JvmStatic
		public fun copyToFile(file: File, stream: InputStream): Boolean {
			// Disk writes are allowed for the calling thread just for this copy, and the old
			// policy is restored in finally even when the copy fails.
			val policy = StrictMode.allowThreadDiskWrites()
			var output: FileOutputStream? = null
			try {
				// The file is opened without append, so any earlier content is replaced.
				output = FileOutputStream(file, false)
				val buffer = ByteArray(1024)
				while (true) {
					val read = stream.read(buffer)
					if (read == -1) {
						break
					}
					output.write(buffer, 0, read)
				}
				return true
			} catch (e: IOException) {
				Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
				return false
			} finally {
				closeQuietly(output)
				StrictMode.setThreadPolicy(policy)
			}
		}

		@JvmStatic
		public fun copyToFile(file: File, resources: Resources, id: Int): Boolean {
			var stream: InputStream? = null
			try {
				stream = resources.openRawResource(id)
				return copyToFile(file, stream)
			} finally {
				closeQuietly(stream)
			}
		}

		@JvmStatic
		public fun closeQuietly(closeable: Closeable?) {
			if (closeable != null) {
				try {
					closeable.close()
				} catch (e: IOException) {
				}
			}
		}

		@JvmStatic
		public fun mmap(context: Context, uri: Uri): MappedByteBuffer? {
			val contentResolver = context.contentResolver
			try {
				contentResolver.openFileDescriptor(uri, "r", null).use { descriptor ->
					if (descriptor == null) {
						return null
					}
					FileInputStream(descriptor.fileDescriptor).use { stream ->
						val channel = stream.channel
						val size = channel.size()
						// The mapping stays valid after the channel and descriptor are closed by
						// the surrounding use blocks.
						return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
					}
				}
			} catch (e: IOException) {
				return null
			}
		}

		@JvmStatic
		public fun setFirstBaselineToTopHeight(textView: TextView, firstBaselineToTopHeight: Int) {
			checkArgumentNonnegative(firstBaselineToTopHeight)
			if (Build.VERSION.SDK_INT >= 28) {
				textView.firstBaselineToTopHeight = firstBaselineToTopHeight
				return
			}
			val fontMetrics = textView.paint.fontMetricsInt
			val top = if (textView.includeFontPadding) {
				fontMetrics.top
			} else {
				fontMetrics.ascent
			}
			// top is negative. With top = -20 and a requested 30, the top padding becomes 10. A
			// requested value of 20 or less leaves the padding unchanged.
			if (firstBaselineToTopHeight > Math.abs(top)) {
				textView.setPadding(
					textView.paddingLeft,
					firstBaselineToTopHeight + top,
					textView.paddingRight,
					textView.paddingBottom
				)
			}
		}

		@JvmStatic
		public fun setLastBaselineToBottomHeight(textView: TextView, lastBaselineToBottomHeight: Int) {
			checkArgumentNonnegative(lastBaselineToBottomHeight)
			val fontMetrics = textView.paint.fontMetricsInt
			val bottom = if (textView.includeFontPadding) {
				fontMetrics.bottom
			} else {
				fontMetrics.descent
			}
			// bottom is positive. With bottom = 8 and a requested 20, the bottom padding becomes
			// 12. Requests of 8 or less change nothing.
			if (lastBaselineToBottomHeight > Math.abs(bottom)) {
				textView.setPadding(
					textView.paddingLeft,
					textView.paddingTop,
					textView.paddingRight,
					lastBaselineToBottomHeight - bottom
				)
			}
		}

		@JvmStatic
		public fun setTextAppearance(textView: TextView, resId: Int) {
			if (Build.VERSION.SDK_INT >= 23) {
				textView.setTextAppearance(resId)
			} else {
				textView.setTextAppearance(textView.context, resId)
			}
		}

		@JvmStatic
		public fun checkNotNull(reference: Any?, errorMessage: String) {
			if (reference == null) {
				throw NullPointerException(errorMessage)
			}
		}

		@JvmStatic
		public fun checkArgument(errorMessage: String, expression: Boolean) {
			if (!expression) {
				throw IllegalArgumentException(errorMessage)
			}
		}

		@JvmStatic
		public fun checkArgumentNonnegative(value: Int) {
			if (value < 0) {
				throw IllegalArgumentException()
			}
		}

		// 0x8000 is the device credential authenticator bit.
		@JvmStatic
		public fun isDeviceCredentialAllowed(authenticators: Int): Boolean {
			return (authenticators and Authenticators.DEVICE_CREDENTIAL) != 0
		}

		// 15 = strong biometric, 255 = weak biometric, 32768 = device credential; the rest are their combinations.
		@JvmStatic
		public fun isSupportedCombination(authenticators: Int): Boolean {
			// Traces: 15 and 255 are always accepted, and 0 is accepted too. 32768 alone is
			// accepted only from API 30. 32783 (strong plus credential) is rejected on API 28 and
			// 29 only. 33023 (weak plus credential) is accepted. Every other value is rejected.
			var supported = true
			if (authenticators != Authenticators.BIOMETRIC_STRONG && authenticators != Authenticators.BIOMETRIC_WEAK) {
				if (authenticators != Authenticators.DEVICE_CREDENTIAL) {
					if (authenticators == (Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL)) {
						val sdk = Build.VERSION.SDK_INT
						return if (sdk >= 28 && sdk <= 29) false else supported
					}
					if (authenticators != (Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL)) {
						return if (authenticators != 0) false else supported
					}
				} else if (Build.VERSION.SDK_INT < 30) {
					supported = false
				}
			}
			return supported
		}

		@JvmStatic
		public fun getFingerprintErrorString(context: Context?, code: Int): String {
			if (context == null) {
				return ""
			}
			return when (code) {
				1 -> context.getString(R.string.fingerprint_error_hw_not_available)
				7, 9 -> context.getString(R.string.fingerprint_error_lockout)
				10 -> context.getString(R.string.fingerprint_error_user_canceled)
				11 -> context.getString(R.string.fingerprint_error_no_fingerprints)
				12 -> context.getString(R.string.fingerprint_error_hw_not_present)
				else -> {
					Log.e("BiometricUtils", "Unknown error code: $code")
					context.getString(R.string.default_error_msg)
				}
			}
		}

		@JvmStatic
		public fun getTextMetricsParams(textView: AppCompatTextView): PrecomputedTextCompat.Params {
			val sdk = Build.VERSION.SDK_INT
			if (sdk >= 28) {
				return PrecomputedTextCompat.Params(textView.textMetricsParams)
			}
			// The paint is copied, so later changes to the view's paint don't alter the returned
			// params.
			val paint = TextPaint(textView.paint)
			var isRtl = false
			var breakStrategy: Int
			var hyphenationFrequency: Int
			// These fallbacks are overwritten on API 23 and later by the view's own settings, so
			// they only matter below 23.
			if (sdk >= 23) {
				breakStrategy = 1
				hyphenationFrequency = 1
			} else {
				breakStrategy = 0
				hyphenationFrequency = 0
			}
			var heuristic: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
			if (sdk >= 23) {
				breakStrategy = textView.breakStrategy
				hyphenationFrequency = textView.hyphenationFrequency
			}
			// Password fields are always laid out left to right.
			if (textView.transformationMethod is PasswordTransformationMethod) {
				heuristic = TextDirectionHeuristics.LTR
			} else if (sdk >= 28 && (textView.inputType and 0xf) == 3) {
				// Phone input follows the direction of the locale's digits.
				val digit = android.icu.text.DecimalFormatSymbols.getInstance(textView.textLocale).digitStrings[0]
				val directionality = Character.getDirectionality(digit.codePointAt(0))
				heuristic = if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT
					&& directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
				) {
					TextDirectionHeuristics.LTR
				} else {
					TextDirectionHeuristics.RTL
				}
			} else {
				// The layout direction only affects the default branch of the switch below.
				if (textView.layoutDirection == 1) {
					isRtl = true
				}
				// Values 6 and any unlisted value keep FIRSTSTRONG_LTR, except that an unlisted
				// value switches to FIRSTSTRONG_RTL when the layout is right to left.
				when (textView.textDirection) {
					2 -> heuristic = TextDirectionHeuristics.ANYRTL_LTR
					3 -> heuristic = TextDirectionHeuristics.LTR
					4 -> heuristic = TextDirectionHeuristics.RTL
					5 -> heuristic = TextDirectionHeuristics.LOCALE
					6 -> {
					}
					7 -> heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
					else -> if (isRtl) {
						heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
					}
				}
			}
			return PrecomputedTextCompat.Params.Builder(paint)
				.setBreakStrategy(breakStrategy)
				.setHyphenationFrequency(hyphenationFrequency)
				.setTextDirection(heuristic)
				.build()
		}

		@JvmStatic
		public fun findChildViewById(root: View?, id: Int): View? {
			if (root !is ViewGroup) {
				return null
			}
			val childCount = root.childCount
			for (i in 0 until childCount) {
				val view = root.getChildAt(i).findViewById<View>(id)
				if (view != null) {
					return view
				}
			}
			return null
		}

		@JvmStatic
		public fun flushThemedResourcesCache(cache: Any?) {
			// The class lookup runs only once; if it failed, later calls return right away without
			// retrying.
			if (!sThemedResourceCacheClazzFetched) {
				try {
					sThemedResourceCacheClazz = Class.forName("android.content.res.ThemedResourceCache")
				} catch (e: ClassNotFoundException) {
					Log.e("ResourcesFlusher", "Could not find ThemedResourceCache class", e)
				}
				sThemedResourceCacheClazzFetched = true
			}
			val cacheClass = sThemedResourceCacheClazz ?: return

			if (!sThemedResourceCache_mUnthemedEntriesFieldFetched) {
				try {
					val field = cacheClass.getDeclaredField("mUnthemedEntries")
					sThemedResourceCache_mUnthemedEntriesField = field
					field.isAccessible = true
				} catch (e: NoSuchFieldException) {
					Log.e("ResourcesFlusher", "Could not retrieve ThemedResourceCache#mUnthemedEntries field", e)
				}
				sThemedResourceCache_mUnthemedEntriesFieldFetched = true
			}
			val entriesField = sThemedResourceCache_mUnthemedEntriesField ?: return

			val entries = try {
				entriesField.get(cache) as LongSparseArray<*>?
			} catch (e: IllegalAccessException) {
				Log.e("ResourcesFlusher", "Could not retrieve value from ThemedResourceCache#mUnthemedEntries", e)
				null
			}
			// The cast accepts null, so a cache whose field is null is skipped.
			entries?.clear()
		}

		@JvmStatic
		@Throws(PackageManager.NameNotFoundException::class)
		public fun getParentActivityName(activity: Activity, componentName: ComponentName): String? {
			val packageManager = activity.packageManager
			val sdk = Build.VERSION.SDK_INT
			val flags = if (sdk >= 29) 269222528 else if (sdk >= 24) 787072 else 640
			val activityInfo = packageManager.getActivityInfo(componentName, flags)
			val parentActivityName = activityInfo.parentActivityName
			if (parentActivityName != null) {
				return parentActivityName
			}
			val metaData = activityInfo.metaData ?: return null
			val name = metaData.getString("android.support.PARENT_ACTIVITY") ?: return null
			// A relative name is prefixed with the activity's own package, e.g. ".ui.Home" becomes
			// packageName + ".ui.Home".
			return if (name[0] == '.') activity.packageName + name else name
		}

		@JvmStatic
		public fun getParentActivityIntent(activity: AppCompatActivity): Intent? {
			val parentActivityIntent = activity.parentActivityIntent
			if (parentActivityIntent != null) {
				return parentActivityIntent
			}
			val parentActivityName = try {
				getParentActivityName(activity, activity.componentName)
			} catch (e: PackageManager.NameNotFoundException) {
				// An unknown calling activity is a caller error, so it is rethrown unchecked.
				throw IllegalArgumentException(e)
			}
			if (parentActivityName == null) {
				return null
			}
			val target = ComponentName(activity, parentActivityName)
			return try {
				// A parent with no parent of its own gets a main-activity intent; otherwise a
				// plain component intent. A parent missing from the manifest is logged and yields
				// null.
				if (getParentActivityName(activity, target) == null) {
					Intent.makeMainActivity(target)
				} else {
					Intent().setComponent(target)
				}
			} catch (e: PackageManager.NameNotFoundException) {
				Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '$parentActivityName' in manifest")
				null
			}
		}

		@JvmStatic
		@Throws(PackageManager.NameNotFoundException::class)
		public fun getParentActivityIntent(activity: AppCompatActivity, componentName: ComponentName): Intent? {
			val parentActivityName = getParentActivityName(activity, componentName) ?: return null
			val target = ComponentName(componentName.packageName, parentActivityName)
			return if (getParentActivityName(activity, target) == null) {
				Intent.makeMainActivity(target)
			} else {
				Intent().setComponent(target)
			}
		}

		@JvmStatic
		public fun unwrapCustomSelectionActionModeCallback(callback: ActionMode.Callback?): ActionMode.Callback? {
			// TextViewCompat unwraps its own Oreo wrapper on API 26 and above and returns any other
			// callback as it is.
			return TextViewCompat.unwrapCustomSelectionActionModeCallback(callback)
		}

		@JvmStatic
		public fun wrapCustomSelectionActionModeCallback(callback: ActionMode.Callback?, textView: TextView): ActionMode.Callback? {
			// Only API 26 and 27 get TextViewCompat's Oreo wrapper; an already wrapped or null
			// callback is returned as it is.
			return TextViewCompat.wrapCustomSelectionActionModeCallback(textView, callback)
		}

		@JvmStatic
		public fun onCreateInputConnection(editorInfo: EditorInfo, inputConnection: InputConnection?, view: TextView) {
			if (inputConnection != null && editorInfo.hintText == null) {
				var parent = view.parent
				while (parent is View) {
					parent = parent.parent
				}
			}
		}

		@JvmStatic
		public fun of(config: OpenAiConfig): ParamStyle {
			val learned = ParamStyle.learned
			val baseUrl = config.baseUrl
			val model = config.model
			// The cache key joins base URL and model with "|", the same key that learn writes.
			var style = learned[baseUrl + "|" + model]
			if (style == null) {
				var modernModel = false
				val official = baseUrl.contains("api.openai.com")
				if (official) {
					val lowerModel = model.lowercase(Locale.ROOT)
					// Any provider prefix is dropped, e.g. "openai/GPT-5-mini" becomes
					// "gpt-5-mini".
					val name = lowerModel.substringAfterLast('/', lowerModel)
					// Names starting with "o" and a digit count as modern without further checks.
					if (!Pattern.compile("^o\\d").matcher(name).find()) {
						// For "gpt-N" names, N of 5 or more counts as modern, so "gpt-5-mini" is
						// modern and "gpt-4o" is not. Non-official hosts are never marked modern.
						val result = Regex("^gpt-(\\d+)").find(name, 0)
						if (result != null) {
							val version = result.groupValues[1].toIntOrNull()
							if (version != null && version >= 5) {
								modernModel = true
							}
						}
					} else {
						modernModel = true
					}
				}
				// The first two flags both follow modernModel; the third records whether the host
				// is official.
				style = ParamStyle(modernModel, modernModel, official)
			}
			return style
		}

		// The upper bits select the unit of the lower 30 bits.
		@JvmStatic
		public fun scaleTraffic(n: Long): Long {
			val type = n ushr 30 and 3L
			var value = n and 0x3fffffffL
			if (type != 0L) {
				value = when (type) {
					1L -> value * 1024L
					2L -> value * 1024L * 1024L
					3L -> value * 1024L * 1024L * 1024L
					else -> throw IllegalArgumentException("invalid value type")
				}
			}
			return value
		}

		@JvmStatic
		public fun getColumnIndexOrThrow(cursor: Cursor, name: String): Int {
			var columnIndex = cursor.getColumnIndex(name)
			if (columnIndex < 0) {
				// Covers cursors that report column names with backticks.
				columnIndex = cursor.getColumnIndex("`$name`")
				if (columnIndex < 0) {
					columnIndex = -1
					// Older SQLite versions may report columns with a table prefix.
					if (Build.VERSION.SDK_INT <= 25 && name.length != 0) {
						val columnNames = cursor.columnNames
						val suffix = ".$name"
						val quotedSuffix = ".$name`"
						for (i in columnNames.indices) {
							val columnName = columnNames[i]
							// Example: for name "id", column "profiles.id" matches the ".id"
							// suffix. The length check needs at least one character before the
							// dot.
							if (columnName.length >= name.length + 2
								&& (columnName.endsWith(suffix) || columnName[0] == '`' && columnName.endsWith(quotedSuffix))
							) {
								columnIndex = i
								break
							}
						}
					}
				}
			}
			if (columnIndex >= 0) {
				return columnIndex
			}
			var availableColumns = ""
			// Listing the columns can itself fail; the error is still thrown, just with an empty
			// list.
			try {
				availableColumns = Arrays.toString(cursor.columnNames)
			} catch (e: Exception) {
			}
			throw IllegalArgumentException("column '$name' does not exist. Available columns: $availableColumns")
		}

		@JvmStatic
		public suspend fun requestModelTextInput(
			activity: BaseActivity,
			value: String?,
			title: CharSequence,
			hint: CharSequence?,
			validator: (String) -> Boolean
		): String? {
			return requestModelTextInput(activity, value, title, null, hint, validator)
		}

		@JvmStatic
		public suspend fun requestModelTextInput(
			activity: BaseActivity,
			value: String?,
			title: CharSequence,
			resetText: CharSequence?,
			hint: CharSequence?,
			validator: (String) -> Boolean
		): String? = suspendCancellableCoroutine { continuation ->
			val inflater = LayoutInflater.from(activity)
			val binding = DataBindingUtil.inflate<DialogDesignInputBinding>(
				inflater,
				R.layout.dialog_design_input,
				null,
				false,
				null
			)
			val dialogPositiveButton = binding.dialogPositiveButton
			val dialogResetButton = binding.dialogResetButton
			val dialog = Dialog(activity)
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
			dialog.setContentView(binding.root)
			dialog.setCanceledOnTouchOutside(true)
			val window = dialog.window
			if (window != null) {
				// A transparent window background lets the layout draw its own shape; the dialog
				// takes 85% of the screen width.
				window.setBackgroundDrawable(ColorDrawable(0))
				window.setLayout(
					(activity.resources.displayMetrics.widthPixels * 0.85F).toInt(),
					ViewGroup.LayoutParams.WRAP_CONTENT
				)
				TraceMerged.apply(window, activity)
			}

			if (title.length > 0) {
				val dialogTitle = binding.dialogTitle
				dialogTitle.text = title
				dialogTitle.visibility = View.VISIBLE
			}

			val dialogInputLayout = binding.dialogInputLayout
			dialogInputLayout.isErrorEnabled = false
			dialogInputLayout.hint = hint
			val initial = value ?: ""
			val dialogInput = binding.dialogInput
			dialogInput.setText(initial)
			// The whole initial text is selected, so typing replaces it.
			dialogInput.setSelection(0, initial.length)

			// The confirm button is enabled only while the validator accepts the current text.
			val updateState = { text: String ->
				dialogPositiveButton.isEnabled = validator(text)
			}
			// Runs once before any typing, so an invalid initial value starts with confirm
			// disabled.
			updateState(initial)

			// Theme colouring is optional; a failure is logged and the dialog keeps its default
			// colours.
			try {
				val primaryColor = getPrimaryColor(activity)
				dialogInputLayout.setBoxStrokeColor(primaryColor)
				val defaultHintTextColor = dialogInputLayout.getDefaultHintTextColor()
				if (defaultHintTextColor != null) {
					// Focused state shows the primary colour; every other state keeps the old
					// default hint colour.
					dialogInputLayout.setDefaultHintTextColor(
						ColorStateList(
							arrayOf(intArrayOf(android.R.attr.state_focused), IntArray(0)),
							intArrayOf(primaryColor, defaultHintTextColor.defaultColor)
						)
					)
				}
				dialogPositiveButton.setTextColor(primaryColor)
				dialogResetButton.setTextColor(primaryColor)
			} catch (e: Exception) {
				Log.w("DialogInput", "Failed to apply theme color", e)
			}

			dialogInput.addTextChangedListener(object : TextWatcher {
				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
				}

				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				}

				override fun afterTextChanged(s: Editable?) {
					updateState(s?.toString() ?: "")
				}
			})
			// Rechecks the validator on click, so an invalid text never resumes the coroutine.
			dialogPositiveButton.setOnClickListener {
				val text = binding.dialogInput.text?.toString() ?: ""
				if (validator(text)) {
					dialog.dismiss()
					// Every resume is guarded, because a continuation may be resumed only once and
					// several dialog events can fire.
					if (continuation.isActive) {
						continuation.resume(text)
					}
				}
			}

			val dialogNegativeButton = binding.dialogNegativeButton
			dialogNegativeButton.text = activity.getString(R.string.cancel)
			// Cancel returns the value the dialog was opened with, not null.
			dialogNegativeButton.setOnClickListener {
				dialog.dismiss()
				if (continuation.isActive) {
					continuation.resume(value)
				}
			}
			// Reset replaces cancel only when reset text is given and there is a non-empty value
			// to clear.
			if (resetText != null && value != null && value.length != 0) {
				dialogNegativeButton.visibility = View.GONE
				dialogResetButton.text = resetText
				dialogResetButton.visibility = View.VISIBLE
				dialogResetButton.setOnClickListener {
					dialog.dismiss()
					if (continuation.isActive) {
						continuation.resume(null)
					}
				}
			} else {
				dialogResetButton.visibility = View.GONE
			}

			// Back press or an outside touch behaves like cancel and returns the original value.
			dialog.setOnCancelListener {
				if (continuation.isActive) {
					continuation.resume(value)
				}
			}
			// If the waiting coroutine is cancelled, the dialog is closed so it does not outlive
			// the caller.
			continuation.invokeOnCancellation {
				dialog.dismiss()
			}
			dialog.show()

			// The skin is applied after show so it can act on the created window; a failure to
			// read the primary colour uses a fixed fallback.
			val skinColor = runCatching { getPrimaryColor(activity) }.getOrDefault(-16745729)
			DialogSkin.apply(dialog, skinColor)
			// Focus is requested on the next frame, once the dialog's views are attached.
			dialogInput.post {
				dialogInput.requestFocus()
			}
		}

		@JvmStatic
		public fun indexToLineColumn(snapshot: TextSnapshot, index: Int): LineColumn {
			val lineOffsets = snapshot.lineOffsets
			if (lineOffsets.size == 0) {
				return LineColumn(0, 0)
			}
			// Out-of-range indexes are clamped to the text, so negative values map to the start.
			val offset = index.coerceIn(0, snapshot.text.length)
			var line = Arrays.binarySearch(lineOffsets, 0, lineOffsets.size, offset)
			if (line < 0) {
				// Not an exact line start: take the line before the insertion point.
				line = -line - 2
			}
			// An index at the final end offset is mapped to the last line instead of a line past
			// the end.
			if (line < 0) {
				line = 0
			} else if (line >= lineOffsets.size - 1) {
				line = lineOffsets.size - 2
			}
			val lineStart = lineOffsets[line]
			// The column never exceeds the line's length.
			val column = (offset - lineStart).coerceIn(0, lineOffsets[line + 1] - lineStart)
			return LineColumn(line, column)
		}

		@JvmStatic
		public fun category(screen: PreferenceScreen, text: Int) {
			val context = screen.context
			val inflater = LayoutInflater.from(context)
			val binding = DataBindingUtil.inflate<PreferenceCategoryBindingImpl>(
				inflater,
				R.layout.preference_category,
				screen.root,
				false,
				null
			)
			binding.textView.text = context.getString(text)
			// The tag marks this element as a category header for code that inspects the screen's
			// views.
			binding.root.tag = "category"
			screen.addElement(object : Preference {
				override val view: View
					get() = binding.root
			})
		}

		@JvmStatic
		public fun getButtonDrawable(button: CompoundButton): Drawable? {
			if (Build.VERSION.SDK_INT >= 23) {
				return button.buttonDrawable
			}
			// The field lookup runs only once per process, whatever its result.
			if (!sButtonDrawableFieldFetched) {
				try {
					val field = CompoundButton::class.java.getDeclaredField("mButtonDrawable")
					sButtonDrawableField = field
					field.isAccessible = true
				} catch (e: NoSuchFieldException) {
					Log.i("CompoundButtonCompat", "Failed to retrieve mButtonDrawable field", e)
				}
				sButtonDrawableFieldFetched = true
			}
			val field = sButtonDrawableField
			if (field != null) {
				try {
					return field.get(button) as Drawable?
				} catch (e: IllegalAccessException) {
					Log.i("CompoundButtonCompat", "Failed to get button drawable via reflection", e)
					// After an access failure the cached field is cleared, and with the fetched
					// flag already set, later calls just return null.
					sButtonDrawableField = null
					return null
				}
			}
			return null
		}

		@JvmStatic
		public fun getComponentName(reference: KClass<*>): ComponentName {
			val packageName = Global.application.packageName
			val name = reference.java.name
			return ComponentName(packageName, name)
		}

		@JvmStatic
		public fun getIntent(reference: KClass<*>): Intent {
			val application = Global.application
			return Intent(application, reference.java)
		}

		@JvmStatic
		public fun getInstance(context: Context, port: Int): SubscriptionServer? {
			// The lock keeps two callers from creating servers at the same time.
			synchronized(SubscriptionServer.instanceLock) {
				val current = SubscriptionServer.instance
				if (current != null && current.configuredPort == port) {
					current.isAlive()
				} else {
					if (current != null && current.isAlive()) {
						try {
							current.stop()
							// The pause after stopping gives the old server time to release its
							// port before a new server takes it.
							Thread.sleep(500L)
						} catch (e: Exception) {
							Log.w("SubscriptionServer", "Error stopping old server", e)
						}
					}
					// The application context is stored, so the server does not hold on to an
					// activity.
					SubscriptionServer.instance = SubscriptionServer(context.applicationContext, port)
				}
				return SubscriptionServer.instance
			}
		}

		// Adjusts the learned parameter style of an endpoint from its error message.
		@JvmStatic
		public fun learn(config: OpenAiConfig, message: String): Boolean {
			// Starts from the current style, so lessons learned earlier are kept and extended.
			val style = of(config)
			val lowerMessage = message.lowercase(Locale.ROOT)
			val mentionsMaxTokens = lowerMessage.contains("max_tokens")
			val maxCompletionTokens = style.maxCompletionTokens
			// An error that mentions both token parameters flips the current choice. One that
			// mentions only max_completion_tokens turns it off if it was on.
			var learned = if (mentionsMaxTokens && lowerMessage.contains("max_completion_tokens")) {
				style.copy(maxCompletionTokens = !maxCompletionTokens)
			} else if (lowerMessage.contains("max_completion_tokens") && maxCompletionTokens) {
				style.copy(maxCompletionTokens = false)
			} else {
				style
			}
			// Any mention of temperature makes later requests omit it.
			if (lowerMessage.contains("temperature") && !style.omitTemperature) {
				learned = learned.copy(omitTemperature = true)
			}
			// A stream_options complaint marks the endpoint as not official.
			if (lowerMessage.contains("stream_options") && style.official) {
				learned = learned.copy(official = false)
			}
			// Nothing is stored when the message taught nothing new; the return value tells the
			// caller whether a retry may help.
			if (learned == style) {
				return false
			}
			ParamStyle.learned[config.baseUrl + "|" + config.model] = learned
			return true
		}

		@JvmStatic
		public suspend fun migrationFromLegacy(context: Context) {
			val databasePath = context.getDatabasePath("clash-config")
			if (!databasePath.exists()) {
				return
			}
			com.belnovo.diodos.common.log.Log.i("Migration from legacy database")
			try {
				SQLiteDatabase.openDatabase(databasePath.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { database ->
					val version = database.version
					com.belnovo.diodos.common.log.Log.i("Legacy database version = $version")
					// Versions other than 1 to 4 import nothing but the database is still deleted.
					when (version) {
						1 -> migrationFromLegacy1(context, database)
						2, 3, 4 -> migrationFromLegacy234(context, database, version)
					}
				}
			} catch (e: Exception) {
				Log.w("Diodos", "Migration legacy database: $e", e)
			}
			// Deletion happens even after a failed import, so the migration is attempted only
			// once.
			context.deleteDatabase("clash-config")
			com.belnovo.diodos.common.log.Log.i("Legacy database migrated")
		}

		@JvmStatic
		@Throws(IOException::class)
		public suspend fun migrationFromLegacy1(context: Context, database: SQLiteDatabase) {
			database.query("profiles", arrayOf("name", "token", "id", "file"), null, null, null, null, "id").use { cursor ->
				val nameIndex = cursor.getColumnIndex("name")
				val tokenIndex = cursor.getColumnIndex("token")
				val fileIndex = cursor.getColumnIndex("file")
				if (!cursor.moveToFirst()) {
					return
				}
				do {
					val token = cursor.getString(tokenIndex)
					// An unknown token prefix skips the row; continue in a do-while jumps to the
					// moveToNext check.
					val type = when {
						token.startsWith("file|") -> Profile.Type.File
						token.startsWith("url|") -> Profile.Type.Url
						else -> continue
					}
					val source = if (type == Profile.Type.Url) token.removePrefix("url|") else ""
					val uuid = generateProfileUUID()
					val pending = Pending(uuid, cursor.getString(nameIndex), type, source, 0L, 0L, 0L, 0L, 0L)

					// Each pending profile gets its own directory with an empty config.yaml and a
					// providers folder before any content is copied.
					val dir = context.getPendingDir().resolve(uuid.toString())
					dir.mkdirs()
					dir.resolve("config.yaml").createNewFile()
					dir.resolve("providers").mkdir()

					val legacyFile = File(cursor.getString(fileIndex))
					if (type == Profile.Type.File && legacyFile.isFile) {
						legacyFile.copyTo(dir.resolve("config.yaml"), true)
					}
					// The legacy file is deleted for URL profiles too, once its content has been
					// copied or skipped.
					legacyFile.delete()

					// The pending profile is stored before the change notice, so listeners can
					// find it.
					PendingDao().insert(pending)
					context.sendProfileChanged(pending.uuid)
					com.belnovo.diodos.common.log.Log.i(pending.name + " migrated")
				} while (cursor.moveToNext())
			}
		}

		@JvmStatic
		@Throws(IOException::class)
		public suspend fun migrationFromLegacy234(context: Context, database: SQLiteDatabase, version: Int) {
			// Version 2 names the interval column differently from versions 3 and 4.
			val intervalColumn = if (version == 2) "update_interval" else "interval"
			database.query(
				"profiles",
				arrayOf("id", "name", "type", "uri", intervalColumn),
				null,
				null,
				null,
				null,
				"id"
			).use { cursor ->
				val idIndex = cursor.getColumnIndex("id")
				val nameIndex = cursor.getColumnIndex("name")
				val typeIndex = cursor.getColumnIndex("type")
				val uriIndex = cursor.getColumnIndex("uri")
				val intervalIndex = cursor.getColumnIndex(intervalColumn)
				if (!cursor.moveToFirst()) {
					return
				}
				do {
					// Type codes other than 1, 2 and 3 skip the row.
					val type = when (cursor.getInt(typeIndex)) {
						1 -> Profile.Type.File
						2 -> Profile.Type.Url
						3 -> Profile.Type.External
						else -> continue
					}
					val id = cursor.getInt(idIndex)
					var interval = cursor.getLong(intervalIndex)
					val uuid = generateProfileUUID()
					val name = cursor.getString(nameIndex)
					// File profiles have no source; URL and external profiles use the stored URI.
					val source = if (type != Profile.Type.File) cursor.getString(uriIndex) else ""
					// Example: a version 2 interval of 3600 is stored as 3600000.
					if (version == 2) {
						// Version 2 stored the interval in seconds.
						interval *= 1000L
					}
					val pending = Pending(uuid, name, type, source, interval, 0L, 0L, 0L, 0L)

					val dir = context.getPendingDir().resolve(uuid.toString())
					dir.mkdirs()
					dir.resolve("config.yaml").createNewFile()
					dir.resolve("providers").mkdir()

					if (type == Profile.Type.File) {
						// Legacy file content is read from "<id>.yaml", keyed by the old integer
						// id and not the new UUID.
						val legacyFile = context.filesDir.resolve("profiles/$id.yaml")
						if (legacyFile.isFile) {
							legacyFile.copyTo(dir.resolve("config.yaml"), true)
						}
					}

					PendingDao().insert(pending)
					context.sendProfileChanged(pending.uuid)
					com.belnovo.diodos.common.log.Log.i(pending.name + " migrated")
				} while (cursor.moveToNext())
			}

			// Cleanup runs only after every row is processed; an exception in the loop skips it.
			context.filesDir.resolve("profiles").deleteRecursively()
			val files = context.filesDir.resolve("clash").listFiles()
			if (files != null) {
				for (file in files) {
					// Only entries with all-digit names are removed from the clash directory;
					// other files there are kept.
					if (TextUtils.isDigitsOnly(file.name)) {
						file.deleteRecursively()
					}
				}
			}
		}

		// FLAG_UPDATE_CURRENT, plus FLAG_IMMUTABLE from API 24 on.
		@JvmStatic
		public fun pendingIntentFlags(): Int {
			return if (Build.VERSION.SDK_INT >= 24) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
		}

		@JvmStatic
		public fun read(context: Context): ProxyThemePalette {
			val themedContext = ThemeManager.ensureUiModeContext(context)
			try {
				ThemeManager.getCurrentIsDarkMode(themedContext)
			} catch (e: Exception) {
			}
			val primaryColor = try {
				val preferences = themedContext.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
				val colorId = preferences.getString("theme_color_id", null)
				// A missing or unknown saved colour id falls back to BLUE.
				var themeColor = ThemeColorManager.ThemeColor.BLUE
				if (colorId != null) {
					val found = ThemeColorManager.ThemeColor.values().firstOrNull { it.id == colorId }
					if (found != null) {
						themeColor = found
					}
				}
				var color = themeColor.lightColor
				// For CUSTOM, the stored custom light colour is used, with the preset light colour
				// as fallback.
				if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
					color = preferences.getInt("theme_color_custom_light", color)
				}
				color
			} catch (e: Exception) {
				// Any failure reading the preferences uses the resource primary colour.
				ContextCompat.getColor(themedContext, R.color.fly_primary)
			}
			// Dark mode comes from the night bits of the themed context's configuration.
			val isDark = (themedContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
				Configuration.UI_MODE_NIGHT_YES
			return ProxyThemePalette(
				isDark,
				ContextCompat.getColor(themedContext, R.color.proxy_group_card_background),
				ContextCompat.getColor(themedContext, R.color.proxy_group_name_text),
				ContextCompat.getColor(themedContext, R.color.proxy_group_current_text),
				ContextCompat.getColor(themedContext, R.color.proxy_group_expand_icon),
				ContextCompat.getColor(themedContext, R.color.proxy_group_divider),
				ContextCompat.getColor(themedContext, R.color.proxy_group_list_background),
				ContextCompat.getColor(themedContext, R.color.proxy_node_item_background),
				ContextCompat.getColor(themedContext, R.color.proxy_node_name_text),
				ContextCompat.getColor(themedContext, R.color.proxy_node_protocol_text),
				ContextCompat.getColor(themedContext, R.color.proxy_node_delay_text),
				ContextCompat.getColor(themedContext, R.color.proxy_node_selected_icon),
				primaryColor,
				ContextCompat.getColor(themedContext, R.color.fly_status_running),
				ContextCompat.getColor(themedContext, R.color.fly_status_stopped)
			)
		}

		// Sets the text only when it differs from the current one.
		@JvmStatic
		public fun setText(textView: TextView, text: String?) {
			val current = textView.text
			// Setting identical text is skipped, because TextView.setText resets the selection and
			// fires text watchers. Null text on an empty view is a no-op too.
			if (text !== current && (text != null || current.length != 0)) {
				if ((text as Any?) is Spanned) {
					if (text == current) {
						return
					}
				} else {
					// Compares the text character by character and returns as soon as the whole
					// text matches.
					if ((text == null) == (current == null)) {
						if (text == null) {
							return
						}
						val length = text.length
						// Texts of different lengths fall through to setText right away.
						if (length == current.length) {
							var i = 0
							while (true) {
								if (i >= length) {
									return
								}
								if (text[i] != current[i]) {
									break
								}
								i++
							}
						}
					}
				}
				textView.text = text
			}
		}

		@JvmStatic
		public fun stringList(value: Any?): List<String> {
			return when (value) {
				is List<*> -> value.mapNotNull { item ->
					item?.toString()?.trim()?.takeIf { it.length > 0 }
				}
				is String -> value.split(',').map { it.trim() }.filter { it.length > 0 }
				else -> emptyList()
			}
		}

		@JvmStatic
		public fun stringMap(value: Any?): Map<String, Any> {
			val map = value as? Map<*, *> ?: return emptyMap()
			val result = LinkedHashMap<String, Any>()
			for ((key, entryValue) in map) {
				val name = key?.toString()?.trim() ?: ""
				if (name.length == 0) {
					continue
				}
				// Strings are trimmed, lists keep their non-empty items, and numbers or booleans
				// are stored as text, so every value is a String or a List.
				when (entryValue) {
					is String -> if (!entryValue.isBlank()) {
						result[name] = entryValue.trim()
					}
					is List<*> -> {
						val items = entryValue.mapNotNull { item ->
							item?.toString()?.trim()?.takeIf { it.length > 0 }
						}
						if (items.isNotEmpty()) {
							result[name] = items
						}
					}
					is Number, is Boolean -> result[name] = entryValue.toString()
				}
			}
			return result
		}

		@JvmStatic
		public fun toStringList(array: JSONArray): ArrayList<String> {
			val list = ArrayList<String>()
			val length = array.length()
			for (i in 0 until length) {
				val value = array.optString(i)
				if (!value.isBlank()) {
					list.add(value)
				}
			}
			return list
		}

		@JvmStatic
		public fun trafficString(n: Long): String {
			return if (n > 107374182400L) {
				String.format("%.2f GiB", (n / 1024L / 1024L / 1024L).toFloat() / 100)
			} else if (n > 104857600L) {
				String.format("%.2f MiB", (n / 1024L / 1024L).toFloat() / 100)
			} else if (n > 102400L) {
				String.format("%.2f KiB", (n / 1024L).toFloat() / 100)
			} else {
				"$n Bytes"
			}
		}
	}
}
