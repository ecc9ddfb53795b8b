/*
 * Marks an override rule as replacing an existing rule or as newly added.
 */
package com.belnovo.diodos.model;

import java.io.Serializable;

public enum OverrideRuleType implements Serializable {
    OVERRIDE,
    ADDED
}
