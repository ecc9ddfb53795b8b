/*
 * Holds one user script, either JavaScript or a YAML override rule, with the set of profiles it
 * applies to and, for overrides built from a linked profile, that profile's UUID and name. As a
 * data class it compares every field, including the random id. So two scripts with identical
 * content are unequal unless one is a copy() of the other.
 */
package com.belnovo.diodos.model

import android.content.Context
import com.belnovo.diodos.meta.R
import java.util.UUID

/**
 * JavaScript脚本数据模型
 */
data class JsScript(
    val id: UUID = UUID.randomUUID(),
    val name: String,
    val content: String,
    val type: ScriptType = ScriptType.JAVASCRIPT,
    val enabled: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val overrideScope: OverrideScope = OverrideScope(),
    val sourceUrl: String? = null,
    val isLinkedOverride: Boolean = false, // 标识是否为链接配置生成的覆写
    val linkedProfileUuid: UUID? = null, // 关联的原始配置UUID
    val linkedProfileName: String? = null, // 关联的原始配置名称
    val linkedOverrideOrder: Int? = null
) {
    /** Name of the file JsScriptManager keeps the body in, under its scripts directory. */
    val fileName: String
        get() = "$id.js"

    /**
     * 脚本类型
     */
    enum class ScriptType {
        JAVASCRIPT,      // JavaScript脚本
        YAML_OVERRIDE    // YAML覆写规则
    }

    /**
     * 覆写作用域
     */
    data class OverrideScope(
        val type: ScopeType = ScopeType.CURRENT_ONLY,
        val selectedProfiles: Set<UUID> = emptySet()
    ) {
        enum class ScopeType {
            CURRENT_ONLY,    // 仅当前配置
            GLOBAL,          // 全局所有配置
            SELECTED         // 选定的配置
        }

        /**
         * SELECTED formats its string with the size of the set, so an empty selection still shows
         * a count of 0.
         */
        fun getDisplayText(context: Context): String {
            return when (type) {
                ScopeType.CURRENT_ONLY -> context.getString(R.string.current_only)
                ScopeType.GLOBAL -> context.getString(R.string.global_override)
                ScopeType.SELECTED -> context.getString(R.string.selected_configs_count, selectedProfiles.size)
            }
        }

        /**
         * Only CURRENT_ONLY reads currentProfileId. Under SELECTED the current profile is in scope
         * only if its UUID is in the set, and an empty set matches no profile.
         */
        fun isProfileInScope(profileId: UUID, currentProfileId: UUID?): Boolean {
            return when (type) {
                ScopeType.CURRENT_ONLY -> profileId == currentProfileId
                ScopeType.GLOBAL -> true
                ScopeType.SELECTED -> profileId in selectedProfiles
            }
        }
    }
}
