/*
 * Three sort choices, with no values or behavior attached.
 */
package com.belnovo.diodos.core.model;

public enum ProxySort {
    Default,
    Title,
    Delay,
}
