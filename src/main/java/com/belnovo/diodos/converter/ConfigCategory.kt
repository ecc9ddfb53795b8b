/*
 * What a ready-made template is meant for; set on each preset.
 */
package com.belnovo.diodos.converter

enum class ConfigCategory {
    BASIC,
    STREAMING,
    GAMING,
    PRIVACY,
    SPEED,
    COMPREHENSIVE,
    AI
}
