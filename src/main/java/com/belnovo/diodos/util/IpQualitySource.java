/*
 * Three choices; declaration order fixes each constant's ordinal.
 */
package com.belnovo.diodos.util;

/** Which public API the IP quality probe queries. */
public enum IpQualitySource {
    IP_LOCATE,
    IP_QUERY,
    IP_API_IS
}
