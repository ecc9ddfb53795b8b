/*
 * An empty interface with no members that only declares a type.
 */
package com.belnovo.diodos.view.cards;

public interface UsageHost {
}
