/*
 * Holds a single static, insertion-ordered raw map shared by all callers.
 */
package com.belnovo.diodos.activity;

import com.belnovo.diodos.converter.Proxy;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * In-memory holder for preview proxies.
 */
public abstract class PreviewProxiesStore {
    public static final LinkedHashMap<String, List<Proxy>> data = new LinkedHashMap<>();
}
