/*
 * How the proxy list is shown: as a list, tabs or cards.
 */
package com.belnovo.diodos.model;

public enum ProxyDisplayMode {
    LIST,
    TAB,
    CARD
}
