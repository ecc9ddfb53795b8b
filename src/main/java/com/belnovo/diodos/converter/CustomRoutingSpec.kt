/*
 * Holds the routing builder's settings and turns them into a versioned JSON object. Stored service
 * and region ids are resolved against CustomRoutingCatalog, keeping catalog order and dropping ids
 * the catalog lacks, and the group estimate counts those resolved lists. DEFAULT seeds a spec from
 * the catalog's defaultEnabled entries with preset flags.
 */
package com.belnovo.diodos.converter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Snapshot of the routing builder the user is editing. JSON-serializable via [toJson].
 */
data class CustomRoutingSpec(
    /** Enabled service ids (subset of [CustomRoutingCatalog.services]). */
    val services: Set<String>,
    /** Per-service exit group names. */
    val exits: Map<String, String>,
    /** Enabled region ids (subset of [CustomRoutingCatalog.regions]). */
    val regions: List<String>,

    val regionAutoTest: Boolean,

    val autoSelect: Boolean,
    val fallback: Boolean,
    val loadBalance: Boolean,
    val lowRate: Boolean,
    val otherRegion: Boolean,

    val hideInfoNodes: Boolean,
    val blockQuic: Boolean,
    val chinaGroup: Boolean,
    val ipv6: Boolean,

    val customRules: List<CustomRule>,
) {

    /**
     * Iterates the catalog rather than the set, so results follow catalog order and unknown ids
     * are skipped.
     */
    fun enabledServices(): List<RoutingService> =
        CustomRoutingCatalog.services.filter { it.id in services }

    fun enabledRegions(): List<RoutingRegion> =
        CustomRoutingCatalog.regions.filter { it.id in regions }

    /** Total count of generated proxy-groups. */
    fun estimatedGroupCount(): Int {
        // Two groups are always counted and each enabled flag adds one, but the other-region group
        // counts only when at least one region id is stored. Example: autoSelect, otherRegion with
        // regions and chinaGroup give 2+1+1+1 = 5.
        val baseTopGroups = 2 + (if (autoSelect) 1 else 0) + (if (fallback) 1 else 0) +
            (if (loadBalance) 1 else 0) + (if (lowRate) 1 else 0) +
            (if (otherRegion && regions.isNotEmpty()) 1 else 0) +
            (if (chinaGroup) 1 else 0)
        val speedTestGroup = 1
        val regionGroups = enabledRegions().size
        val serviceGroups = enabledServices().size
        // Example: 5 base groups, 1 speed-test group, 3 regions and 4 services give 13.
        return baseTopGroups + speedTestGroup + regionGroups + serviceGroups
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("version", 1)
        // Services are written in catalog order, so ids absent from the catalog are not
        // serialized, while regions are written as stored.
        put("services", JSONArray(CustomRoutingCatalog.services.map { it.id }.filter { it in services }))
        put("exits", JSONObject().also { obj -> exits.forEach { (k, v) -> obj.put(k, v) } })
        put("regions", JSONArray(regions))
        put("regionAutoTest", regionAutoTest)
        put("autoSelect", autoSelect)
        put("fallback", fallback)
        put("loadBalance", loadBalance)
        put("lowRate", lowRate)
        put("otherRegion", otherRegion)
        put("hideInfoNodes", hideInfoNodes)
        put("blockQuic", blockQuic)
        put("chinaGroup", chinaGroup)
        put("ipv6", ipv6)
        put(
            "customRules",
            JSONArray().apply {
                // Each rule becomes an object with type, value and exit, in list order.
                for (rule in customRules) {
                    put(
                        JSONObject().apply {
                            put("type", rule.type)
                            put("value", rule.value)
                            put("exit", rule.exit)
                        },
                    )
                }
            },
        )
    }

    companion object {
        /**
         * Default spec: services and regions marked as enabled by default in the catalog,
         * no exit overrides and no custom rules.
         */
        val DEFAULT: CustomRoutingSpec = CustomRoutingSpec(
            services = CustomRoutingCatalog.services
                .filter { it.defaultEnabled }
                .mapTo(mutableSetOf()) { it.id },
            exits = emptyMap(),
            regions = CustomRoutingCatalog.regions
                .filter { it.defaultEnabled }
                .map { it.id },
            regionAutoTest = true,
            autoSelect = true,
            fallback = false,
            loadBalance = false,
            lowRate = false,
            otherRegion = true,
            hideInfoNodes = true,
            blockQuic = true,
            chinaGroup = true,
            ipv6 = false,
            customRules = emptyList(),
        )

        /**
         * Nothing selected: no services, regions, exit overrides or custom rules; the switches
         * keep their default values.
         */
        fun empty(): CustomRoutingSpec =
            DEFAULT.copy(services = emptySet(), exits = emptyMap(), regions = emptyList(), customRules = emptyList())
    }
}
