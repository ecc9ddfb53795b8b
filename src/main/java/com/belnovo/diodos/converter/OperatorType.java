/*
 * Enumerates node-processing operators, each with a numeric category, a stable id and a Chinese
 * display label.
 */
package com.belnovo.diodos.converter;

public enum OperatorType {
    REGEX_FILTER(1, "RegexFilter", "正则保留"),
    DISCARD_REGEX_FILTER(1, "DiscardRegexFilter", "正则排除"),
    REGION_FILTER(1, "RegionFilter", "地区过滤"),
    TYPE_FILTER(1, "TypeFilter", "协议过滤"),
    USELESS_FILTER(1, "UselessFilter", "无用节点过滤"),
    REGEX_RENAME(2, "RegexRename", "正则重命名"),
    REGEX_DELETE(2, "RegexDelete", "正则删除"),
    FLAG(2, "Flag", "国旗 Emoji"),
    SORT(2, "Sort", "排序"),
    REGEX_SORT(2, "RegexSort", "正则排序"),
    SET_PROPERTY(2, "SetProperty", "批量设置属性"),
    DEDUP(2, "Dedup", "去重"),
    SCRIPT(2, "Script", "自定义 JS 脚本");

    /**
     * 1 marks the five filter entries and 2 all others. The constructor takes category first, then
     * id, then display name, which differs from the field order.
     */
    public final int category;

    public final String displayName;

    public final String id;

    OperatorType(int category, String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
        this.category = category;
    }
}
