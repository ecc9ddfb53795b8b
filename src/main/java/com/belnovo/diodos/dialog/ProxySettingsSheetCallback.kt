/*
 * The name under which the proxy page builds the cards of the proxy settings sheet.
 */
package com.belnovo.diodos.dialog

typealias ProxySettingsSheetCallback = ProxySettingsSheetLambda0
