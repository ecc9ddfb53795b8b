/*
 * Holds an enabled flag alongside an optional method and password.
 */
package com.belnovo.diodos.converter

data class TrojanSsOpts(
    val method: String?,
    val password: String?,
    val enabled: Boolean
) {
    // Hashed and printed with enabled first, then method and password
    override fun hashCode(): Int {
        // A null method or password adds 0, so hashes stay consistent with the generated equals,
        // which compares all three properties.
        var result = enabled.hashCode()
        result = 31 * result + (method?.hashCode() ?: 0)
        result = 31 * result + (password?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "TrojanSsOpts(enabled=$enabled, method=$method, password=$password)"
}
