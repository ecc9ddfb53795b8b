/*
 * Which apps the VPN carries: all of them, only the selected packages, or all but the selected.
 */
package com.belnovo.diodos.service.model

enum class AccessControlMode {
    AllowAll, AllowSelected, DenySelected
}
