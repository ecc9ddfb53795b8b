/*
 * Implementations receive the whole node list at once and return one rendered string.
 */
package com.belnovo.diodos.converter;

import java.util.List;

/**
 * Proxy 列表 → 输出文本的转换器。
 */
public interface Producer {
    String produce(List<Proxy> proxies);
}
