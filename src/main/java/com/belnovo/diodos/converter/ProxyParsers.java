/*
 * Converts raw subscription text into Proxy nodes. parseLines first runs
 * SubscriptionPreprocessor.preprocess, then checks whether the whole text is a SIP008 JSON
 * document. If it is, the servers array alone decides the result and line parsing is skipped.
 * Otherwise each line goes through parseLine, which offers it to the shared static parsers list in
 * order and keeps the validated result of the first parser that accepts it. Line-parsed nodes that
 * fail are logged and dropped, so they always have a non-empty host and a port from 1 to 65535.
 */
package com.belnovo.diodos.converter;

import android.util.Log;

import androidx.fragment.app.Fragment$$ExternalSyntheticOutline0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ProxyParsers {
    public static final List<Parser> parsers;

    public static final List<Proxy> parseLines(String rawText) {
        List<Proxy> proxies;
        String processedText = SubscriptionPreprocessor.preprocess(0, rawText);
        Set set = Sip008Parser.VMESS_CIPHERS;
        // The trimmed copy is used only to detect and parse SIP008. Line splitting below uses the
        // untrimmed processedText, because parseLine trims each line itself.
        String trim = StringsKt.trim(processedText).toString();
        if (Sip008Parser.looksLikeSip008(trim)) {
            try {
                // getJSONArray throws when servers is missing or is not an array; that lands in
                // the catch below and yields an empty result.
                JSONArray optJSONArray = new JSONObject(trim).getJSONArray("servers");
                proxies = new ArrayList();
                int length = optJSONArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                    // Array entries that are not objects, and servers that parseSip008Node rejects
                    // with null, are skipped, so one bad server does not discard the others.
                    if (optJSONObject == null) {
                        continue;
                    } else {
                        Proxy sip008Node = Sip008Parser.parseSip008Node(optJSONObject);
                        if (sip008Node != null) {
                            proxies.add(sip008Node);
                        }
                    }
                }
            } catch (Exception e) {
                Fragment$$ExternalSyntheticOutline0.logError("Failed to parse SIP008 config: ", e.getMessage(), "Sip008Parser");
                // Returning an empty list rather than null makes the check below return it, so
                // text that looks like SIP008 but is malformed never falls back to line parsing.
                proxies = EmptyList.INSTANCE;
            }
        } else {
            // null signals that the text is not SIP008 and must be parsed line by line.
            proxies = null;
        }
        if (proxies != null) {
            return proxies;
        }
        // Each line is parsed independently. Blank, comment and unrecognised lines give null and
        // are left out, and the remaining nodes keep their input order.
        Iterable lines = StringsKt.lines(processedText);
        ArrayList proxies2 = new ArrayList();
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            Proxy parseLine = ProxyParsers.parseLine((String) it.next());
            if (parseLine != null) {
                proxies2.add(parseLine);
            }
        }
        return proxies2;
    }

    /**
     * 解析一行节点字符串。返回 null 表示应丢弃该节点：空行或注释行，解析器返回 null，或返回了依然不合法的地址
     * （端口越界 / 空地址），或没有解析器能处理。包裹 [::1] 形式的 IPv6 方括号会在此处去掉。
     * 解析器抛异常时继续尝试下一个解析器。
     */
    public static final Proxy parseLine(String line) {
        String trim = StringsKt.trim(line).toString();
        // Matching is case-sensitive and runs on the trimmed text, so indented comments such as "
        // # note" are skipped too.
        if (trim.length() == 0 || StringsKt.startsWith(trim, "#", false) || StringsKt.startsWith(trim, "//", false)) {
            return null;
        }
        Iterator<Parser> it = parsers.iterator();
        while (it.hasNext()) {
            Parser parser = it.next();
            try {
                // The first parser whose test accepts the line owns it: a null result drops the
                // line without consulting later parsers.
                if (parser.test(trim)) {
                    Proxy parse = parser.parse(trim);
                    if (parse == null) {
                        return null;
                    }
                    Set set = ProxyParserKt.VLESS_KNOWN_KEYS;
                    String trim2 = StringsKt.trim(parse.getServer()).toString();
                    // 去掉 [::1] 形式两侧的方括号；裸 IPv6（如 fc00::1）不受影响
                    if (trim2.length() > 2 && StringsKt.startsWith(trim2, "[", false) && trim2.endsWith("]")) {
                        trim2 = trim2.substring(1, trim2.length() - 1);
                    }
                    // The range check uses the port as parsed: for example, port 0 or 65536 drops
                    // the node, while 443 passes.
                    if (trim2.length() == 0 || 1 > parse.getPort() || parse.getPort() >= 65536) {
                        Log.w("ProxyParsers", "Drop " + parser.getName() + " result with invalid address: " + parse.getName());
                        return null;
                    }
                    // The node is rebuilt through Proxy.withServer only when trimming or bracket
                    // removal changed the host, so " [::1]" becomes "::1"; unchanged nodes are
                    // returned as they are.
                    if (!trim2.equals(parse.getServer())) {
                        parse = parse.withServer(trim2);
                    }
                    return parse;
                }
            } catch (Exception e) {
                // Exceptions thrown by test as well as by parse land here, so a failing parser
                // only logs and the loop moves on to the next one.
                Log.e("ProxyParsers", "Parser " + parser.getName() + " failed: " + e.getMessage(), e);
            }
        }
        // Only the first 50 characters are logged, and "..." is appended even when the line was
        // shorter.
        Log.w("ProxyParsers", "No parser found for line: " + StringsKt.take(trim, 50) + "...");
        return null;
    }

    static {
        // List order is probe order, so narrower formats must come before any parser whose test
        // would also accept them; SurgeParser and URI_SS(1) are consulted last. The int given to
        // each URI_SS selects its variant.
        List listOf = CollectionsKt.listOf((Object[]) new Parser[]{new URI_SS(8), new URI_SS(9), new URI_SS(4), new URI_SS(7), new URI_SS(0), new URI_SS(13), new URI_SS(12), new URI_SS(11), new URI_SS(5), new URI_SS(6), new URI_SS(10), new URI_SS(14), new URI_SS(3), new URI_SS(2), new SurgeParser(), new URI_SS(1)});
        parsers = listOf;
    }
}
