/*
 * Holds static lookup data for flags, built once when the class is first loaded. FLAGS pairs each
 * escaped two-code-point key string with its aliases: a lowercase English name, a two-letter code,
 * and one or more Chinese country or city names. FLAG_RE works independently of that table and
 * matches any pair of Unicode regional-indicator symbols, the encoding flag emoji use.
 * shortKeyPatterns is a shared mutable map that starts empty and is filled, if at all, outside
 * this class. Nothing is computed at call time; callers read these public statics directly.
 */
package com.belnovo.diodos.converter;

import java.util.HashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

/**
 * Declared abstract and holding only statics, so it cannot be instantiated directly and is used
 * only through its fields.
 */
public abstract class FlagHelper {
    /**
     * Ordered, read-only list of kotlin Pair values: the first component is the key string and the
     * second is a List of alias strings.
     */
    public static final List<Pair<String, List<String>>> FLAGS;
    /**
     * Matches exactly two consecutive code points in U+1F1E6..U+1F1FF, the regional-indicator
     * block. The \x{...} syntax is how java.util.regex, which kotlin Regex uses here, writes a
     * code point above the BMP.
     */
    public static final Regex FLAG_RE;
    /**
     * HashMap created empty and never filled in this class. Because it is static and shared,
     * any entries stay for as long as the class is loaded.
     */
    public static final HashMap<String, Regex> shortKeyPatterns;

    static {
        // English aliases are lowercase throughout, and several keys list cities beside the
        // country, such as 东京 and 大阪 next to 日本. Some two-letter aliases, such as "in", "it", "my"
        // and "id", are also common English words.
        Pair pair = new Pair("\uD83C\uDDE8\uD83C\uDDF3", CollectionsKt.listOf((Object[]) new String[]{"china", "cn", "中国", "大陆"}));
        Pair pair2 = new Pair("\uD83C\uDDED\uD83C\uDDF0", CollectionsKt.listOf((Object[]) new String[]{"hong kong", "hk", "香港"}));
        Pair pair3 = new Pair("\uD83C\uDDF2\uD83C\uDDF4", CollectionsKt.listOf((Object[]) new String[]{"macau", "mo", "澳门"}));
        Pair pair4 = new Pair("\uD83C\uDDF9\uD83C\uDDFC", CollectionsKt.listOf((Object[]) new String[]{"taiwan", "tw", "台北", "台湾"}));
        Pair pair5 = new Pair("\uD83C\uDDF8\uD83C\uDDEC", CollectionsKt.listOf((Object[]) new String[]{"singapore", "sg", "新加坡"}));
        Pair pair6 = new Pair("\uD83C\uDDEF\uD83C\uDDF5", CollectionsKt.listOf((Object[]) new String[]{"japan", "jp", "日本", "东京", "大阪"}));
        Pair pair7 = new Pair("\uD83C\uDDF0\uD83C\uDDF7", CollectionsKt.listOf((Object[]) new String[]{"korea", "kr", "韩国", "首尔"}));
        Pair pair8 = new Pair("\uD83C\uDDFA\uD83C\uDDF8", CollectionsKt.listOf((Object[]) new String[]{"usa", "us", "america", "美国", "洛杉矶", "硅谷"}));
        Pair pair9 = new Pair("\uD83C\uDDEC\uD83C\uDDE7", CollectionsKt.listOf((Object[]) new String[]{"uk", "britain", "england", "伦敦", "英国"}));
        Pair pair10 = new Pair("\uD83C\uDDE9\uD83C\uDDEA", CollectionsKt.listOf((Object[]) new String[]{"germany", "de", "德国", "法兰克福"}));
        Pair pair11 = new Pair("\uD83C\uDDEB\uD83C\uDDF7", CollectionsKt.listOf((Object[]) new String[]{"france", "fr", "法国", "巴黎"}));
        Pair pair12 = new Pair("\uD83C\uDDE6\uD83C\uDDFA", CollectionsKt.listOf((Object[]) new String[]{"australia", "au", "澳大利亚"}));
        Pair pair13 = new Pair("\uD83C\uDDE8\uD83C\uDDE6", CollectionsKt.listOf((Object[]) new String[]{"canada", "ca", "加拿大"}));
        Pair pair14 = new Pair("\uD83C\uDDF7\uD83C\uDDFA", CollectionsKt.listOf((Object[]) new String[]{"russia", "ru", "俄罗斯"}));
        Pair pair15 = new Pair("\uD83C\uDDEE\uD83C\uDDF3", CollectionsKt.listOf((Object[]) new String[]{"india", "in", "印度"}));
        Pair pair16 = new Pair("\uD83C\uDDF9\uD83C\uDDF7", CollectionsKt.listOf((Object[]) new String[]{"turkey", "tr", "土耳其"}));
        Pair pair17 = new Pair("\uD83C\uDDE7\uD83C\uDDF7", CollectionsKt.listOf((Object[]) new String[]{"brazil", "br", "巴西"}));
        Pair pair18 = new Pair("\uD83C\uDDFB\uD83C\uDDF3", CollectionsKt.listOf((Object[]) new String[]{"vietnam", "vn", "越南"}));
        Pair pair19 = new Pair("\uD83C\uDDF9\uD83C\uDDED", CollectionsKt.listOf((Object[]) new String[]{"thailand", "th", "泰国"}));
        Pair pair20 = new Pair("\uD83C\uDDF5\uD83C\uDDED", CollectionsKt.listOf((Object[]) new String[]{"philippines", "ph", "菲律宾"}));
        Pair pair21 = new Pair("\uD83C\uDDEE\uD83C\uDDE9", CollectionsKt.listOf((Object[]) new String[]{"indonesia", "id", "印尼"}));
        Pair pair22 = new Pair("\uD83C\uDDF2\uD83C\uDDFE", CollectionsKt.listOf((Object[]) new String[]{"malaysia", "my", "马来西亚"}));
        Pair pair23 = new Pair("\uD83C\uDDF3\uD83C\uDDF1", CollectionsKt.listOf((Object[]) new String[]{"netherlands", "nl", "荷兰"}));
        Pair pair24 = new Pair("\uD83C\uDDEE\uD83C\uDDF9", CollectionsKt.listOf((Object[]) new String[]{"italy", "it", "意大利"}));
        Pair pair25 = new Pair("\uD83C\uDDEA\uD83C\uDDF8", CollectionsKt.listOf((Object[]) new String[]{"spain", "es", "西班牙"}));
        // The twenty-sixth entry is built inline here. The order of this array becomes the order
        // of FLAGS, and any search that stops at the first matching alias follows that order.
        FLAGS = (List) CollectionsKt.listOf(new Pair[]{pair, pair2, pair3, pair4, pair5, pair6, pair7, pair8, pair9, pair10, pair11, pair12, pair13, pair14, pair15, pair16, pair17, pair18, pair19, pair20, pair21, pair22, pair23, pair24, pair25, new Pair("\uD83C\uDDE8\uD83C\uDDED", CollectionsKt.listOf((Object[]) new String[]{"switzerland", "ch", "瑞士"}))});
        FLAG_RE = new Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}");
        shortKeyPatterns = new HashMap<>();
    }
}
