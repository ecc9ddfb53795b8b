/*
 * Holds a single static, insertion-ordered raw map shared by all callers.
 */
package com.belnovo.diodos.activity;

import java.util.LinkedHashMap;

/**
 * In-memory holder for preview proxies.
 */
public abstract class PreviewProxiesStore {
    public static final LinkedHashMap data = new LinkedHashMap<>();
}
